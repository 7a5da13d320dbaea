/*
 * Holds the TLS protocol names allowed per SSID, read from the GlobalCMPolicy XML profile.
 * initialize clears the map and re-parses the file; the parser's listener stores each network's
 * protocol array, and getTLSProtocols looks it up for CMPolicyManager to expose to other code.
 */
package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.HttpsSecurityPolicyParser;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class TlsProtocolPolicy {
    private static final ConfigFileName configFileKey = new ConfigFileName("GlobalCMPolicy", "XML");
    private String logTag = TlsProtocolPolicy.class.getName();
    /**
     * A network entry repeated for one SSID overwrites the earlier array, so the last one parsed
     * wins.
     */
    private HashMap<String, String[]> tlsProtocolsByNetwork = new HashMap<>();

    HttpsSecurityPolicyParser tlsProtocolParser = new HttpsSecurityPolicyParser(new HttpsSecurityPolicyParser.HttpsPolicyListener() {
        @Override
        public void addNetworkProtocols(String ssid, String[] protocols) {
            tlsProtocolsByNetwork.put(ssid, protocols);
        }
    });

    private void loadConfig(Context context) {
        File profileFile;
        ConfigManager.ConfigFile[] configFileTypes = {ConfigManager.ConfigFile.AppProfile};
        profileFile = ConfigManager.getInstance(context).findConfigFile(configFileTypes,configFileKey);

        if (profileFile != null && profileFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(profileFile);
                tlsProtocolParser.readXML(fis);
            } catch (Exception e) {
                // Errors are logged only; networks the listener stored before the failure remain
                // available.
                OmLogger.error(logTag, "Exception:", e.getMessage());
            } finally {
                closeQuietly(fis);
            }
        }
    }

    private void closeQuietly(FileInputStream fileInputStream) {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                OmLogger.error(logTag, "IOException:", e.getMessage());
            }
        }
    }

    public String[] getTLSProtocols(String ssid) {
        // Null for an SSID with no entry; otherwise the stored array itself, so changes by a
        // caller affect later lookups.
        return tlsProtocolsByNetwork.get(ssid);
    }

    public void initialize(Context context) {
        tlsProtocolsByNetwork.clear();
        loadConfig(context);
    }
}
