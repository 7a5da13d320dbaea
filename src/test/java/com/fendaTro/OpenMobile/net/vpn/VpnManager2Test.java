package com.fendaTro.OpenMobile.net.vpn;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fendaTro.OpenMobile.Ui.AboutActivity;
import com.lycadigital.lycawifi.R;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionState;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionTestSupport;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import stubs.server.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The VPN manager (issue 10, job 5), started by the app once a profile with the VPN is provisioned: when the
 * connection engine reports the device online on a hotspot of the directory, it starts the VPN through OpenVpnApi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class VpnManager2Test {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void goingOnlineOnAHotspotStartsTheVpnToTheGateway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the first start installs the bundled profile; the About screen's update brings the stand-in server's
        // profile, which ships HotspotProtection.xml
        ProvisionManager.getInstance(app).loadFromBundle();
        assertTrue(ConnTestSupport.await(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2, 15000));
        ProvisionTestSupport.online();
        Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.update_btn).performClick();
        assertTrue(ConnTestSupport.await(() -> "2".equals(ConfigManager.getInstance(app).getProfileVersion()), 15000));
        // consent and the mode "on the hotspots" as given on the VPN settings screen
        UserPreferences.getInstance(app).saveAllowAppToLaunchVpn(true);
        UserPreferences.getInstance(app).setVpnMode(1);
        assertNull(ProfileManager.getInstance(app).getProfileByName(OpenVpnApi.PROFILE_NAME));

        // what the engine sends on reaching WifiConnectedState with a GIS hotspot: connected, then online on Wi-Fi
        WifiNetwork hotspot = new WifiNetwork("StubHotspot", "00:11:22:33:44:55", "[ESS]", -50, 2437, "Open");
        hotspot.setAccessType(AuthMethod.GIS);
        EventCenter.getInstance().broadcastOnMainThread(new OMConnectionEvent(ConnectionStatus.CONNECTED, hotspot,
                ConnectionSource.USER_CONN, 0, null, null, null, null));
        assertTrue(ConnTestSupport.await(() -> NetworkService.getInstance(app).getActiveNetwork() != null, 5000));
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionState.ONLINE, "wifi"));

        // the library got the gateway's profile and was asked to start it: it reports connecting, then connected
        assertTrue(ConnTestSupport.await(() -> VpnManager2.getInstance().isVpnConnected(), 5000));
        VpnProfile profile = ProfileManager.getInstance(app).getProfileByName(OpenVpnApi.PROFILE_NAME);
        assertTrue(profile.getConfig().contains("remote 127.0.0.1 1194 udp"));
    }
}
