/*
 * Turns connectivity, provisioning and screen events into status-bar notifications from one shared
 * helper. getInstance stores the context and creates the helper; initialize must run next, with
 * that context being the App, to cache the NotificationManager and register two connection-status
 * listeners, a networks-available listener, a provisioning callback, a screen-event subscriber and
 * a local broadcast receiver. The listeners share the helper's state: currentNetwork, rate-limit
 * timestamps, the Wi-Fi key SSID and flag, and the static certificatePending flag that mutes
 * network-available alerts. Every alert is built with NotificationBuilder and posted through
 * NotificationsManager, and all but the networks-available alert carry a fixed status-bar id that
 * later events cancel.
 */
package com.fendaTro.OpenMobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.fendaTro.OpenMobile.Ui.AccountActivity;
import com.fendaTro.OpenMobile.Ui.CertificateActivity;
import com.fendaTro.OpenMobile.Ui.NetworksActivity;
import com.fendaTro.OpenMobile.Ui.NotificationReceiver;
import com.fendaTro.OpenMobile.Ui.StartActivity;
import com.fendaTro.OpenMobile.Ui.notification.Button2;
import com.fendaTro.OpenMobile.Ui.notification.IconAction;
import com.fendaTro.OpenMobile.Ui.notification.Message2;
import com.fendaTro.OpenMobile.Ui.notification.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notification.NotificationCategory;
import com.fendaTro.OpenMobile.Ui.notification.NotificationListener;
import com.fendaTro.OpenMobile.Ui.notification.NotificationType;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notification.ResponseKey;
import com.fendaTro.OpenMobile.Ui.notification.Title;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.autoconnect.ConnectionManager;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.fendatro.smartconnect.autoconnect.NetworkState;
import com.fendatro.smartconnect.autoconnect.WifiNetwork;
import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.bus.EventManager;
import com.sollevel.bus.ResultEvent;
import com.sollevel.conn.status.ConnectivityFlags;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.DirectoryInfo;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.listener.EventRegistry;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.service.ClientProvisioning;
import com.sollevel.util.CredentialUtils;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.DozeUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.visibility.AppVisibilityHelper;

/**
 * Implements ProvisionCallback so that listenerRegistry, once initialize registers this helper,
 * delivers provisioning events to onProvisionCallback.
 */
public class NotificationHelper implements EventRegistry.ProvisionCallback
{
    private static String TAG = "OM.NotificationHelper";

    /**
     * Created lazily by getInstance and never replaced afterwards, even when a different context
     * is passed.
     */
    private static NotificationHelper instance;

    /**
     * Static and overwritten on every getInstance call, so all methods here use the most recently
     * supplied context; initialize casts it to App.
     */
    protected static Context appContext;
    private App app;

    private ConnectionProgressHandler connectionProgressHandler;
    /**
     * Static handle set in initialize; every cancel call in this class dereferences it, so it has
     * to be set before any listener can fire.
     */
    private static NotificationManager notificationManager;
    /**
     * While true, NetworksAvailableListener drops every networks-available callback;
     * onProvisionCallback sets it and buildCertificateIntent resets it to false.
     */
    private static boolean certificatePending = false;
    /**
     * Minimum gap in milliseconds between two networks-available alerts, and separately between
     * two credential prompts.
     */
    private final int checkIntervalMs = 60000;
    private ScreenEventListener screenEventListener;

    /**
     * elapsedRealtime of the last networks-available alert. Starting at 0 means no alert can post
     * until more than 60000 ms after boot, because currTime - 0 must exceed checkIntervalMs.
     */
    private long lastNotifyTime = 0;
    /**
     * elapsedRealtime of the last credential prompt, kept apart from lastNotifyTime so the two
     * alerts do not throttle each other.
     */
    private long lastCredentialPromptTime = 0;
    /**
     * Wall-clock time of the last NotificationService start; its default of 0 lets the first
     * qualifying screen-on pass the 300000 ms check.
     */
    private long lastServiceStartTime;
    /**
     * Set by connection events 104, 108 and 111 and cleared by 112; startNotificationService sends
     * its SSID to the service when it is a WifiNetwork.
     */
    private Network2 currentNetwork;

    /**
     * Serves as both the status-bar id and the PendingIntent request code of the inflight alert,
     * so the cancel calls in ConnectionProgressHandler remove exactly that alert.
     */
    private int inflightNotificationId = 17;

    private EventRegistry listenerRegistry = new EventRegistry();
    /**
     * With wifiKeyNotified, records which SSID notification 4 currently belongs to, so repeats for
     * the same SSID are skipped and other events for it clear the alert.
     */
    private String lastWifiSsid = "";
    private boolean wifiKeyNotified = false;

