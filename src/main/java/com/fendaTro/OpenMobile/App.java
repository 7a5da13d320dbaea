/*
 * Application subclass that boots the client when the process starts. onCreate sets up crash
 * reporting, locale, the SmartConnect and LSCore SDKs, analytics tracking, migration,
 * notifications and event listeners in a fixed order. It then marks startup as in progress until
 * setStartupDone clears it. Static fields hold the application context, package name and a few UI
 * flags, so other code can query them without an App instance. Instance methods track which
 * screens are showing, cancel notifications by numeric id, and restart the app by killing the
 * process from a posted task.
 */
package com.fendaTro.OpenMobile;

import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.AppInitializer;
import com.fendaTro.OpenMobile.Ui.CaptiveHandler;
import com.fendaTro.OpenMobile.Ui.NotificationReceiver;
import com.fendaTro.OpenMobile.Ui.aca.AcaCallbackHandler;
import com.fendaTro.OpenMobile.Ui.pager.AuthFailureNotifier;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.events.EventActionManager;
import com.fendaTro.OpenMobile.gcm.GcmRegistrar;
import com.fendaTro.OpenMobile.a.UiPreferences;
import com.fendaTro.OpenMobile.a.VpnProvisionManager;
import com.fendaTro.OpenMobile.tracker.ClientTrackerService;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmcException;
import com.bramevel.LSCore;
import com.bramevel.util.ILSLogger;
import com.lycadigital.lycawifi.R;
import com.cytaren.iSEEL.IseelSpapHelper;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.DirectoryInfo;
import com.sollevel.config.UserPreferences;
import com.sollevel.bus.BasicEvent;
import com.sollevel.bus.EventCenter;
import com.sollevel.bus.EventListener;
import com.sollevel.bus.EventManager;
import com.sollevel.events.OMBootCompletedEvent;
import com.sollevel.analytics.ClientTracker;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class App extends android.support.multidex.MultiDexApplication {
    public static boolean analyticsEnabled = false;
    public static boolean launchFlagA = false;
    public static boolean launchFlagB = false;
    /**
     * Application context, assigned in onCreate; it is null before then, so the static checks that
     * read it either throw or fall back if called earlier.
     */
    private static Context context = null;
    private static boolean debugMenuEnabled = false;
    private static Handler handler = new Handler();
    /**
     * Loaded from ApplicationPrefs near the end of onCreate.
     */
    private static String lastOnNetSent = null;
    /**
     * Set first thing in onCreate; isBranded and isAnalyticsDisabled compare it against resource
     * string arrays.
     */
    private static String packageName = null;
    private static boolean testMode = false;
    private static boolean whatsNewDisplayed = false;
    private static boolean enteredWhatsNewDisplayed = false;
    private AcaCallbackHandler acaCallback;
    private boolean accountsDisplayed = false;
    private BootCompletedReceiver bootSubscriber;
    private boolean guiDisplayed = false;
    private Initializer helper;
    private NotificationManager notifManager;
    private List<Object> pendingItems = new ArrayList();
    private RestartHandler restartHandler = new RestartHandler();
    private boolean splashDisplayed = false;
    /**
     * True from the last step of onCreate until setStartupDone is called; read through isStartup.
     */
    private boolean startupInProgress = false;

    /**
     * Adapts the LSCore logger interface to OmLogger: d and i wrap the message in a one-element
     * array, while v and e pass the string as is.
     */
    private class AppLogger implements ILSLogger {
        private AppLogger() {
        }
        @Override
        public void v(String tag, String msg) {
            OmLogger.v(tag, msg);
        }
        @Override
        public void d(String tag, String msg) {
            OmLogger.d(tag, new Object[]{msg});
        }
        @Override
        public void i(String tag, String msg) {
            OmLogger.i(tag, new Object[]{msg});
        }
        @Override
        public void e(String tag, String msg) {
            OmLogger.e(tag, msg);
        }
    }

    /**
     * Bound to the looper of the thread that creates the App, so restart queues the kill behind
     * messages already posted there rather than killing from the caller's stack.
     */
    private class RestartHandler extends Handler {
        private RestartHandler() {
        }
        public void restart() {
            post(new RestartTask());
        }
    }

    private class RestartTask implements Runnable {
        private RestartTask() {
        }
        @Override
        public void run() {
            OmLogger.i("OM.App", new Object[]{"RESTARTING..."});
            // Kills the current process by its own pid, so any work queued after this task never
            // runs.
            Process.killProcess(Process.myPid());
        }
    }

    public static void SetDisplayDebugMenu(boolean displayMenu) {
        debugMenuEnabled = displayMenu;
    }

    /**
     * Registers with LocalBroadcastManager only, so these three actions reach the receiver only
     * when sent in-process through that manager, not as system-wide broadcasts.
     */
    private void registerNotificationReceiver(Context context) {
        NotificationReceiver notificationReceiver = new NotificationReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fendaTro.OpenMobile.util.Warning");
        intentFilter.addAction("com.fendaTro.OpenMobile.Usage.Alert");
        intentFilter.addAction("com.fendaTro.OpenMobile.ui.uiadapter.updatewrongcredentials");
        LocalBroadcastManager.getInstance(context).registerReceiver(notificationReceiver, intentFilter);
    }

    /**
     * Delegates to DataMigrator.handleDataMigration; onCreate passes true on both the first-launch
     * path and the normal path.
     */
    private void setNetworkState(boolean startup) {
        DataMigrator.getInstance(getApplicationContext()).handleDataMigration(startup);
    }

    /**
     * Writes one line with the app version, the internal version string and the profile ID, then
     * one line per configured directory with its ID and file name.
     */
    private void logStartupInfo() {
        OmLogger.i("OM.App", new Object[]{"OM started Version: " + getProductVersion(getApplicationContext()) + " [" + getString(R.string.ipass_internal_version_number) + "]; Profile: " + ConfigManager.getInstance(getApplicationContext()).getProfileID()});
        for (DirectoryInfo directoryInfo : ConfigManager.getInstance(getApplicationContext()).getDirectoryList()) {
            String dirFileName = directoryInfo.getDirFileName();
            OmLogger.i("OM.App", new Object[]{" Directory ID: " + directoryInfo.getDirectoryId() + " Directory File Name" + dirFileName});
        }
    }

    public static boolean dislayDebugMenu() {
        return debugMenuEnabled;
    }

    public static Context getContext() {
        return context;
    }

    public static Handler getMainHandler() {
        return handler;
    }

    /**
     * Returns the installed versionName for the context's own package, or "unknown" when the
     * package manager cannot find it.
     */
    public static String getProductVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    /**
     * True when packageName is listed in packages_analytic_off. Any exception, such as a null
     * context before onCreate has run, is logged and yields false, so analytics stays on.
     */
    public static boolean isAnalyticsDisabled() {
        try {
            return Arrays.asList(context.getResources().getStringArray(R.array.packages_analytic_off)).contains(packageName);
        } catch (Exception e) {
            OmLogger.e("OM.App", e.getMessage());
            return false;
        }
    }

    /**
     * XOR with true negates the contains result, so this is true when packageName is absent from
     * packages_ipass; on any exception it logs and returns false.
     */
    public static boolean isBranded() {
        try {
            return true ^ Arrays.asList(context.getResources().getStringArray(R.array.packages_ipass)).contains(packageName);
        } catch (Exception e) {
            OmLogger.e("OM.App", e.getMessage());
            return false;
        }
    }

    /**
     * A null context counts as not debug; otherwise this is true exactly when the production_build
     * resource is false.
     */
    public static boolean isDebugBuild(Context context) {
        return context != null && context.getResources().getBoolean(R.bool.production_build) ^ true;
    }

    public static boolean isFirstLaunch() {
        return ApplicationPrefs.getInstance(getContext()).isFirstLaunch();
    }

    /**
     * Matches a manufacturer of samsung in any case, SDK level 18 or higher, and a model other
     * than Galaxy Nexus. For example, a Samsung device at level 19 with model SM-G900 matches and
     * logs its model, while a Galaxy Nexus never does.
     */
    public static boolean isSamsungJellyBean() {
        boolean matches = false;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        int androidSdkVersion = DeviceInfo.getAndroidSdkVersion();
        // ^ binds tighter than &&, so the last term is the negated model comparison, not an XOR of
        // the whole condition.
        if (manufacturer != null && manufacturer.equalsIgnoreCase("samsung") && androidSdkVersion >= 18 && model != null && model.equalsIgnoreCase("Galaxy Nexus") ^ true) {
            OmLogger.i("OM.App", new Object[]{model});
            matches = true;
        }
        return matches;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    /**
     * True only when the stored activation state is 0, and that case is also logged as an error;
     * any other value means activated.
     */
    public static boolean isUnActivated() {
        boolean z = true;
        if (ApplicationPrefs.getInstance(context).getAppActivatedState() == 0) {
            OmLogger.e("OM.App", "not activated");
        } else {
            z = false;
        }
        return z;
    }

    public static boolean isWideScreen() {
        return getContext().getResources().getBoolean(R.bool.w480dp);
    }

    public static void setEnteredWhatsNewDisplayed(boolean displayed) {
        enteredWhatsNewDisplayed = displayed;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static void setWhatsNewDisplayed(boolean displayed) {
        whatsNewDisplayed = displayed;
    }

    public void closeAcaNotification() {
        closeNotification(5);
    }

    public void closeAccountsNotification() {
        closeNotification(3);
    }

    public void closeAuthCheckNotification() {
        closeNotification(6);
    }

    /**
     * Relies on notifManager, which onCreate assigns, so this method and every close helper that
     * calls it throw NullPointerException if called before that point.
     */
    public void closeNotification(int notificationId) {
        this.notifManager.cancel(notificationId);
    }

    public void closeSecurityNotification() {
        closeNotification(1);
    }

    public boolean isAccountsDisplayed() {
        return this.accountsDisplayed;
    }

    public boolean isGuiDisplayed() {
        return this.guiDisplayed;
    }

    public boolean isStartup() {
        return this.startupInProgress;
    }

    public void onAccountsClosed() {
        this.accountsDisplayed = false;
    }

    /**
     * Marks accounts as visible and cancels notification 3, the same id that
     * closeAccountsNotification uses.
     */
    public void onAccountsDisplayed() {
        this.accountsDisplayed = true;
        closeAccountsNotification();
    }

    public void onCloseGui() {
        this.guiDisplayed = false;
    }

    @Override
    public void onCreate() {
        String string;
        // Assigned before anything else so that isAnalyticsDisabled, called further down, already
        // compares against the real package name.
        packageName = getPackageName();
        super.onCreate();
        context = getApplicationContext();

        // Installs CrashReportHandler as the new default and hands it the previously installed
        // default handler; this happens before the SDK setup, so crashes there are covered too.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(context, Thread.getDefaultUncaughtExceptionHandler()));
        LocaleHelper.adjustLocale(true, context);
        UiPreferences.init(context);
        this.acaCallback = new AcaCallbackHandler(context);
        // Both SDK setups share one try block, so if SmartConnectSdk.initialize throws
        // SmcException, LSCore is never initialized and startup continues after logging.
        try {
            SmartConnectSdk.initialize("RandomApiKey", context, this.acaCallback, false);
            string = context.getString(com.bramevel.ui.R.string.entity_name);
            LSCore.initialize(context.getString(R.string.max_variable_offset), null, getApplicationContext(), new AppLogger(), string);
            LSCore.getHotspotFinder();
        } catch (SmcException e) {
            OmLogger.e("OM.App", e.getMessage());
        }
        OmLogger.i("OM.App", new Object[]{">>> Starting Client init"});
        this.bootSubscriber = new BootCompletedReceiver(context);
        EventCenter.getInstance().subscribe(OMBootCompletedEvent.class, this.bootSubscriber);
        OmLogger.i("OM.App", new Object[]{"debug mode=" + (UserPreferences.getInstance(context).isDebugging() ? "ON" : "OFF")});
        if (isAnalyticsDisabled()) {
            OmLogger.i("OM.App", new Object[]{"Analyitcs is disabled for this package"});
        } else {
            ClientTracker clientTracker = new ClientTracker(context, true);
            ClientTrackerService.getInstance().initialize(context, clientTracker);
        }

        VpnProvisionManager.getInstance().init(context);

        // CaptiveHandler is created only on devices that match isSamsungJellyBean.
        if (isSamsungJellyBean()) {
            new CaptiveHandler(context).init();
        }

        DataMigrator.getInstance(context).init();
        NotificationsManager.init();
        EventActionManager.init();
        GcmRegistrar.getInstance(context);
        CredentialsValidator.getInstance().initialize(context);
        AcaMigrationManager.getInstance(context).registerCallback(this.acaCallback);
        // On first launch, the network state, the IseelSpapHelper config and the first-launch flag
        // wait for the next BasicEvent from EventManager; otherwise the first two run at once and
        // the flag is left alone.
        if (isFirstLaunch()) {
            // Finishes first-launch setup on the first event after attaching, then detaches itself.
            EventListener firstLaunchListener = new com.sollevel.bus.TypedEventListener<BasicEvent>(BasicEvent.class) {
                @Override
                public void onEvent(BasicEvent event) {
                    // Detaching before doing the work keeps the setup to a single run even if more
                    // BasicEvents arrive.
                    EventManager.getInstance().detachListener(this);
                    App.this.setNetworkState(true);
                    IseelSpapHelper.setConfig(App.context);
                    ApplicationPrefs.getInstance(App.getContext()).setFirstLaunchDone();
                }
            };
            EventManager.getInstance().attachListener(firstLaunchListener);
        } else {
            setNetworkState(true);
            IseelSpapHelper.setConfig(context);
        }

        // EncryptionUtil.init runs on its own named thread, so onCreate carries on without
        // waiting; nothing here joins that thread.
        new NamedThread(new Runnable() {
            @Override
            public void run() {
                EncryptionUtil.init();
            }
        }, "OM.EncryptionUtil").start();
        AuthFailureNotifier.getInstance().initialize();

        this.helper = new AppInitializer();
        if (this.helper != null) {
            this.helper.initialize();
        }

        lastOnNetSent = ApplicationPrefs.getInstance(context).getLastOnNetSentCal();
        // Must run before any closeNotification call; "notification" is the value of
        // Context.NOTIFICATION_SERVICE.
        this.notifManager = (NotificationManager) getSystemService("notification");
        NotificationHelper.getInstance(context).initialize();
        OmLogger.i("OM.App", new Object[]{"NotificationHelper is initialized"});
        registerNotificationReceiver(context);
        logStartupInfo();

        // The company ID goes to LSCore only when SmartConnect reports activation; otherwise it is
        // cleared with null. An SmcException is logged and startup carries on.
        try {
            if (SmartConnectSdk.isActivated()) {
                LSCore.updateCompanyId(ConfigManager.getInstance(getApplicationContext()).getCompanyID());
            } else {
                LSCore.updateCompanyId(null);
            }
        } catch (SmcException e) {
            OmLogger.e("OM.App", e.getMessage());
        }

        OmLogger.i("OM.App", new Object[]{"<<< onCreate exit"});
        // Last step of onCreate; the flag stays true until setStartupDone.
        this.startupInProgress = true;
    }

    @Override
    public void onLowMemory() {
        // Under memory pressure, the ConnectionInfo accumulator is written out synchronously and
        // then removed from the manager; if none exists, nothing is saved.
        GroupAccumulator groupAccumulator = AccumulatorManager.getInstance().getAccumulator("ConnectionInfo");
        if (groupAccumulator != null) {
            AccumulatorManager.getInstance().serializeSync(getContext(), groupAccumulator);
            AccumulatorManager.getInstance().removeAccumulator("ConnectionInfo");
        }
        super.onLowMemory();
        OmLogger.i("OM.App", new Object[]{"onLowMemory"});
    }

    /**
     * Marks the GUI as visible and cancels notifications 0, 7 and 8.
     */
    public void onShowGui() {
        this.guiDisplayed = true;
        closeNotification(0);
        closeNotification(7);
        closeNotification(8);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        OmLogger.i("OM.App", new Object[]{"onTerminate"});
    }

    /**
     * Returns at once; the process dies later, when the handler runs RestartTask.
     */
    public void restart() {
        this.restartHandler.restart();
    }

    /**
     * Every call also records a launch time in UserPreferences, including calls that pass false.
     */
    public void setSplashDisplayed(boolean displayed) {
        this.splashDisplayed = displayed;
        UserPreferences.getInstance(getApplicationContext()).setLaunchTime();
    }

    public void setStartupDone() {
        this.startupInProgress = false;
    }

    public boolean showWhatsNewActivity() {
        return whatsNewDisplayed;
    }

    public boolean splashDisplayed() {
        return this.splashDisplayed;
    }
}
