/*
 * Builds the in-flight network policy from the GlobalCMPolicy XML and answers which authentication
 * services apply to a given SSID. initialize clears earlier state. selectProfile then reads the
 * policy file of two configuration profiles for store entries and picks the profile with the
 * highest provider id. That profile's file is parsed twice: NetworkParser fills networkServices
 * and failovers per SSID, and AuthServiceParser fills authServices per auth method, each through
 * listener callbacks that write into these maps. getAuthServices joins them by SSID, so it returns
 * an empty list until initialize has loaded a policy.
 */
package com.sollevel.inflight;

import android.content.Context;

import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.StoreInfoParser;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InflightPolicy {
    private static final ConfigFileName CMPOLICY_FILE = new ConfigFileName("GlobalCMPolicy", "XML");

    private final HashMap<String, AuthServiceConfig> authServices = new LinkedHashMap<>();
    private final HashMap<String, List<PolicyFailover>> failovers = new LinkedHashMap<>();
    private final HashMap<String, List<String>> networkServices = new LinkedHashMap<>();
    /**
     * Maps each provider id to the profile whose policy file declared it; repopulated by each
     * selectProfile call.
     */
    private Map<Integer, ConfigManager.ConfigFile> storeProfiles = new LinkedHashMap<>();

    public InflightPolicy() {
    }

    /**
     * Only these three maps are cleared. failovers keeps its entries across initialize calls.
     */
    private void clearPolicies() {
        networkServices.clear();
        authServices.clear();
        storeProfiles.clear();
    }

    private void loadPolicies(Context context) {
        ConfigManager.ConfigFile latestConfig = selectProfile(context);
        if (latestConfig != null) {
            ConfigManager configManager = ConfigManager.getInstance(context);
            // Passing a one-element array limits the lookup to the selected profile.
            File file = configManager.findConfigFile(new ConfigManager.ConfigFile[] { latestConfig }, CMPOLICY_FILE);
            // With no store entry in either profile, or no file for the chosen one, the policy
            // maps stay empty.
            if (file != null && file.exists()) {
                loadNetworkPolicies(file);
                loadAuthServices(file);
            }
        }
    }

    private void loadFromProfile(final ConfigManager.ConfigFile profile, Context context){
        ConfigManager configManager = ConfigManager.getInstance(context);
        File file = configManager.findConfigFile(new ConfigManager.ConfigFile[] { profile }, CMPOLICY_FILE);
        if (file == null || !file.exists()) {
            return;
        }
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            StoreInfoParser.StoreInfoListener listener = new StoreInfoParser.StoreInfoListener() {
                @Override
                public void addStoreInfo(String entryPoint, String cmPolicyName, String providerName, String providerId) {
                    // A provider id of 0 is not recorded.
                    int providerNumber = NumberUtil.getInteger(providerId);
                    if (providerNumber != 0) {
                        // When both profiles declare the same provider id, the entry from
                        // AppBundle_OmClientConfig replaces the earlier one because that profile
                        // is read second.
                        storeProfiles.put(providerNumber, profile);
                    }
                }
            };
            StoreInfoParser parser = new StoreInfoParser(listener, CMPOLICY_FILE.getFullFilename());
            parser.readXML(stream);
        } catch (Exception e) {
            OmLogger.error("SMC.InflightPolicy", "Exception:",e.getMessage());
        } finally {
            closeQuietly(stream);
        }

    }
    private void loadNetworkPolicies(File file) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);

            NetworkParser.NetworkListener listener = new NetworkParser.NetworkListener() {
                @Override
                public void updateNetworkInfo(String ssid, String uiLabel) {
                    // Labels are appended per SSID in document order; a repeated label is kept
                    // twice.
                    if (networkServices.containsKey(ssid)) {
                        networkServices.get(ssid).add(uiLabel);
                    } else {
                        List<String> networkList = new LinkedList<>();
                        networkList.add(uiLabel);
                        networkServices.put(ssid, networkList);
                    }
                }

                @Override
                public void updateFailOver(String ssid, PolicyFailover failover) {
                    if (failovers.containsKey(ssid)) {
                        failovers.get(ssid).add(failover);
                    } else {
                        List<PolicyFailover> failoverList = new LinkedList<>();
                        failoverList.add(failover);
                        failovers.put(ssid, failoverList);
                    }
                }
            };
            NetworkParser parser = new NetworkParser(listener);
            parser.readXML(stream);
        } catch (FileNotFoundException e) {
            OmLogger.error("SMC.InflightPolicy", e.getMessage());
        } catch (Exception e) {
            OmLogger.error("SMC.InflightPolicy", e.getMessage());
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Close errors are logged instead of thrown, so a failed close in a finally block cannot
     * replace an exception already being handled.
     */
    private void closeQuietly(FileInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                OmLogger.error("SMC.InflightPolicy", "IOException:", e.getMessage());
            }
        }
    }

    // Picks the profile holding the highest provider id.
    private ConfigManager.ConfigFile selectProfile(Context context) {
        // The call order decides which profile wins a shared provider id, as noted in the listener
        // above.
        loadFromProfile(ConfigManager.ConfigFile.AppProfile,  context);
        loadFromProfile(ConfigManager.ConfigFile.AppBundle_OmClientConfig, context);
        if (storeProfiles.isEmpty()) {
            return null;
        }
        // For provider ids 7, 40 and 12 this yields 40, and the profile stored for 40 is returned.
        int latestStore = Collections.max(storeProfiles.keySet(), new Comparator<Integer>() {
            @Override
            public int compare(Integer lh, Integer rh) {
                return lh < rh ? -1 : lh.equals(rh) ? 0 : 1;
            }
        });
        return storeProfiles.get(latestStore);
    }

    private void loadAuthServices(File file) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);

            AuthServiceParser.AuthServiceListener listener = new AuthServiceParser.AuthServiceListener() {
                @Override
                public void updateAuthService(String authMethod, AuthServiceConfig authService) {
                    // A later service with the same method name replaces the earlier one.
                    authServices.put(authMethod, authService);
                }
            };
            AuthServiceParser parser = new AuthServiceParser(listener);
            parser.readXML(stream);
        } catch (Exception e) {
            OmLogger.error("SMC.InflightPolicy", e.getMessage());
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Adds a copy of the config for each auth method listed under the SSID, in listed order, and
     * skips methods with no config. For an SSID listing methods a and b where only b was parsed,
     * the result holds one copy of b. An unknown SSID gives an empty list.
     */
    public List<AuthServiceConfig> getAuthServices(String ssid) {
        List<AuthServiceConfig> authList = new LinkedList<>();
        List<String> supportedServices = networkServices.get(ssid);
        if (supportedServices != null && supportedServices.size() > 0) {
            for (String authMethod : supportedServices) {
                AuthServiceConfig authService = authServices.get(authMethod);
                if (authService != null) {
                    authList.add(authService.clone());
                }
            }
        }
        return authList;
    }

    public void initialize(Context context) {
        // Clearing first keeps networks, services and store entries from a previous load out of
        // the new result.
        clearPolicies();
        loadPolicies(context);
    }

}
