package com.fendatro.smartconnect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.fendatro.smartconnect.autoconnect.ConnectionManager;
import com.fendatro.smartconnect.autoconnect.ConnectionService;
import com.fendatro.smartconnect.vpn.events.VpnSessionListener;
import com.sollevel.AppResources;
import com.sollevel.aca.AcaController;
import com.sollevel.aca.AcaRegistrationManager;
import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.TrackerService;
import com.sollevel.auth.ISEELAccessHelper;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.database.LoginHistoryDatabaseManager;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.NetworkListStore;
import com.sollevel.config.UpgradeHandler;
import com.sollevel.logging.LogbackConfigurator;
import com.sollevel.notification.Notifiable;
import com.sollevel.notification.NotificationHandler;
import com.sollevel.permission.PermissionManager;
import com.sollevel.permission.PermissionRequestListener;
import com.sollevel.provision.AuthorizationManager;
import com.sollevel.provision.ClientInitializer;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.service.KeepAliveService;
import com.sollevel.themis.ThemisKeyExchanger;
import com.sollevel.util.AppInfo;
import com.sollevel.util.AppUtil;
import com.sollevel.util.BatteryMonitor;
import com.sollevel.util.CopyableFile;
import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.OMConfigMigrator;
import com.sollevel.util.OmLogger;
import com.sollevel.util.ZipUtil;

import java.io.File;

/**
 * The {@code SmartConnectSDK} provides apis for apps to control SDKs operations for autoconnect
 * and other smart connect services.<br/> It also provides api to get the various services provided
 * by the SDK.
 * <p>Before using any Smart Connect services or api, {@link #initialize(String, Context)} method
 * must be called to initialize the SDK.</p>
 * <p>To forward the user's response to a permission request, the {@link
 * #onRequestPermissionsResult(int, String[], int[])} method must be called from {@code 
 * Activity.onRequestPermissionsResult(int, String[], int[])}.</p>
 */
public class SmartConnectSdk {

    /**
     * Non-null once initialize has been called with a non-null context. ensureInitialized checks
     * only this field, and initialize assigns it after validating the key.
     */
    private static Context appContext;

    private static ProvisionManager provisionManager;
    private static ClientTracker analyticsHandler;
    private static ConnectionManager connectionManager;
    private static ApplicationPrefs devicePrefs;

    private static DeviceStatusCheckManager deviceCheckManager;
    private static UsageTracker usageTracker;
    private static VpnSessionReporter smcReporting;
    /**
     * Guards the one-time setup block in initialize. It is set only after the managers are built,
     * so an exception before that leaves it false and the next initialize call runs setup again.
     */
    private static boolean initialized = false;

    /**
     * Unpacks the bundled partnerconfig resource as partnerconfig.zip into a private temp
     * directory. Returns that directory for OMConfigMigrator. The resource is read through
     * appContext, not the passed context.
     */
    private static CopyableFile extractPartnerConfig(Context context) {
        CopyableFile partnerConfigZipDir;

        // getDir creates the directory if it is missing, with private mode.
        partnerConfigZipDir = new CopyableFile(context.getDir("temp_partnerconfig", Context.MODE_PRIVATE).getPath());
        File toFile = new File(partnerConfigZipDir.getPath() + File.separator + "partnerconfig.zip");
        ZipUtil.extractZipResource(appContext, AppResources.raw.partnerconfig, toFile.getPath());

        return partnerConfigZipDir;
    }

    private static CopyableFile extractOmConfig(Context context) {
        CopyableFile omconfigZipDir;

        omconfigZipDir = new CopyableFile(
                context.getDir("temp_omconfig", Context.MODE_PRIVATE).getPath());
        File toFile = new File(omconfigZipDir.getPath() + File.separator + "omconfig.zip");
        ZipUtil.extractZipResource(appContext, AppResources.raw.omconfig, toFile.getPath());

        return omconfigZipDir;
    }

