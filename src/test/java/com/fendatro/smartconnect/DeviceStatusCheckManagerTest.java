/*
 * Verifies that ACADeviceRegistrationChangedEvent broadcasts on the EventCenter reach a listener
 * registered on the DeviceStatusCheckManager singleton as integer codes, and stop reaching it once
 * it is removed. Delivery is queued on the main looper, so the test idles Robolectric's main
 * looper before each assertion.
 */
package com.fendatro.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sollevel.bus.EventCenter;
import com.sollevel.events.wifi.ACADeviceRegistrationChangedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceStatusCheckManagerTest {

    @Test
    public void registrationChangesReachTheListenerAsMappedCodesUntilItIsRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        // The bus is initialized with this test's Application before the manager is created and
        // before anything is broadcast.
        EventCenter.getInstance().initialize(app);
        // The singleton is held as a DeviceRegistrationManager, the type through which the
        // listener is registered and removed below.
        DeviceRegistrationManager manager = DeviceStatusCheckManager.getInstance(app);
        final List<Integer> codes = new ArrayList<Integer>();
        DeviceStatusCheckManager.DeviceStatusListener listener = new DeviceStatusCheckManager.DeviceStatusListener() {
            @Override
            public void onDeviceStatusUpdate(int code) {
                codes.add(code);
            }
        };
        manager.registerDeviceStatusListener(listener);

        EventCenter.getInstance().broadcast(new ACADeviceRegistrationChangedEvent("REGISTERED"));
        EventCenter.getInstance().broadcast(new ACADeviceRegistrationChangedEvent("SUSPENDED"));
        EventCenter.getInstance().broadcast(new ACADeviceRegistrationChangedEvent("SOMETHING_ELSE"));
        // Idling runs every queued main-looper task in order, which is when the three broadcasts
        // reach the listener.
        shadowOf(Looper.getMainLooper()).idle();
        // Traced mapping: "REGISTERED" gives 1, "SUSPENDED" gives 3, and an unrecognised state
        // string gives 0, in broadcast order.
        assertEquals(java.util.Arrays.asList(1, 3, 0), codes);

        manager.removeDeviceStatusListener(listener);
        EventCenter.getInstance().broadcast(new ACADeviceRegistrationChangedEvent("UN_REGISTERED"));
        shadowOf(Looper.getMainLooper()).idle();
        // Still three codes: the "UN_REGISTERED" broadcast after removal adds nothing.
        assertEquals(3, codes.size());
    }
}
