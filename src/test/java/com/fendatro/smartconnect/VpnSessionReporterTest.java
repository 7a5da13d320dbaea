/*
 * Checks that VpnSessionReporter turns the VpnSessionListener start and end reports into
 * OMVpnActionEvent broadcasts on the EventCenter. The events carry the success flag, failure
 * reason, duration and byte counts as given. The subscriber is registered before reporting, and
 * the main looper is idled so both events are delivered before the asserts.
 */
package com.fendatro.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fendatro.smartconnect.vpn.events.VpnSessionInfo;
import com.fendatro.smartconnect.vpn.events.VpnSessionListener;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMVpnActionEvent;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnSessionReporterTest {

    @Test
    public void sessionStartAndEndReportsBecomeVpnActionEvents() {
        Application app = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(app);
        final List<OMVpnActionEvent> seen = new ArrayList<OMVpnActionEvent>();
        // The subscription comes before the reports, so neither event is missed.
        EventCenter.getInstance().subscribe(OMVpnActionEvent.class, new EventSubscriber<OMVpnActionEvent>() {
            @Override
            public void onEvent(OMVpnActionEvent event) {
                seen.add(event);
            }
        });
        VpnSessionListener reporting = new VpnSessionReporter(app);

        // The session info is null and success is false, so the START event carries only the
        // failure reason.
        reporting.reportVPNSessionStart(null, false, "gateway unreachable");
        // The arguments are read back as duration, bytes sent and bytes received, in that order.
        reporting.reportVPNSessionEnd(120.0, 2048.0, 4096.0);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly two events, in report order: START then END.
        assertEquals(2, seen.size());
        assertSame(OMVpnActionEvent.ActionType.START, seen.get(0).getActionType());
        assertFalse(seen.get(0).isConnectionSuccess());
        assertEquals("gateway unreachable", seen.get(0).getFailureReason());
        assertSame(OMVpnActionEvent.ActionType.END, seen.get(1).getActionType());
        // A delta of 0.0 demands that each value passes through unchanged.
        assertEquals(120.0, seen.get(1).getDuration(), 0.0);
        assertEquals(2048.0, seen.get(1).getBytesTx(), 0.0);
        assertTrue(seen.get(1).getBytesRx() == 4096.0);
    }
}
