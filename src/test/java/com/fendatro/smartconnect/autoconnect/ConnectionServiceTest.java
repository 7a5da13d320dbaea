/*
 * Checks that core events broadcast on the EventCenter reach the listeners registered on the SDK's
 * ConnectionService, already turned into listener codes and SDK network objects. Each test resets
 * the SDK, registers recording listeners, broadcasts core events and waits with idleUntil, because
 * delivery does not finish inside broadcast. The connection-progress test follows the codes
 * ConnectionCodeMapper produces. The scan test builds a core network collection through reflection
 * and looks for its two-network list among everything the listener receives.
 */
package com.fendatro.smartconnect.autoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fendatro.smartconnect.SdkTestSupport;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.network.NetworkCollection;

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
public class ConnectionServiceTest {

    /**
     * Builds a core-layer WifiNetwork, not the SDK WifiNetwork that listeners receive. Every
     * argument except the SSID is fixed, so networks differ only by name.
     */
    private static com.sollevel.conn.wlan.WifiNetwork coreNetwork(String ssid) {
        return new com.sollevel.conn.wlan.WifiNetwork(ssid, "00:11:22:33:44:55", "[ESS]", -50, 2412, "Open");
    }

    /**
     * Returns the index of the first recorded state whose network list has exactly size entries,
     * or -1. A size is used as the key because the listener can also get other lists, such as
     * empty ones from the core.
     */
    private static int indexOfListOf(int size, List<NetworkState> states) {
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i).getNetworkList().size() == size) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void connectionProgressReachesTheScreensListenersAsMappedCodes() throws Exception {
        // freshSdk resets the SDK so that listeners registered by earlier tests are gone before
        // new ones are added.
        SdkTestSupport.freshSdk();
        ConnectionService service = SmartConnectSdk.getConnectionManager();
        final List<int[]> statuses = new ArrayList<int[]>();
        final List<Network2> statusNetworks = new ArrayList<Network2>();
        final List<Boolean> connections = new ArrayList<Boolean>();
        service.registerConnectionStatusListener(new ConnectionManager.ConnectionStatusListener() {
            @Override
            public void onConnectionStatusChanged(int state, int error, Network2 network, int mode, int qoe, Object extras) {
                statuses.add(new int[] {state, error, mode});
                statusNetworks.add(network);
            }
        });
        service.registerConnectionListener(new ConnectionManager.ConnectionListener() {
            @Override
            public void onConnection(boolean connected, Network2 network) {
                connections.add(connected);
            }
        });

        // USER_CONN maps to mode 2 and CONNECTED maps to state 111, so the first status entry must
        // hold 111 and 2, and the connection listener must get true.
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionStatus.CONNECTED,
                coreNetwork("CafeWifi"), ConnectionSource.USER_CONN, 0, null, null, null, null));
        // The status list is read only after the connection listener has fired, so this wait
        // covers both listeners for this first event.
        assertTrue(SdkTestSupport.idleUntil(() -> !connections.isEmpty()));
        assertEquals(111, statuses.get(0)[0]);
        assertEquals(2, statuses.get(0)[2]);
        // The core network arrives as the SDK WifiNetwork with its SSID unchanged.
        assertEquals("CafeWifi", ((WifiNetwork) statusNetworks.get(0)).getSsid());
        assertTrue(connections.get(0));

        // LOGIN_FAILED with reason 17100 from AUTO_CONN reaches the status listener as state 129,
        // error 111 and mode 3, but not the connection listener. The connection list therefore
        // grows to 2 only with the DISCONNECTED event below, which is status entry 2 with code
        // 112.
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionStatus.LOGIN_FAILED,
                coreNetwork("CafeWifi"), ConnectionSource.AUTO_CONN, 17100, null, null, null, null));
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionStatus.DISCONNECTED,
                coreNetwork("CafeWifi"), ConnectionSource.AUTO_CONN, 0, null, null, null, null));
        assertTrue(SdkTestSupport.idleUntil(() -> connections.size() == 2));
        assertEquals(129, statuses.get(1)[0]);
        assertEquals(111, statuses.get(1)[1]);
        assertEquals(3, statuses.get(1)[2]);
        assertEquals(112, statuses.get(2)[0]);
        assertFalse(connections.get(1));
    }

    @Test
    public void scanResultsReachTheNetworksListenerWithTheLocationPermissionError() throws Exception {
        SdkTestSupport.freshSdk();
        ConnectionService service = SmartConnectSdk.getConnectionManager();
        final List<NetworkState> states = new ArrayList<NetworkState>();
        final List<Integer> events = new ArrayList<Integer>();
        service.registerNetworksListener(new ConnectionManager.NetworksListener() {
            @Override
            public void onNetworksAvailable(NetworkState networkState, int eventCode) {
                states.add(networkState);
                events.add(eventCode);
            }
        });

        // The NetworkCollection constructor and its add method are reached through reflection with
        // setAccessible, so the test can fill a scan result with two known networks.
        Constructor<NetworkCollection> make = NetworkCollection.class.getDeclaredConstructor();
        make.setAccessible(true);
        NetworkCollection scan = make.newInstance();
        Method add = NetworkCollection.class.getDeclaredMethod("add", com.sollevel.conn.wlan.WifiNetwork.class);
        add.setAccessible(true);
        add.invoke(scan, coreNetwork("CafeWifi"));
        add.invoke(scan, coreNetwork("Airport"));
        // ScanCompleted maps to event code 1, which the recorded event must carry.
        EventCenter.getInstance().broadcast(new OMAvailableNetworksEvent(scan, OMAvailableNetworksEvent.EventType.ScanCompleted));

        // the core may report its own (empty) lists too; ours has the two networks and event code 1
        assertTrue(SdkTestSupport.idleUntil(() -> indexOfListOf(2, states) >= 0));
        // The index is looked up again after the wait, because the lambda's result is only a
        // boolean.
        int at = indexOfListOf(2, states);
        NetworkState scanned = states.get(at);
        assertEquals(1, (int) events.get(at));
        // no location permission was granted: the list comes with error 1
        assertTrue(scanned.toString(), scanned.toString().contains("Error : 1"));
    }
}
