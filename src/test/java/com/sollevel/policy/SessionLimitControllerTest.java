/*
 * Tests the alarms SessionLimitController schedules, read through Robolectric's shadow
 * AlarmManager. Starting control with a time limit and a warning time schedules two alarms, the
 * warning before the time-out, and cancelAlert removes both. With an unlimited limit or no warning
 * time, startControl schedules nothing and control never starts.
 */
package com.sollevel.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.sollevel.provision.ProvisionTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * Hotspot session limit: the warning and time-out alarms of a session and their rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionLimitControllerTest {

    private Context context;
    private SessionLimitController controller;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        context = ProvisionTestSupport.start();
        controller = SessionLimitController.getInstance(context);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void sessionSetsTheWarningBeforeTheTimeoutAndCancelClearsBoth() throws Exception {
        // the installed profile's CM policy sets the limit (an hour, warned 5 minutes before)
        stubs.server.StubServer.start();
        ProvisionTestSupport.installBundle(context);
        CMPolicyManager.getInstance().initialize(context, null);
        assertTrue(controller.isTimeoutEnabled());
        // now is read before startControl so the expected trigger times share its clock base; the
        // exact equality below relies on elapsedRealtime not moving between here and the
        // scheduling.
        long now = SystemClock.elapsedRealtime();

        controller.startControl(null, true);

        assertTrue(controller.isSessionControlRunning());
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The order of the alarm list is not relied on: min and max pick out the warning and the
        // time-out. With a one-hour limit warned five minutes early, these are now + 3,300,000 ms
        // and now + 3,600,000 ms.
        long first = Math.min(scheduled.get(0).getTriggerAtMs(), scheduled.get(1).getTriggerAtMs());
        long last = Math.max(scheduled.get(0).getTriggerAtMs(), scheduled.get(1).getTriggerAtMs());
        assertEquals(now + 55 * 60 * 1000L, first);
        assertEquals(now + 60 * 60 * 1000L, last);

        controller.cancelAlert();
        assertFalse(controller.isSessionControlRunning());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void noLimitOrNoWarningMeansNoSessionControl() {
        // Limit and warning are set directly as strings, with no profile installed; "unlimited"
        // alone must keep control off even with a warning set.
        controller.setSessionTimeout("unlimited");
        controller.setWarnbefore("00:05:00");
        controller.startControl(null, true);
        assertFalse(controller.isSessionControlRunning());

        controller.setSessionTimeout("01:00:00");
        // The reverse case is a one-hour limit without a warning time, which likewise starts
        // nothing.
        controller.setWarnbefore(null);
        controller.startControl(null, true);
        assertFalse(controller.isSessionControlRunning());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
