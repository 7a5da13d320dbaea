/*
 * Tests policy loading from the installed profile: CMPolicyManager's redirect, time-out and
 * SSL-error rules, the preference profile ProvisionManager makes active, the manual-login entries
 * of BlacklistNetworkStore, and PartnerPolicy's roaming handling. Every test starts from
 * ProvisionTestSupport.start and installs the bundled profile before reading any policy, because
 * the policy files come from that profile. Two tests change policy files in the installed profile
 * directory and then reload, so they depend on the same file being found again after each write.
 */
package com.sollevel.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.PreferenceProfile;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.f.blacklist.BlacklistNetworkStore;
import com.sollevel.notification.NotificationHandler;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionTestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.StubServer;

/**
 * The connection-manager policy and the preference profiles of the installed profile, and
 * the manual-login (blacklist) networks of its GlobalCMPolicy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PolicyJobsTest {

    private Context context;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        context = ProvisionTestSupport.start();
    }

    @Test
    public void cmPolicyOfTheProfileGivesRedirectAndTimeouts() throws Exception {
        ProvisionTestSupport.installBundle(context);
        // Initialising after the install makes the manager read the freshly installed policy
        // files.
        CMPolicyManager.getInstance().initialize(context, null);

        CMPolicyManager policy = CMPolicyManager.getInstance();
        // Auto-redirect holds only for the SSID the policy names; another SSID gets false, not a
        // default of true.
        assertTrue(policy.isAutoRedirectEnabled("StubHotspot", AutoRedirectPolicy.RedirectType.AM_I_ON));
        assertFalse(policy.isAutoRedirectEnabled("Elsewhere", AutoRedirectPolicy.RedirectType.AM_I_ON));
        // The per-SSID AM_I_ON time-out comes from the same policy, with 10 as its configured
        // default.
        assertEquals(10, policy.getTimeout("StubHotspot", TimeoutPolicy.TimeoutType.AM_I_ON).getDefaultTimeout());
    }

    @Test
    public void preferenceProfilesOfTheProfileMakeTheDefaultOneActive() throws Exception {
        ProvisionManager pm = ProvisionTestSupport.installBundle(context);
        pm.loadSMCManagerData();

        // getActive returns a general type, so the cast is needed to read the profile's fields.
        PreferenceProfile active = (PreferenceProfile) pm.getSMCPreferenceProfileManager().getActive();
        assertEquals("balanced", active.getID());
        assertEquals(2, active.getMinConnectRanking());
        assertEquals(600, active.getBlackListPeriod());
    }

    @Test
    public void manualLoginNetworksComeFromTheProfilePolicyAndMatchByMac() throws Exception {
        // Installing the profile loads its policy into the second blacklist database and swaps it in.
        ProvisionTestSupport.installBundle(context);
        BlacklistNetworkStore store = BlacklistNetworkStore.getInstance(context);

        assertTrue(store.isManualLoginNetwork("ManualLoginCafe", "aa:bb:cc:dd:ee:ff"));
        assertTrue(store.isManualLoginNetwork("HotelLobby", "00:11:22:33:44:55"));
        // The same SSID with another MAC fails, so a match needs both the SSID and the MAC of a
        // listed entry.
        assertFalse(store.isManualLoginNetwork("HotelLobby", "00:11:22:33:44:66"));
        // A listed MAC under an SSID not listed with it fails as well.
        assertFalse(store.isManualLoginNetwork("StubHotspot", "aa:bb:cc:dd:ee:ff"));
    }
    @Test
    public void reinitReloadsTheChangedSslErrorPolicy() throws Exception {
        ProvisionTestSupport.installBundle(context);
        CMPolicyManager policy = CMPolicyManager.getInstance();
        policy.initialize(context, null);
        // Finds the GlobalCMPolicy.XML the install placed under the app profile, so the test edits
        // the very file reinit reads.
        File file = ConfigManager.getInstance(context).findConfigFile(
                new ConfigManager.ConfigFile[]{ConfigManager.ConfigFile.AppProfile}, new ConfigFileName("GlobalCMPolicy", "XML"));
        // The unmodified text is kept so each rewrite starts from it and the two edits never pile
        // up.
        String original = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Before any edit, an untrusted-certificate error on this SSID is not processed.
        assertFalse(policy.shouldProcessError("StubHotspot", SslPolicy.SslErrorType.UNTRUSTED));

        write(file, original.replace("</CMPolicy>",
                "<SslErrorPolicy><SslError ssid=\"StubHotspot\" error=\"untrusted\" ignore=\"yes\"/></SslErrorPolicy></CMPolicy>"));
        // reinit is what makes the edited file take effect; the same manager instance is asked
        // before and after.
        policy.reinit();
        assertTrue(policy.shouldProcessError("StubHotspot", SslPolicy.SslErrorType.UNTRUSTED));

        write(file, original.replace("</CMPolicy>",
                "<SslErrorPolicy><SslError ssid=\"StubHotspot\" error=\"untrusted\" ignore=\"no\"/></SslErrorPolicy></CMPolicy>"));
        // Setting ignore to no brings the answer back to false, so the attribute's value decides,
        // not the mere presence of the entry.
        policy.reinit();
        assertFalse(policy.shouldProcessError("StubHotspot", SslPolicy.SslErrorType.UNTRUSTED));
    }

    @Test
    public void roamingAlertsTurnedOffLetTheLoginGoOnWithoutAnAlert() throws Exception {
        ProvisionTestSupport.installBundle(context);
        File dir = ConfigManager.getInstance(context).findConfigFile(
                new ConfigManager.ConfigFile[]{ConfigManager.ConfigFile.AppProfile}, new ConfigFileName("GlobalCMPolicy", "XML")).getParentFile();
        // PartnerPolicy reads this file from the profile directory; alerts="no" turns the roaming
        // alert off even though an Alert text is given for GIS.
        write(new File(dir, "PartnerCMPolicy.XML"), "<CMPolicy><RoamingPolicy alerts=\"no\">"
                + "<Alert authMethod=\"GIS\">Paid network</Alert></RoamingPolicy></CMPolicy>");
        final AtomicInteger alerts = new AtomicInteger();
        // A dynamic proxy implements NotificationHandler so that only showAlert needs handling: it
        // counts each call and answers true.
        NotificationHandler presenter = (NotificationHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NotificationHandler.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showAlert")) {
                        alerts.incrementAndGet();
                        return true;
                    }
                    return null;
                });
        PartnerPolicy partner = new PartnerPolicy();
        partner.load(context, presenter);
        WifiNetwork network = new WifiNetwork("PaidSpot", "00:11:22:33:44:55", "[ESS]", -55, 2437, "Open");
        WifiNetworkRecord record = new WifiNetworkRecord();
        record.setAuthMethod("GIS");
        network.setNetworkRecord(record);
        // isRoaming must hold first, otherwise the pre-login call below would not go down the
        // roaming path at all.
        assertTrue(partner.isRoaming(network));
        final AtomicInteger logins = new AtomicInteger();
        // Subscribing before the pre-login event makes sure the login event it leads to is not
        // missed.
        EventCenter.getInstance().subscribe(OMLoginEvent.class, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                logins.incrementAndGet();
            }
        });

        partner.processPreloginEvent(new OMPreLoginEvent(network, ConnectionSource.USER_CONN));

        // The login event arrives asynchronously, so it is polled for up to two seconds; the alert
        // count must still be zero afterwards.
        assertTrue(ProvisionTestSupport.await(() -> logins.get() == 1, 2000));
        assertEquals(0, alerts.get());
    }

    /**
     * Overwrites the whole file; try-with-resources closes the stream, so the text is on disk
     * before the policy is read again.
     */
    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
