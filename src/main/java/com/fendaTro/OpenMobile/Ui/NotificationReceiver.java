/*
 * Turns broadcast intents into notifications, events and session-limit actions, choosing the
 * branch by comparing the intent's action string. The three scan-notification actions go straight
 * to the ScanNotificationProcessor singleton and touch nothing else. Every other action first
 * stores the vibrator and registers the notification manager and notificationId with
 * SessionLimitController, then handles usage alerts, session-limit alarms, boot completion,
 * validation alarms or the wrong-credentials action. The session-limit path is two-stage: the
 * first alarm shows the alert and sets the alarm type to 2, and a later alarm of that type
 * disconnects instead.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import com.fendaTro.OpenMobile.Ui.notification.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notification.NotificationCategory;
import com.fendaTro.OpenMobile.Ui.notification.NotificationType;
import com.fendaTro.OpenMobile.Ui.notification.Message2;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notification.ResponseKey;
import com.fendaTro.OpenMobile.Ui.notification.Title;
import com.fendaTro.OpenMobile.ScanNotificationProcessor;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.fendatro.smartconnect.autoconnect.WifiNetwork;
import com.lycadigital.lycawifi.R;
import com.sollevel.bus.ErrorEvent;
import com.sollevel.bus.EventCenter;
import com.sollevel.bus.EventManager;
import com.sollevel.events.OMAlarmReceivedEvent;
import com.sollevel.events.OMUsageLimitReachedEvent;
import com.sollevel.events.OMUserNotifiedEvent;
import com.sollevel.policy.SessionLimitController;
import com.sollevel.util.OmLogger;

import java.util.List;

public class NotificationReceiver extends BroadcastReceiver
{
    private final String logTag = "OM.NotificationReceiver";
    /**
     * Used in three places: trackNotification, the status bar id of the session limit
     * notification, and nm.cancel on session timeout. These must stay the same value or the cancel
     * will miss the posted notification.
     */
    private final int notificationId = 7;
    /**
     * Assigned only in onReceive's non-scan branch, before any path that reaches
     * showSessionLimitNotification. It stays null on the scan-notification paths.
     */
    Vibrator vibrator;


    /**
     * Always targets UsageDashboard and puts the tab index in the "OM" extra. NO_HISTORY keeps the
     * dashboard out of the back stack once the user leaves it, and CLEAR_TOP reuses an existing
     * instance. Request code 0 with FLAG_UPDATE_CURRENT makes a later call overwrite the extras of
     * a matching pending intent.
     */
    private PendingIntent createDashboardIntent(int tabSelection, Context context, Class className)
    {
        Intent intent = new Intent(context, UsageDashboard.class).setFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                "OM", tabSelection).putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /* This function creates the Statusbar notification content for SessionLimit Alarm */

    private void showSessionLimitNotification(Context ctx, String warning)

    {

        // Vibrates for 300 ms, using the vibrator that onReceive set just before this call.
        vibrator.vibrate(300);
        // Fills the press_to_launch format with the alert_dialog string to make the notification
        // body.
        String launchString = String.format(ctx.getResources().getString(R.string.press_to_launch), ctx.getResources().getString(R.string.alert_dialog));
        Intent oldintent = new Intent(ctx, SessionLimitActivity.class);
        oldintent.setAction("session");
        // Tapping opens SessionLimitActivity with a marker showing it came from a notification.
        // Request code 0 and FLAG_UPDATE_CURRENT replace the extras of any earlier pending intent
        // of this form.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, oldintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("OM", 0).putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true).putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true), PendingIntent.FLAG_UPDATE_CURRENT);

        // Posted under notificationId so that the session-timeout branch of onReceive can cancel
        // it.
        NotificationBuilder messageBuilder = new NotificationBuilder(new ResponseKey("SessionAlert"), NotificationType.RichStatusBarNotification).addMessage(new Message2(launchString.toString())).setTitle(new Title(warning)).setCancelable(true).setStatusBarNotificationId(notificationId).setContentIntent(contentIntent).setNotificationCategory(NotificationCategory.Critical);

        NotificationsManager.getInstance().postNotification(messageBuilder, null);

    }

    private void showUsageNotification(Context ctx, String warning, Class launchClass)
    {
        String launchString = String.format(ctx.getResources().getString(R.string.press_to_launch), ctx.getResources().getString(com.bramevel.ui.R.string.entity_name));

        PendingIntent contentIntent = createDashboardIntent(0, ctx, launchClass);

        // Uses status bar id 0, not notificationId, so the cancel on session timeout leaves this
        // usage notification in place.
        NotificationBuilder messageBuilder = new NotificationBuilder(new ResponseKey("Usage_Notification"), NotificationType.RichStatusBarNotification).addMessage(new Message2(launchString.toString())).setTitle(new Title(warning)).setCancelable(true).setStatusBarNotificationId(0).setContentIntent(contentIntent).setNotificationCategory(NotificationCategory.Critical);

        NotificationsManager.getInstance().postNotification(messageBuilder, null);

    }


    /**
     * The app's own process importance is inspected. Only foreground importance counts as
     * foreground, in which case the caller starts the dialog activity directly.
     */
    private boolean isAppInBackground(final Context context)
    {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        // Fills processInfo with the importance of the calling process only.
        ActivityManager.getMyMemoryState(processInfo);
        boolean inBackground = false;
        // Any importance other than IMPORTANCE_FOREGROUND counts as background, including a
        // visible but not foreground app. In that case a notification is shown instead of the
        // activity.
        if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        {
            OmLogger.info(OmLogger.getTag(this), new Object[] { "app in background" });
            inBackground = true;
        }

        return inBackground;
    }


    /**
     * Reopens NetworksActivity with the same action string that led here, plus a true flag extra.
     * NEW_TASK is required because a receiver context is not an activity. OMUserNotifiedEvent is
     * broadcast afterwards.
     */
    private void handleWrongCredentials(Context context)
    {
        Intent launchNetworkActivityIntent=new Intent(context,NetworksActivity.class);
        launchNetworkActivityIntent.setAction("com.fendaTro.OpenMobile.ui.uiadapter.updatewrongcredentials");
        launchNetworkActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchNetworkActivityIntent.putExtra("com.fendaTro.OpenMobile.ui.uiadapter.extrawrongcredentials",true);
        context.startActivity(launchNetworkActivityIntent);

        EventCenter.getInstance().broadcast(new OMUserNotifiedEvent());

        OmLogger.info(logTag, new Object[] {"User clicked on Auth failure notification, launching networks activity"});
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        OmLogger.info(logTag, new Object[] { "intent=" + intent });
        String iAction = intent.getAction();
        // A null action skips all three scan branches and falls into the final else. There it only
        // registers the notification with SessionLimitController and matches no inner branch.
        if (iAction != null && iAction.equals("com.fendaTro.OpenMobile.intent.NotifySnoozeResult"))
        {
            OmLogger.uiInfo(logTag, "Received SNOOZE intent from scan notification Result");
            ScanNotificationProcessor.getInstance().process("snooze");
        }
        else if (iAction != null && iAction.equals("com.fendaTro.OpenMobile.intent.NotifyDontResult"))
        {
            OmLogger.uiInfo(logTag, "Received Dont notify intent from scan notification Result");
            ScanNotificationProcessor.getInstance().process("dontNotify");
        }
        else if (iAction != null && iAction.equals("com.sollevel.util.Util.wakeupScanNotification"))
        {
            ScanNotificationProcessor.getInstance().wakeupNotification();
        }
        else
        {
            // Runs for every non-scan action, including boot and unrecognised ones. It must come
            // before the branches because showSessionLimitNotification reads the vibrator field.
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            SessionLimitController sessionManager = SessionLimitController.getInstance(context);
            sessionManager.trackNotification(nm, notificationId);
            if (iAction != null && iAction.equals("com.fendaTro.OpenMobile.Usage.Alert"))
            {
                OmLogger.uiInfo(logTag, "displaying usage notification");
                // The int extra "threshold" is formatted into exceeded_threshold, falling back to
                // 0 when it is missing. For example, a threshold of 80 yields the warning text for
                // 80.
                String warning = String.format(context.getString(R.string.exceeded_threshold), intent.getIntExtra("threshold", 0));
                showUsageNotification(context, warning, UsageDashboard.class);
                EventCenter.getInstance().broadcast(new OMUsageLimitReachedEvent());

            }
            else if (iAction != null && iAction.equals("com.fendaTro.OpenMobile.util.Warning"))
            {

                OmLogger.uiInfo(logTag, "Session limit alarm recieved");
                // Both conditions must hold, or the pending alert is cancelled at the bottom of
                // this branch.
                if (ConnectionUtil2.isWiFiConnected() && sessionManager.isSessionControlRunning())
                {
                    Network2 activeNw = ConnectionUtil2.getActiveNetwork();
                    // Acts only when the active network is a WifiNetwork whose access type is
                    // "GI". Any other network cancels the alert.
                    if (activeNw != null && activeNw instanceof WifiNetwork && ((WifiNetwork) activeNw).getAccessType().equals("GI"))
                    {
                        // Alarm type 2 is set below when the alert is first shown. A first Warning
                        // alarm therefore shows the alert, and the next one reaches this
                        // disconnect path.
                        if (sessionManager.getAlarmType() == 2)
                        {
                            // session time out alarm for session expiration. disconnect from network here.
                            EventManager.getInstance().dispatchEvent(new ErrorEvent(), 4);
                            // Removes the session limit notification before disconnecting, so a
                            // stale alert cannot be tapped afterwards.
                            nm.cancel(notificationId);
                            OmLogger.uiInfo(logTag, "disconnecting because of session time out");
                            sessionManager.handleDisconnect();
                            // SessionLimitActivity listens for this local broadcast to dismiss its
                            // dialog and finish.
                            Intent sessionIntent = new Intent("com.fendaTro.OpenMobile.intent.Session");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(sessionIntent);
                        }
                        else if (ConnectionUtil2.isWiFiConnected())
                        {
                            OmLogger.uiInfo(logTag, "displaying session limit alert");
                            String warning = context.getResources().getString(R.string.session_limit_alert);
                            sessionManager.setAlarmType(2);	// Set the acceptable action here for a particular policy control alarm
                            // NEW_TASK is needed to start an activity from a receiver context. The
                            // intent is used only when the app is in the foreground.
                            Intent oldintent = new Intent(context, SessionLimitActivity.class);
                            oldintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // In the background the user gets a tappable notification that opens
                            // the same activity. In the foreground the dialog activity starts at
                            // once.
                            if(isAppInBackground(context)){
                                showSessionLimitNotification(context, warning);
                            }
                            else{
                                context.startActivity(oldintent);
                            }
                        }
                        else
                        {
                            sessionManager.cancelAlert();
                        }
                    }
                    else
                    {
                        sessionManager.cancelAlert();
                    }
                }
                else
                {
                    sessionManager.cancelAlert();
                }
            }
            else if (iAction != null && iAction.equals(Intent.ACTION_BOOT_COMPLETED))
            {

                if (iAction.equals(Intent.ACTION_BOOT_COMPLETED))
                {
                    // Clears the scan notification snooze state on boot, before broadcasting
                    // OMBootCompletedEvent.
                    ScanNotificationProcessor.getInstance().resetSnoozeNotification();
                    EventCenter.getInstance().broadcast(new com.sollevel.events.OMBootCompletedEvent());
                }
            }
            else if (iAction != null && iAction.equals("com.fendaTro.OpenMobile.Util.validating"))
            {
                // The validating alarm is forwarded to EventCenter listeners as an
                // OMAlarmReceivedEvent.
                OMAlarmReceivedEvent validatingEvent = new OMAlarmReceivedEvent();
                EventCenter.getInstance().broadcast(validatingEvent);
            }
            else if (iAction != null && iAction.equals("com.fendaTro.OpenMobile.ui.uiadapter.updatewrongcredentials"))
            {
                handleWrongCredentials(context);
            }
        }
    }
};
