package com.sollevel.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.fendaTro.OpenMobile.Ui.BaseActivity;
import com.fendaTro.OpenMobile.Ui.FAQActivity;
import com.fendatro.smartconnect.SmartConnectSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Through the SDK's entry on the started App (setPermissionCallback) and the results an activity of the app hands on
 * (BaseActivity.onRequestPermissionsResult): a location grant starts the location updates, a denial does not.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    /** The host side: records each request the engine asks it to make. */
    static class Host implements PermissionRequestListener {
        final List<PermissionRequest> requests = new ArrayList<>();

        @Override
        public void onPermissionRequest(PermissionRequest permissionRequest, PermissionHandler handler) {
            requests.add(permissionRequest);
        }
    }

    private static void answer(BaseActivity activity, int requestCode, int result) {
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{result});
    }

    @Test
    public void missingLocationPermissionIsAskedOnceThroughTheHostAndOnlyAGrantStartsLocationUpdates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PermissionManager manager = PermissionManager.getInstance(app);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(manager.hasLocationPermission());

        Host host = new Host();
        SmartConnectSdk.setPermissionCallback(host);
        assertEquals(1, host.requests.size());

        // a second host set later is not asked again
        Host later = new Host();
        SmartConnectSdk.setPermissionCallback(later);
        assertTrue(later.requests.isEmpty());

        // the user's answers come back through the activity; a denial and an unknown request code change nothing
        BaseActivity activity = Robolectric.buildActivity(FAQActivity.class).create().get();
        answer(activity, 100, PackageManager.PERMISSION_DENIED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(activity, 7, PackageManager.PERMISSION_GRANTED);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        answer(activity, 100, PackageManager.PERMISSION_GRANTED);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(manager.hasLocationPermission());
        assertTrue(manager.hasStoragePermission());
        assertFalse(manager.hasTelephonyPermission());
        manager.removeRequestCallback();
    }
}