    /**
     * Always extracts and overwrites the bundled omclientconfig. The exists check only selects
     * which message is logged.
     */
    private static void extractOmClientConfig(ConfigManager cm) {
        String omclientconfigFilePath = cm.makeConfigPath(ConfigManager.ConfigLocation.Bundle, ConfigManager.ConfigSubdir.OmClientConfig, "omclientconfig");
        CopyableFile omclientconfigDir = new CopyableFile(new File(omclientconfigFilePath).getParent());
        if (omclientconfigDir.exists())
            OmLogger.debug("SolleVel", "replacing omclientconfig.zip contents.");
        else
            OmLogger.debug("SolleVel", "extracting fresh omclientconfig.zip.");

        ZipUtil.extractZipResource(appContext, AppResources.raw.omclientconfig, omclientconfigFilePath);
    }

    /**
     * Runs only when the stored app version code differs from the current one. omclientconfig is
     * written to its bundle location first. The omconfig and partnerconfig temp directories are
     * then handed to the migrator.
     */
    private static void migrateConfigFiles(NotificationHandler notificationHandler) {
        ConfigManager cm = ConfigManager.getInstance(appContext);

        extractOmClientConfig(cm);

        CopyableFile omconfigZipDir = extractOmConfig(appContext);
        CopyableFile parnterconfigZipDir = extractPartnerConfig(appContext);
        OMConfigMigrator.migrateFiles(appContext, cm, omconfigZipDir, parnterconfigZipDir, notificationHandler);
    }

    /**
     * This method is internal and not availabe for public clients.
     * @param identity Flag passed along with the provision completed intent.
     */
    static void sendProvisionCompleted(boolean identity) {
        // Relies on provisionManager, which stays null until initialize has built it.
        provisionManager.sendProvisionIntent(ProvisionManager.ProvisionState.PROVISION_COMPLETED, ProvisionManager.ProvisionResult.SUCCESS, identity);
    }

    /**
     * KeepAliveService may start only when the device is below API 26, the app targets below API
     * 26, and stop_notification is false. For example, a device on API 25 with target 26 gives
     * false.
     */
    private static boolean isBackgroundServiceAllowed() {
        boolean stopNotification = appContext.getResources().getBoolean(AppResources.bool.stop_notification);

        boolean bAllow = true;
        if (Build.VERSION.SDK_INT >= 26 || AppUtil.getTargetVersion(appContext) >= 26 || stopNotification)
            bAllow = false;

        if (bAllow)
            OmLogger.info("SolleVel", "Background service allowed");
        else
            OmLogger.info("SolleVel", "Background Service not allowed");

        return bAllow;

    }

    /**
     * production_build true logs at Log.INFO. false logs at Log.DEBUG, which is more verbose.
     */
    private static void configureLogLevel() {
        boolean isProdDebugBuild = appContext.getResources().getBoolean(AppResources.bool.production_build);
        //production builds log at info level, debug builds at debug level
        OmLogger.info("SolleVel", "debug build=", isProdDebugBuild ? "OFF" : "ON");
        int loglevel = isProdDebugBuild ? Log.INFO : Log.DEBUG;
        OmLogger.info("SolleVel", "LogLevel to bet set=", Integer.toString(loglevel));
        OmLogger.setLogLevel(loglevel);
    }

    /**
     * Directories are reloaded before the managers resume because suspend cleared them. With
     * isSdkUpdated, the state is forced to 2 with device status 0 and a reset ACA suspend index.
     * Otherwise the snapshot taken by suspend is restored.
     */
    private static void resumeSdk(boolean isSdkUpdated) {
        OmLogger.info("SolleVel", "Enter resume state of SDK");

        ConfigManager.loadDirectories();

        connectionManager.onResumeState();
        provisionManager.loadSMCManagerData();

        NetworkListStore.getInstance(appContext).clearCache();

        if (isSdkUpdated) {
            devicePrefs.setDeviceStatus(0);
            devicePrefs.resetAcaSuspendIndex();
            devicePrefs.setActivatedState(2);
        } else {
            devicePrefs.restorePreSuspensionState();
        }
        //reset the upload timer
        devicePrefs.setLastDemeterUploadTime(0);

        // ClientInitializer resumes only if the resulting state is 2. Its exceptions are logged
        // and swallowed, so the provision completed intent is still sent.
        if (devicePrefs.getAppActivatedState() == 2) {
            try {
                ClientInitializer.getInstance().onResumeState();
            } catch (Exception e) {
                OmLogger.error("SolleVel", e.getMessage());
            }
        }

        sendProvisionCompleted(false);
        OmLogger.info("SolleVel", "***Resumed Service****");
    }

