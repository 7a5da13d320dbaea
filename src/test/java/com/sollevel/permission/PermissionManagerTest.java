package com.sollevel.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.fendatro.smartconnect.SmartConnectSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Through the SDK's entries on the started App: setPermissionCallback, and the results BaseActivity hands on. */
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

    @Test
    public void missingLocationPermissionIsAskedOnceThroughTheHostAndGrantsAreReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PermissionManager manager = PermissionManager.getInstance(app);
        assertFalse(manager.hasLocationPermission());

        Host host = new Host();
        SmartConnectSdk.setPermissionCallback(host);
        assertEquals(1, host.requests.size());

        // a second host set later is not asked again
        Host later = new Host();
        SmartConnectSdk.setPermissionCallback(later);
        assertTrue(later.requests.isEmpty());

        // the host reports the user's answers back; an unknown request code is ignored
        SmartConnectSdk.onRequestPermissionsResult(7, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        SmartConnectSdk.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SmartConnectSdk.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(manager.hasLocationPermission());
        assertTrue(manager.hasStoragePermission());
        assertFalse(manager.hasTelephonyPermission());
        manager.removeRequestCallback();
    }
}
