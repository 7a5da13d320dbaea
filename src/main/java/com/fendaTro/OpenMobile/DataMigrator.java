/*
 * Runs the one-time data migration at app start and tracks the stored client base version against
 * the latest version, 10. handleDataMigration resolves the stored version and activation state,
 * then chooses one path: already migrated, fresh install, downgrade or upgrade. Each path either
 * loads the profile bundle on a background thread or loads the config and checks the list
 * databases. Each path returns a flag; when it is true, a PROVISION_COMPLETED success intent is
 * sent and the resolved activation state is saved. A singleton also listens for provision events
 * through the registry that init creates, sets the version to 10 after a successful provision, and
 * then unregisters.
 */
package com.fendaTro.OpenMobile;

import android.content.Context;

import com.fendaTro.OpenMobile.Ui.notification.ResponseStores;
import com.fendaTro.OpenMobile.hotspot.HotspotUtils2;
import com.fendaTro.OpenMobile.net.vpn.OpenVpnApi;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.config.AcaPreference;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.NetworkListStore;
import com.sollevel.config.UserPreferences;
import com.sollevel.f.blacklist.BlacklistNetworkDb;
import com.sollevel.activation.CredentialType;
import com.sollevel.diagnostics.SqmConnectionHelper;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.history.WifiNetworkHelper;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionUtil;
import com.sollevel.listener.EventRegistry;
import com.sollevel.util.DeviceEventLog;
import com.sollevel.util.HotspotDbFiles;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

public class DataMigrator implements EventRegistry.ProvisionCallback
{
    /**
     * Ordered migration steps; the upgrade code applies every block whose threshold is at or above
     * the stored version, so the numeric order matters.
     */
    private final int versionNone = 0;
    private final int versionOne = 1;
    private final int versionTwo = 2;
    private final int versionThree = 3;
    private final int versionFour = 4;
    private final int versionFive = 5;
    private final int versionSix = 6;
    private final int versionSeven = 7;
    private final int versionEight = 8;
    private final int versionNine = 9;
    private final int versionTen = 10;
    /**
     * handleDataMigration compares the stored version with this value and writes it back whenever
     * the two differ.
     */
    private final int versionLatest = versionTen;
    /**
     * Returns the stored version, or infers one when none is stored (0): 2 if an app version code
     * was recorded, the ACA-saved version if ACA was deactivated, 1 if legacy wifi databases
     * exist, else 0, which is treated as a fresh install.
     */
    private int resolveClientBaseVersion(ApplicationPrefs pref)
    {
        int version = pref.getClientBaseVersion();

        if (version == 0)
        {
            int appDataVersionCode = pref.getAppDataVersionCode();

            // Any recorded app version code means a client that predates the base-version pref but
            // is newer than the wifi_a/wifi_b era.
            if (appDataVersionCode != 0)
                version = versionTwo;
            else
            {
                if (AcaPreference.getAcaDeactivated(context))
                    version = AcaPreference.getClienBaseVersion(context);
                else if (wifiDatabasesExist(context))
                {
                    // old wifi databases present: upgrade from a very old client
                    version = versionOne;
                }
            }
        }
        return version;
    }

    /**
     * Deletes the two legacy hotspot files and then the primary and secondary file for every
     * region enum value, each with its SQLite journal.
     */
    private static void deleteOfflineHotspotDatabases(Context context) {

        String databasesDirName = context.getApplicationInfo().dataDir + "/databases/";

        OmLogger.info(TAG, "deleteAllOfflineHotspotDatabaseFiles()");

        // Delete the old database file name: hotspots_a.db and hotspots_b.db
        deleteFile(databasesDirName + "hotspots_a.db");
        deleteFile(databasesDirName + "hotspots_b.db");

        // File names come from the region-keyed name maps, so every Region value is expected to
        // have an entry in both maps.
        for ( int idx = 0; idx < HotspotDbFiles.Region.values().length; ++idx )
        {
            String region = HotspotDbFiles.Region.values()[idx].name();
            String primaryFilename = HotspotDbFiles.primaryFileNames.get(region);
            String secondaryFilename = HotspotDbFiles.secondaryFileNames.get(region);

            deleteFile(databasesDirName + primaryFilename);
            deleteFile(databasesDirName + secondaryFilename);
        }
    }