    public NotificationHelper()
    {

    }

    /**
     * Registered through registerListeners. Events 108, 111 and 112 clear the inflight (17) and OS
     * (8) alerts, 104 only records the network, and the others post alerts under the conditions in
     * each case.
     */
    private class ConnectionProgressHandler implements ConnectionManager.ConnectionStatusListener
    {
        private String resolveString(int id)
        {
            return appContext.getString(id);
        }
        @Override
        public void onConnectionStatusChanged(int connectionEvent, int connectingStatus, Network2 network, int errCode, int extra, Object arg)
        {
            switch (connectionEvent)
            {
                case 125:
                {
                    // Shows the inflight alert unless arg is exactly Boolean true; null, a
                    // non-Boolean value and false all show it.
                    if (arg == null || !(arg instanceof Boolean) || (Boolean) arg == false)
                    {
                        showInflightNotification();
                    }
                    break;
                }
                case 115:
                {
                    // only notify if app is no longer in foreground
                    if (!AppVisibilityHelper.isAppInForeground())
                        showOsNotification(resolveString(R.string.smc_captcha_notification), NotificationCategory.Critical);
                    break;
                }
                case 126:
                {
                    // only notify if app is no longer in foreground
                    if (!AppVisibilityHelper.isAppInForeground())
                        showOsNotification(resolveString(R.string.smc_t_and_c_notification), NotificationCategory.Critical);
                    break;
                }
                // Events 108 and 111 record the network and clear alerts 17 and 8; event 112 below
                // also clears 7 and forgets the network.
                case 108:
                    currentNetwork = network;
                    notificationManager.cancel(inflightNotificationId);
                    notificationManager.cancel(8);
                    break;

                case 111:
                currentNetwork = network;
                notificationManager.cancel(inflightNotificationId);
                notificationManager.cancel(8);
                break;

                case 112:
                    currentNetwork = null;
                    notificationManager.cancel(inflightNotificationId);
                    notificationManager.cancel(8);
                    notificationManager.cancel(7);
                    break;

                case 131:
                {
                    // Nothing is shown for event 131 unless the device is interactive and the
                    // network is a WifiNetwork that reports isIpassNetwork.
                    final boolean isInteractive = DozeUtil.isInteractive(appContext);
                    OmLogger.i(TAG, String.format("Doze = %s", String.valueOf(isInteractive)));
                    if (isInteractive && network instanceof WifiNetwork)
                    {
                        final boolean isIpassNetwork = ((WifiNetwork)network).isIpassNetwork();
                        boolean hasCaptivePortal = false;
                        boolean inBatterySaving = false;
                        // Both flags default to false when arg is null or not ConnectivityFlags,
                        // which sends status 127 to the plain association message.
                        if (arg != null && arg instanceof ConnectivityFlags)
                        {
                            ConnectivityFlags flags = (ConnectivityFlags)arg;
                            hasCaptivePortal = flags.hasCaptivePortalCapability();
                            inBatterySaving = flags.isPowerSaveMode();
                        }
                        OmLogger.i(TAG, String.format("IsIpassNetwork = %s, PowerSaving = %s, CaptivePortal = %s",
                                String.valueOf(isIpassNetwork), String.valueOf(inBatterySaving),
                                String.valueOf(hasCaptivePortal)));
                        if (isIpassNetwork == true)
                        {
                            switch (connectingStatus)
                            {
                                // Status 127 chooses the battery-saving text when either flag is
                                // set. For example, portal false and power-save true gives
                                // blocked_battery_save_notif with the entity name inserted; both
                                // false gives os_initiated_association_notif.
                                case 127:
                                {
                                    if (hasCaptivePortal == false && inBatterySaving == false)
                                    {
                                        showOsNotification(resolveString(R.string.os_initiated_association_notif), NotificationCategory.Critical);
                                    }
                                    else
                                    {
                                        String osInitiatedString = appContext.getString(R.string.blocked_battery_save_notif, resolveString(com.bramevel.ui.R.string.entity_name));
                                        showOsNotification(osInitiatedString, NotificationCategory.Critical);
                                    }
                                    break;
                                }
                                default:
                                    showOsNotification(resolveString(R.string.os_initiated_association_notif), NotificationCategory.Critical);
                                    break;
                            }
                        }
                    }
                    break;
                }
                case 107:
                    // Only errCode 1 with auto-connect off in ConfigManager posts an Important
                    // alert; the inflight alert is cancelled for every 107 event whatever the
                    // code.
                    if (errCode == 1)
                    {
                        ConfigManager configMgr = ConfigManager.getInstance(appContext);
                        if (!configMgr.isAutoConnect())
                        {
                            showOsNotification(resolveString(R.string.os_initiated_association_notif), NotificationCategory.Important);
                        }
                    }
                    notificationManager.cancel(inflightNotificationId);
                    break;

                case 104:
                    currentNetwork = network;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles only nid 4 and returns before the switch while certificatePending is set.
     */
    private class NetworksAvailableListener implements ConnectionManager.NetworksListener {
        @Override
        public void onNetworksAvailable(NetworkState networkState, int nid) {
            if (certificatePending) {
                // don't show notifications while a certificate is pending
                return;
            }
            switch (nid) {
                case 4:
                {
                    // The networks and credential alerts are always cleared first, so one only
                    // reappears if handleNetworkAvailable posts it again.
                    cancelNetworkNotifications();
                    // On first launch, or when Wi-Fi is already connected or connecting, the
                    // alerts stay cleared and nothing new is shown.
                    if (!App.isFirstLaunch()) {
                        // only notify if we aren't connected/connecting already
                        if (!ConnectionUtil2.isWiFiConnected() && !ConnectionUtil2.isWiFiConnecting()) {
                            WifiNetwork iPassNet = null;
                            // Only the first iPass network in list order is passed on; a list
                            // without one posts nothing.
                            for (WifiNetwork wifi : networkState.getNetworkList()) {
                                if (wifi.isIpassNetwork()) {
                                    iPassNet = wifi;
                                    break;
                                }
                            }
                            if (iPassNet != null) {
                                handleNetworkAvailable(iPassNet);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Posts at most one alert, checked in this order: nothing while the Accounts screen is shown;
     * a credential prompt when credentials are needed but unset, auto-connect is on and they were
     * not auto-assigned; otherwise a rate-limited networks alert if the UI is hidden, not snoozed,
     * notifications are enabled and the network is eligible.
     */
    private void handleNetworkAvailable(WifiNetwork wifiNet) {
        // A null network clears the networks and credential alerts and returns.
        if (wifiNet == null) {
            // no network available: cancel notifications
            cancelNetworkNotifications();
            return;
        }

        UserPreferences prefs = UserPreferences.getInstance(App.getContext());
        boolean notificationSnoozeState = prefs.getNotificationSnoozeState();
        boolean allNotificationsDisabled = !prefs.isAllNotificationsEnabled();
        boolean autoConnectEnabled = ConfigManager.getInstance(appContext).isAutoConnect();
        boolean credsSet = CredentialUtils.areCredentialsSet(appContext);
        // A network that needs no credentials counts as having them, so inside the credential
        // branch (requiresCredentials true) !hasCreds simply means credentials are not set.
        boolean hasCreds = !wifiNet.requiresCredentials() || credsSet;
        UserPreferences userPref = UserPreferences.getInstance(appContext);
        boolean autoAssignedCreds = userPref.isAutoAssignedCredentials();

        // Check Account screen first
        if (app.isAccountsDisplayed()) {
            OmLogger.d(TAG, "accounts displayed, don't display notifications");
        }
        // Check credentials before further filtering
        else if (wifiNet.requiresCredentials() && !hasCreds && autoConnectEnabled
            // Don't prompt for credentials if they were auto-assigned.
            && !autoAssignedCreds)
        {
            showCredentialNotification();
        }
        // don't notify if the UI is visible, snoozed or all notifications are disabled
        else if (!app.isGuiDisplayed() && !notificationSnoozeState && !allNotificationsDisabled
                && isNetworkEligible(wifiNet)) {
            // for auto connect networks only alert in manual mode
            final long currTime = SystemClock.elapsedRealtime();
            // Rate limit example: with lastNotifyTime 500000, a call at 530000 (gap 30000) is
            // skipped and one at 560001 (gap 60001) posts. The clock is read again after posting.
            if (currTime - lastNotifyTime > checkIntervalMs) {
                showNetworksNotification();
                lastNotifyTime = SystemClock.elapsedRealtime();
                // networksNotified only gates this log line, so it is written once until
                // cancelNetworkNotifications resets the flag.
                if (!networksNotified) {
                    OmLogger.ui(TAG, "displaying networks available notification");
                    networksNotified = true;
                }
            }
        }
    }

    /**
     * Title is wifi_key_required_notify with the SSID inserted. The alert is posted as Critical id
     * 4, a tap opens NetworksActivity through buildNetworksIntent(0), and wifiKeyNotified is set
     * so ConnectionStatusListener can suppress repeats and later cancel it.
     */
    private void showWifiKeyNotification(String connectedSsid) {
        Resources resources = appContext.getResources();
        String pressToLaunch = String.format(resources.getString(R.string.press_to_launch), resources.getString(com.bramevel.ui.R.string.entity_name));

        String title = String.format(resources.getString(R.string.wifi_key_required_notify), connectedSsid);

        ResponseKey key = new ResponseKey("wifi_key_required");
        // build the notifcation
        NotificationBuilder notification = new NotificationBuilder(key, NotificationType.RichStatusBarNotification)
                .addMessage(new Message2(pressToLaunch.toString()))
                .setTitle(new Title(title))
                .setCancelable(true)
                .setStatusBarNotificationId(4)
                .setContentIntent(buildNetworksIntent(0))
                .setNotificationCategory(NotificationCategory.Critical);

        NotificationsManager.getInstance().postNotification(notification, null);
        wifiKeyNotified = true;
    }

    /**
     * Posts the given message under id 8 with the os_initiated_association title. Request code 8
     * gives it a PendingIntent separate from the code-0 one that buildNetworksIntent makes for the
     * same activity.
     */
    private void showOsNotification(String message, NotificationCategory category) {
        PendingIntent resultIntent = null;
        int notificationId = 8;
        int uiCode = 0;
        // setup the intent
        Intent notificationIntent = new Intent(appContext, NetworksActivity.class);
        resultIntent = PendingIntent.getActivity(
                appContext,
                notificationId, // private request code for the sender
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) // ensures that networks activity goes back to top of stack
                        .putExtra("OM", uiCode)
                        .putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
                        .putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true),
                PendingIntent.FLAG_UPDATE_CURRENT);

        String alertMsg = String.format(appContext.getString(R.string.os_initiated_association), appContext.getResources().getString(com.bramevel.ui.R.string.entity_name));

        // The key includes the id, which gives AuthCheckAlertAlert8.
        ResponseKey key = new ResponseKey("AuthCheckAlertAlert" + Integer.toString(notificationId));
        // build the notification
        NotificationBuilder notification = new NotificationBuilder(key, NotificationType.RichStatusBarNotification)
                .addMessage(new Message2(message))
                .setTitle(new Title(alertMsg))
                .setCancelable(true)
                .setStatusBarNotificationId(notificationId)
                .setContentIntent(resultIntent)
                .setNotificationCategory(category);

        NotificationsManager.getInstance().postNotification(notification, null);
    }

    /**
     * Forwards screen on/off events to startNotificationService; a null event is ignored.
     */
    private class ScreenEventListener extends EventSubscriber<OMScreenEvent>
    {
        @Override
        public void onEvent(OMScreenEvent event)
        {
            if (event != null)
                startNotificationService(event.isScreenOn());
        }
    }

    /**
     * The context from getInstance must be the App, or the cast fails. notificationManager is set
     * before any listener is registered because the callbacks cancel through it.
     */
    public void initialize()
    {
        app = (App)appContext;
        connectionProgressHandler = new ConnectionProgressHandler();
        notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        registerListeners();
        // ConnectionStatusListener is a second, separate progress listener, registered directly
        // and not through registerListeners.
        ConnectionUtil2.registerNetworksListener(new NetworksAvailableListener());
        ConnectionUtil2.registerConnectionProgressListener(new ConnectionStatusListener());
        listenerRegistry.register(this);

        screenEventListener = new ScreenEventListener();
        EventCenter.getInstance().subscribe(OMScreenEvent.class, screenEventListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ClientProvisioning.PROVISION_RESULT_ACTION);

        // Provision results arrive as local broadcasts with PROVISION_RESULT_ACTION and go to
        // provisionReceiver.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(provisionReceiver, filter);

    }

    /**
     * Tracks the Wi-Fi key alert (id 4): event 113 posts at most one per SSID while the networks
     * UI is hidden, and any other event for the notified SSID clears it.
     */
    private class ConnectionStatusListener implements ConnectionManager.ConnectionStatusListener
    {
        @Override
        public void onConnectionStatusChanged(int event, int state, Network2 network, int reason, int nid, java.lang.Object arg)
        {
            // A null or non-Wi-Fi network leaves ssid empty, and that empty value still takes part
            // in the SSID comparisons below.
            String ssid = "";
            if (network instanceof WifiNetwork)
                ssid = ((WifiNetwork) network).getSsid();

            switch (event)
            {
                case 113:
                {
                    // Example: after an alert for A, another 113 for A is skipped. A 113 for B
                    // cancels id 4, posts B and sets lastWifiSsid to B.
                    if (app.isGuiDisplayed()) {
                        OmLogger.d(TAG, "don't notify, networks UI displayed");
                    }
                    else {
                        // Don't notify if same network
                        if (!(wifiKeyNotified && lastWifiSsid.equals(ssid))) {
                            OmLogger.i(TAG, "notify wifi key required for", ssid);
                            notificationManager.cancel(4);
                            showWifiKeyNotification(ssid);
                            lastWifiSsid = ssid;
                        }
                    }
                    break;
                }
                // Events for other SSIDs leave the alert alone. An event for the notified SSID
                // cancels id 4 and clears the flag, so a later 113 for that SSID posts again.
                default: {
                    // Clear notification if new event not Key Required on same network
                    if (wifiKeyNotified && lastWifiSsid.equals(ssid)) {
                        notificationManager.cancel(4);
                        wifiKeyNotified = false;
                    }
                }
            }
        }
    };

    /**
     * Every call replaces the static appContext, even when the instance already exists. The helper
     * stays unregistered until initialize runs.
     */
    static public NotificationHelper getInstance(Context context)
    {
        appContext = context;
        if (instance == null)
        {
            instance = new NotificationHelper();
        }
        return instance;
    }


    /**
     * Unregisters the current handler before registering it, so that handler object ends up
     * registered once.
     */
    private void registerListeners()
    {
        unregisterListeners();
        ConnectionUtil2.registerConnectionProgressListener(connectionProgressHandler);
    }

    private void unregisterListeners()
    {
        ConnectionUtil2.unregisterConnectionProgressListener(connectionProgressHandler);
    }

    /**
     * Acts only on CERTIFICATE_INSTALL_PENDING while the app is in the background: it sets
     * certificatePending, cancels notification 0 and posts the security update. Other states, or a
     * foreground app, do nothing.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
        if (event.getOperationState() == ProvisionManager.ProvisionState.CERTIFICATE_INSTALL_PENDING &&
                !AppVisibilityHelper.isAppInForeground())
        {
            certificatePending  = true;
            notificationManager.cancel(0);
            showSecurityUpdate();
        }
    }

    /**
     * Clears ids 0 and 3 (3 is the credential prompt) and resets networksNotified so the next
     * networks alert logs again.
     */
    private void cancelNetworkNotifications()
    {
        // also cancels the credential prompt even though it isn't directly related to networks available
        notificationManager.cancel(0);
        notificationManager.cancel(3);
        if (networksNotified)
        {
            OmLogger.ui(TAG, "removing networks available notification");
            networksNotified = false;
        }
    }

    private void showCredentialNotification()
    {
        final long currTime = SystemClock.elapsedRealtime();
        // Uses the same 60000 ms gap as the networks alert but with its own timestamp. Within the
        // gap nothing is cancelled or posted.
        if (currTime - lastCredentialPromptTime > checkIntervalMs)
        {
            OmLogger.i(TAG, "notify credential prompt");
            lastCredentialPromptTime = SystemClock.elapsedRealtime();
            // Notification 0 is cancelled before the prompt is posted.
            notificationManager.cancel(0);

            PendingIntent resultIntent = buildAccountIntent();
            //prompt to enter credentials if not already present
            String alertMsg = appContext.getResources().getString(R.string.enter_credentials);
            String pressToLaunch = String.format(appContext.getResources().getString(R.string.ipass_network_available), appContext.getResources().getString(com.bramevel.ui.R.string.entity_name));

            ResponseKey key = new ResponseKey("enter_cred");

            // build the notification
            NotificationBuilder notification = new NotificationBuilder(key, NotificationType.RichStatusBarNotification)
                    .addMessage(new Message2(alertMsg))
                    .setTitle(new Title(pressToLaunch))
                    .setCancelable(false)
                    .setStatusBarNotificationId(3)
                    .setContentIntent(resultIntent)
                    .setNotificationCategory(NotificationCategory.Important);

            // Posted under id 3, which cancelNetworkNotifications clears, and built with
            // setCancelable(false).
            NotificationsManager.getInstance().postNotification(notification, null);
        }
    }


    /**
     * Opens AccountActivity with ACCOUNT_LAUNCHED 3. Request code 0 is shared with other builders,
     * but each targets a different activity, so the PendingIntents stay distinct.
     */
    private PendingIntent buildAccountIntent()
    {
        PendingIntent resultIntent = null;
        Intent notificationIntent = new Intent(appContext, AccountActivity.class);
        resultIntent = PendingIntent.getActivity(
                appContext,
                0,
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("ACCOUNT_LAUNCHED", 3),
                PendingIntent.FLAG_UPDATE_CURRENT);
        return resultIntent;
    }

    /**
     * Unlike the other alerts it sets no status-bar id or category. Its snooze and don't-notify
     * buttons broadcast to NotificationReceiver.
     */
    private void showNetworksNotification()
    {
        PendingIntent resultIntent = null;
        resultIntent = buildNetworksIntent(0);

        Resources resources = appContext.getResources();
        String alertMsg = String.format(resources.getString(R.string.press_to_launch), resources.getString(com.bramevel.ui.R.string.entity_name));

        // use the alert message from config, or if not provided, the default one from resources
        String pressToLaunch = ConfigManager.getInstance(appContext).getNetworkAlertMessage();
        // A null or empty configured message falls back to ipass_network_available with the entity
        // name.
        if (pressToLaunch == null || pressToLaunch.length() == 0)
        {
            pressToLaunch = String.format(resources.getString(R.string.ipass_network_available), resources.getString(com.bramevel.ui.R.string.entity_name));
        }

        // The snooze timeout read from resources is passed into the snooze action.
        int snoozeTimeout = resources.getInteger(R.integer.notification_snooze_timeout);

        ResponseKey key = new ResponseKey("rich_notification");

        // build a snooze action
        IconAction snoozeButton = new IconAction(
                R.drawable.ic_stat_snooze,
                buildSnoozeIntent(),
                R.string.scan_notification_snooze,
                snoozeTimeout);

        // build a dont notify action
        IconAction dontNotifyButton = new IconAction(
                R.drawable.ic_stat_dismiss,
                buildDontNotifyIntent(),
                R.string.scan_notification_dont_notify);

        // build the notification
        NotificationBuilder notification = new NotificationBuilder(key, NotificationType.RichStatusBarNotification)
                .addMessage(new Message2(alertMsg.toString()))
                .setTitle(new Title(pressToLaunch))
                .addButton(snoozeButton)
                .addButton(dontNotifyButton)
                .setCancelable(true)
                .setContentIntent(resultIntent);

        NotificationsManager.getInstance().postNotification(notification, null);
    }

    /**
     * Both callers here pass 0 for omNet. With FLAG_UPDATE_CURRENT, each call refreshes the extras
     * of the single code-0 NetworksActivity PendingIntent.
     */
    private PendingIntent buildNetworksIntent(int omNet)
    {
        PendingIntent resultIntent;
        Intent notificationIntent = new Intent(appContext, NetworksActivity.class);
        resultIntent = PendingIntent.getActivity(
                appContext,
                0, // private request code for the sender
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) // ensures that networks activity goes back to top of stack
                        .putExtra("OM", omNet)
                        .putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
                        .putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true),
                PendingIntent.FLAG_UPDATE_CURRENT);
        return resultIntent;
    }

    /**
     * Shares request code 0 and flags 0 with buildDontNotifyIntent, but the different actions keep
     * the two broadcast PendingIntents apart.
     */
    private PendingIntent buildSnoozeIntent()
    {
        PendingIntent resultIntent = null;
        Intent notifyIntent = new Intent(appContext, NotificationReceiver.class);
        notifyIntent.setAction("com.fendaTro.OpenMobile.intent.NotifySnoozeResult");
        resultIntent = PendingIntent.getBroadcast(
                appContext,
                0, // private request code for the sender
                notifyIntent,
                0);
        return resultIntent;
    }

    /**
     * The NotifyDontResult action is what separates this PendingIntent from the snooze one.
     */
    private PendingIntent buildDontNotifyIntent()
    {
        PendingIntent resultIntent = null;
        Intent notifyIntent = new Intent(appContext, NotificationReceiver.class);
        notifyIntent.setAction("com.fendaTro.OpenMobile.intent.NotifyDontResult");
        resultIntent = PendingIntent.getBroadcast(
                appContext,
                0, // private request code for the sender
                notifyIntent,
                0);
        return resultIntent;
    }

    /**
     * Posts a Critical alert as id 1 that opens CertificateActivity. It also sets
     * networksNotified, so the next cancelNetworkNotifications writes the removal log line.
     */
    private void showSecurityUpdate()
    {
        Resources resources = appContext.getResources();
        String pressToLaunch = String.format(resources.getString(R.string.press_to_launch), resources.getString(com.bramevel.ui.R.string.entity_name));

        String title = String.format(resources.getString(R.string.security_updates_available), resources.getString(com.bramevel.ui.R.string.entity_name));

        ResponseKey key = new ResponseKey("Security_Update");
        // build the notifcation
        NotificationBuilder notification = new NotificationBuilder(key, NotificationType.RichStatusBarNotification)
                .addMessage(new Message2(pressToLaunch.toString()))
                .setTitle(new Title(title))
                .setCancelable(true)
                .setStatusBarNotificationId(1)
                .setContentIntent(buildCertificateIntent(0))
                .setNotificationCategory(NotificationCategory.Critical);

        NotificationsManager.getInstance().postNotification(notification, null);

        if (!networksNotified)
        {
            networksNotified = true;
        }
    }

    /**
     * Besides building the CertificateActivity intent, this sets the static certificatePending
     * flag to false.
     */
    private PendingIntent buildCertificateIntent(int certCode)
    {
        PendingIntent resultIntent;
        certificatePending  = false;
        Intent notificationIntent = new Intent(appContext, CertificateActivity.class);
        resultIntent = PendingIntent.getActivity(
                appContext,
                0, // private request code for the sender
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) // ensures that activity goes back to top of stack
                        .putExtra("OM", certCode)
                        .putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
                        .putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true),
                PendingIntent.FLAG_UPDATE_CURRENT);
        return resultIntent;
    }

    /**
     * Starts NotificationService only when all of these hold: screen on, SDK activated, more than
     * 300000 ms since the last start, service not already foreground, and Wi-Fi enabled. If any
     * check fails, lastServiceStartTime is left unchanged. Example: after a start at T, screen-on
     * at T+200000 is skipped and at T+300001 proceeds.
     */
    private void startNotificationService(boolean bScreenOn)
    {
        // isActivated can throw SmcException; the catch below only logs it and starts nothing.
        try
        {
            // Only start when screen is on
            if (bScreenOn && SmartConnectSdk.isActivated())
            {
                long currentTime = System.currentTimeMillis();
                if (currentTime > lastServiceStartTime + 300000) // 5 minutes
                {
                    if (!NotificationService.isForeground)
                    {
                        if (WifiUtil.getsInstance(appContext).getWifiState() == WifiManager.WIFI_STATE_ENABLED)
                        {
                            // 1. Save current time
                            lastServiceStartTime = currentTime;

                            // 2. Start the notification service
                            Intent serviceIntent = new Intent(appContext, NotificationService.class);
                            // A Wi-Fi current network sends service_type 4 with its SSID; a null
                            // or non-Wi-Fi network sends 1 with no SSID.
                            if (currentNetwork != null && currentNetwork instanceof WifiNetwork)
                            {
                                serviceIntent.putExtra("service_type", 4);
                                serviceIntent.putExtra("network_ssid", ((WifiNetwork)currentNetwork).getSsid());
                            }
                            else
                            {
                                serviceIntent.putExtra("service_type", 1);
                            }

                            OmLogger.i(TAG, "Start NotificationService check when time elapsed");

                            // Android O and later restrict starting services from the background,
                            // so startForegroundService is used there.
                            if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.O) {
                                appContext.startForegroundService(serviceIntent);
                            } else {
                                appContext.startService(serviceIntent);
                            }
                        }
                    }
                }
            }
        } catch (SmcException e) {
            OmLogger.i(TAG, e.getMessage());
        }
    }

    /**
     * The result is read with default -1, so a broadcast without it falls into the generic error
     * branch of showProvisionResult.
     */
    private BroadcastReceiver provisionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(ClientProvisioning.PROVISION_RESULT_ACTION))
            {
                int result = intent.getIntExtra(ClientProvisioning.EXTRA_RESULT_KEY, -1);
                showProvisionResult(result);
            }
        }
    };

