package com.fendaTro.OpenMobile.net.vpn;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.provision.ProvisionManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The VPN manager (issue 10, job 5), started by the app once a profile with the VPN is provisioned: when the
 * connection engine reports the device online on a hotspot of the directory, it starts the VPN through OpenVpnApi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class VpnManager2Test {

    @Test
    public void goingOnlineOnAHotspotStartsTheVpnToTheGateway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        File protection = new File(ConfigManager.getInstance(app).makeConfigPath(ConfigManager.ConfigLocation.Custom,
                ConfigManager.ConfigSubdir.None, "HotspotProtection.xml"));
        protection.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(protection)) {
            out.write(("<HotspotProtection><VPN enabled=\"yes\"><GatewayList override=\"yes\">"
                    + "<Gateway hostName=\"127.0.0.1\" isoCountryCode=\"DEU\" default=\"yes\"/></GatewayList></VPN></HotspotProtection>")
                    .getBytes("UTF-8"));
        }
        // consent and the mode "on the hotspots" as given on the VPN settings screen
        UserPreferences.getInstance(app).saveAllowAppToLaunchVpn(true);
        UserPreferences.getInstance(app).setVpnMode(1);
        EventCenter.getInstance().broadcast(new OMProvisionEvent(ProvisionManager.ProvisionState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, false, false));
        ShadowLooper.idleMainLooper();
        assertNull(ProfileManager.getInstance(app).getProfileByName(OpenVpnApi.PROFILE_NAME));

        // what the engine sends on reaching WifiConnectedState with a GIS hotspot: connected, then online on Wi-Fi
        WifiNetwork hotspot = new WifiNetwork("StubHotspot", "00:11:22:33:44:55", "[ESS]", -50, 2437, "Open");
        hotspot.setAccessType(AuthMethod.GIS);
        EventCenter.getInstance().broadcastOnMainThread(new OMConnectionEvent(ConnectionStatus.CONNECTED, hotspot,
                ConnectionSource.USER_CONN, 0, null, null, null, null));
        assertTrue(ConnTestSupport.await(() -> NetworkService.getInstance(app).getActiveNetwork() != null, 5000));
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionState.ONLINE, "wifi"));

        // the library got the gateway's profile and was asked to start it: it reports the start's states
        assertTrue(ConnTestSupport.await(() -> VpnManager2.getInstance().getDetailStatus() != null, 5000));
        VpnProfile profile = ProfileManager.getInstance(app).getProfileByName(OpenVpnApi.PROFILE_NAME);
        assertTrue(profile.getConfig().contains("remote 127.0.0.1 1194 udp"));
    }
}
