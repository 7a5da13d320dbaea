/*
 * Collects, for each network SSID, the TLS protocol names listed in an HTTPS security policy
 * document and passes each non-empty set to a listener. A Network start tag records the SSID and
 * empties the shared protocol list. Each Protocol start tag appends its value attribute. The
 * Network end tag logs the list and delivers it as an array.
 */
package com.sollevel.config;

import android.text.TextUtils;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpsSecurityPolicyParser extends XmlParserBase
{
    public interface HttpsPolicyListener {
        /**
         * Add a protocol to the list of protocols to support for a given SSID
         * @param ssid the ssid to add the protocol for
         * @param values list of supported protocols
         */
        void addNetworkProtocols(String ssid, String[] values);
    }
    
    private final String tag = "OM.HTTPSSecurityPolicyXml";
    private final String valueAttribute = "value";
    private final String ssidAttribute = "ssid";

    private HttpsPolicyListener listener;

    private String currentSsid;
    private String currentValue;

    private List<String> protocols = new ArrayList<String>();

    public HttpsSecurityPolicyParser(HttpsPolicyListener listener) {
        if (listener != null)
            this.listener = listener;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {

        final String[] networkPath = new String[]{"CMPolicy", "HTTPSSecurityPolicy", "Network"};
        final String[] protocolsPath = new String[]{"CMPolicy", "HTTPSSecurityPolicy", "Network", "Protocols"};
        final String[] protocolPath = new String[]{"CMPolicy", "HTTPSSecurityPolicy", "Network", "Protocols", "Protocol"};

        
        switch(parser.getEventType()) {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(networkPath)) {
                    currentSsid = parser.getAttributeValue(null, ssidAttribute);
                    protocols.clear();
                } else if (isCurrentPath(protocolsPath)) {
                    // Clearing again here means that when one Network holds several Protocols
                    // blocks, only the last block's values are delivered.
                    protocols.clear();
                } else if (isCurrentPath(protocolPath)) {
                    currentValue = parser.getAttributeValue(null, valueAttribute);
                    // Protocol elements with a missing or empty value are skipped.
                    if (!StringUtil2.isNullOrEmpty(currentValue))
                        protocols.add(currentValue);
                }
                break;
            case XmlPullParser.END_TAG:
                // A Network with no usable Protocol values produces no callback. For example,
                // ssid="A" with values v1 and v2 yields addNetworkProtocols("A", [v1, v2]).
                if (isCurrentPath(networkPath) && protocols.size() > 0) {
                    OmLogger.info(tag, "Found TLS protocols for network", currentSsid, TextUtils.join(";", protocols));
                    listener.addNetworkProtocols(currentSsid, protocols.toArray(new String[0]));
                }
                break;
        }
        return true;
    }

}
