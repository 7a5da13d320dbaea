/*
 * Runs the notification service's boot-time work twice on one service and checks what it leaves in
 * the shadow AlarmManager and in UserPreferences. The first run has a snooze due in the future and
 * must arm an alarm that carries the scan-notification wake-up action. The second run has a snooze
 * that is already past due. It must add no alarm and must clear the snooze state. Both runs share
 * the one preferences instance and alarm manager, so the second check compares against the alarm
 * count the first run left.
 */
package com.fendaTro.OpenMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sollevel.config.UserPreferences;

import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The notification work after boot: the snooze alarm the reboot dropped is armed again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class NotificationServiceTest {

    /**
     * Robolectric's application, from which both the test and the service get their preferences
     * and alarm manager, so they see the same state.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The shadow is fetched on each call and exposes the alarms scheduled through the real
     * AlarmManager API.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void bootWorkRearmsAPendingSnoozeAndDropsAnExpiredOne() {
        UserPreferences prefs = UserPreferences.getInstance(app);
        prefs.setScanNotificationSnoozeState(true);
        // 30 * 60_000 ms = 1,800,000 ms, so the snooze is still half an hour away and should be
        // re-armed.
        prefs.setNextNotificationtime(System.currentTimeMillis() + 30 * 60_000L);
        // The service is only created here; its work is run by calling onHandleWork directly
        // rather than through a queue.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

        service.onHandleWork(new Intent(app, NotificationService.class));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's PendingIntent is unwrapped through its shadow to read the intent it would
        // fire.
        assertEquals("com.sollevel.util.Util.wakeupScanNotification", shadowOf(alarm.operation).getSavedIntent().getAction());

        // Baseline after the first run; the expired case must leave this count unchanged.
        int armed = alarms().getScheduledAlarms().size();
        // One millisecond in the past is enough to make the stored snooze time expired.
        prefs.setNextNotificationtime(System.currentTimeMillis() - 1);
        service.onHandleWork(new Intent(app, NotificationService.class));

        assertEquals(armed, alarms().getScheduledAlarms().size());
        assertFalse(prefs.getNotificationSnoozeState());
    }
}
