/*
 * Checks where StartActivity sends the user in four cases: a later launch, a later launch of a
 * build that ships the default bundle, an unactivated app holding an install referrer, and a first
 * launch. Before each test it waits for the start-up migration thread and any provisioning in
 * progress to end, so routing sees settled state. Routing is read from the application's queue of
 * started activities, skipping starts aimed at other screens.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import com.lycadigital.lycawifi.R;

import com.sollevel.config.ApplicationPrefs;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionManager.ProvisionStatus;
import com.sollevel.provision.ProvisionTestSupport;

import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

/** Launcher routing and the install referrer that routes to web activation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class StartActivityTest {

    /** Launches the start screen and returns the screen it routed to (other starts, e.g. by the engine, are skipped). */
    private Intent launch(Class<?> expected) {
        // setup drives the activity through create, start and resume; the routed start is then
        // read from the application's queue rather than the activity's.
        Robolectric.buildActivity(StartActivity.class).setup();
        return routedTo(expected);
    }

    private Intent routedTo(Class<?> expected) {
        // Consumes every queued start up to and including the first one for the expected class,
        // and returns null if there is none; a later call therefore sees only starts made
        // afterwards.
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Lets the work the app's start began (the data migration of a fresh install, then its provisioning) end first. */
    @Before
    public void settle() throws Exception {
        // Finds the migration thread by name among all live threads and waits up to 15 s for it;
        // if it has already ended, nothing is joined.
        for (Thread work : Thread.getAllStackTraces().keySet()) {
            if (work.getName().equals("OM.DataMigration.loadFromBundle")) {
                work.join(15000);
            }
        }
        // Any of these three statuses means provisioning work is still running; waiting up to 15 s
        // for another status keeps it from starting screens during the test.
        EnumSet<ProvisionStatus> busy = EnumSet.of(ProvisionStatus.STATUS_PROVISION_IN_PROGRESS,
                ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS, ProvisionStatus.STATUS_UPDATE_IN_PROGRESS);
        Application app = RuntimeEnvironment.getApplication();
        ProvisionTestSupport.await(() -> !busy.contains(ProvisionManager.getInstance(app).getLastProvisionStatus()), 15000);
    }

    @Test
    public void laterLaunchWithoutReferrerOpensTheNetworksScreen() {
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(RuntimeEnvironment.getApplication());
        prefs.setFirstLaunchDone();

        Intent next = launch(NetworksActivity.class);

        assertNotNull(next);
    }

    /** A build that ships the default bundle: its config's bool default_bundle (false in this build) is true. */
    @Implements(Resources.class)
    public static class ShadowDefaultBundleBuild extends ShadowResources {
        @RealObject private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Answers true for default_bundle and passes every other id to the real Resources
            // through the reflector, whose @Direct call bypasses this shadow and so does not
            // recurse into it.
            return id == R.bool.default_bundle || reflector(ResourcesReflector.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            boolean getBoolean(int id);
        }
    }

    @Test
    @Config(shadows = ShadowDefaultBundleBuild.class)
    public void laterLaunchOfADefaultBundleBuildOpensTheNetworksScreenWithoutTheSplash() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setFirstLaunchDone();
        // Confirms the shadow took effect before launching.
        assertTrue(ApplicationPrefs.getInstance(app).isDefaultBundle());

        // The networks screen is built from the routed intent so any start it makes is also
        // queued; none of the queued starts may be the splash screen.
        Robolectric.buildActivity(NetworksActivity.class, launch(NetworksActivity.class)).setup();

        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(next.getComponent()).contains(SplashActivity.class.getName()));
        }
    }

    @Test
    public void installReferrerOnAnUnactivatedAppOpensTheActivationBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setFirstLaunchDone();
        ApplicationPrefs.getInstance(app).setActivatedState(0);
        // The referrer broadcast is delivered straight to the receiver, which must store the token
        // exactly as given.
        new ReferrerActivationReceiver().onReceive(app,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "tok3n-abc"));
        assertEquals("tok3n-abc", ApplicationPrefs.getInstance(app).getReferrerToken());

        Intent next = launch(ActivationBrowser.class);

        assertNotNull(next);
        // The routed intent must carry browser_activation_referrer set to true.
        assertTrue(next.getBooleanExtra("browser_activation_referrer", false));
    }

    @Test
    public void firstLaunchShowsTheShippedTermsAndAcceptRoutesToTheNetworksScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the flag makes this a first launch, which must show the terms dialog before any
        // routing.
        ApplicationPrefs.getInstance(app).clearFirstLaunchFlag();

        Robolectric.buildActivity(StartActivity.class).setup();
        // Two seconds of looper time and then a poll of up to 10 s give the dialog time to appear
        // after delayed work.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ConnTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        // While the dialog is open there must be no route to the networks screen; the call also
        // drains the queue up to this point.
        assertNull(routedTo(NetworksActivity.class));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(ConnTestSupport.await(() -> routedTo(NetworksActivity.class) != null, 10000));
        assertFalse(ApplicationPrefs.getInstance(app).isFirstLaunch());
    }
}