    /**
     * delete the whitelist/blacklist db's of every region from the databases directory
     * @param name - name of the whitelist/blacklist
     */
    private void deleteListDatabases(String name)
    {
        // Fixed region suffixes; the files are named <name>_<suffix>.sqlite, for example
        // blk_list_EU_1.sqlite.
        List<String> dbNames = new ArrayList<>();
        
        dbNames.add("AF_1");
        dbNames.add("AM_1");
        dbNames.add("AME_1");
        dbNames.add("AO_1");
        dbNames.add("EU_1");
        dbNames.add("UNKNOWN");
        
        // Resolves to the app data directory's databases folder, the parent of the files
        // directory.
        String databasePath = context.getFilesDir().getParentFile().getPath() + "/databases/";
        for (String dbName : dbNames)
        {
            StringBuilder sb = new StringBuilder(name);
            sb.append("_").append(dbName).append(".sqlite");
            String fileName = databasePath + sb.toString();
            File file = new File(fileName);
            // Missing files are skipped; a failed delete is only logged.
            if (file.exists())
            {
                boolean isDeleted = file.delete();
                OmLogger.info(TAG, fileName, "is deleted?", isDeleted);
            }
        }
    }

    // profile with favorite SSID, but user credentials are auto-assigned; loading the bundle is skipped then
    private boolean hasAutoAssignedCreds()
    {
        // True only when the stored credential type is AUTO_ASSIGNED; callers then skip the bundle
        // load even if a profile bundle exists.
        boolean hadAutoCreds = false;
        UserPreferences userPreferences = UserPreferences.getInstance(context);
        if (userPreferences.getCredType() == CredentialType.AUTO_ASSIGNED)
        {
            OmLogger.info(TAG, "AUTO_ASSIGNED creds," +
                    "client has favorite profile, not calling loadFromBundle");
            hadAutoCreds = true;
        }
        return hadAutoCreds;
    }

    private static final String TAG = "OM.DataMigration";

    /**
     * Kept from the first getInstance call for the life of the singleton.
     */
    private Context context;
    private EventRegistry provisionListener;
    /**
     * Set during upgrades from version 9 or lower; callers read it through needToShowTnC and reset
     * it through setToShowTnc.
     */
    private boolean needToShowTnc = false;

    /**
     * Applies version-gated cleanup, then dispatches on the activation state: 0 = none, 1 =
     * default, 2 = complete. Any other state keeps the default true. For a stored version of 7,
     * the SQM, database-deletion and TnC blocks run, but the 3 and 4 blocks do not.
     */
    private boolean handleUpgrade(int clientBaseVersion, int activatedState, boolean hasActiveProfileBundle, boolean isDefaultBundle)
    {
        boolean clearAgreementsFlag = true;
        UserPreferences userPreferences = UserPreferences.getInstance(context);

        if (clientBaseVersion <= versionThree)
        {
            OmLogger.info(TAG, "Migrating usage limit from older client version (2.8 and below)");
            // Reads and writes back the same value, so the limit is re-saved in its current
            // storage form.
            float mdsLimit = userPreferences.getMdsUsageLimit();
            userPreferences.setMdsUsageLimit(mdsLimit);
        } 

        if (clientBaseVersion <= versionFour)
        {
            BlacklistNetworkDb.getInstance(context).removeBlackListEntries();
        }
        // The thresholds are not in ascending order, so for version 7 the SQM records are migrated
        // before the offline databases are deleted.
        if (clientBaseVersion <= versionEight)
        {
            // migrate the SQM connection records
            SqmConnectionHelper.getInstance(context).migrateRecords();
        }

        if (clientBaseVersion <= versionSeven)
        {
            // delete the offline and list databases on upgrade
            HotspotUtils2.deleteAllOfflineDatabases();
            cleanWhitelistBlacklistDatabases();
        }

        if (clientBaseVersion <= versionNine)
        {
            // Clearing the first-launch flag and the stored AgreementsStore response makes the
            // terms screen appear again after the upgrade.
            ApplicationPrefs.getInstance(context).clearFirstLaunchFlag();
            // delete existing TnC response so that they can be shown
            ResponseStores.getResponseStore("AgreementsStore").deleteStoredResponse();
            needToShowTnc = true;
        }

        // log the current activation state
        OmLogger.info(TAG, "handleUpgrade: getAppActivatedState=" + ApplicationPrefs.getAppActivatedStateString(activatedState));
        DeviceEventLog.log(TAG, "handleUpgrade: getAppActivatedState=" + ApplicationPrefs.getAppActivatedStateString(activatedState));

        if (activatedState == 0)
            clearAgreementsFlag = upgradeFromNoActivation(hasActiveProfileBundle);
        else if (activatedState == 2)
            clearAgreementsFlag = upgradeFromActivatedComplete(clientBaseVersion, hasActiveProfileBundle);
        else if (activatedState == 1)
            clearAgreementsFlag = upgradeFromActivatedDefault(clientBaseVersion, hasActiveProfileBundle,isDefaultBundle);

        return clearAgreementsFlag;
    }

