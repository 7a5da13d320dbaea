/*
 * Reacts to Wi-Fi captive portal detection and connection progress by bringing NetworksActivity
 * forward or posting a tap-to-open notification. init() must run first: it seeds the timing fields
 * and subscribes the listeners, and all later work happens in their callbacks.
 * NetworkStateListener calls handleCaptivePortal each time the link enters
 * LINK_CAPTIVE_PORTAL_CHECK. Before Lollipop, AppVisibilityListener also calls it when the app
 * goes to background behind a browser while Wi-Fi is connecting or connected. From Lollipop on,
 * ConnectionProgressListener instead posts a notification when a user-started connection
 * progresses while the app is in background.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.fendaTro.OpenMobile.Ui.notification.Message2;
import com.fendaTro.OpenMobile.Ui.notification.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notification.NotificationCategory;
import com.fendaTro.OpenMobile.Ui.notification.NotificationType;
import com.fendaTro.OpenMobile.Ui.notification.ResponseKey;
import com.fendaTro.OpenMobile.Ui.notification.Title;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.util.OmLogger;
import com.sollevel.activation.LinkState;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.visibility.AppVisibilityHelper;

import java.util.List;

/**
 * Handles captive portal related workflows
 */

public class CaptiveHandler {

   private static String logTag = "OM.CaptiveHandler";
   private Context context;
   /**
    * Last link state seen by NetworkStateListener; starting at UNKNOWN makes a first
    * captive-portal-check event count as a change.
    */
   private LinkState lastNetworkState = LinkState.UNKNOWN;
   /**
    * elapsedRealtime() stamps: browserBackgroundTime is set whenever isBrowserInForeground finds a
    * browser on top, and appBackgroundTime whenever the app is found or reported in background;
    * AppVisibilityListener compares the two.
    */
   private long browserBackgroundTime;
   private long appBackgroundTime;

   public CaptiveHandler(Context ctx) {
      context = ctx;
   }