    /**
     * Posts the provisioning outcome as id 2. Code 0 is success and opens StartActivity; 10, 32
     * and 34 have their own texts; anything else gets the generic error. Every branch except 34
     * dispatches a ResultEvent with 4, and only 34 is Critical.
     */
    private void showProvisionResult(final int resultCode)
    {
        CharSequence alertMsg;
        String pressToLaunch;
        PendingIntent resultIntent;
        NotificationCategory category = NotificationCategory.Important;

        if (resultCode == 0)
        {
            pressToLaunch = String.format(appContext.getResources().getString(R.string.provision_Success_msg), appContext.getResources().getString(com.bramevel.ui.R.string.entity_name));
            alertMsg = String.format(appContext.getResources().getString(R.string.press_to_launch), appContext.getResources().getString(com.bramevel.ui.R.string.entity_name));
            resultIntent = buildStartIntent(0);


            EventManager.getInstance().dispatchEvent(new ResultEvent(), 4);
        }
        else
        {
            // Failure alerts get an immutable PendingIntent wrapping an empty Intent, which names
            // no activity.
            resultIntent =  PendingIntent.getActivity(appContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

            switch (resultCode)
            {
                case 10:
                {
                    pressToLaunch = appContext.getResources().getString(R.string.provision_header_wrongpin);
                    alertMsg = appContext.getResources().getString(R.string.provision_msg_wrongpin);

                    EventManager.getInstance().dispatchEvent(new ResultEvent(), 4);
                    break;
                }
                case 32:
                {
                    pressToLaunch = appContext.getResources().getString(R.string.provision_header_nointernet);
                    alertMsg = appContext.getResources().getString(R.string.provision_msg_nointernet);

                    EventManager.getInstance().dispatchEvent(new ResultEvent(), 4);
                    break;
                }
                case 34:
                {
                    pressToLaunch = appContext.getResources().getString(R.string.client_configure_state);
                    alertMsg = appContext.getResources().getString(R.string.client_configure_msg);
                    category = NotificationCategory.Critical;
                    // no ResultEvent is dispatched for this state
                    break;
                }
                default:
                {
                    pressToLaunch = appContext.getResources().getString(R.string.provision_header_error);
                    alertMsg = appContext.getResources().getString(R.string.provision_msg_error);

                    EventManager.getInstance().dispatchEvent(new ResultEvent(), 4);
                }
            }

        }

        final ResponseKey key = new ResponseKey("Provision_Result");

        NotificationBuilder notification = new NotificationBuilder(key, NotificationType.RichStatusBarNotification)
                .addMessage(new Message2(alertMsg.toString()))
                .setTitle(new Title(pressToLaunch))
                .setCancelable(true)
                .setStatusBarNotificationId(2)
                .setContentIntent(resultIntent)
                .setNotificationCategory(category);

        // resultCode is final so the listener can capture it. Dismissing a success alert calls
        // app.restart; other results do nothing on dismissal.
        NotificationsManager.getInstance().postNotification(notification, new NotificationListener() {
            @Override
            public void onNotificationDismissed(Button2 button) {
                if (resultCode == 0) {
                    // restart the app after a successful provision
                    app.restart();
                }
            }
        });
    }

    /**
     * StartActivity intent with request code 0, used only by the success branch of
     * showProvisionResult.
     */
    private PendingIntent buildStartIntent(int launchArg)
    {
        PendingIntent resultIntent;
        Intent notificationIntent = new Intent(appContext, StartActivity.class);
        resultIntent = PendingIntent.getActivity(
                appContext,
                0,
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("OM", launchArg)
                        .putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
                        .putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true),
                PendingIntent.FLAG_UPDATE_CURRENT);

        return resultIntent;

    }