    /**
     * The check is whether appContext is set, not the initialized flag.
     */
    private static void ensureInitialized() throws SmcException {
        if (appContext == null) {
            throw new SmcException("SolleVel is not initialized!");
        }
    }

    /**
     * Provides access to auto connect related operations and events.
     * @return the connection manager
     * @throws SmcException if sdk is not initialized
     */
    public static ConnectionService getConnectionManager() throws SmcException {
        ensureInitialized();
        return connectionManager;
    }

    /**
     * Get device check manager for device related information and events.
     *
     * @return The device status check manager for the device.
     * @throws SmcException if sdk is not initialized
     */
    public static DeviceRegistrationManager getDeviceCheckManager() throws SmcException {
        ensureInitialized();

        return deviceCheckManager;
    }

    /**
     * The manager for user preference profiles.
     *
     * @return Preference profile manager, or null if the app is not activated yet.
     * @throws SmcException if sdk is not initialized
     */
    public static ConfigProvider getSMCPreferenceProfileManager() throws SmcException {
        ensureInitialized();
        return SmartConnectSdk.isActivated() ? provisionManager.getSMCPreferenceProfileManager() :
                null;
    }

    /**
     * Get the vpn session reporter.
     *
     * @return The vpn session reporter.
     * @throws SmcException if sdk is not initialized.
     */
    public static VpnSessionListener getSMCReporting() throws SmcException {
        ensureInitialized();

        return smcReporting;
    }

    /**
     * Get usage tracker for the sdk.
     *
     * @return usage tracker.
     */
    public static UsageTracker getUsageTracker() {
        // This call does not require initialize. The tracker is created lazily on first request.
        if (usageTracker == null) {
            usageTracker = new UsageTracker();
        }

        return usageTracker;
    }

    /**
     * Get the version code of the app using the SDK.
     *
     * @return The version code of the app or 0 if there is an exception.
     * @throws SmcException if sdk is not initialized.
     */
    public static int getVersionCode() throws SmcException {
        ensureInitialized();
        // Stays 0 if the package lookup throws. initialize compares this value against the stored
        // version code.
        int code = 0;
        try {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo appInfo = pm.getPackageInfo(appContext.getApplicationInfo().packageName, 0); //ver code and name
            code = appInfo.versionCode;
        } catch (Exception e) {
            OmLogger.error("SolleVel", "Exception: " + e.getMessage());
        }

        OmLogger.info("SolleVel", "Application Data Version:" + code);
        return code;
    }

    /**
     * This method must be called prior to using any other sdk api. It is a synchronous method,
     * apps are responsible to call it in background thread.
     * @param sdkKey The sdk key supplied by the backend.
     * @param context - the application context.
     * @throws SmcException if the context is null or the sdk key is null or empty
     */
    public static synchronized void initialize(String sdkKey, Context context)
            throws SmcException {
        initialize(sdkKey, context, null, false);
    }

