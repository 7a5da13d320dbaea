/*
 * Parses the PreAuthV2 XML file into pre-authentication conditions and per-network actions, and
 * can also report the file's version. processXml builds objects on start tags: conditions go into
 * a map by id, each Network element becomes the current AuthPayload, and each Action below it is
 * appended to that network along with its Execute details. The pass criteria text is attached to
 * the current action when its PassCriteria element closes. getVersion runs a full parse only to
 * read the version attributes of the PreAuth element.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.preauth.model.AuthDetails;
import com.sollevel.preauth.model.AuthPayload;
import com.sollevel.preauth.model.PreAuthCondition;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;
import com.sollevel.util.VersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The class and methods inherits XmlParserBase.
 *
 */
public class PreAuthParser extends XmlParserBase {

    /**
     * Resolves to PreAuthV2.XML when used as a file name in findConfigFile lookups.
     */
    public static final ConfigFileName FILE_NAME = new ConfigFileName("PreAuthV2", "XML");  //file name to look for in the specified directory

    String[] preAuthPath = {"PreAuth", "Conditions", "Condition"};
    String[] actionPath = {"PreAuth", "Network", "Actions", "Action", "PassCriteria"};


    VersionInfo preAuthInfo = null;
    PreAuthCondition currentCondition = null;
    /**
     * Keyed by condition id and by network name; a repeated id or name replaces the earlier entry.
     */
    HashMap<String, PreAuthCondition> conditions = new HashMap<String, PreAuthCondition>();
    HashMap<String, AuthPayload> networks = new HashMap<String, AuthPayload>();
    AuthDetails currentAction = null;
    AuthPayload currentNetwork = null;

    /**
     * Case-insensitive, so yes and YES both count; null or empty is false.
     */
    private boolean isYes(String s){
        return (!StringUtil2.isNullOrEmpty(s) && s.equalsIgnoreCase("Yes"));
    }

    public static String getVersion(Context context, ConfigManager.ConfigFile cf) {
        PreAuthParser parser = new PreAuthParser();
        ConfigManager.ConfigFile[] profileTypes = {cf};
        // Only the single profile type passed in is searched.
        File preAuthFile = ConfigManager.getInstance(context).findConfigFile(profileTypes, FILE_NAME);
        FileInputStream preAuthInputFile = null;
        try {
            if (preAuthFile != null) {
                preAuthInputFile = new FileInputStream(preAuthFile);
                parser.readXML(preAuthInputFile);
            }
        } catch (Exception e) {
            // Any failure leaves preAuthInfo unset, which makes the method return an empty string.
            OmLogger.error("OM.PreAuthXml", "Could not find file... to load version");
        } finally {
            ConfigManager.close(preAuthInputFile);
        }
        String preAuthInfo = "";
        if (parser.preAuthInfo != null)
            preAuthInfo = parser.preAuthInfo.getString();
        if (StringUtil2.isNullOrEmpty(preAuthInfo))
            return "";
        // For example, id, delimiter and version attributes on PreAuth yield &preauth= followed by
        // the VersionInfo string form; without them the result is empty.
        return "&preauth=" + preAuthInfo;
    }

    public void parseVersionInfo(XmlPullParser myParser) {
        String id = myParser.getAttributeValue(null, "id");
        String delimiter = myParser.getAttributeValue(null, "delimiter");
        String version = myParser.getAttributeValue(null, "version");
        // All three attributes must be present and non-empty, otherwise preAuthInfo is left as it
        // was.
        if (!StringUtil2.isNullOrEmpty(id) && !StringUtil2.isNullOrEmpty(delimiter) && !StringUtil2.isNullOrEmpty(version)) {
            this.preAuthInfo = new VersionInfo(id, delimiter, version);
        }
    }

    @Override
    protected boolean processXml(XmlPullParser myParser) throws XmlPullParserException {
        String name = myParser.getName();
        switch (myParser.getEventType()) {
            case XmlPullParser.START_TAG:
                if (name.equals("PreAuth")) {
                    parseVersionInfo(myParser);
                } else if (name.equals("Condition")) {
                    currentCondition = new PreAuthCondition();
                    // Missing attributes become empty strings through null2Empty, so a condition
                    // without an id is stored under the empty key.
                    currentCondition.id = StringUtil2.null2Empty(myParser.getAttributeValue("", "id"));
                    currentCondition.state = StringUtil2.null2Empty(myParser.getAttributeValue("", "state"));
                    currentCondition.type = StringUtil2.null2Empty(myParser.getAttributeValue("", "type"));
                    currentCondition.value = StringUtil2.null2Empty(myParser.getAttributeValue("", "value"));
                    currentCondition.path = StringUtil2.null2Empty(myParser.getAttributeValue("", "path"));
                    conditions.put(currentCondition.id, currentCondition);
                } else if (name.equals("Network")) {
                    currentNetwork = new AuthPayload();
                    currentNetwork.name = StringUtil2.null2Empty(myParser.getAttributeValue("", "name"));
                    currentNetwork.matchType = StringUtil2.null2Empty(myParser.getAttributeValue("", "matchType"));
                    currentNetwork.followHtmlRedirect = isYes(StringUtil2.null2Empty(myParser.getAttributeValue("", "followHTMLRedirect")));
                    currentNetwork.userAgent = StringUtil2.null2Empty(myParser.getAttributeValue("", "userAgent"));
                } else if (name.equals("Action")) {
                    currentAction = new AuthDetails();
                    // An Action is attached to the most recent Network, and the network enters the
                    // map only here, so a Network with no Action never appears in networks.
                    // Putting it again for each further Action stores the same object under the
                    // same key.
                    currentNetwork.actions.add(currentAction);
                    networks.put(currentNetwork.name, currentNetwork);
                } else if (name.compareTo("Execute") == 0) {
                    // Execute fields go to the most recent Action.
                    currentAction.execute.command = StringUtil2.null2Empty(myParser.getAttributeValue("", "command"));
                    currentAction.execute.value = StringUtil2.null2Empty(myParser.getAttributeValue("", "value"));
                    currentAction.execute.nextCommand = StringUtil2.null2Empty(myParser.getAttributeValue("", "nextCommand"));
                }
                break;

            case XmlPullParser.END_TAG:
                // The PassCriteria text is read when its element closes and stored on the current
                // action, empty if there was none.
                if (isCurrentPath(actionPath)) {
                    currentAction.passCriteria = StringUtil2.null2Empty(getText());
                }
                break;
        }
        return true;
    }

}
