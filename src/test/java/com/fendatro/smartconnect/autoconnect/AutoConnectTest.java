/*
 * Tests the auto-connect decision path. Scans are broadcast as OMAvailableNetworksEvent on the
 * EventCenter, and the no-connect reason of each OMNetworksProcessedEvent is collected in reasons.
 * Provision completion, the auto-connect preference, a user disconnect and geofence entry or exit
 * each change the reason that comes back. Tests start from SdkTestSupport.freshSdk and wait with
 * idleUntil, which runs the main looper and gives the SDK's threads time. The last test drives
 * PoiAutoConnectHandler directly to check that a delayed attempt is scheduled while a
 * higher-weighted POI network is unscanned.
 */
package com.fendatro.smartconnect.autoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.fendatro.smartconnect.SdkTestSupport;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.google.android.gms.location.Geofence;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.PreferenceProfile;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.network.NetworkCollection;
import com.sollevel.osplugin.location.geofence.GeofenceArea;
import com.sollevel.osplugin.location.geofence.GeofenceHelper;
import com.sollevel.osplugin.location.geofence.GeofenceReceiver;
import com.sollevel.osplugin.location.geofence.TransitionType;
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

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoConnectTest {

    /**
     * JUnit makes a new instance per test, so this list starts empty each time. Tests clear it
     * between phases, so a code from an earlier phase cannot satisfy a later wait.
     */
    private final List<Integer> reasons = new ArrayList<Integer>();

    /**
     * Collects the reason of every processed-scan event; each test calls it once, after starting
     * the SDK.
     */
    private void listenForReasons() {
        EventCenter.getInstance().subscribe(OMNetworksProcessedEvent.class, new EventSubscriber<OMNetworksProcessedEvent>() {
            @Override
            public void onEvent(OMNetworksProcessedEvent event) {
                reasons.add(event.getNoConnectReason());
            }
        });
    }

    /**
     * NetworkCollection's no-argument constructor and add(WifiNetwork) are not public, so both are
     * reached by reflection. Networks are added in argument order; no arguments give an empty
     * collection.
     */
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

        // The provision event is delivered by idling before reasons is cleared, so codes raised
        // before the engine started are dropped.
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
        // No idle follows this broadcast; the idleUntil wait below runs the looper, delivering it
        // ahead of the scan.
        EventCenter.getInstance().broadcast(new OMProvisionEvent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.SUCCESS, false, false));
        com.sollevel.conn.wlan.WifiNetwork open =
                new com.sollevel.conn.wlan.WifiNetwork("CoffeeShop", "00:11:22:33:44:55", "[ESS]", -45, 2412, "Open");

        // With auto-connect off, a scan comes back with reason 10.
        UserPreferences.getInstance(app).setAutoconnect(false);
        EventCenter.getInstance().broadcast(new OMAvailableNetworksEvent(scanOf(open), OMAvailableNetworksEvent.EventType.ScanCompleted));
        assertTrue(SdkTestSupport.idleUntil(() -> reasons.contains(10)));

        // a user disconnect suspends auto-connect for autoconnect_user_suspend_interval
        UserPreferences.getInstance(app).setAutoconnect(true);
        // Cleared so the earlier 10 cannot satisfy the wait for 4.
        reasons.clear();
        com.fendatro.smartconnect.SmartConnectSdk.getConnectionManager().disconnect();
        EventCenter.getInstance().broadcast(new OMAvailableNetworksEvent(scanOf(open), OMAvailableNetworksEvent.EventType.ScanCompleted));
        assertTrue(SdkTestSupport.idleUntil(() -> reasons.contains(4)));
    }

    /** The intent Play Services starts the geofence service with: the transition and the fences as parcel bytes. */
    private static Intent geofencingIntent(int transition, String fenceId) {
        // The fence is built with Play Services' Geofence.Builder: a 50 m circle at 51.5, -0.1,
        // matching the GeofenceArea below, that never expires. Its marshalled parcel bytes become
        // the single list entry, and the parcel is recycled after marshall returns them.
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
        // Waits until the profile manager exists and has an active profile, since the profile is
        // installed asynchronously by loadFromBundle.
        assertTrue(SdkTestSupport.idleUntil(() -> SmartConnectSdk.getSMCPreferenceProfileManager() != null
                && SmartConnectSdk.getSMCPreferenceProfileManager().getActive() != null));
        ((PreferenceProfile) SmartConnectSdk.getSMCPreferenceProfileManager().getActive()).setIsWiFiPOIEnable(true);
        // The change event is broadcast after WiFi POI is enabled on the active profile, so
        // listeners re-read it with the flag set.
        EventCenter.getInstance().broadcast(new OMPreferenceProfileChangeEvent());

        // the geofencing helper once Play Services connected, with a fence learnt where HomeNet was joined
        GeofenceHelper geofencing = new GeofenceHelper(app);
        // A null Bundle is passed to onConnected, standing for a connection with no extra hints.
        geofencing.onConnected(null);
        // Its id is reused as the request id in the intents below, so the receiver can match the
        // transition to this stored fence.
        GeofenceArea fence = new GeofenceArea("1700000000000", 51.5, -0.1);
        WifiPoiItem home = new WifiPoiItem();
        home.setSsid("HomeNet");
        fence.addWifiPoiItem(home);
        // The helper's private database field is read, and its insertGeofence is invoked
        // reflectively, to store the fence with its HomeNet entry.
        Field db = GeofenceHelper.class.getDeclaredField("database");
        db.setAccessible(true);
        Method insert = db.getType().getDeclaredMethod("insertGeofence", GeofenceArea.class);
        insert.setAccessible(true);
        insert.invoke(db.get(geofencing), fence);

        com.sollevel.conn.wlan.WifiNetwork open =
                new com.sollevel.conn.wlan.WifiNetwork("CoffeeShop", "00:11:22:33:44:55", "[ESS]", -45, 2412, "Open");
        // create().handleIntent() runs the service's intent handling on the test thread before the
        // looper is idled.
        Robolectric.buildIntentService(GeofenceReceiver.class, geofencingIntent(Geofence.GEOFENCE_TRANSITION_ENTER, fence.getId()))
                .create().handleIntent();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Cleared after the entry has been delivered, so only the next scan's reason is checked.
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
        // No 2 after the exit and clear shows the hold ended with the fence.
        assertFalse(reasons.contains(2));
    }

    @Test
    public void aHigherGeofenceNotYetScannedSchedulesADelayedAttemptInsteadOfConnecting() throws Exception {
        Application app = SdkTestSupport.freshSdk();
        ConnectionManager manager = ConnectionManager.getInstance(app);
        // The handler is built directly on the ConnectionManager singleton with its own
        // NetworkProcessor, so selectAndConnect can be called and its result read.
        PoiAutoConnectHandler poi = new PoiAutoConnectHandler(app, manager, new NetworkProcessor(app, manager));
        WifiPoiItem home = new WifiPoiItem();
        home.setSsid("HomeNet");
        // HomeNet gets weight 5 and CoffeeShop keeps the default, which ranks HomeNet higher.
        home.incrementWeight(5);
        WifiPoiItem cafe = new WifiPoiItem();
        cafe.setSsid("CoffeeShop");
        EventCenter.getInstance().broadcast(new OMPoiGeofenceEvent(TransitionType.ENTRY, Arrays.asList(home, cafe)));
        // Idling delivers the ENTRY event with both items before selectAndConnect is called.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        // HomeNet (the higher weight) has no scan result yet: CoffeeShop waits on a timer for it
        assertEquals(2, poi.selectAndConnect(Arrays.asList(
                new com.sollevel.conn.wlan.WifiNetwork("CoffeeShop", "00:11:22:33:44:55", "[ESS]", -45, 2412, "Open"))));
        // delayTask is private; a non-null value shows the timer was scheduled.
        Field task = PoiAutoConnectHandler.class.getDeclaredField("delayTask");
        task.setAccessible(true);
        assertNotNull(task.get(poi));
        // Cancelling the timer and suspending the handler keeps the scheduled attempt from staying
        // pending after the test.
        poi.cancelDelayTimer();
        poi.onSuspendState();
    }
}
