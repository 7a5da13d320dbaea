/*
 * Calls NotificationReceiver directly with explicit intents and checks what each notification
 * answer leaves in UserPreferences and the alarm manager. The snooze test feeds the intent saved
 * in the scheduled alarm back into the receiver, so the snooze and its wake-up are checked as one
 * round trip.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.sollevel.config.UserPreferences;

import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Snooze and don't-notify answers of the scan notification and the snooze wake-up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class NotificationReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void receive(String action) {
        // onReceive runs synchronously here, so the asserts that follow need no looper idling.
        new NotificationReceiver().onReceive(app, new Intent(action).setClass(app, NotificationReceiver.class));
    }

    @Test
    public void snoozeArmsTheWakeUpAlarmAndTheWakeUpEndsTheSnooze() {
        UserPreferences prefs = UserPreferences.getInstance(app);
        long before = System.currentTimeMillis();

        receive("com.fendaTro.OpenMobile.intent.NotifySnoozeResult");

        assertTrue(prefs.getNotificationSnoozeState());
        // The snooze timeout is in hours; a value of 2 would need the next notification time to be
        // at least 7,200,000 ms after before.
        long hours = app.getResources().getInteger(com.lycadigital.lycawifi.R.integer.notification_snooze_timeout);
        assertTrue(prefs.getNextNotificationtime() >= before + hours * 3600_000L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // Elapsed time is read after the alarm was set, so one second of slack absorbs the time
        // spent in between.
        assertTrue(alarm.triggerAtTime >= SystemClock.elapsedRealtime() + hours * 3600_000L - 1000);
        Intent wakeUp = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.sollevel.util.Util.wakeupScanNotification", wakeUp.getAction());

        receive(wakeUp.getAction());

        assertFalse(prefs.getNotificationSnoozeState());
    }

    @Test
    public void dontNotifyTurnsAllNotificationsOff() {
        UserPreferences prefs = UserPreferences.getInstance(app);
        // A fresh store has all notifications on, which makes the flip below meaningful.
        assertTrue(prefs.isAllNotificationsEnabled());

        receive("com.fendaTro.OpenMobile.intent.NotifyDontResult");

        assertFalse(prefs.isAllNotificationsEnabled());
    }
}
