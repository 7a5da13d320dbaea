/*
 * Reads a hotspot protection document with an XML pull parser and reports each finding to a
 * listener as it appears, without building a result object. Start tags of the VPN and GatewayList
 * elements are reduced to yes/no flags and passed on at once. A Gateway start tag creates a
 * ProviderInfo, its DisplayText child fills it in, and the Gateway end tag hands it to addGateway.
 * DefaultConnectLevel's allowModify attribute is captured at its start tag and delivered with the
 * level parsed from its text at the end tag.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.util.NumberUtil;

/**
 * This parser processes the Hotspot Protection Parameter xml file
 */
public class HotspotProtectionParser extends XmlParserBase
{

    /**
     * Callbacks arrive in document order, each as soon as its element is seen.
     */
    public interface HotspotProtectionListener
    {
        void onHotspotProtection(boolean enabled);
        void onOverrideGatewayList(boolean override);
        void onDefaultConnectLevel(int level, boolean allowModify);
        void addGateway(ProviderInfo provider);
    }
    
    private HotspotProtectionListener listener;
    private static final String[] hotspotPath = {"HotspotProtection", "VPN"};
    private static final String[] gatewayListPath = {"HotspotProtection", "VPN", "GatewayList"};
    private static final String[] gatewayPath = {"HotspotProtection", "VPN", "GatewayList", "Gateway"};
    private static final String[] displayTextPath = {"HotspotProtection", "VPN", "GatewayList", "Gateway", "DisplayText"};
    private static final String[] defaultConnectLevelPath = {"HotspotProtection", "VPN", "DefaultConnectLevel"};
    /**
     * This holds the gateway being built; a new instance is created at each Gateway start tag and
     * handed to the listener at that element's end tag.
     */
    private ProviderInfo currentGateway;
    /**
     * The value persists across elements and changes only when a DefaultConnectLevel tag carries
     * allowModify, so otherwise the previous value (initially false) is reported.
     */
    private boolean allowModify = false;
    
    public HotspotProtectionParser(HotspotProtectionListener listener)
    {
        this.listener = listener;
    }
    /**
     * Process the start and end tag events and call the respective listener methods
     * @param parser the XML pull parser
     * @return true upon success
     * @throws XmlPullParserException
     */
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException 
    {
        switch(parser.getEventType())
        {
            case XmlPullParser.START_TAG:
            {
                if (isCurrentPath(hotspotPath)) {
                    String enabledVal = parser.getAttributeValue(null, "enabled");
                    // Only "yes" in any letter case enables; a missing or other value gives false,
                    // so enabled="YES" is true and enabled="1" is false.
                    boolean enabled = (enabledVal != null && enabledVal.compareToIgnoreCase("yes") == 0)  ? true : false;
                    listener.onHotspotProtection(enabled);
                } else if (isCurrentPath(gatewayListPath)) {
                    String overrideVal = parser.getAttributeValue(null, "override");
                    boolean override = (overrideVal != null && overrideVal.compareToIgnoreCase("yes") == 0)  ? true : false;
                    listener.onOverrideGatewayList(override);
                } else if (isCurrentPath(gatewayPath)) {
                    String hostName = parser.getAttributeValue(null, "hostName");
                    String isoCountryCode = parser.getAttributeValue(null, "isoCountryCode");
                    String defaultVal = parser.getAttributeValue(null, "default");
                    boolean isDefault = (defaultVal != null && defaultVal.compareToIgnoreCase("yes") == 0) ? true : false;
                    currentGateway = new ProviderInfo(hostName, isoCountryCode, isDefault);
                } else if (isCurrentPath(displayTextPath)) {
                    String id = parser.getAttributeValue(null, "ResourceID");
                    String file = parser.getAttributeValue(null, "ResourceFile");
                    String defaultVal = parser.getAttributeValue(null, "UseDefault");
                    boolean useDefault = (defaultVal != null && defaultVal.compareToIgnoreCase("yes") == 0) ? true : false;
                    // The path includes Gateway, so a matching DisplayText lies inside a Gateway
                    // whose start tag has already created currentGateway.
                    currentGateway.setResource(id, file, useDefault);
                } else if (isCurrentPath(defaultConnectLevelPath)) {
                    String attr = parser.getAttributeValue(null, "allowModify");
                    if (attr != null)
                        allowModify = (attr.compareToIgnoreCase("yes") == 0) ? true : false;
                }
                break;
            }
                            
            case XmlPullParser.END_TAG:
                if (isCurrentPath(gatewayPath)) {
                    listener.addGateway(currentGateway);
                } else if (isCurrentPath(displayTextPath)) {
                    // The display text is read at the end tag, once the element's text content has
                    // been seen.
                    String text = getText();
                    currentGateway.setDefaultDisplayText(text);
                } else if (isCurrentPath(defaultConnectLevelPath)) {
                    // The level comes from the element's text, so it is read here, paired with the
                    // allowModify value captured at the start tag.
                    int level = NumberUtil.getInteger(this.getText());
                    listener.onDefaultConnectLevel(level, allowModify);
                }
                break;
        }
        return true;
    }

}
