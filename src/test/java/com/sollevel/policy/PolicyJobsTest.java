package com.sollevel.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.config.PreferenceProfile;
import com.sollevel.f.blacklist.BlacklistNetworkStore;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionTestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Job 8: the connection-manager policy and the preference profiles of the installed profile, and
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
        CMPolicyManager.getInstance().initialize(context, null);

        CMPolicyManager policy = CMPolicyManager.getInstance();
        assertTrue(policy.isAutoRedirectEnabled("StubHotspot", AutoRedirectPolicy.RedirectType.AM_I_ON));
        assertFalse(policy.isAutoRedirectEnabled("Elsewhere", AutoRedirectPolicy.RedirectType.AM_I_ON));
        assertEquals(10, policy.getTimeout("StubHotspot", TimeoutPolicy.TimeoutType.AM_I_ON).getDefaultTimeout());
    }

    @Test
    public void preferenceProfilesOfTheProfileMakeTheDefaultOneActive() throws Exception {
        ProvisionManager pm = ProvisionTestSupport.installBundle(context);
        pm.loadSMCManagerData();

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
        assertFalse(store.isManualLoginNetwork("HotelLobby", "00:11:22:33:44:66"));
        assertFalse(store.isManualLoginNetwork("StubHotspot", "aa:bb:cc:dd:ee:ff"));
    }
}