    // client base version is already the latest
    private boolean handleAlreadyMigrated(int activatedState, boolean hasActiveProfileBundle)
    {
        // Same decision as handleAcaMigration: bundle load when a real profile bundle exists and
        // credentials are not auto-assigned. Otherwise true only for an activated client, after
        // the list DB upgrade checks.
        boolean clearAgreementsFlag;

        OmLogger.info(TAG, "handleAlreadyMigrated");
        DeviceEventLog.log(TAG, "handleAlreadyMigrated");


        if (hasActiveProfileBundle && !hasAutoAssignedCreds())
        {
            loadBundleInBackground();
            clearAgreementsFlag = false;
        }
        else
        {

            // make sure the blacklist and whitelist dbs upgrade gets done correctly
            if (activatedState != 0)
            {
                WifiNetworkHelper.getInstance(context).checkDbUpgrade();
                BlacklistNetworkDb.checkDbUpgrade(context);
                clearAgreementsFlag = true;
            }
            else
                clearAgreementsFlag = false;
        }
        return clearAgreementsFlag;
    }

    /**
     * A default bundle also triggers a bundle load here, unlike the other paths. The config path
     * returns true, so PROVISION_COMPLETED is sent immediately.
     */
    private boolean upgradeFromActivatedDefault(int clientBaseVersion, boolean isProfileBundle,boolean isDefaultBundle)
    {
        OmLogger.info(TAG, "upgradeFromActivatedDefault");
        boolean clearAgreementsFlag;
        if (isProfileBundle || isDefaultBundle)
        {
            loadBundleInBackground();
            clearAgreementsFlag = false;
        }
        else
        {
            ConfigManager.getInstance(context).loadConfig(false, false);
            WifiNetworkHelper.getInstance(context).checkDbUpgrade();
            BlacklistNetworkDb.checkDbUpgrade(context);
            clearAgreementsFlag = true;
        }
        return clearAgreementsFlag;
    }


