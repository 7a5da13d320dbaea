/*
 * StubServer is started once for the class, and each test gets its application from
 * ProvisionTestSupport.updatedFromAbout with a VPN-capable profile. The first test goes from
 * NetworksActivity to VpnSettingsActivity and checks the single gateway radio button. It grants
 * consent through the result of request 0, picks a mode and sees one OMVpnModeEvent, then hides
 * the settings by clearing the VPN preference. The second feeds OpenVPN library states through
 * VpnStatus, checking that an ONLINE-on-mobile event stops a starting VPN and that a later tunnel
 * does not stay connected.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fendaTro.OpenMobile.net.vpn.OMVpnModeEvent;
import com.fendaTro.OpenMobile.net.vpn.OMVpnStatusEvent;
import com.fendaTro.OpenMobile.net.vpn.VpnManager2;
import com.sollevel.activation.ConnectionState;
import com.sollevel.events.OMConnectivityEvent;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.provision.ProvisionTestSupport;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** VPN settings: a provisioned VPN profile starts the manager; the screen asks consent and sets the mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class VpnSettingsScreenTest {

    /**
     * Runs once before any test, so the provisioning update in each test has a server to reach.
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void provisionedVpnShowsItsGatewayAsksConsentAndSendsTheChosenMode() throws Exception {
        // the stand-in server's profile ships HotspotProtection.xml
        Application app = ProvisionTestSupport.updatedFromAbout();
        final List<OMVpnModeEvent> modes = new ArrayList<>();
        // Subscribed before the mode button is clicked, so the event it broadcasts is recorded.
        // The list is final because the anonymous subscriber captures it.
        EventCenter.getInstance().subscribe(OMVpnModeEvent.class, new EventSubscriber<OMVpnModeEvent>() {
            @Override
            public void onEvent(OMVpnModeEvent event) {
                modes.add(event);
            }
        });
        // the update ended: VpnProvisionManager (started by App) started the manager, its VPN log is open
        assertTrue(new File(app.getDir("LOG", 0), "ipassvpn.LOG").exists());

        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        home.onVpnImageClicked();
        // The intent started by onVpnImageClicked is handed to buildActivity, so the settings
        // screen receives the same extras as in the app.
        Intent toVpn = shadowOf(home).getNextStartedActivity();
        VpnSettingsActivity screen = Robolectric.buildActivity(VpnSettingsActivity.class, toVpn).setup().get();

        RadioGroup gateways = (RadioGroup) screen.findViewById(R.id.radiogrp_gateways);
        // Exactly one gateway is listed, its label comes from the profile, and it is preselected.
        assertEquals(1, gateways.getChildCount());
        assertEquals("Stand-in gateway", ((RadioButton) gateways.getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) gateways.getChildAt(0)).isChecked());

        // the update's certificate prompt (CertificateActivity) may come first; the VPN consent is request 0
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        // Drains the screen's started-for-result queue, skipping other requests such as the
        // certificate prompt, until it finds request code 0. If the queue runs out the loop ends
        // with null, which assertNotNull rejects.
        while (consent != null && consent.requestCode != 0) {
            consent = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertNotNull(consent);
        // Consent is still off before the result arrives. RESULT_OK delivered through
        // receiveResult must switch it on.
        assertFalse(UserPreferences.getInstance(app).allowAppToLaunchVpn());
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertTrue(UserPreferences.getInstance(app).allowAppToLaunchVpn());

        screen.findViewById(R.id.imgbtn_ipass).performClick();
        // Lets work posted by the click run before the stored mode and the recorded events are
        // read.
        ShadowLooper.idleMainLooper();
        // The click stores mode 1 and broadcasts exactly one mode event that carries the same
        // value.
        assertEquals(1, UserPreferences.getInstance(app).getVpnMode());
        assertEquals(1, modes.size());
        assertEquals(1, modes.get(0).getVpnMode());

        // switching VPN off elsewhere (the VPN preference) hides the settings while the screen is open
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_vpn_enable), false).commit();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, screen.findViewById(R.id.scroll_vpn_settings).getVisibility());
    }

    @Test
    public void goingOnlineOnMobileWhileTheVpnIsStartingStopsIt() throws Exception {
        // the stand-in server's profile ships HotspotProtection.xml
        Application app = ProvisionTestSupport.updatedFromAbout();
        final List<OMVpnStatusEvent> states = new ArrayList<>();
        EventCenter.getInstance().subscribe(OMVpnStatusEvent.class, new EventSubscriber<OMVpnStatusEvent>() {
            @Override
            public void onEvent(OMVpnStatusEvent event) {
                states.add(event);
            }
        });
        // the OpenVPN library reports the VPN starting
        VpnStatus.updateStateString("WAIT", "", 0, ConnectionStatus.LEVEL_START);
        // Delivers the posted state change, so the manager reports connecting before the
        // connectivity event.
        ShadowLooper.idleMainLooper();
        assertTrue(VpnManager2.getInstance().isVpnConnecting());

        // Online on mobile rather than wifi is the case under test.
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionState.ONLINE, "mobile"));
        ShadowLooper.idleMainLooper();

        assertFalse(VpnManager2.getInstance().isVpnConnecting());
        // The newest status event must carry a detail beginning with NOPROCESS, meaning the
        // process stopped. If no event was broadcast at all, get(-1) throws.
        assertTrue(states.get(states.size() - 1).getDetailStatus().startsWith("NOPROCESS"));

        // a tunnel that comes up while the device is on mobile data is dropped again
        VpnStatus.updateStateString("CONNECTED", "SUCCESS,10.8.0.2,127.0.0.1", 0, ConnectionStatus.LEVEL_CONNECTED);
        ShadowLooper.idleMainLooper();
        // Checked right after idling the main looper, so the drop must already have happened
        // there.
        assertFalse(VpnManager2.getInstance().isVpnConnected());
    }
}