    /**
     * Initialize the SDK with handlers for callbacks, provisioning and supporting background 
     * notification service.
     * @param sdkKey The sdk key supplied by the backend.
     * @param context The application context #see {@link #initialize(String, Context)}
     * @param notifiable Object for provisioning operations
     * @param isSdkUpgraded Flag that decides if SDK was upgraded or a new install
     * @throws SmcException if the context is null or the sdk key is null or empty
     */
    public static synchronized void initialize(String sdkKey, Context context, Notifiable
            notifiable, boolean isSdkUpgraded) throws SmcException {
        // A null context is rejected before any static state changes.
        if (context == null)
            throw new SmcException(
                    "Provide context object is not of Application Context");
        if (sdkKey == null || sdkKey.isEmpty())
            throw new SmcException("Provided SDK key is null or empty");
        appContext = context;

        // devicePrefs is bound to the context of the first call and kept afterwards.
        if (devicePrefs == null)
            devicePrefs = ApplicationPrefs.getInstance(appContext);

        // The key is stored on every call, including repeated calls after setup has already run.
        if (sdkKey != null && !sdkKey.isEmpty())
            devicePrefs.setSDKKey(sdkKey);
        else
            throw new SmcException("Provided SDK key is null or empty");

        // Logging is configured first so that every later setup step can log.
        if (!initialized) {
            LogbackConfigurator.init(appContext);
            OmLogger.createInstance(appContext, true);
            OmLogger.info("SolleVel", "initialize entered, is already initialized " + initialized);
            OmLogger.info("SolleVel", "SDK version:", AppUtil.getSDKVersion());
            EventCenter.getInstance().initialize(appContext);
            AppInfo.setcontext(appContext);
            EncryptionUtil.init();

            // A Notifiable that is not a NotificationHandler is ignored. Default callbacks are
            // used in its place.
            NotificationHandler notificationHandler = null;
            if(notifiable == null) {
                notificationHandler = new DefaultSmartConnectCallbacks(context);
            } else {
                if(!(notifiable instanceof NotificationHandler))
                    notificationHandler = new DefaultSmartConnectCallbacks(context);
                else
                    notificationHandler = (NotificationHandler) notifiable;
            }

            // The ConfigManager instance must exist before migrateConfigFiles uses it.
            ConfigManager.getInstance(appContext);
            int priorAppVersion = devicePrefs.getStoredAppVersionCode();
            int currentAppVersion = getVersionCode();
            // Any mismatch triggers migration, including a stored code that has never been set.
            // The current code is stored only after migration returns, so an exception there makes
            // the next initialize repeat it.
            if (priorAppVersion != currentAppVersion) {
                OmLogger.info("SolleVel", String.format("App version changed from = %d to %d", priorAppVersion, currentAppVersion));
                migrateConfigFiles(notificationHandler);
                devicePrefs.setLastUpdate(0);
                devicePrefs.storeCurrentAppVersionCode();
            }

            connectionManager = ConnectionManager.getInstance(appContext);
            ConnectionManagerRegistry.register(appContext, connectionManager);
            deviceCheckManager = DeviceStatusCheckManager.getInstance(appContext);
            provisionManager = ProvisionManager.getInstance(appContext);
            provisionManager.setProvisionManagerCallback(notificationHandler);
            ClientInitializer.getInstance(appContext, notificationHandler);
            AuthorizationManager.getInstance(appContext, notificationHandler);
            smcReporting = new VpnSessionReporter(appContext);
            ISEELAccessHelper.getInstance(appContext).initialize(appContext);
            // When analytics is disabled, analyticsHandler stays null and TrackerService is not
            // initialized.
            if (!AppUtil.isAnalyticsDisabled(appContext)) {
                analyticsHandler = new ClientTracker(appContext, false);
                TrackerService.getInstance().initialize(appContext, analyticsHandler);
            } else
                OmLogger.info("SolleVel", "Analyitcs is disabled for this package");
            AcaRegistrationManager.getInstance(appContext).registerCallback(notificationHandler);
            AcaController.getInstance(appContext);
            BatteryMonitor.init();
            ThemisKeyExchanger.getInstance(appContext);
            LoginHistoryDatabaseManager.getInstance(appContext);

            // Applied after setup, so the setup steps above log at the level OmLogger starts with.
            configureLogLevel();
            // Set before the state-dependent steps below. An exception from them will not cause
            // setup to run again.
            initialized = true;

            // State 3 is the suspended state set by suspend(), so its directories are cleared
            // again. State 2 loads the stored manager data.
            if (devicePrefs.getAppActivatedState() == 3) {
                ConfigManager.clearDirectories();
            } else if (devicePrefs.getAppActivatedState() == 2) {
                provisionManager.loadSMCManagerData();
            }

            UpgradeHandler versionCheck = UpgradeHandler.getInstance(appContext);
            versionCheck.handleUpgrade(isSdkUpgraded);

            // Only a caller that says the SDK was upgraded gets provision completed with identity
            // true and selective delete; the one-argument initialize passes false.
            if (isSdkUpgraded) {
                sendProvisionCompleted(true);
                AcaRegistrationManager.getInstance(appContext).setSelectiveDelete(true);
            }
            if (isBackgroundServiceAllowed()) {
                OmLogger.info("SolleVel", "Starting Notification Service");
                context.startService(new Intent(context, KeepAliveService.class));
            }

        } else {
            OmLogger.warn("SolleVel", "Core was already initialized");
        }
        OmLogger.info("SolleVel", "initialize exit");
    }