    /** Upgrade scenarios that must-do-no-matter-what changes based on the apk version.
     *  These must be done before anything else is attempted.
     **/
    private boolean upgradeFromActivatedComplete(int clientBaseVersion, boolean isProfileBundle)
    {
        OmLogger.info(TAG, "upgradeFromActivatedComplete");
        UserPreferences userPreferences = UserPreferences.getInstance(context);

        // The old password is read before the credential data is cleared and then stored again
        // through the current setter.
        if (clientBaseVersion <= versionThree)
        {
            OmLogger.info(TAG, "Migrating password from older client version (2.8 and below)");
            String pass = userPreferences.getPasswordOld();

            userPreferences.clearUserCredData();
            userPreferences.setPassword(pass);
        }

        if (clientBaseVersion <= versionFive)
        {
            ApplicationPrefs.getInstance(context).migrateExcludeNetworksList();
        }

        // Only the GCA flavor removes the VPN profile named ipass_ovpn_profile; a null lookup
        // means there is nothing to remove.
        if (clientBaseVersion <= versionSix)
        {
            // remove the existing VPN profile for the GCA flavor
            if (OpenVpnApi.isGCAProductFlavor(context))
            {
                VpnProfile vpnProfile = ProfileManager.getInstance(context).getProfileByName("ipass_ovpn_profile");

                if (vpnProfile != null)
                {
                    OmLogger.info(TAG, "removing existing vpn profile");
                    ProfileManager.getInstance(context).removeProfile(context, vpnProfile);
                }
            }
        }

        // Stays false on the bundle path, because the background load reports its own result.
        boolean clearAgreementsFlag = false;

        // profile with favorite SSID, but user credentials are auto-assigned
        if (isProfileBundle && !hasAutoAssignedCreds())
        {
            loadBundleInBackground();
        }
        else
        {
            ConfigManager.getInstance(context).loadConfig(true, false);
            // make sure the whitelist db upgrade gets done correctly
            WifiNetworkHelper.getInstance(context).checkDbUpgrade();
            NetworkListStore.getInstance(context).clearCache();
            BlacklistNetworkDb.checkDbUpgrade(context);
            clearAgreementsFlag = true;

            // For the oldest clients, a profile that loads and validates marks activation complete
            // (state 2) and triggers a provisioning update.
            if (clientBaseVersion <= versionOne)
            {
                if (copyProfileToInternalStorage())
                {
                    // mark as activation complete
                    ApplicationPrefs.getInstance(context).setActivatedState(2);
                    ProvisionManager.getInstance(context).doUpdate();
                }
            }
        }
        return clearAgreementsFlag;
    }

    /**
     * Handle downgrade scenario, things should be reset to clean status
     */
    private boolean handleDowngrade(boolean isProfileBundle)
    {
        OmLogger.info(TAG, "handleDowngrade");
        // A downgrade runs the fresh-install path but keeps existing preferences.
        return handleFreshInstall(isProfileBundle);
    }

    /**
     * Returns the stored state when it is non-zero. When it is 0, the result is 2 if the client
     * reports activated or the whitelist DB has records, and 0 otherwise. The blacklist record
     * count is only logged.
     */
    private int resolveActivatedState()
    {
        // Default result; it stays 2 unless an unset state with an empty whitelist DB resets it to
        // 0.
        int resolvedState = 2;
        ApplicationPrefs pref = ApplicationPrefs.getInstance(context);
        int activatedState = pref.getAppActivatedState();


        // If the state is not set, resolve the value of the activated state.
        if (activatedState == 0)
        {
            placeholder();

            boolean isActivated = pref.isClientActivated();
             
            if (isActivated)         //activated state not set before(creds need to be valildated)
            {
                OmLogger.info(TAG, "isClientActivated()=true");
            }
            else
            {
                int recordCount = WifiNetworkHelper.getInstance(context).getRecordCount();
                OmLogger.info(TAG, String.format("recCnt=%d", recordCount));
                if (recordCount > 0)
                {
                    // Have hotspots, assume activation complete
                    OmLogger.info(TAG, "non-empty db, setting to ACTIVATED_COMPLETE");
                }
                else
                {
                    // Here activatedState is 0, so the client resolves as not activated.
                    resolvedState = activatedState;
                }

                BlacklistNetworkDb blacklistNetworkDb = BlacklistNetworkDb.getInstance(context);
                int recCnt = blacklistNetworkDb.getMLRecordCount();
                OmLogger.info(TAG, String.format("Blacklist Networks - recCnt=%d", recCnt));

                if (recCnt > 0)
                {
                    OmLogger.info(TAG, "Blacklist networks are available");
                }
                else
                {
                    OmLogger.warn(TAG, "Unable to load blacklist networks");
                }
            }
        }
        else
        {
            resolvedState = activatedState;
        }
        return resolvedState;
    }

