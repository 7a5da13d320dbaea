/*
 * initialize binds the SessionLimitController singleton, switches the limit off, then finds the
 * GlobalCMPolicy XML among the app-profile config files and streams it through readXML. It must
 * run before processXml, which uses the controller it sets. processXml acts only on the start tag
 * at CMPolicy/SessionLimit and pushes that element's attributes into the controller.
 */
package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.XmlParserBase;
import com.sollevel.util.OmLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;

/**
 * Hands the hotspot session limit of the GlobalCMPolicy XML to the SessionLimitController:
 * {@code <SessionLimit enabled="yes" timeout="HH:MM:SS" warnBefore="HH:MM:SS" warningMessageId="id"/>}.
 * Without that element the limit is off.
 */
public class SessionLimitPolicy extends XmlParserBase {
    private static final ConfigFileName configFileKey = new ConfigFileName("GlobalCMPolicy", "XML");
    private static final String[] sessionLimitPath = { "CMPolicy", "SessionLimit" };
    private String logTag = SessionLimitPolicy.class.getName();
    private SessionLimitController controller;

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException {
        // Absent attributes reach the controller as null; enabled counts only when it reads yes,
        // in any letter case.
        if (xpp.getEventType() == XmlPullParser.START_TAG && isCurrentPath(sessionLimitPath)) {
            controller.setTimeoutEnabled("yes".equalsIgnoreCase(xpp.getAttributeValue(null, "enabled")));
            controller.setSessionTimeout(xpp.getAttributeValue(null, "timeout"));
            controller.setWarnbefore(xpp.getAttributeValue(null, "warnBefore"));
            controller.setWarningMessageId(xpp.getAttributeValue(null, "warningMessageId"));
        }
        return true;
    }

    public void initialize(Context context) {
        controller = SessionLimitController.getInstance(context);
        // Disabling first means a missing file, a missing element or a failed parse all end with
        // the limit off.
        controller.setTimeoutEnabled(false);
        ConfigManager.ConfigFile[] configFileTypes = {ConfigManager.ConfigFile.AppProfile};
        File policyFile = ConfigManager.getInstance(context).findConfigFile(configFileTypes, configFileKey);
        if (policyFile != null && policyFile.exists()) {
            try (FileInputStream fis = new FileInputStream(policyFile)) {
                readXML(fis);
            } catch (Exception e) {
                // Read or parse failures are logged and swallowed, so settings applied before the
                // failure stay in the controller.
                OmLogger.error(logTag, "Exception:", e.getMessage());
            }
        }
    }
}