    /**
     * Returns true when the network is not auto-connectable or auto-connect is off globally.
     * Otherwise it returns true only if the directory record exists and neither directory
     * auto-connect nor forced auto-connect is set; a missing record gives false.
     */
    private boolean isNetworkEligible(WifiNetwork net)
    {
        if (net.isAutoConnectable() && ConnectionUtil2.isAutoConnectEnabled())
        {
            DirectoryInfo dirInfo = ConfigManager.getInstance(appContext).getDirectoryRecord(net.getDirId());
            if (dirInfo != null)
            {
                boolean isForcedAutoConnect = dirInfo.getForcedAutoConnect();
                return !ConfigManager.getInstance(appContext).isAutoConnectEnabledinDir(net.getDirId()) && !isForcedAutoConnect;
            }
            else
                return false;
        }
        else
        {
            // not auto connect or disabled so this network is eligible
            return true;
        }
    }

    /**
     * Set when a networks or security alert is shown and reset by cancelNetworkNotifications; it
     * only controls logging.
     */
    private boolean networksNotified = false;
    //build pending intent and notify on OM notification area
    private void showInflightNotification()
    {
        OmLogger.i(TAG, "Displaying inflight notification");
        PendingIntent resultIntent = null;
        int uiCode = 0;  // any UI to bring from background would do

        // setup the intent
        Intent notificationIntent = new Intent(appContext, NetworksActivity.class);
        // Request code 17 keeps this PendingIntent apart from the code-0 and code-8
        // NetworksActivity intents.
        resultIntent = PendingIntent.getActivity(
                appContext,
                inflightNotificationId, // private request code for the sender
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("OM", uiCode)
                        .putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
                        .putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true),
                PendingIntent.FLAG_UPDATE_CURRENT);
        String appTitle = appContext.getResources().getString(com.bramevel.ui.R.string.entity_name);
        // The key becomes IFSNotAvailableNotification17, matching the id used for posting and for
        // every cancel.
        ResponseKey key = new ResponseKey("IFSNotAvailableNotification" + Integer.toString(inflightNotificationId));

        // build the notification
        NotificationBuilder notification = new NotificationBuilder(key, NotificationType.RichStatusBarNotification)
                .addMessage(new Message2(R.string.ifs_not_available_detail))
                .setTitle(new Title(appTitle))
                .setCancelable(true)
                .setStatusBarNotificationId(inflightNotificationId)
                .setContentIntent(resultIntent)
                .setNotificationCategory(NotificationCategory.Important);

        NotificationsManager.getInstance().postNotification(notification, null);
    }
}
