/*
 * Holds per-SSID auto-redirect settings read from the GlobalCMPolicy XML profile. initialize
 * empties the map and re-parses the file; the parser calls back once per network entry, and each
 * call appends a type and enabled pair to that SSID's list. getAutoRedirectConfig hands that list
 * to callers such as CMPolicyManager, which pick the entry matching a redirect type.
 */
package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.AutoRedirectEntry;
import com.sollevel.config.AutoRedirectParser;
import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AutoRedirectPolicy {

    public enum RedirectType {
        NONE,
        AM_I_ON
    }

    private static final ConfigFileName policyFile = new ConfigFileName("GlobalCMPolicy", "XML");
    private String logTag = AutoRedirectPolicy.class.getName();
    private HashMap<String, List<AutoRedirectEntry>> autoRedirectConfigs = new HashMap<>();
    /**
     * Public so other code can reach the parser; its callback keeps every entry, so an SSID listed
     * twice with the same type ends up with two entries, and readers that stop at the first match
     * ignore the later one.
     */
    public AutoRedirectParser autoRedirectParser = new AutoRedirectParser(new AutoRedirectParser.AutoRedirectCallback() {
        @Override
        public void addAutoRedirectNetwork(String ssid, RedirectType redirectType, boolean shouldRedirect) {
            List<AutoRedirectEntry> entryList;
            if (autoRedirectConfigs.get(ssid) == null) {
                entryList = new ArrayList<>();
                entryList.add(new AutoRedirectEntry(redirectType, shouldRedirect));
                autoRedirectConfigs.put(ssid, entryList);
            } else {
                entryList = autoRedirectConfigs.get(ssid);
                entryList.add(new AutoRedirectEntry(redirectType, shouldRedirect));
            }
        }
    });

    private void loadConfig(Context context) {
        File profileFile;
        ConfigManager.ConfigFile[] configFileTypes = {ConfigManager.ConfigFile.AppProfile};
        profileFile = ConfigManager.getInstance(context).findConfigFile(configFileTypes, policyFile);

        if (profileFile != null && profileFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(profileFile);
                autoRedirectParser.readXML(fis);
            } catch (Exception e) {
                // Failures are logged only; entries added before the error stay in the map.
                OmLogger.error(logTag, "Exception:", e.getMessage());
            } finally {
                closeQuietly(fis);
            }
        }

    }

    private void closeQuietly(FileInputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                OmLogger.error(logTag, "IOException:", e.getMessage());
            }
        }
    }

    /*
    * Return a list of type and settings for a network
    * */
    public List<AutoRedirectEntry> getAutoRedirectConfig(String ssid) {
        // Returns null for an SSID with no entries, and otherwise the stored list itself rather
        // than a copy.
        return autoRedirectConfigs.get(ssid);
    }

    /*
    *
    * Reads the AutoRedirectPolicy from profile
    * */
    public void initialize(Context context) {
        autoRedirectConfigs.clear();
        loadConfig(context);
    }
}
