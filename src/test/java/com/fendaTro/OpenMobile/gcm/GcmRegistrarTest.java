package com.fendaTro.OpenMobile.gcm;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.fendaTro.OpenMobile.a.UiPreferences;
import com.sollevel.config.UserPreferences;

import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** Push registration is held back for a day after the server refused one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class GcmRegistrarTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registrationWaitsADayAfterAServerErrorThenStartsAgain() {
        UserPreferences prefs = UserPreferences.getInstance(app);
        prefs.storeRegistrationId("old-token", 1);
        GcmRegistrar registrar = GcmRegistrar.getInstance(app);

        UiPreferences.setTimestamp(app, System.currentTimeMillis() - 3600_000L);
        registrar.register();
        assertEquals("old-token", prefs.getRegistrationId());

        UiPreferences.setTimestamp(app, System.currentTimeMillis() - 86_400_000L);
        registrar.register();
        assertEquals("", prefs.getRegistrationId());
    }
}
