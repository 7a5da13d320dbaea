/*
 * Decides whether an AmIOn retry applies after a login response. initialize clears the stored
 * rules and re-reads the GlobalCMPolicy XML profile; the parser's listener fills a shared list of
 * rules for every network and a map of per-SSID rule lists. isAmIonRequired checks the shared list
 * first and falls back to the SSID's own list only when that gives no match.
 */
package com.sollevel.policy;

import android.content.Context;

import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.LoginErrorPolicyParser;
import com.sollevel.config.LoginErrorRetry;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AmIonPolicy {

    private static final ConfigFileName configFileKey = new ConfigFileName("GlobalCMPolicy", "XML");
    private String logTag = AmIonPolicy.class.getName();
    /**
     * Per-SSID retry rules; a second network entry for the same SSID replaces the first.
     */
    private HashMap<String, List<LoginErrorRetry>> amIonByNetwork = new HashMap<>();
    private List<LoginErrorRetry> errorList = new ArrayList<>();

    private LoginErrorPolicyParser amIonParser = new LoginErrorPolicyParser(new LoginErrorPolicyParser.ErrorPolicyListener() {
        @Override
        public void onNetworkFound(String ssid, List<LoginErrorRetry> retryList) {
            amIonByNetwork.put(ssid, retryList);
        }

        @Override
        public void onErrorsFound(List<LoginErrorRetry> common) {
            errorList.addAll(common);
        }
    });

    private void loadConfig(Context context) {
        File profileFile;
        ConfigManager.ConfigFile[] configFileTypes = {ConfigManager.ConfigFile.AppProfile};
        profileFile = ConfigManager.getInstance(context).findConfigFile(configFileTypes, configFileKey);

        if (profileFile != null && profileFile.exists()) {

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(profileFile);
                amIonParser.readXML(fis);

            } catch (Exception e) {
                // A read or parse error is only logged; rules the listener received before the
                // failure remain in use.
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

    /**
     * Only the first rule of the requested type that has a code list decides: with codes {401,
     * 403} and response 403 the result is true, and later rules of the same type are never
     * consulted; rules without codes are skipped.
     */
    private boolean containsAmIon(int errorType, List<LoginErrorRetry> errorRetries, int responseCode) {
        for (LoginErrorRetry errorRetry : errorRetries) {
            if (errorRetry.retryType == errorType) {
                if (errorRetry.errorCodes != null) {
                    return errorRetry.errorCodes.contains(responseCode);
                }
            }
        }
        return false;
    }

    public void initialize(Context context) {
        // reset policies
        amIonByNetwork.clear();
        errorList.clear();

        loadConfig(context);
    }

    public boolean isAmIonRequired(String ssid, int responseCode) {
        // retry type 1 is the AmIOn retry
        boolean required = containsAmIon(1, errorList, responseCode);
        if (!required) {
            // An SSID missing from the map yields null, which leaves the result false.
            List<LoginErrorRetry> errorRetries = amIonByNetwork.get(ssid);
            if (errorRetries != null) {
                required = containsAmIon(1, errorRetries, responseCode);
            }
        }
        OmLogger.info(logTag, String.format("AMION retry for %s %d  result: %s",ssid, responseCode, required));
        return required;
    }
}
