/*
 * Renders a connection record as XML text. getFormattedRecord fills a fixed template with the
 * client id and its timestamp, the company id, the SDK version, the stage and the index. It then
 * adds a wifi block built from the base XML plus the wifi, location class and link sections,
 * followed by an optional geoLocation block, and wraps the result in the inherited header and
 * footer. The geoLocation block appears only when a location provider is enabled, the record has a
 * non-empty accessProcedure and the latlong section is non-empty; otherwise it is an empty string.
 */
package com.sollevel.diagnostics;

import android.content.Context;

import com.sollevel.config.UserPreferences;
import com.sollevel.osplugin.location.LocationUtils;
import com.sollevel.util.StringUtil2;

class ConnectionRecord extends SqmRecord
{

    /**
     * Returns the geoLocation element or an empty string; all three conditions must hold, so a
     * record with latlong data but an empty accessProcedure still gets no geoLocation element.
     */
    private String geoLocationXml(Context context, String accessProcedure)
    {
        String geoLocationStr = "";
        boolean isLocationEnabled = false;
        String latlong = buildLatLongSection();

        isLocationEnabled = LocationUtils.isAnyProviderEnabled(context);
        //Populate only if location service is enabled on the device and access procedure is not empty
        if(isLocationEnabled && !StringUtil2.isNullOrEmpty(accessProcedure))
        {
            if(!StringUtil2.isNullOrEmpty(latlong)) //Location section should not be empty to dump the element in SQM
            {
                geoLocationStr = String.format("<geoLocation>\n%s</geoLocation>\n", latlong);
            }
        }

        return geoLocationStr;
    }
    private String buildWifiSection()
    {
        StringBuffer sb = new StringBuffer(1000);
        addAttribute(sb, "loginString");
        addAttribute(sb, "clientMacAddress");
        addAttribute(sb, "accessPointMacAddress");
        addAttribute(sb, "ssid");
        addAttribute(sb, "locationDescription");
        addAttribute(sb, "locationGroupId");
        addAttribute(sb, "locationId");
        addAttribute(sb, "loginUrl");
        addAttribute(sb, "securityMode");
        addAttribute(sb, "accessProcedure");
        addAttribute(sb, "authMethod");
        addAttribute(sb, "directoryId");
        addAttribute(sb, "signalStrength");
        // The reply message goes through appendElement rather than addAttribute and comes after
        // the thirteen attribute lines, so it ends this section's text.
        appendElement(sb, "gisReplyMessage");

        return sb.toString();
    }

    private String buildLocClassSection()
    {
        StringBuffer sb = new StringBuffer(1000);
        addAttribute(sb, "locClass");

        return sb.toString();
    }

    private String buildLinkSection()
    {
        StringBuffer sb = new StringBuffer(1000);
        addAttribute(sb, "linkSpeed");
        //Dump the frequency attributes in SQM only we it is not null or empty
        if(!StringUtil2.isNullOrEmpty(getAttribute("frequency")))
        {
        	addAttribute(sb, "frequency");	
        }
        return sb.toString();
    }
    
    private String buildLatLongSection()
    {
        StringBuffer sb = new StringBuffer(1000);
        addAttribute(sb, "latlong");
        addAttribute(sb, "source");

        return sb.toString();
    }

    @Override
    public String getFormattedRecord(Context context)
    {
        String xml = buildXml();
        String wifi = "";
        // Six slots, filled in order with client, company, version, stage, wifi and geoLocation
        // text; an empty geoLocation leaves the wifi block directly before the closing tag.
        String connectionFormat = "<connection>%s%s%s%s%s%s</connection>\n\n";
        String clientFmt = " <clientId timestamp=\"%s\">%s</clientId>\n";
        // Four slots: the base XML from buildXml comes first inside the wifi element, followed by
        // the wifi, location class and link sections.
        String wifiFmt = " <wifi>\n%s%s%s%s</wifi>\n";
        String companyFmt = " <companyId>%s</companyId>\n";
        String versionFmt = " <sdkVersion>%s</sdkVersion>\n";
        String stageFmt = " <stage>%s</stage><index>%s</index>\n";
        String geoLocation;

        {
            wifi = String.format(wifiFmt, xml
                    , buildWifiSection()
                    , buildLocClassSection()
                    , buildLinkSection());
        }
         
    	String accessProcedure = getAttribute("accessProcedure");
        geoLocation = geoLocationXml(context, accessProcedure);

        // The clientId timestamp is read from user preferences for this context, not from the
        // record's attributes, while the id itself comes from the record.
        String data = String.format(connectionFormat
                , String.format(clientFmt
                        , UserPreferences.getInstance(context).getClientIDTimestamp(), getAttribute("clientId"))
                , String.format(companyFmt, getAttribute("companyid"))
                , String.format(versionFmt, getAttribute("sdkVersion"))
                , String.format(stageFmt, getAttribute("stage"), getAttribute("index"))
                , wifi
                , geoLocation);

        return getXMLHeader() + data + getXMLFooter();
    }
}
