package com.fendaTro.OpenMobile;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;

import com.fendaTro.OpenMobile.Ui.StartActivity;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.provision.ProvisionTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/** The app's first start (its launcher screen) installs the bundled profile (version 1); online, its activation's update brings version 2. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class FirstStartUpdateTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void firstStartOnlineUpdatesTheBundledProfileFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(StartActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the first launch's wait before its terms flow
        assertTrue(ProvisionTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ProvisionTestSupport.await(() -> "2".equals(ConfigManager.getInstance(app).getProfileVersion()), 30000));
    }
}
