/*
 * Keeps an in-memory table of preference profiles keyed by ID and tracks which one is active. The
 * constructor first reads the saved active ID from ApplicationPrefs. It then hands an XML file to
 * a PreferenceProfilesParser that was given this object as its callback, so parsed profiles reach
 * the table through addPreferenceProfile. getActive looks up the active ID in that table.
 * setDefaultPreferenceProfile chooses an active profile only when no valid one is set, saves it
 * back to ApplicationPrefs and may broadcast a change event.
 */
package com.sollevel.provision;

import android.content.Context;

import com.fendatro.smartconnect.ConfigProvider;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigFile;
import com.sollevel.config.PreferenceProfile;
import com.sollevel.config.PreferenceProfilesParser;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.util.StringUtil2;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This class loads the preference profiles, on instantiation, into the in-memory hash table. This class
 * implements ConfigProvider to allow callers to obtain the active PreferenceProfile from the
 * in-memory cache.
 * 
 */
public class PreferenceProfileManager implements ConfigProvider, PreferenceProfilesParser.ProfileCallback {

    private ConfigManager            configManager;
    /**
     * Keyed by profile ID; Hashtable rejects null keys, so no lookup or put here may use a null
     * ID.
     */
    private Hashtable<String, PreferenceProfile> profiles;
    private PreferenceProfilesParser xmlReader;
    /**
     * Read from ApplicationPrefs before any profile is loaded, so it may name a profile that the
     * XML does not contain; getActive then returns null until a default is set.
     */
    private String                   activeProfileId;
    private ApplicationPrefs         settings;
    private Context                  context;
    private boolean                  allowModify = false;

    // The settings are automatically loaded.
    PreferenceProfileManager(Context c) {
        context = c;
        configManager = ConfigManager.getInstance(context);
        profiles = new Hashtable<String, PreferenceProfile>();
        
        settings = ApplicationPrefs.getInstance(context);        
        activeProfileId = settings.getActivePreferenceProfileIdID();
        
        xmlReader = new PreferenceProfilesParser(this);
        
        // The custom profile file comes before the default one, and both are passed to
        // findConfigFile in that order.
        ConfigManager.ConfigFile searchOrder[] = {ConfigFile.AppProfile_Custom, ConfigFile.AppProfile};
        loadProfileXml(searchOrder, "PreferenceProfiles");                
    }
    
    private void notifyProfileChange() {
    	int appState = ApplicationPrefs.getInstance(context).getAppActivatedState();
    	// The event is broadcast only when the activated state is 2 or 3; for any other value
    	// nothing is sent.
    	if (appState == 2 || appState == 3)
    	{
    		EventCenter.getInstance().broadcast(new OMPreferenceProfileChangeEvent());
    	}    			
    }

    // Callback from the PreferenceProfilesParser.
    @Override
    public void addPreferenceProfile(PreferenceProfile p) {
        // A later profile with the same ID replaces the earlier one, and a null ID makes
        // Hashtable.put throw NullPointerException.
        profiles.put(p.getID(), p);
    }
    
    @Override
    public SmartConnectConfig getActive() {
        // The null-or-empty check keeps a null key away from Hashtable.get, which would throw. The
        // result is null when no profiles are loaded, when there is no active ID, or when the ID
        // matches no profile.
        return (!profiles.isEmpty() && !StringUtil2.isNullOrEmpty(activeProfileId)) ? 
               profiles.get(activeProfileId) : 
               null;
    }
    
    @Override
    public void setAllowModifyFlag(boolean allowModify) {
        this.allowModify = allowModify;
    }

    @Override
    public boolean setDefaultPreferenceProfile(String profileId) {
        // A default preference profile is only set if no valid active profile exists yet.
        boolean isSuccess = true;
        // The null test must come first, because short-circuit evaluation then stops Hashtable.get
        // from being called with a null key. Example: a saved ID "p1" with no loaded "p1" counts
        // as no valid active profile, so profileId is tried instead.
        if (activeProfileId == null || profiles.get(activeProfileId) == null) {
            if (profiles.get(profileId) != null) {
                // Sets the activeProfile only if the profile with that ID exists
                activeProfileId = profileId;
                // Persisting the ID means the next construction starts with this profile as
                // active.
                settings.setActivePreferenceProfileIdID(activeProfileId);                 
                notifyProfileChange();
            } else {
                OmLogger.error("SMCPreferenceProfileManager", "Default preference profile doesn't match with any exist profile");
                isSuccess = false;
            }
        } else {
            OmLogger.warn("SMCPreferenceProfileManager", "Default active profile already exist");
            // An already valid active profile is kept and the method still returns true, but
            // listeners are notified again.
            notifyProfileChange();
        }
        return isSuccess;
    }
    

    private void loadProfileXml(ConfigFile[] fileNames, String name) { 
        File settingsFile = configManager.findConfigFile(fileNames, new ConfigFileName(name, "XML"));

        // If no config file is found or the file is gone, nothing is loaded and the table stays
        // empty.
        if (settingsFile != null && settingsFile.exists()) {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(settingsFile);
                xmlReader.readXML(fis);
            } catch (Exception ex) {
                // Parse and I/O errors are only logged, and any profiles added before the failure
                // are not removed from the table.
                OmLogger.error("SMCPreferenceProfileManager", "Exception:", ex.getMessage());
            } finally {
                // Closing in finally releases the stream whether or not parsing threw.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioex) {
                        OmLogger.error("SMCPreferenceProfileManager", "IOException:", ioex.getMessage());
                    }
                }
            }
        }
    } 
}