    /**
     * Wipes both preference stores, records the current version code, and returns false on both
     * branches, so no provision-complete intent is sent from here.
     */
    private boolean upgradeFromNoActivation(boolean hasActiveProfileBundle)
    {
        OmLogger.info(TAG, "upgradeFromNoActivation");
        cleanPreferences();

        // Must follow cleanPreferences, because clearing the prefs would also drop the stored
        // version code.
        ApplicationPrefs.getInstance(context).storeCurrentAppVersionCode();


        // Load the profile from the bundle in the background if there is one
        boolean clearAgreementsFlag;

        if (hasActiveProfileBundle)
        {
            loadBundleInBackground();

            clearAgreementsFlag = false;
        }
        else
        {
            ConfigManager.getInstance(context).loadConfig(false, false);

            clearAgreementsFlag = false;
        }
        return clearAgreementsFlag;
    }

    private void placeholder()
    {
    }

    /**
     * Returns at once, with the bundle loaded on a named thread. It does nothing while an ACA
     * email or activation-code flow is in progress, so the bundle does not overwrite that flow.
     */
    private void loadBundleInBackground()
    {
        if (isAcaMigrationInProgress())
        {
            OmLogger.info(TAG, "aca migration is in progress, not calling loadFromBundle");
        }
        else
        {
            new NamedThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ProvisionManager.getInstance(context).loadFromBundle();
                }
            }, "OM.DataMigration.loadFromBundle").start();
        }
    }

    private boolean isAcaMigrationInProgress()
    {
        // The stored int is used directly as an enum ordinal, so it must lie within the AcaUiState
        // range.
        AcaMigrationManager.AcaUiState uiState = AcaMigrationManager.AcaUiState.values()[AcaPreference.getAcaUIState(context)];
        if (uiState == AcaMigrationManager.AcaUiState.EMAIL_VERIFIED || uiState == AcaMigrationManager.AcaUiState.EMAIL_VERIFICATION_START
                || uiState == AcaMigrationManager.AcaUiState.ENTER_ACTIVATION_CODE)
            return true;
        else
            return false;
    }

    /**
     * Detects legacy wifi_a.db or wifi_b.db under the fixed /data/data/<package>/databases path. A
     * null context returns false and logs an error.
     */
    private static boolean wifiDatabasesExist(Context context)
    {
        boolean returnValue = false;
        if (context != null)
        {
            String fileAName = "/data/data/" + context.getPackageName() + "/databases/wifi_a.db";
            String fileBName = "/data/data/" + context.getPackageName() + "/databases/wifi_b.db";

            File wifiA = new File(fileAName);
            File wifiB = new File(fileBName);

            OmLogger.info(TAG, String.format("existance: wifi_a.db=%s wifi_b.db=%s",
                    wifiA.exists(), 
                    wifiB.exists()));

            if (wifiA.exists() || wifiB.exists())
            {
                returnValue = true;
            }
        }
        else
        {
            OmLogger.error(TAG, "No valid context");
        }
        return returnValue;
    }

    private static DataMigrator instance;

    /**
     * Synchronized lazy singleton; only the first caller's context is stored, and later contexts
     * are ignored.
     */
    public static synchronized DataMigrator getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DataMigrator(context);
        }
        return instance;
    }

    private DataMigrator(Context context)
    {
        this.context = context;
    }

    private void cleanPreferences()
    {
        OmLogger.info(TAG, "cleanPreferences");
        // Both the application and the user preference stores are cleared.
        ApplicationPrefs.getInstance(context).clearPrefs();
        UserPreferences pref = UserPreferences.getInstance(context);
        pref.clearPrefs();
    }

    /**
     * This is the fresh install scenario of the client.
     */
    private boolean handleFreshInstall(boolean isProfileBundle)
    {
        OmLogger.info(TAG, "handleFreshInstall");
        DeviceEventLog.log(TAG, "handleFreshInstall");

        // Store the current app version code in preferences
        ApplicationPrefs.getInstance(context).storeCurrentAppVersionCode();

        // The caller passes the active-bundle flag, so a default-only bundle falls through to
        // loadConfig.
        if (isProfileBundle)
        {
            // load the profile from the bundle in the background
            loadBundleInBackground();
        }
        else
        {
            ConfigManager.getInstance(context).loadConfig(false,false);
        }
        // Always false, so a fresh install or a downgrade never sends PROVISION_COMPLETED from
        // handleDataMigration.
        return false;
    }

    /** 
     * Handles copying the profile to the internal storage
     * @return whether its possible for the profile to be parsed and copied to int storage.
     */
    private boolean copyProfileToInternalStorage()
    {
        OmLogger.info(TAG, "copying profile to internal storage");
        // Loads the config and returns whether ConfigManager then reports it as valid; the result
        // decides whether activation is marked complete.
        ConfigManager.getInstance(context).loadConfig(true, false);

        // Verify profile can be read and is valid
        boolean valid = ConfigManager.getInstance(context).isValid();

        OmLogger.info(TAG, "copyProfileToInternalStorage: " + valid);
        return valid;
    }

    private void deleteFalseNetworkDatabases()
    {
        context.deleteDatabase("false_networks_a.db");
        context.deleteDatabase("false_networks_b.db");
    }

    /**
     * Deletes the file and then its "-journal" companion, only when the main file exists.
     * Exceptions are logged, not thrown, so a cleanup failure does not stop the migration.
     */
    private static void deleteFile(String filePath) {

        File f = new File(filePath);
        File dbjournal;

        try {
            if (f.exists()) {
                dbjournal = new File(f.getPath() + "-journal");
                f.delete();
                if (dbjournal.exists())
                {
                    dbjournal.delete();
                }
            }
        } catch (Exception e) {
            OmLogger.error("OM.DataMigration", String.format("delete file failed: %s", e.getMessage()));
        }
    }

    /**
     * Removes the blacklist and whitelist region files, both false-network databases, and all
     * offline hotspot databases.
     */
    private void cleanWhitelistBlacklistDatabases()
    {
        OmLogger.info(TAG,"cleaning whitelist/blacklist/false positive databases");

        deleteListDatabases("blk_list");
        deleteListDatabases("wht_list");

        deleteFalseNetworkDatabases();

        deleteOfflineHotspotDatabases(context);
    }
    
    /**
     * Decides which data migration path to take based on the stored client base version.
     * This function updates the client base version to the latest once migration is done.
     */
    void handleDataMigration(boolean startLogging)
    {
        ApplicationPrefs pref = ApplicationPrefs.getInstance(context);
        int exitingVersion = resolveClientBaseVersion(pref);
        int newVersion;
        // The flag defaults to true, so a path that is not taken leaves it true.
        boolean hasProfile, clearAgreementsFlag = true;
        boolean hasActiveProfileBundle = false,isDefaultBundle = false;

        newVersion = versionLatest; // greater or equal to eligible upgrade path
        hasProfile = ProvisionUtil.isNonEmptyProfilePresent(context);

       // A non-empty profile is either the default bundle or an active one, never both. Without a
       // profile, both flags stay false.
       if(hasProfile)
       {
           //Check if profile is default of active
           isDefaultBundle = pref.isDefaultBundle();
           //If the profile is not default then it is active profile
           hasActiveProfileBundle = !isDefaultBundle;
       }

        // Resolved before any branch; this is the value saved at the end when the flag is true.
        // The equal-version branch passes the raw stored state instead.
        int activatedState = resolveActivatedState();

        //log the version upgrade status
        OmLogger.info(TAG,String.format("handleDataMigration: isProfileBundle=%s isDefaultBundle=%s clientBaseVersion=%d",hasActiveProfileBundle,isDefaultBundle,exitingVersion));
        DeviceEventLog.log(TAG,String.format("handleDataMigration: isProfileBundle=%s isDefaultBundle=%s clientBaseVersion=%d",hasActiveProfileBundle,isDefaultBundle,exitingVersion));

        if (exitingVersion == newVersion)
        {
            // ACA-deactivated clients at version 10 take the ACA path. Its logic matches
            // handleAlreadyMigrated.
            if (AcaPreference.getAcaDeactivated(context))
                clearAgreementsFlag = handleAcaMigration(pref.getAppActivatedState(), hasActiveProfileBundle);
            else
                clearAgreementsFlag = handleAlreadyMigrated(pref.getAppActivatedState(), hasActiveProfileBundle);
        }
        else if (exitingVersion == versionNone)   // fresh install
        {
            clearAgreementsFlag = handleFreshInstall(hasActiveProfileBundle);
        }
        else if (exitingVersion > newVersion)   // potential downgrade
        {
            clearAgreementsFlag = handleDowngrade(hasActiveProfileBundle);
        }
        else if (exitingVersion < newVersion)   // potential upgrade
        {      
            // an upgrade
            clearAgreementsFlag = handleUpgrade(exitingVersion, activatedState, hasActiveProfileBundle,isDefaultBundle);
        }

        // update client base version
        if (exitingVersion != newVersion)
            pref.setClientBaseVersion(versionLatest);

        // The base version has just been set to 10 for every non-equal case, so the next launch
        // takes the already-migrated path.
        if (clearAgreementsFlag)
        {
            OmLogger.info(TAG, "sending PROVISION_COMPLETED");
            ProvisionManager.getInstance(context).sendProvisionIntent(ProvisionManager.ProvisionState.PROVISION_COMPLETED, 
                ProvisionManager.ProvisionResult.SUCCESS,
                startLogging);
            // Update app activation status
            pref.setActivatedState(activatedState);
        }
    }

    /**
     * Must run before provision events arrive, because onProvisionCallback unregisters through
     * this registry.
     */
    public void init()
    {
            provisionListener = new EventRegistry();
            provisionListener.register(this);
    }

    private boolean handleAcaMigration(int activatedState, boolean hasActiveProfileBundle)
    {
        boolean clearAgreementsFlag;

        OmLogger.info(TAG, "handleAcaMigration");

        if (hasActiveProfileBundle && !hasAutoAssignedCreds())
        {
            loadBundleInBackground();
            clearAgreementsFlag = false;
        }
        else
        {

            // make sure the blacklist and whitelist dbs upgrade gets done correctly
            if (activatedState != 0)
            {
                WifiNetworkHelper.getInstance(context).checkDbUpgrade();
                BlacklistNetworkDb.checkDbUpgrade(context);
                clearAgreementsFlag = true;
            }
            else
                clearAgreementsFlag = false;
        }
        return clearAgreementsFlag;
    }

    /**
     * Only handleUpgrade sets this flag, for base versions up to 9.
     */
    public boolean needToShowTnC() {return (needToShowTnc);}
    public void setToShowTnc(boolean val) {needToShowTnc = val;}

    //Listen to ProvisionCompleted event so we know this client has a provision policy
    //This will update client version to 10 after a successful provision
    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
            ApplicationPrefs pref = ApplicationPrefs.getInstance(context);
            if (event != null)
            {
                ProvisionManager.ProvisionState op = event.getOperationState();                    
                ProvisionManager.ProvisionResult res = event.getResult();
                // Only a completed, successful provision advances the version; other events only
                // lead to the unregister check below.
                if ((op == ProvisionManager.ProvisionState.PROVISION_COMPLETED) && (res == ProvisionManager.ProvisionResult.SUCCESS))
                {
                    int clientVersion = resolveClientBaseVersion(pref);
                    // The write also repeats at version 10 when ACA was deactivated, because
                    // resolveClientBaseVersion may report the ACA-saved version.
                    if (clientVersion != versionTen || AcaPreference.getAcaDeactivated(context))
                    {
                        pref.setClientBaseVersion(versionTen);
                        OmLogger.info(TAG, "set version:", versionTen);
                    }
                    //after successful provision, deactivation state needs to be cleared.
                    if (AcaPreference.getAcaDeactivated(context))
                        AcaPreference.setAcaDeactivationStateAndVersion(context, false, 0);
                }
            }
            // The listener stays registered until the resolved version reads 10, whether set here
            // or earlier.
            if (resolveClientBaseVersion(pref) == versionTen)
            {
                OmLogger.debug(TAG, "unregister provision receiver");
                provisionListener.unregister();
            }
    }
}