   /**
    * create a PendingIntent with action flag
    * @param actionFlag OmIntent flag to be sent in intent
    * @param context context of the caller
    * @param className class to be launched by pending intent
    * @return pendingIntent
    */
   private PendingIntent buildActivityIntent(int actionFlag, Context context,
                                             Class className) {

      // CLEAR_TOP reuses an existing instance of the target activity by finishing the activities
      // above it; actionFlag travels under the "OM" extra key.
      Intent notificationIntent = new Intent(context, className)
              .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("OM", actionFlag)
              .putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
              .putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true);
      // Request code 0 with FLAG_UPDATE_CURRENT: intents that differ only in extras map to one
      // PendingIntent, and this call replaces its extras, so a notification for a given class
      // carries the latest values.
      return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
   }

   private void showConnectedNotification(Context context, String message, Class className) {

      // The body is the press_to_launch template filled with the entity_name string, and the
      // caller's message becomes the title.
      String finalMessage = context.getResources().getString(R.string.press_to_launch);
      finalMessage = String.format(finalMessage, context.getResources().getString(com.bramevel.ui.R.string.entity_name));

      NotificationBuilder notificationBuilder = new NotificationBuilder(new ResponseKey("Connected_Notification"),
              NotificationType.RichStatusBarNotification)
              .addMessage(new Message2(finalMessage))
              .setTitle(new Title(message))
              .setCancelable(true)
              .setStatusBarNotificationId(7)
              .setContentIntent(buildActivityIntent(0, context, className))
              .setNotificationCategory(NotificationCategory.Important);

      NotificationsManager.getInstance().postNotification(notificationBuilder, null);
   }


   /**
    * The title is nl_connected_to_network formatted with displayName, and tapping the notification
    * opens NetworksActivity.
    */
   private void notifyConnectedInBackground(String displayName) {
      OmLogger.info(logTag, "Notifying user since initiated connection success in background");
      String message = context.getResources().getString(R.string.nl_connected_to_network);
      message = String.format(message, displayName);
      showConnectedNotification(context, message, NetworksActivity.class);
   }

   /**
    * Checks if Chrome or browser in foreground
    * @return true or false
    */
   private boolean isBrowserInForeground() {
      // Only the top running task is inspected. If its package is one of the two browser packages,
      // browserBackgroundTime is stamped as a side effect, which AppVisibilityListener reads right
      // after this returns. Any exception, such as a failed lookup or a null top activity, is
      // logged and yields false.
      try {
         ActivityManager activityManager = (ActivityManager) context.getSystemService
                 (Context.ACTIVITY_SERVICE);

         List<ActivityManager.RunningTaskInfo> task_info = activityManager.getRunningTasks(1);
         if(!task_info.isEmpty()) {
            String topActivity = task_info.get(0).topActivity.getPackageName();
            if (topActivity.equals("com.android.chrome") || topActivity.equals("com.android.browser")) {
               browserBackgroundTime = SystemClock.elapsedRealtime();
               OmLogger.info(OmLogger.getTag(this), "app brought to background by browser");
               return true;
            }
         }
      }catch(Exception e){
         OmLogger.error(logTag, "Exception:",e.getMessage());
      }
      return false;
   }

   /**
    * function called on detection of captive portal
    */
   private void handleCaptivePortal()
   {
      // Beyond the OS-initiated, auto-connect-off case, a missing connecting network or one not
      // identified by iPass ends here silently.
      ConnectionManager connectionManager = ConnectionManager.getInstance(context);
      WifiNetwork connectingNetwork = connectionManager.getConnectingNetwork();
      // nothing to do if the connection is initiated by Os and autoconnect is turned off
      if(!connectionManager.isClientInitiatedConnection() && !ConfigManager.getInstance(context).isAutoConnect()) {
         OmLogger.info(logTag, "connection is initiated by Os and autoConnect is turned off");
      } else if(connectingNetwork != null && connectingNetwork.isIpassIdentifiedNetwork()) {
         // only act on networks identified by iPass
         OmLogger.info(logTag, "onCaptiveMessage");
         launchNetworksActivity();
      }
   }

   /**
    * Used to launch NetworksActivity
    */
   private void launchNetworksActivity() {
       // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity, and Android
       // refuses startActivity from such a context without it; a null context skips the launch.
       if (context != null) {
           Intent networksActivityIntent = new Intent(context, NetworksActivity.class);
           networksActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           networksActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           networksActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
           context.startActivity(networksActivityIntent);
       }
   }

   public void init() {

      // Resets the browser stamp and, if the app already starts in background, stamps
      // appBackgroundTime so the first comparison has a baseline. Each call subscribes new
      // listener instances, and the SDK check picks either the progress listener or the visibility
      // listener.
      browserBackgroundTime = 0;
      if(!AppVisibilityHelper.isAppInForeground())
         appBackgroundTime = SystemClock.elapsedRealtime();

      EventCenter.getInstance().subscribe(OMWiFiNetworkChangedEvent.class, new NetworkStateListener());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
         ConnectionUtil2.registerConnectionProgressListener(new ConnectionProgressListener());
      else
         EventCenter.getInstance().subscribe(AppVisibilityEvent.class, new AppVisibilityListener());
   }

   private class ConnectionProgressListener implements com.fendatro.smartconnect.autoconnect.ConnectionManager.ConnectionStatusListener {

      @Override
      public void  onConnectionStatusChanged(int progressType, int status, Network2 connectingNetwork, int initiatedBy, int initiatedByExtra, Object extra) {

         // Only smartconnect Wi-Fi networks are considered; other Network2 types, and null because
         // instanceof fails on null, return at once.
         if(!(connectingNetwork instanceof com.fendatro.smartconnect.autoconnect.WifiNetwork))
            return;

         if(progressType == 111) {

            // initiatedBy 2: connection started by the user
            if(!AppVisibilityHelper.isAppInForeground() && initiatedBy == 2) {
               OmLogger.info(logTag, "App in background and user intiated connection");

               // The identification check and display name come from the sollevel connecting
               // network, not from the connectingNetwork argument of this callback.
               com.sollevel.conn.ConnectionManager connectionManager = com.sollevel.conn.ConnectionManager.getInstance(context);
               WifiNetwork connectingNetwork1 = connectionManager.getConnectingNetwork();

               if(connectingNetwork1 != null && connectingNetwork1.isIpassIdentifiedNetwork()) {
                  notifyConnectedInBackground(connectingNetwork1.getDisplayName());
               }
            }
         }
      }
   }

   private class AppVisibilityListener extends EventSubscriber<AppVisibilityEvent> {
      @Override
      public void onEvent(AppVisibilityEvent event) {

         // Acts only on the switch to background. The browser check runs before the subtraction,
         // so browserBackgroundTime is fresh: if appBackgroundTime is 10000 ms and the check
         // stamps 10020 ms, the difference 20 is within 5000 and handleCaptivePortal runs.
         if(!event.isInForeground()) {
            appBackgroundTime = SystemClock.elapsedRealtime();
            ConnectionManager connectionManager = ConnectionManager.getInstance(context);
            boolean isWifiConnecting = connectionManager.isWifiConnecting();
            if (connectionManager.isWifiConnected() || isWifiConnecting) {
               if(isBrowserInForeground() && (browserBackgroundTime - appBackgroundTime) <= 5000) {
                  OmLogger.info(logTag, "visible in last 5 seconds");
                  handleCaptivePortal();
               }
            }
         }
      }
   }

   private class NetworkStateListener extends EventSubscriber<OMWiFiNetworkChangedEvent> {
      @Override
      public void onEvent(OMWiFiNetworkChangedEvent event) {
         // Null events are ignored. Only the step into LINK_CAPTIVE_PORTAL_CHECK acts: a repeat of
         // that state does nothing, but leaving for another state and coming back acts again,
         // because every non-null event updates lastNetworkState.
         if(event != null) {
            LinkState networkLinkState = event.getDetailedState();
            if (networkLinkState == LinkState.LINK_CAPTIVE_PORTAL_CHECK) {
               if (lastNetworkState != networkLinkState)
                  handleCaptivePortal();
            }
            lastNetworkState = networkLinkState;
         }
      }
   }
}
