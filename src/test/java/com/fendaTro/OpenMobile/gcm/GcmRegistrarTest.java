/*
 * The first test stores a registration id and moves the UiPreferences timestamp back one hour,
 * then one day, before each register call. After an hour the id is kept, and after a day it is
 * cleared to "". The second test installs ShadowPlayServices and loads the bundled profile,
 * waiting for activation. It sends locale-change broadcasts and checks that each new registration
 * id appears in PushStub.REGISTRATIONS and that the replaced one is removed.
 */
package com.fendaTro.OpenMobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fendaTro.OpenMobile.a.UiPreferences;
import com.sollevel.config.UserPreferences;

import com.sollevel.conn.ShadowNamedWifiLock;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.provision.ProvisionManager;

import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.server.PushStub;
import stubs.server.StubServer;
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

        // 3600_000 ms is one hour back, so register must leave "old-token" in place.
        UiPreferences.setTimestamp(app, System.currentTimeMillis() - 3600_000L);
        registrar.register();
        assertEquals("old-token", prefs.getRegistrationId());

        // 86_400_000 ms = 24 × 60 × 60 × 1000, a full day back, after which register clears the
        // stored id to the empty string.
        UiPreferences.setTimestamp(app, System.currentTimeMillis() - 86_400_000L);
        registrar.register();
        assertEquals("", prefs.getRegistrationId());
    }

    /** Play services as installed on a device: present and up to date. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServices {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = {ShadowNamedWifiLock.class, ShadowPlayServices.class})
    public void aLocaleChangeRegistersWithThePushServerAndANewTokenReplacesTheOld() throws Exception {
        StubServer.start();
        UserPreferences prefs = UserPreferences.getInstance(app);
        // the first start installs the bundled profile; provisioning starts the engine and its OS receivers
        ProvisionManager.getInstance(app).loadFromBundle();
        // Waits up to 10 seconds for the activated state to reach 2 before any locale change is
        // sent.
        assertTrue(ConnTestSupport.await(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2, 10000));

        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The locale change must lead to a stored id that the push server in PushStub has
        // recorded.
        assertTrue(ConnTestSupport.await(() -> PushStub.REGISTRATIONS.containsKey(prefs.getRegistrationId()), 10000));
        String first = prefs.getRegistrationId();

        // Play services hands out a new token, and the app registers again
        app.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE).edit().clear().commit();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // After those preferences are cleared, the next locale change must yield a non-empty id
        // that differs from the first and is registered.
        assertTrue(ConnTestSupport.await(() -> !prefs.getRegistrationId().isEmpty()
                && !prefs.getRegistrationId().equals(first) && PushStub.REGISTRATIONS.containsKey(prefs.getRegistrationId()), 10000));
        // Registering the new id must also remove the old one from PushStub.REGISTRATIONS.
        assertFalse(PushStub.REGISTRATIONS.containsKey(first));
    }
}
