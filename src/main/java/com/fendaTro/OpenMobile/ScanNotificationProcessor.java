/*
 * Handles the two actions on the scan notification, snooze and do-not-notify. process removes the
 * notification. For a snooze it arms an alarm that wakes NotificationReceiver after the configured
 * hours and saves the snooze flag and wake time in UserPreferences; for do-not-notify it turns all
 * notifications off in preferences. Both actions announce the choice through EventCenter.
 * resetSnoozeNotification re-arms a saved snooze from the stored wake time, wakeupNotification
 * clears the snooze flag, and cancelWakeupAlert cancels a pending alarm. One shared instance from
 * getInstance keeps the last snooze PendingIntent.
 */
package com.fendaTro.OpenMobile;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.fendaTro.OpenMobile.Ui.NotificationReceiver;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.UserPreferences;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMButtonTappedEvent;
import com.sollevel.util.OmLogger;

/*
*This class is responsible for the following:
*  -snoozing the Open Mobile application . Schedules an alarm to wake up the notifications after the snooze timeout.
*  -Disabling all notifications
*
**/
public class ScanNotificationProcessor {

    private static String TAG = "OM.ScanNotificationProcessor";

    private static ScanNotificationProcessor instance = null;

    private final int notificationId = 0;

    PendingIntent snoozeIntent;

    /**
     * The resource is in hours. For example, 4 gives 4*60*60*1000 = 14,400,000 ms. The product is
     * int arithmetic, so it fits only up to 596 hours.
     */
    private int  getSnoozeTimeoutMillis(){
        int notification_snoozetimeout = (App.getContext().getResources().getInteger(R.integer.notification_snooze_timeout))*60*60*1000;
        return notification_snoozetimeout;
    }

    public ScanNotificationProcessor() {

    }

    /**
     * timeout is in milliseconds from now.
     */
    private void scheduleSnooze(long timeout) {
        try {
            Intent snoozeWakeupIntent = new Intent(App.getContext(),NotificationReceiver.class);
            snoozeWakeupIntent.setAction("com.sollevel.util.Util.wakeupScanNotification");        
            // Request code 2 together with this action identifies the PendingIntent;
            // cancelWakeupAlert rebuilds the same pair to find it again.
            snoozeIntent = PendingIntent.getBroadcast(App.getContext(), 2, snoozeWakeupIntent, 0);
            // setAlarm cancels any alarm for the same intent first, so a second snooze replaces
            // the first instead of adding another.
            setAlarm(App.getContext(),timeout, snoozeIntent);
            // The stored wake time is wall-clock milliseconds, while the alarm runs on elapsed
            // realtime. resetSnoozeNotification subtracts the current wall-clock time from this
            // value to get what remains.
            long nextNotificationtime = System.currentTimeMillis() + timeout;
            OmLogger.info(TAG,"snooze till next Notification Time :" + nextNotificationtime);
            UserPreferences buObj = UserPreferences.getInstance(App.getContext());
            buObj.setScanNotificationSnoozeState(true);
            buObj.setNextNotificationtime(nextNotificationtime);
            OMButtonTappedEvent event = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonEventType.SNOOZE);
            EventCenter.getInstance().broadcast(event);
        } catch (Exception e) {
            OmLogger.error(TAG, "Exception: " + e.getMessage());
        }
    }

    private void disableNotifications() {
        try {
            OmLogger.info(TAG,"Dont notify Notification");
            UserPreferences buObj = UserPreferences.getInstance(App.getContext());
            buObj.setAllNotificationsEnableState(false);
            OMButtonTappedEvent event = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonEventType.DONT_NOTIFY);
            EventCenter.getInstance().broadcast(event);
        } catch (Exception e) {
            OmLogger.error(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Creates the shared instance on first use, checking again inside the class lock so two
     * threads can't each create one.
     */
    public static ScanNotificationProcessor getInstance() {

        if(instance == null) {
            synchronized (ScanNotificationProcessor.class) {
                if(instance == null) {
                    instance = new ScanNotificationProcessor();
                }
            }
        }

        return instance;
    }

    public void cancelWakeupAlert(){
        AlarmManager alarmManager = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        // When snoozeIntent is not set on this instance, the same PendingIntent is looked up from
        // request code 2 and the wake-up action. Without a pending snooze, nothing is cancelled.
        if(snoozeIntent == null){
            Intent snoozeWakeupIntent = new Intent(App.getContext(),NotificationReceiver.class);
            snoozeWakeupIntent.setAction("com.sollevel.util.Util.wakeupScanNotification");
            snoozeIntent = PendingIntent.getBroadcast(App.getContext(), 2, snoozeWakeupIntent, PendingIntent.FLAG_NO_CREATE);
        }
        if(snoozeIntent != null){
            alarmManager.cancel(snoozeIntent);
        }
    }


    public void process(String buttonText) {

        // Notification id 0 is removed for any button text; text other than the two known values
        // does nothing further.
        removeNotification(App.getContext());

        // buttonText must not be null, or equals throws a NullPointerException before either
        // branch runs.
        if (buttonText.equals("snooze")) {
            scheduleSnooze(getSnoozeTimeoutMillis());
        } else if (buttonText.equals("dontNotify")) {
            disableNotifications();
        }
    }

    public void removeNotification(Context context) {
        NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(notificationId);
        return;
    }

    public void resetSnoozeNotification(){
        try{
            UserPreferences buObj = UserPreferences.getInstance(App.getContext());
            boolean isSnoozing = buObj.getNotificationSnoozeState();
            if(isSnoozing) {
                long timeInMilli= buObj.getNextNotificationtime();
                long currentTime = System.currentTimeMillis();
                // For example, a stored wake time 1,800,000 ms after now re-arms a 30-minute
                // snooze. A zero or negative remainder means the snooze has already ended, so only
                // the flag is cleared.
                long remaininingTime = timeInMilli - currentTime;
                OmLogger.info(TAG,"reset Snoozing Notification after reboot with time:" + remaininingTime);
                if(remaininingTime >0){
                    scheduleSnooze(remaininingTime);
                }else{
                    buObj.setScanNotificationSnoozeState(false); //setting to false .should show notification as snooze time completed if any wifi scan available
                }

            }
        } catch (Exception e) {
            OmLogger.error(TAG, "Exception: " + e.getMessage());
        }

    }

    public void setAlarm(Context context, long timeout, PendingIntent pendingIntent) {
        OmLogger.info(TAG,"Setting timeout for snooze notification milli Seconds : " +  timeout);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so the alarm fires at
        // the first wake after the deadline. A reboot clears it, which is why
        // resetSnoozeNotification exists.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + timeout,pendingIntent);
    }

    public void wakeupNotification(){
       OmLogger.info(TAG,"SNOOZE Wakeup received");
       UserPreferences.getInstance(App.getContext()).setScanNotificationSnoozeState(false);
    }
}
