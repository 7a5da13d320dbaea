/*
 * Exercises SmartConnectSdk's static facade: the argument checks and repeat behaviour of
 * initialize, and the provision events of the one-argument initialize. It also covers suspend and
 * resume of the activated state, and the gating of the preference-profile manager. Before each
 * test SdkTestSupport.forgetSdk clears the SDK's singletons and the core ones it reads, so every
 * test starts uninitialized on its own Application.
 */
package com.fendatro.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.preference.PreferenceManager;

import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.listener.EventRegistry;
import com.sollevel.provision.ProvisionManager.ProvisionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmartConnectSdkTest {
    private Application app;

    @Before
    public void notInitialized() throws Exception {
        // Only the reset happens here; initialize is left to each test, so the first one can check
        // the refusal before initialize.
        app = SdkTestSupport.forgetSdk();
    }

    @Test
    public void initializeStoresTheKeyBuildsTheManagersAndASecondCallSaysAlreadyInitialized() throws Exception {
        // Getters throw SmcException until initialize has run.
        try {
            SmartConnectSdk.getConnectionManager();
            fail("getters refuse before initialize");
        } catch (SmcException expected) {
        }

        SmartConnectSdk.initialize("RandomApiKey", app, null, false);

        // The key is kept in default shared preferences under "sdk_key".
        assertEquals("RandomApiKey", PreferenceManager.getDefaultSharedPreferences(app).getString("sdk_key", null));
        assertEquals(SmartConnectSdk.getVersionCode(), ApplicationPrefs.getInstance(app).getStoredAppVersionCode());
        assertNotNull(SmartConnectSdk.getConnectionManager());
        assertNotNull(SmartConnectSdk.getDeviceCheckManager());
        assertNotNull(SmartConnectSdk.getSMCReporting());

        // The log is cleared so only messages from the second initialize are searched.
        ShadowLog.clear();
        SmartConnectSdk.initialize("OtherKey", app, null, false);
        boolean said = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // |= keeps said true once any message contains the phrase; items with a null message
            // are skipped.
            said |= item.msg != null && item.msg.contains("Core was already initialized");
        }
        assertTrue(said);
        // A repeat call still overwrites the stored key, so "OtherKey" replaces "RandomApiKey".
        assertEquals("OtherKey", PreferenceManager.getDefaultSharedPreferences(app).getString("sdk_key", null));
    }

    @Test
    public void theOneArgumentInitializeOnAFirstStartReportsNoProvisionCompleted() throws Exception {
        // CopyOnWriteArrayList allows adds while the list is being iterated.
        List<OMProvisionEvent> events = new CopyOnWriteArrayList<>();
        EventCenter.getInstance().initialize(app);
        EventRegistry registry = new EventRegistry();
        registry.register(events::add);

        SmartConnectSdk.initialize("RandomApiKey", app);
        // Queued deliveries run before unregister, so events raised by initialize are captured.
        ShadowLooper.idleMainLooper();
        registry.unregister();

        // The loop also passes when no event arrived at all; it only forbids a PROVISION_COMPLETED
        // state.
        for (OMProvisionEvent event : events) {
            assertFalse(event.getOperationState() == ProvisionState.PROVISION_COMPLETED);
        }
    }

    @Test
    public void suspendMovesActivatedToSuspendedAndResumeRestoresIt() throws Exception {
        SmartConnectSdk.initialize("RandomApiKey", app, null, false);
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
        // Traced: state 2 becomes 3 on suspend and 2 again on resume, and isActivated stays true
        // in both.
        prefs.setActivatedState(2);

        SmartConnectSdk.suspend();
        assertEquals(3, prefs.getAppActivatedState());
        assertTrue(SmartConnectSdk.isActivated());

        SmartConnectSdk.resume();
        assertEquals(2, prefs.getAppActivatedState());
        assertTrue(SmartConnectSdk.isActivated());
    }

    @Test
    public void badInputIsRefusedAndANotActivatedSdkIsNeitherSuspendedNorResumed() throws Exception {
        try {
            SmartConnectSdk.initialize("", app, null, false);
            fail("an empty key is refused");
        } catch (SmcException expected) {
        }
        try {
            SmartConnectSdk.initialize("RandomApiKey", null, null, false);
            fail("a null context is refused");
        } catch (SmcException expected) {
        }

        SmartConnectSdk.initialize("RandomApiKey", app, null, false);
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
        // From state 0, suspend and resume both leave 0 in place, and isActivated is false.
        prefs.setActivatedState(0);
        SmartConnectSdk.suspend();
        assertEquals(0, prefs.getAppActivatedState());
        SmartConnectSdk.resume();
        assertEquals(0, prefs.getAppActivatedState());
        assertFalse(SmartConnectSdk.isActivated());
    }

    @Test
    public void preferenceProfilesAreOfferedOnlyToAnActivatedSdk() throws Exception {
        SmartConnectSdk.initialize("RandomApiKey", app, null, false);
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);

        // State 0 gives a null manager; state 3, the suspended value above, gives one, so
        // suspended counts as activated here.
        prefs.setActivatedState(0);
        assertNull(SmartConnectSdk.getSMCPreferenceProfileManager());
        prefs.setActivatedState(3);
        assertNotNull(SmartConnectSdk.getSMCPreferenceProfileManager());
    }
}
