package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sollevel.config.ApplicationPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launcher routing (job 2) and the install referrer that routes to web activation (job 15). */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private Intent launch() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void laterLaunchWithoutReferrerOpensTheNetworksScreen() {
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(RuntimeEnvironment.getApplication());
        prefs.setFirstLaunchDone();

        Intent next = launch();

        assertNotNull(next);
        assertEquals(NetworksActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void installReferrerOnAnUnactivatedAppOpensTheActivationBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setFirstLaunchDone();
        new ReferrerActivationReceiver().onReceive(app,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "tok3n-abc"));
        assertEquals("tok3n-abc", ApplicationPrefs.getInstance(app).getReferrerToken());

        Intent next = launch();

        assertNotNull(next);
        assertEquals(ActivationBrowser.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("browser_activation_referrer", false));
    }
}
