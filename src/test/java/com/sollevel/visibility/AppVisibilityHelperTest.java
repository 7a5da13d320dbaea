package com.sollevel.visibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground/background signal of the started app (App -> SmartConnectSdk.initialize hands the
 * context over): a background report not followed by a foreground one within 2 s goes out as the
 * local ACTION_OM_BACKGROUNDED broadcast and an AppVisibilityEvent; a quick return reports nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppVisibilityHelperTest {

    @Test
    public void backgroundIsBroadcastAfterTwoSecondsUnlessTheAppReturns() throws Exception {
        final List<String> seen = backgroundBroadcasts();
        EventCenter.getInstance().subscribe(AppVisibilityEvent.class, new EventSubscriber<AppVisibilityEvent>() {
            @Override
            public void onEvent(AppVisibilityEvent event) {
                seen.add(event.isInForeground() ? "foreground" : "background");
            }
        });

        AppVisibilityHelper.setActivityVisibilityState(true);
        AppVisibilityHelper.setActivityVisibilityState(false);
        AppVisibilityHelper.setActivityVisibilityState(true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, seen.size());
        assertEquals("foreground", seen.get(0));

        AppVisibilityHelper.setActivityVisibilityState(false);
        ConnTestSupport.await(() -> seen.size() >= 3, 5000);
        assertTrue(seen.contains("com.fendatro.smartconnect.intent.ACTION_OM_BACKGROUNDED"));
        assertTrue(seen.contains("background"));
        assertFalse(AppVisibilityHelper.isAppInForeground());
        assertTrue(AppVisibilityHelper.isCallerPresent());
    }

    @Test
    public void aSecondBackgroundReportLeavesNoEarlierTimerToFireAfterTheReturn() throws Exception {
        final List<String> seen = backgroundBroadcasts();
        AppVisibilityHelper.setActivityVisibilityState(true);
        ShadowLooper.idleMainLooper();

        // Two screens pause one after the other, then one resumes within the two seconds.
        AppVisibilityHelper.setActivityVisibilityState(false);
        Field timerField = AppVisibilityHelper.class.getDeclaredField("timer");
        timerField.setAccessible(true);
        Timer firstTimer = (Timer) timerField.get(null);
        AppVisibilityHelper.setActivityVisibilityState(false);
        AppVisibilityHelper.setActivityVisibilityState(true);

        // A task queued on the first timer after its background task runs after it, on its thread;
        // a cancelled timer takes no task and can run none.
        final boolean[] firstTimerDone = {false};
        try {
            firstTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    firstTimerDone[0] = true;
                }
            }, 2001);
        } catch (IllegalStateException cancelled) {
            firstTimerDone[0] = true;
        }
        assertTrue(ConnTestSupport.await(() -> firstTimerDone[0], 5000));
        ShadowLooper.idleMainLooper();
        assertTrue(seen.isEmpty());
        assertTrue(AppVisibilityHelper.isAppInForeground());
    }

    /** Collects the local ACTION_OM_BACKGROUNDED broadcasts from here on. */
    private static List<String> backgroundBroadcasts() {
        final List<String> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                seen.add(intent.getAction());
            }
        }, new IntentFilter("com.fendatro.smartconnect.intent.ACTION_OM_BACKGROUNDED"));
        return seen;
    }
}
