package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fendaTro.OpenMobile.App;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionState;
import com.sollevel.activation.LinkState;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.provision.ProvisionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/**
 * Captive handler, which the app starts on Samsung devices only: when the OS checks the Wi-Fi for a
 * captive portal while the user connects to a hotspot of the directory, the app's networks screen is brought up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BrowserCaptivePortalTest.SamsungApp.class, shadows = ShadowNamedWifiLock.class)
public class BrowserCaptivePortalTest {

    /** The app on a Samsung device: the make is set before the app starts. */
    public static class SamsungApp extends App {
        @Override
        public void onCreate() {
            ShadowBuild.setManufacturer("samsung");
            ShadowBuild.setModel("SM-G960F");
            super.onCreate();
        }
    }

    @Test
    public void captivePortalCheckWhileTheUserConnectsToAHotspotBringsUpTheNetworksScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the first start installs the bundled profile, whose directory holds StubHotspot
        ProvisionManager.getInstance(app).loadFromBundle();
        assertTrue(ConnTestSupport.await(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2, 10000));
        ConnectionManager cm = ConnectionManager.getInstance(app);
        EventCenter.getInstance().broadcast(new OMProceedConnectEvent(
                new WifiNetwork("StubHotspot", "00:11:22:33:44:55", "[ESS]", -50, 2437, "Open"), ConnectionSource.USER_CONN));
        assertTrue(ConnTestSupport.await(() -> cm.isClientInitiatedConnection()
                && cm.getConnectingNetwork().isIpassIdentifiedNetwork(), 5000));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started before the check are not what is tested
        }

        // the OS receiver's event for the link in the captive-portal check
        EventCenter.getInstance().broadcast(new OMWiFiNetworkChangedEvent("00:11:22:33:44:55", ConnectionState.CONNECTING,
                LinkState.LINK_CAPTIVE_PORTAL_CHECK, null));
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworksActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
