/*
 * Parses SslError elements from policy XML through XmlParserBase and answers whether
 * untrusted-certificate errors may be ignored on a given SSID. processXml acts only on start tags
 * named SslError and stores one entry per SSID; reset empties the map before another parse.
 */
package com.sollevel.policy;

import com.sollevel.config.ConfigFileName;
import com.sollevel.config.XmlParserBase;
import com.sollevel.util.StringUtil2;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SslErrorPolicy extends XmlParserBase {

    public static final ConfigFileName FILE_NAME = new ConfigFileName("CustomCMPolicy", "XML");
    private final String errorTag = "SslError";
    /**
     * Keyed by SSID, so a later SslError for the same SSID replaces the earlier one, whatever its
     * error type.
     */
    private HashMap<String, SslErrorEntry> sslErrors = new HashMap<>();

    private class SslErrorEntry {
        SslErrorEntry(String ssid, String errorType, String ignore) {
            this.ssid = ssid;
            this.errorType = errorType;
            this.ignoreFlag = ignore;
        }

        private final String ssid;
        private final String errorType;
        private final String ignoreFlag;
    }

    public SslErrorPolicy() {
    }

    /*
    * Return whether "untrusted" SSL errors are ignored for the given ssid
    * */
    public boolean allowedInSecureLogin(String ssid) {
        SslErrorEntry entry = sslErrors.get(ssid);

        // Both checks ignore case: error "Untrusted" with ignore "YES" yields true, while an entry
        // with another error type, or no entry, yields false.
        return (entry != null && entry.ignoreFlag.equalsIgnoreCase("yes") && entry.errorType.equalsIgnoreCase("untrusted"));
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException {
        boolean result = true;
        // Read before the switch, but used only for start tags.
        String tag = xpp.getName();

        switch (xpp.getEventType()) {
            case XmlPullParser.START_TAG:
                if (tag.equals(errorTag)) {
                    String ssid, errorType, ignore;
                    errorType = StringUtil2.null2Empty(xpp.getAttributeValue("", "error"));
                    ignore = StringUtil2.null2Empty(xpp.getAttributeValue("", "ignore"));
                    ssid = StringUtil2.null2Empty(xpp.getAttributeValue("", "ssid"));

                    SslErrorEntry error = new SslErrorEntry(ssid, errorType, ignore);
                    sslErrors.put(ssid, error);
                }
                break;
        }
        return result;
    }

    /*
    * clear the policy
    * */
    public void reset() {
        sslErrors.clear();
    }
}
