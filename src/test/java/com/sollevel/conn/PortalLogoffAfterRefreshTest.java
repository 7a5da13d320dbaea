/*
 * Drives the app from its first start against the stub server: the bundled profile is provisioned,
 * the scanned portal hotspot is connected with the user's credentials, and the user disconnects
 * after the network list has been rebuilt. Connection statuses land in the codes map through
 * ConnTestSupport.recordCodes, and the bus subscriber reads that map, so recording must start
 * before the connect. The test passes when the portal stub records the GIS logoff request and
 * LOGGING_OUT was reported.
 */
package com.sollevel.conn;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.PortalStub;
import stubs.server.StubServer;
import stubs.server.WebStub;

/**
 * From the app's start, a user logs in to the scanned portal hotspot (StubHotspot, GIS); the credential update that
 * follows the login refreshes the network list, and the user's disconnect still logs the portal session off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class PortalLogoffAfterRefreshTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ConnectionStatus, Integer> codes = new ConcurrentHashMap<ConnectionStatus, Integer>();
    /**
     * Set from the bus subscriber and polled by await; volatile so the poll sees the write if
     * events arrive on another thread.
     */
    private volatile boolean refreshedWhileConnected;

    @After
    public void tearDown() {
        // The test takes WebStub offline so the hotspot sits behind the portal; bringing it back
        // keeps later tests from starting behind it.
        WebStub.setOnline(true);
    }

    @Test
    public void aDisconnectAfterTheListRefreshLogsThePortalSessionOff() throws Exception {
        StubServer.start();
        ConnTestSupport.wifiOn(app);
        ProvisionManager.getInstance(app).loadFromBundle();
        assertTrue(ConnTestSupport.await(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2, 10000));
        ConnTestSupport.recordCodes(codes);
        EventCenter.getInstance().subscribe(OMAvailableNetworksEvent.class, new EventSubscriber<OMAvailableNetworksEvent>() {
            @Override
            public void onEvent(OMAvailableNetworksEvent event) {
                // The |= keeps the flag true once set, and a ProvisionCompleted update counts only
                // after CONNECTED is recorded, so a list refresh before the login cannot satisfy
                // the later wait.
                refreshedWhileConnected |= codes.containsKey(ConnectionStatus.CONNECTED)
                        && event.getUpdateType() == OMAvailableNetworksEvent.EventType.ProvisionCompleted;
            }
        });
        WebStub.setOnline(false);
        // Emptied here so the logoff check sees only requests from this connection.
        PortalStub.REQUESTS.clear();
        ConnTestSupport.scan(app, "StubHotspot", "00:11:22:33:44:55", "[ESS]");
        UserPreferences.getInstance(app).setCredentials("", "alice", "", true);
        UserPreferences.getInstance(app).setPassword(PortalStub.PASSWORD);
        ConnTestSupport.connect(app, "StubHotspot", "00:11:22:33:44:55", codes);
        assertTrue(ConnTestSupport.await(() -> codes.containsKey(ConnectionStatus.CONNECTED), 30000));

        // the credential update after the login rebuilds the network list from the scan
        assertTrue(ConnTestSupport.await(() -> refreshedWhileConnected, 20000));
        // what the VPN launch on the hotspot reads from the active network
        assertTrue(com.sollevel.network.NetworkService.getInstance(app).getActiveNetwork().supportsAuthentication());
        // The disconnect comes after the refresh, so the logoff check covers a session that
        // outlived the list rebuild.
        ConnectionManager.getInstance(app).disconnect(ConnectionManager.SwitchMode.SUSPEND, false, null);
        assertTrue(ConnTestSupport.await(() -> PortalStub.REQUESTS.contains("GET /portal/gis/logoff"), 30000));
        assertTrue(codes.containsKey(ConnectionStatus.LOGGING_OUT));
    }
}
