/*
 * Checks that a fine-location grant handed to an app activity's onRequestPermissionsResult reaches
 * the SDK and ends with GPS location updates being requested. The PermissionManager and
 * LocationSettingsRequester singletons are cleared by reflection inside the test, after the
 * activity is set up, and again after it. This lets each of them bind to the running test's
 * Application. The ShadowNamedWifiLock shadow is installed for the run.
 */
package com.fendatro.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.fendaTro.OpenMobile.Ui.AboutActivity;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.osplugin.location.LocationSettingsRequester;
import com.sollevel.permission.PermissionHandler;
import com.sollevel.permission.PermissionManager;
import com.sollevel.permission.PermissionRequest;
import com.sollevel.permission.PermissionRequestListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Permission results: an activity of the app hands the user's answer to the SDK, which acts on it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class PermissionResultsTest {

    /**
     * A null target sets the class's static "instance" field; getDeclaredField throws
     * NoSuchFieldException when the class has no field of that name.
     */
    private static void forget(Class<?> owner) throws Exception {
        Field f = owner.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Later tests get these singletons new, on their own Application. */
    @After
    public void forgetTheSdkSideOfThisTest() throws Exception {
        forget(PermissionManager.class);
        forget(LocationSettingsRequester.class);
    }

    @Test
    public void aLocationGrantAnActivityReceivesReachesTheSdkAndStartsLocationUpdates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        // setup() drives the activity through create, start and resume before it is used to
        // receive the result.
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // the engine's permission and location singletons of earlier tests hold their own Application
        forget(PermissionManager.class);
        forget(LocationSettingsRequester.class);

        final List<PermissionRequest> asked = new ArrayList<PermissionRequest>();
        // Registering the callback is expected to call it once at once, with the pending request.
        // The handler is ignored, so the user's answer arrives only through the activity below.
        SmartConnectSdk.setPermissionCallback(new PermissionRequestListener() {
            @Override
            public void onPermissionRequest(PermissionRequest request, PermissionHandler handler) {
                asked.add(request);
            }
        });
        assertEquals(1, asked.size());

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The count before the grant is kept so the final check needs an increase, not a fixed
        // number.
        int before = shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        // The grant is made on the shadow Application before the result is delivered, so any
        // permission check made on receipt already sees it held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 100 with parallel arrays: index 0 pairs ACCESS_FINE_LOCATION with
        // PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});

        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() > before);
    }
}
