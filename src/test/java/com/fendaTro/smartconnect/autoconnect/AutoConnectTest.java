package com.fendatro.smartconnect.autoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fendatro.smartconnect.SdkTestSupport;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.network.NetworkCollection;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoConnectTest {

    private final List<Integer> reasons = new ArrayList<Integer>();

    private void listenForReasons() {
        EventCenter.getInstance().subscribe(OMNetworksProcessedEvent.class, new EventSubscriber<OMNetworksProcessedEvent>() {
            @Override
            public void onEvent(OMNetworksProcessedEvent event) {
                reasons.add(event.getNoConnectReason());
            }
        });
    }

    private static NetworkCollection scanOf(com.sollevel.conn.wlan.WifiNetwork... networks) throws Exception {
        Constructor<NetworkCollection> make = NetworkCollection.class.getDeclaredConstructor();
        make.setAccessible(true);
        NetworkCollection scan = make.newInstance();
        Method add = NetworkCollection.class.getDeclaredMethod("add", com.sollevel.conn.wlan.WifiNetwork.class);
        add.setAccessible(true);
        for (com.sollevel.conn.wlan.WifiNetwork n : networks) {
            add.invoke(scan, n);
        }
        return scan;
    }

    @Test
    public void afterProvisioningEachScanIsJudgedAndUnidentifiedNetworksAreNotJoined() throws Exception {
        Application app = SdkTestSupport.freshSdk();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        UserPreferences.getInstance(app).setAutoconnect(true);
        listenForReasons();
        com.sollevel.conn.wlan.WifiNetwork open =
                new com.sollevel.conn.wlan.WifiNetwork("CoffeeShop", "00:11:22:33:44:55", "[ESS]", -45, 2412, "Open");

        // before provisioning the engine is not running: reason 15
        EventCenter.getInstance().broadcast(new OMAvailableNetworksEvent(scanOf(open), OMAvailableNetworksEvent.EventType.ScanCompleted));
        assertTrue(SdkTestSupport.idleUntil(() -> reasons.contains(15)));

        EventCenter.getInstance().broadcast(new OMProvisionEvent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.SUCCESS, false, false));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        reasons.clear();

        EventCenter.getInstance().broadcast(new OMAvailableNetworksEvent(scanOf(open), OMAvailableNetworksEvent.EventType.ScanCompleted));
        // the selector ran: the network says why it was not joined (100: not an identified network),
        // and the scan is reported as processed with nothing picked (0)
        assertTrue(SdkTestSupport.idleUntil(() -> open.getNoConnectReason() == 100 && reasons.contains(0)));
    }

    @Test
    public void autoConnectSwitchedOffOrAUserConnectSuspendsSelection() throws Exception {
        Application app = SdkTestSupport.freshSdk();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        listenForReasons();
        EventCenter.getInstance().broadcast(new OMProvisionEvent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.SUCCESS, false, false));
        com.sollevel.conn.wlan.WifiNetwork open =
                new com.sollevel.conn.wlan.WifiNetwork("CoffeeShop", "00:11:22:33:44:55", "[ESS]", -45, 2412, "Open");

        UserPreferences.getInstance(app).setAutoconnect(false);
        EventCenter.getInstance().broadcast(new OMAvailableNetworksEvent(scanOf(open), OMAvailableNetworksEvent.EventType.ScanCompleted));
        assertTrue(SdkTestSupport.idleUntil(() -> reasons.contains(10)));

        // a user disconnect suspends auto-connect for autoconnect_user_suspend_interval
        UserPreferences.getInstance(app).setAutoconnect(true);
        reasons.clear();
        com.fendatro.smartconnect.SmartConnectSdk.getConnectionManager().disconnect();
        EventCenter.getInstance().broadcast(new OMAvailableNetworksEvent(scanOf(open), OMAvailableNetworksEvent.EventType.ScanCompleted));
        assertTrue(SdkTestSupport.idleUntil(() -> reasons.contains(4)));
    }
}
