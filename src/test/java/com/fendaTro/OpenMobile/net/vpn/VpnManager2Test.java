package com.fendaTro.OpenMobile.net.vpn;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fendaTro.OpenMobile.Ui.NetworksActivity;
import com.lycadigital.lycawifi.R;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.events.OMVpnActionEvent;
import com.sollevel.provision.ProvisionTestSupport;
import com.sollevel.subscriber.EventSubscriber;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.PortalStub;
import stubs.server.StubServer;
import stubs.server.WebStub;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The VPN manager, started by the app once a profile with the VPN is provisioned: when the
 * connection engine reports the device online on a hotspot of the directory, it starts the VPN through OpenVpnApi;
 * the networks screen's status pane shows the VPN's state and detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
// the hotspot connection needs the engine as the app's first start leaves it, so that case runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VpnManager2Test {

    @After
    public void tearDown() {
        WebStub.setOnline(true);
    }

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void goingOnlineOnAHotspotStartsTheVpnToTheGateway() throws Exception {
        ConnTestSupport.wifiOn(RuntimeEnvironment.getApplication());
        // the About screen's update brings the stand-in server's profile, which ships HotspotProtection.xml
        Application app = ProvisionTestSupport.updatedFromAbout();
        // consent and the mode "on the hotspots" as given on the VPN settings screen
        UserPreferences.getInstance(app).saveAllowAppToLaunchVpn(true);
        UserPreferences.getInstance(app).setVpnMode(1);
        assertNull(ProfileManager.getInstance(app).getProfileByName(OpenVpnApi.PROFILE_NAME));

        // the user logs in to the scanned portal hotspot: the engine goes online there, VpnManager2 launches the VPN
        Map<ConnectionStatus, Integer> codes = new ConcurrentHashMap<>();
        List<String> vpnStates = new CopyOnWriteArrayList<>();
        ConnTestSupport.recordCodes(codes);
        EventCenter.getInstance().subscribe(OMVpnStatusEvent.class, new EventSubscriber<OMVpnStatusEvent>() {
            @Override
            public void onEvent(OMVpnStatusEvent event) {
                vpnStates.add(event.getDetailStatus());
            }
        });
        // the networks screen is shown while the user connects
        NetworksActivity screen = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        WebStub.setOnline(false);
        ConnTestSupport.scan(app, "StubHotspot", "00:11:22:33:44:55", "[ESS]");
        UserPreferences.getInstance(app).setCredentials("", "alice", "", true);
        UserPreferences.getInstance(app).setPassword(PortalStub.PASSWORD);
        ConnTestSupport.connect(app, "StubHotspot", "00:11:22:33:44:55", codes);
        assertTrue(ConnTestSupport.await(() -> codes.containsKey(ConnectionStatus.CONNECTED), 30000));

        // the library got the gateway's profile and was asked to start it: it reports connecting, then connected
        assertTrue(ConnTestSupport.await(() -> VpnManager2.getInstance().isVpnConnected()
                && vpnStates.contains("CONNECTED"), 10000));
        // the screen's status pane follows the VPN's status: the image in its connected state and the detail
        ImageButton vpnImage = (ImageButton) screen.findViewById(R.id.imgbtn_vpn);
        TextView vpnDetail = (TextView) screen.findViewById(R.id.tv_vpn_detailed_status);
        assertTrue(ConnTestSupport.await(() -> "CONNECTED".equals(vpnDetail.getText().toString()), 5000));
        assertTrue(vpnDetail.isShown());
        assertTrue(Arrays.stream(vpnImage.getDrawable().getState()).anyMatch(state -> state == R.attr.vpn_connected));
        VpnProfile profile = ProfileManager.getInstance(app).getProfileByName(OpenVpnApi.PROFILE_NAME);
        assertTrue(profile.getConfig().contains("remote 127.0.0.1 1194 udp"));
    }

    @Test
    public void uninitializeReportsTheEndOfAConnectedSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserPreferences.getInstance(app).setVpnHostName("127.0.0.1");
        List<OMVpnActionEvent.ActionType> reports = new CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(OMVpnActionEvent.class, new EventSubscriber<OMVpnActionEvent>() {
            @Override
            public void onEvent(OMVpnActionEvent event) {
                reports.add(event.getActionType());
            }
        });
        VpnManager2 vpn = VpnManager2.getInstance();
        vpn.initialize(app);
        vpn.launchVpn();
        assertTrue(ConnTestSupport.await(vpn::isVpnConnected, 10000));

        vpn.uninitialize();
        ProfileManager profiles = ProfileManager.getInstance(app);
        profiles.removeProfile(app, profiles.getProfileByName(OpenVpnApi.PROFILE_NAME));

        assertTrue(ConnTestSupport.await(() -> reports.contains(OMVpnActionEvent.ActionType.END), 5000));
    }
}
