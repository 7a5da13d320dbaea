/*
 * Runs the connection engine under Robolectric against a local HTTP server started once per class.
 * A bus subscriber sorts each OMConnectionEvent status into a Wi-Fi list or, when its network is
 * an MdsNetworkInfo, a mobile list. Each test plays the OS's part: it sets shadow WifiManager and
 * ConnectivityManager state and sends intents or bus events in the order the OS would. It then
 * polls with ConnTestSupport.await, which idles the main looper, until an expected status appears.
 * setUp resets the engine's singletons so every test starts a new engine, and tearDown shuts that
 * engine down and puts WebStub back online.
 */
package com.sollevel.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.LinkState;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;
import com.sollevel.activation.SupplicantState2;
import com.sollevel.network.NetworkService;
import com.sollevel.osplugin.OsPluginInitializer;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServer;
import stubs.server.WebStub;

/**
 * The connection engine from its start: after provisioning the Wi-Fi machine and the OS
 * receivers are up and scans become the network list; a connection to an open network runs
 * through association, IP, the Wi-Fi transport and the internet check against the AmIOn
 * stand-in, ends connected (and in the recent connections) and is torn down on request; a portal
 * in the way of a network without login ends walled; a secured network disconnected with disabling
 * asked for ends disabled; a connection the OS made is taken over as
 * inherited; mobile data connects and disconnects; a link that gets no IP ends in the failed
 * state with IP_CONFIG_FAILED and the engine returns to idle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNamedWifiLock.class)
public class ConnectionFlowTest {

    private static final String SSID = "Harbour Cafe";
    /**
     * Every link event and history record uses this BSSID, so a test that connects to another SSID
     * still reports this access point.
     */
    private static final String BSSID = "00:11:22:33:44:55";

    /**
     * The bus subscriber writes this list and await's conditions read it; a copy-on-write list
     * lets contains run while a delivery appends.
     */
    private final List<ConnectionStatus> statuses = new CopyOnWriteArrayList<ConnectionStatus>();
    /**
     * Holds only events whose network is an MdsNetworkInfo, so mobile data statuses never mix into
     * the Wi-Fi checks.
     */
    private final List<ConnectionStatus> mobileStatuses = new CopyOnWriteArrayList<ConnectionStatus>();
    private Context context;
    private ConnectionManager cm;
    private WifiManager wifiManager;

    @BeforeClass
    public static void startServer() {
        // Started once before the first setUp and kept for the whole class.
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Online by default. The portal test turns it off, and tearDown turns it back on so that
        // state does not carry into the next test.
        WebStub.setOnline(true);
        // Cleared so the later check on REQUEST_USER_AGENTS counts only this test's requests.
        WebStub.REQUEST_USER_AGENTS.clear();
        // The listed singletons are reset so that the engine, network service, history recorder
        // and recent-connection helper are built anew against this test's context.
        context = ConnTestSupport.freshContext(ConnectionManager.class, "instance",
                OsPluginInitializer.class, "instance", NetworkService.class, "instance",
                com.sollevel.conn.wlan.WifiUtil.class, "instance", NetworkTransportHelper.class, "instance",
                com.sollevel.config.ConnectionHistoryRecorder.class, "instance",
                com.sollevel.history.RecentConnectionHelper.class, "instance");
        // Provisioning loads the connection policies (ClientInitializer.activate does this in the app).
        com.sollevel.policy.CMPolicyManager.getInstance().initialize(context, null);
        wifiManager = ConnTestSupport.wifiOn(context);
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new EventSubscriber<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                // An MdsNetworkInfo marks a mobile data event; every other event counts as Wi-Fi.
                if (event.getNetwork() instanceof com.sollevel.conn.mds.MdsNetworkInfo) {
                    mobileStatuses.add(event.getStatus());
                } else {
                    statuses.add(event.getStatus());
                }
            }
        });
        cm = ConnTestSupport.startEngine(context);
        // This wait ensures the engine's OS receivers exist before any test sends an intent, since
        // a broadcast sent earlier would reach no receiver.
        assertTrue(ConnTestSupport.await(() -> hasReceiverFor(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), 5000));
    }

    @After
    public void tearDown() {
        WebStub.setOnline(true);
        // Shuts down this test's engine; the next setUp builds a new one.
        cm.shutdown();
    }

    /**
     * Searches the receivers registered on the Robolectric application for one whose intent filter
     * lists the action.
     */
    private boolean hasReceiverFor(String action) {
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    private static void link(LinkState state, NetworkInfo.DetailedState detailed) {
        ConnTestSupport.link(BSSID, state, detailed);
    }

    /**
     * Matches by SSID only, across all recent-connection records of the helper singleton.
     */
    private boolean isRecentConnection(String ssid) {
        for (com.sollevel.config.ConnectionRecord record
                : com.sollevel.history.RecentConnectionHelper.getInstance(context).getRecentConnections()) {
            if (ssid.equals(record.getSsid())) {
                return true;
            }
        }
        return false;
    }

    private void associated() {
        ConnTestSupport.associated(wifiManager, SSID, BSSID);
    }

    private void connectOpenNetwork() throws Exception {
        // "[ESS]" with no security tag marks an open network, at level -50 on 2437 MHz (channel
        // 6).
        connect(new WifiNetwork(SSID, BSSID, "[ESS]", -50, 2437, "Open"));
    }

    /**
     * Asks the engine to connect and waits for CONNECTING. It then makes the shadow report
     * association and sends the OS's CONNECTING and OBTAINING_IPADDR link states. IP and transport
     * are left to the caller: most tests run ipAndTransport next, while the no-IP test leaves it
     * out.
     */
    private void connect(WifiNetwork network) throws Exception {
        EventCenter.getInstance().broadcast(new OMProceedConnectEvent(network, ConnectionSource.USER_CONN));
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTING), 5000));
        // Association uses the network's own SSID but always the fixed BSSID.
        ConnTestSupport.associated(wifiManager, network.ssid, BSSID);
        link(LinkState.LINK_CONNECTING, NetworkInfo.DetailedState.CONNECTING);
        link(LinkState.LINK_OBTAINING_IPADDR, NetworkInfo.DetailedState.OBTAINING_IPADDR);
    }

    @Test
    public void engineStartRegistersTheOsReceivers() {
        // setUp waited only for the scan-results receiver; these four other actions must have
        // receivers too once the engine is started.
        assertTrue(hasReceiverFor(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertTrue(hasReceiverFor(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertTrue(hasReceiverFor(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(hasReceiverFor(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Builds an open scan result on 2437 MHz; callers change capabilities themselves when they
     * need a secured network.
     */
    private static ScanResult scan(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = "[ESS]";
        result.level = level;
        result.frequency = 2437;
        return result;
    }

    @Test
    public void scanResultsBecomeOneNetworkPerSsidSortedBySignal() throws Exception {
        // The network service is created before the scan broadcast so it exists when the results
        // arrive.
        NetworkService.getInstance(context);
        final List<ArrayList<WifiNetwork>> lists = new CopyOnWriteArrayList<ArrayList<WifiNetwork>>();
        EventCenter.getInstance().subscribe(OMAvailableNetworksEvent.class, new EventSubscriber<OMAvailableNetworksEvent>() {
            @Override
            public void onEvent(OMAvailableNetworksEvent event) {
                // Empty lists are skipped, so the first kept list holds the networks of this scan.
                if (event.getUpdateType() == OMAvailableNetworksEvent.EventType.ScanCompleted
                        && event.getNetworkList().getAllNetworks().size() > 0) {
                    lists.add(event.getNetworkList().getAllNetworks());
                }
            }
        });
        // Two access points share one SSID at -50 and -70, and another SSID sits at -60. The
        // expected result is two networks, the shared SSID first with both access points, so
        // entries group by SSID and order by the strongest level (-50 beats -60).
        shadowOf(wifiManager).setScanResults(Arrays.asList(scan(SSID, "00:11:22:33:44:77", -50),
                scan("City Library", "00:11:22:33:44:66", -60), scan(SSID, BSSID, -70)));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        assertTrue(ConnTestSupport.await(() -> !lists.isEmpty(), 5000));
        ArrayList<WifiNetwork> networks = lists.get(0);
        assertEquals(2, networks.size());
        assertEquals(SSID, networks.get(0).getSSID());
        assertEquals("City Library", networks.get(1).getSSID());
        assertEquals(2, networks.get(0).getAccessPointList().size());
    }

    @Test
    public void openNetworkWithInternetEndsConnectedAndDisconnectsOnRequest() throws Exception {
        connectOpenNetwork();
        ipAndTransport();

        // CONNECTED follows the internet check against WebStub after IP and transport, so this
        // wait allows 20 s instead of the usual 5 s.
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED), 20000));
        assertTrue(cm.isWifiConnected());
        assertEquals(ConnectionSource.USER_CONN, cm.getConnectMode());
        // At least one request reached WebStub, which shows the internet check went over the
        // network.
        assertTrue(WebStub.REQUEST_USER_AGENTS.size() > 0);
        assertTrue(ConnTestSupport.await(() -> isRecentConnection(SSID), 5000));

        // The same call with the same arguments disables the secured network in
        // securedNetworkDisconnectedWithDisableEndsDisabled; here only the status sequence and the
        // return to idle are checked.
        assertTrue(cm.disconnect(ConnectionManager.SwitchMode.NONE, false, true, null));
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.USER_DISCONNECT), 5000));
        link(LinkState.LINK_DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED);
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.DISCONNECTED), 10000));
        assertTrue(ConnTestSupport.await(() -> cm.getConnectMode() == ConnectionSource.UNINITIALIZED, 10000));
    }

    /**
     * Builds a record for the fixed BSSID, stamped with the current time; only the SSID,
     * requireAuth and status code vary between calls.
     */
    private static com.sollevel.config.ConnectionRecord historyRecord(String ssid, int requireAuth, int statusCode) {
        com.sollevel.config.ConnectionRecord record = new com.sollevel.config.ConnectionRecord();
        record.setSsid(ssid);
        record.setBssid(BSSID);
        record.setConnectionStatusCode(statusCode);
        record.setRequreAuth(requireAuth);
        record.setSysTime(System.currentTimeMillis());
        return record;
    }

    @Test
    public void storedClientHistoryIsFoundAfterARestartAndANewConnection() throws Exception {
        // The first record (requireAuth 1, code 21050) is written, then the helper singleton is
        // dropped so that getInstance builds a new helper, as after an app restart.
        com.sollevel.history.RecentConnectionHelper.getInstance(context)
                .recordRecentConnection(historyRecord("City Library", 1, 21050), 1);
        ConnTestSupport.clear(com.sollevel.history.RecentConnectionHelper.class, "instance");
        com.sollevel.history.RecentConnectionHelper helper = com.sollevel.history.RecentConnectionHelper.getInstance(context);
        helper.recordRecentConnection(historyRecord("City Library", 0, 17105), 1);

        List<com.sollevel.config.ConnectionRecord> history = helper.getClientHistory("City Library", Arrays.asList(BSSID), 0);
        assertEquals(1, history.size());
        // One record comes back, and it is the 21050 one written before the reset, so history
        // stored before the restart is still found.
        assertEquals(21050, history.get(0).getConnectionStatusCode());
    }

    @Test
    public void securedNetworkDisconnectedWithDisableEndsDisabled() throws Exception {
        WifiNetwork network = new WifiNetwork("Home Office", BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2437, "WPA2");
        network.setPassword("the-key", 1);
        connect(network);
        ipAndTransport();
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED), 20000));
        // The WPA2 connection left a configured network in the shadow WifiManager; its id is kept
        // so the check below can ask whether it is still enabled.
        int id = wifiManager.getConfiguredNetworks().get(0).networkId;

        assertTrue(cm.disconnect(ConnectionManager.SwitchMode.NONE, false, true, null));
        assertTrue(ConnTestSupport.await(() -> !shadowOf(wifiManager).isNetworkEnabled(id), 5000));
    }

    private void ipAndTransport() throws Exception {
        ConnTestSupport.ipAndTransport(context, BSSID, () -> statuses.contains(ConnectionStatus.RECEIVED_IP));
    }

    @Test
    public void portalInTheWayOfANetworkWithoutLoginEndsWalled() throws Exception {
        // With WebStub offline the internet check fails, so a network without login must end
        // CONNECTED_WALLED and never CONNECTED.
        WebStub.setOnline(false);
        connectOpenNetwork();
        ipAndTransport();

        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED_WALLED), 20000));
        assertTrue(!statuses.contains(ConnectionStatus.CONNECTED));
    }

    @Test
    public void connectionTheOsMadeIsTakenOverAsInherited() throws Exception {
        // No OMProceedConnectEvent is sent: the engine sees only the OS's association and link
        // events, and the test expects it to record OS_CONN as the connect mode.
        associated();
        link(LinkState.LINK_CONNECTING, NetworkInfo.DetailedState.CONNECTING);
        link(LinkState.LINK_OBTAINING_IPADDR, NetworkInfo.DetailedState.OBTAINING_IPADDR);
        ipAndTransport();

        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED), 20000));
        assertEquals(ConnectionSource.OS_CONN, cm.getConnectMode());
    }

    @Test
    public void mobileDataConnectsAndDisconnects() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active mobile network followed by CONNECTIVITY_ACTION is the only input here; the
        // statuses land in mobileStatuses, so their events carry an MdsNetworkInfo.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(ConnTestSupport.await(() -> mobileStatuses.contains(ConnectionStatus.CONNECTED), 5000));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(ConnTestSupport.await(() -> mobileStatuses.contains(ConnectionStatus.DISCONNECTED), 5000));
    }

    @Test
    public void securedNetworkWithoutAKeyOnlyAsksForTheKey() throws Exception {
        WifiNetwork network = new WifiNetwork("Home Office", BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2437, "WPA2");
        // The network has no password set, so the engine must stop at WIFI_KEY_REQUIRED.
        EventCenter.getInstance().broadcast(new OMProceedConnectEvent(network, ConnectionSource.USER_CONN));

        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.WIFI_KEY_REQUIRED), 5000));
        // The condition is never true, so this call simply idles the looper for about 300 ms; a
        // late CONNECTING would show up before the check below.
        ConnTestSupport.await(() -> false, 300);
        assertTrue(!statuses.contains(ConnectionStatus.CONNECTING));
        // No network configuration may have been added to the OS.
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void connectingAfterAnotherNetworkAskedForItsKeyKeepsThatNetworkInTheList() throws Exception {
        // the OS plugin keeps the WifiManager of the first test that scanned
        ConnTestSupport.clear(OsPluginInitializer.class, "wifiManager");
        NetworkService service = NetworkService.getInstance(context);
        ScanResult secured = scan("Home Office", "00:11:22:33:44:66", -60);
        secured.capabilities = "[WPA2-PSK-CCMP][ESS]";
        // Both networks are in the scan list before the key request: the open one at -50 and the
        // secured one at -60.
        shadowOf(wifiManager).setScanResults(Arrays.asList(scan(SSID, BSSID, -50), secured));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(ConnTestSupport.await(() -> service.getNetworkCollection().getNetwork("Home Office") != null, 5000));

        EventCenter.getInstance().broadcast(new OMProceedConnectEvent(
                new WifiNetwork("Home Office", "00:11:22:33:44:66", "[WPA2-PSK-CCMP][ESS]", -60, 2437, "WPA2"),
                ConnectionSource.USER_CONN));
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.WIFI_KEY_REQUIRED), 5000));
        // After the key request, connecting to the open network must not drop the secured network
        // from the collection; this is checked once the open network is active.
        connectOpenNetwork();
        assertTrue(ConnTestSupport.await(() -> service.getActiveNetwork() != null
                && SSID.equals(service.getActiveNetwork().ssid), 5000));

        assertTrue(service.getNetworkCollection().getNetwork("Home Office") != null);
    }

    @Test
    public void wrongKeyEndsInTheFailedStateWithKeyInvalid() throws Exception {
        WifiNetwork network = new WifiNetwork("Home Office", BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2437, "WPA2");
        network.setPassword("not-the-key", 1);
        EventCenter.getInstance().broadcast(new OMProceedConnectEvent(network, ConnectionSource.USER_CONN));
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTING), 5000));
        ConnTestSupport.associated(wifiManager, "Home Office", BSSID);
        // The supplicant states follow a failed handshake: associating, then the four-way
        // handshake, then DISCONNECTED with ERROR_AUTHENTICATING, which the engine must report as
        // WIFI_KEY_INVALID before returning to idle.
        EventCenter.getInstance().broadcastOnMainThread(new OMWiFiSupplicantStateEvent(-1, SupplicantState2.ASSOCIATING));
        EventCenter.getInstance().broadcastOnMainThread(new OMWiFiSupplicantStateEvent(-1, SupplicantState2.FOUR_WAY_HANDSHAKE));
        EventCenter.getInstance().broadcastOnMainThread(new OMWiFiSupplicantStateEvent(WifiManager.ERROR_AUTHENTICATING,
                SupplicantState2.DISCONNECTED));

        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.WIFI_KEY_INVALID), 5000));
        assertTrue(ConnTestSupport.await(() -> cm.getConnectMode() == ConnectionSource.UNINITIALIZED, 5000));
        assertTrue(!statuses.contains(ConnectionStatus.CONNECTED));
    }

    @Test
    public void linkWithoutIpEndsInTheFailedStateAndReturnsToIdle() throws Exception {
        connectOpenNetwork();
        // With null DHCP info no address can be read even though the link reports CONNECTED, so
        // the engine must give IP_CONFIG_FAILED.
        shadowOf(wifiManager).setDhcpInfo(null);
        link(LinkState.LINK_CONNECTED, NetworkInfo.DetailedState.CONNECTED);

        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.IP_CONFIG_FAILED), 5000));
        assertTrue(ConnTestSupport.await(() -> cm.getConnectMode() == ConnectionSource.UNINITIALIZED, 5000));
        assertEquals(false, cm.isWifiConnected());
    }
}