    /**
     * Returns the activation status of the sdk.
     *
     * @return Activation status of the SDK.
     * @throws SmcException if sdk is not initialized
     */
    public static boolean isActivated() throws SmcException {
        ensureInitialized();
        // Both 2 and 3 count as activated, so a suspended SDK still reports true.
        int activatedState = devicePrefs.getAppActivatedState();
        return (activatedState == 2
                || activatedState == 3);
    }

    /**
     * @param requestCode Permission request code to be mapped
     * @param permissions Permission names
     * @param results The grant results corresponding to permissions which is either 
     *                {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                or {@link android.content.pm.PackageManager#PERMISSION_DENIED}.
     * @throws SmcException if sdk is not initialized
     */
    public static void onRequestPermissionsResult(int requestCode,
                                                  String[] permissions, int[] results) throws SmcException {
        ensureInitialized();
        PermissionManager.getInstance(appContext).
                onRequestPermissionsResult(requestCode, permissions, results);
    }

    /**
     * Resume the SDK if it has been suspended. It is safe to repeatedly resume.
     * It is a synchronous call, hence should {@link #resume()} be called
     * in background thread to avoid timeouts due to long processing.
     * @throws SmcException if sdk is not initialized
     */
    public static synchronized void resume() throws SmcException {
        ensureInitialized();

        // Runs only from the suspended state 3, and not when the stored device status is 3.
        if (devicePrefs.getAppActivatedState() == 3
                && devicePrefs.getDeviceStatus() != 3) {
            resumeSdk(false);
        }
    }

    /**
     * Resume the SDK.
     * It is a synchronous call, hence should {@link #resume(boolean)} be called
     * in background thread to avoid timeouts due to long processing.
     * @param isSdkUpdated - if true, the device status and activation state are reset instead of
     *                     restoring the state saved before suspension.
     */
    public static synchronized void resume(boolean isSdkUpdated) {
        // Runs only after initialize has built the managers and only from the suspended state 3.
        if (initialized && devicePrefs.getAppActivatedState() == 3) {
            resumeSdk(isSdkUpdated);
        }
    }

    /**
     * Sets a callback to receive permission request result.
     * @param listener the permission result callback.
     * @throws SmcException if sdk is not initialized
     */
    public static void setPermissionCallback(PermissionRequestListener listener) throws SmcException {
        ensureInitialized();
        PermissionManager.getInstance(appContext).setPermissionRequestCallback(listener);
    }

    /**
     * Suspend the SDK if it is activated. The current state is saved for a later resume.
     * It is a synchronous call, hence should {@link #suspend()} be called
     * in background thread to avoid timeouts due to long processing.
     * @throws SmcException if sdk is not initialized
     */
    public static synchronized void suspend() throws SmcException {
        ensureInitialized();
        // Proceeds only when the state is 2.
        if (devicePrefs.getAppActivatedState() != 3 &&
                devicePrefs.getAppActivatedState() == 2) {
            OmLogger.info("SolleVel", "Enter suspend state of SDK");

            // Directories are cleared before the connection manager suspends. resumeSdk reloads
            // them in the reverse order.
            ConfigManager.clearDirectories();
            connectionManager.onSuspendState();

            NetworkListStore.getInstance(appContext).clearCache();

            try {
                ClientInitializer.getInstance().onSuspendState();
            } catch (Exception e) {
                OmLogger.error("SolleVel", e.getMessage());
            }

            // save current state for later resumption
            devicePrefs.savePreSuspensionState();
            // mark as suspended
            devicePrefs.setActivatedState(3);

            // The snapshot is saved before the state becomes 3, so a later restore returns the
            // pre-suspension state.
            sendProvisionCompleted(false);
            OmLogger.info("SolleVel", "***Suspended Service****");
        }
    }

}
