package com.fendatro.smartconnect.autoconnect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.fendaTro.OpenMobile.CredentialsValidator;
import com.fendatro.smartconnect.SdkTestSupport;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.google.android.gms.location.Geofence;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.LinkState;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.PreferenceProfile;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.demeter.TelemetryTestSupport;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.network.NetworkCollection;
import com.sollevel.network.NetworkService;
import com.sollevel.osplugin.location.geofence.GeofenceArea;
import com.sollevel.osplugin.location.geofence.GeofenceHelper;
import com.sollevel.osplugin.location.geofence.GeofenceReceiver;
import com.sollevel.osplugin.location.geofence.WifiPoiItem;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionTestSupport;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.PortalStub;
import stubs.server.StubServer;
import stubs.server.WebStub;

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

    /** The intent Play Services starts the geofence service with: the transition and the fences as parcel bytes. */
    private static Intent geofencingIntent(int transition, String fenceId) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId(fenceId).setCircularRegion(51.5, -0.1, 50f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<byte[]>();
        fences.add(parcel.marshall());
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    @Test
    public void aGeofenceEntryPutsItsWifiPoiAheadOfTheSelectorUntilTheExit() throws Exception {
        ProvisionTestSupport.start();
        Application app = SdkTestSupport.freshSdk();
        UserPreferences.getInstance(app).setAutoconnect(true);
        listenForReasons();
        // the bundled profile is installed; provisioning starts the auto-connect engine
        ProvisionManager.getInstance(app).loadFromBundle();
        assertTrue(SdkTestSupport.idleUntil(() -> SmartConnectSdk.getSMCPreferenceProfileManager() != null
                && SmartConnectSdk.getSMCPreferenceProfileManager().getActive() != null));
        ((PreferenceProfile) SmartConnectSdk.getSMCPreferenceProfileManager().getActive()).setIsWiFiPOIEnable(true);
        EventCenter.getInstance().broadcast(new OMPreferenceProfileChangeEvent());

        // the geofencing helper once Play Services connected, with a fence learnt where HomeNet was joined
        GeofenceHelper geofencing = new GeofenceHelper(app);
        geofencing.onConnected(null);
        GeofenceArea fence = new GeofenceArea("1700000000000", 51.5, -0.1);
        WifiPoiItem home = new WifiPoiItem();
        home.setSsid("HomeNet");
        fence.addWifiPoiItem(home);
        Field db = GeofenceHelper.class.getDeclaredField("database");
        db.setAccessible(true);
        Method insert = db.getType().getDeclaredMethod("insertGeofence", GeofenceArea.class);
        insert.setAccessible(true);
        insert.invoke(db.get(geofencing), fence);

        com.sollevel.conn.wlan.WifiNetwork open =
                new com.sollevel.conn.wlan.WifiNetwork("CoffeeShop", "00:11:22:33:44:55", "[ESS]", -45, 2412, "Open");
        Robolectric.buildIntentService(GeofenceReceiver.class, geofencingIntent(Geofence.GEOFENCE_TRANSITION_ENTER, fence.getId()))
                .create().handleIntent();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        reasons.clear();
        // inside the fence, a scan without HomeNet is held for it (2: geofences, but none of their networks in range)
        EventCenter.getInstance().broadcast(new OMAvailableNetworksEvent(scanOf(open), OMAvailableNetworksEvent.EventType.ScanCompleted));
        assertTrue(SdkTestSupport.idleUntil(() -> reasons.contains(2)));

        Robolectric.buildIntentService(GeofenceReceiver.class, geofencingIntent(Geofence.GEOFENCE_TRANSITION_EXIT, fence.getId()))
                .create().handleIntent();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        reasons.clear();
        // after the exit the selector judges the scan again
        EventCenter.getInstance().broadcast(new OMAvailableNetworksEvent(scanOf(open), OMAvailableNetworksEvent.EventType.ScanCompleted));
        assertTrue(SdkTestSupport.idleUntil(() -> reasons.contains(0)));
        assertFalse(reasons.contains(2));
    }

    private static ScanResult seen(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = "[ESS]";
        result.level = -50;
        return result;
    }

    private static boolean answered(Context app, String ssid) {
        com.sollevel.conn.wlan.WifiNetwork n = NetworkService.getInstance(app).getNetworkCollection().getNetwork(ssid);
        return n != null && n.getThemisRankingStatus() == 50;
    }

    /**
     * Issue 28: from the app's start on mobile data, a scan's hotspots are looked up. The lookup knows
     * the profile's StubHotspot by its directory access type, so it is the app's network and
     * auto-connect joins it: the GIS login behind its portal ends connected. City Library, unknown to
     * the lookup, is not taken for the app's network. The app's start needs singletons that no other
     * test has touched yet: JUnit's default order runs this test first in the class.
     */
    @Test
    @Config(application = com.fendaTro.OpenMobile.App.class)
    public void fromTheAppsStartOnMobileDataTheLookedUpProfileHotspotIsAutoConnected() throws Exception {
        StubServer.start();
        Context app = TelemetryTestSupport.startedApp();
        UserPreferences.getInstance(app).setAutoconnect(true);
        CredentialsValidator.getInstance().saveCredentials("", "alice", "", PortalStub.PASSWORD, true);
        List<ConnectionStatus> statuses = new CopyOnWriteArrayList<ConnectionStatus>();
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new EventSubscriber<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                if (event.getConnectionMode() == ConnectionSource.AUTO_CONN) {
                    statuses.add(event.getStatus());
                }
            }
        });
        WifiManager wifi = ConnTestSupport.wifiOn(app);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        WebStub.setOnline(false);
        String bssid = "00:11:22:33:44:55";
        try {
            shadowOf(wifi).setScanResults(Arrays.asList(seen("StubHotspot", bssid), seen("City Library", "00:11:22:33:44:66")));
            // both are answered by the lookup (50); only StubHotspot is the app's network, and it is joined
            assertTrue(ConnTestSupport.await(() -> {
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                return statuses.contains(ConnectionStatus.CONNECTING) && answered(app, "City Library");
            }, 30000));
            NetworkCollection scanned = NetworkService.getInstance(app).getNetworkCollection();
            assertTrue(answered(app, "StubHotspot"));
            assertTrue(scanned.getNetwork("StubHotspot").isIpassIdentifiedNetwork());
            assertFalse(scanned.getNetwork("City Library").isIpassIdentifiedNetwork());

            ConnTestSupport.associated(wifi, "StubHotspot", bssid);
            ConnTestSupport.link(bssid, LinkState.LINK_CONNECTING, NetworkInfo.DetailedState.CONNECTING);
            ConnTestSupport.link(bssid, LinkState.LINK_OBTAINING_IPADDR, NetworkInfo.DetailedState.OBTAINING_IPADDR);
            ConnTestSupport.ipAndTransport(app, bssid, () -> statuses.contains(ConnectionStatus.RECEIVED_IP));
            assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED), 30000));
            assertTrue(PortalStub.REQUESTS.contains("POST /portal/gis/login"));
        } finally {
            // the link goes down: the class's next tests find the engine idle
            WebStub.setOnline(true);
            ConnTestSupport.link(bssid, LinkState.LINK_DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED);
            ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.DISCONNECTED), 10000);
        }
    }
}
