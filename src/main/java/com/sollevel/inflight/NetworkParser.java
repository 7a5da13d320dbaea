/*
 * Reads the networks section of the policy XML. For each Network element's ssid, it reports every
 * supported service name and every failover auth method with its refid. The ssid from a Network
 * start tag is kept until that Network's end tag, so the entries nested inside it are reported
 * under it.
 */
package com.sollevel.inflight;

import com.sollevel.config.XmlParserBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class NetworkParser extends XmlParserBase {
    private NetworkListener listener;

    private String ssid;
    private String refId;

    private static final String NETWORK_PATH[] = { "CMPolicy", "InflightPolicyV2", "Networks", "Network" };
    private static final String NETWORK_SERVICE_PATH[] = { "CMPolicy", "InflightPolicyV2", "Networks", "Network", "SupportedServices", "Service" };
    private static final String FAILOVER_PATH[] = { "CMPolicy", "InflightPolicyV2", "Networks", "Network", "Failover", "AuthMethod" };

    public interface NetworkListener {
        void updateNetworkInfo(String ssid, String authService);
        void updateFailOver(String ssid, PolicyFailover policyFailover);
    }

    NetworkParser(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(NETWORK_PATH)) {
                    ssid = parser.getAttributeValue(null, "ssid");
                } else if (isCurrentPath(FAILOVER_PATH)) {
                    refId = parser.getAttributeValue(null, "refid");
                }
                break;
            case XmlPullParser.END_TAG:
                if (isCurrentPath(NETWORK_PATH)) {
                    // Reset so a Service or AuthMethod found outside any Network is reported with
                    // a null ssid rather than the previous one.
                    ssid = null;
                } else if (isCurrentPath(NETWORK_SERVICE_PATH)) {
                    // The element text is the service name, which InflightPolicy later looks up as
                    // an auth method key.
                    listener.updateNetworkInfo(ssid, getText());
                } else if (isCurrentPath(FAILOVER_PATH)) {
                    PolicyFailover pf = new PolicyFailover(getText(), refId);
                    listener.updateFailOver(ssid, pf);
                    refId = null;
                }
                break;
        }

        return true;
    }
}
