/*
 * OpenVpnApi needs initialize with the application before launchVpn. A launch creates a library
 * VpnProfile named PROFILE_NAME whose config points at the host from UserPreferences on UDP port
 * 1194, and library states come back as OMVpnStatusEvent. disconnectVpn leaves it neither
 * connected nor connecting, with a NOPROCESS detail. Launching before initialize, or with an empty
 * host, throws a VpnException whose message names the missing step.
 */
package com.fendaTro.OpenMobile.net.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sollevel.bus.EventCenter;
import com.sollevel.config.UserPreferences;
import com.sollevel.subscriber.EventSubscriber;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The VPN started through OpenVpnApi: profile for the gateway, state passed on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class OpenVpnApiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchPutsTheGatewayProfileInTheLibraryAndReportsItsStates() throws Exception {
        // The host is stored before launch because the profile's remote line is built from it.
        UserPreferences.getInstance(app).setVpnHostName("vpn.gateway.test");
        final List<OMVpnStatusEvent> states = new ArrayList<>();
        EventCenter.getInstance().subscribe(OMVpnStatusEvent.class, new EventSubscriber<OMVpnStatusEvent>() {
            @Override
            public void onEvent(OMVpnStatusEvent event) {
                states.add(event);
            }
        });
        OpenVpnApi api = new OpenVpnApi();
        assertTrue(api.initialize(app));

        api.launchVpn();
        VpnProfile profile = ProfileManager.getInstance(app).getProfileByName(OpenVpnApi.PROFILE_NAME);
        assertNotNull(profile);
        // The config must carry the host, port 1194 and udp on one remote line.
        assertTrue(profile.getConfig().contains("remote vpn.gateway.test 1194 udp"));
        // the library reports the start, connecting, then connected
        assertTrue(ConnTestSupport.await(() -> states.size() == 3 && api.isConnected(), 5000));

        // stopped, it is not connected
        api.disconnectVpn();
        // All three are read right after disconnectVpn returns, with no wait.
        assertFalse(api.isConnected());
        assertFalse(api.isConnecting());
        assertTrue(api.getDetailStatus().startsWith("NOPROCESS"));
        api.uninitialize();
    }

    @Test
    public void launchWithoutAGatewayOrBeforeInitializeIsRefused() {
        OpenVpnApi api = new OpenVpnApi();
        try {
            api.launchVpn();
            // Reached only if launchVpn returned without throwing.
            fail("launched without initialize");
        } catch (VpnException expected) {
            assertTrue(expected.getMessage().contains("initialize"));
        }
        // An empty host is stored before initialize. The initialize result is not checked here
        // because the refusal must come from launchVpn.
        UserPreferences.getInstance(app).setVpnHostName("");
        api.initialize(app);
        try {
            api.launchVpn();
            fail("launched without a gateway");
        } catch (VpnException expected) {
            assertTrue(expected.getMessage().contains("gateway"));
        }
        // Called even though no VPN was launched.
        api.uninitialize();
    }
}
