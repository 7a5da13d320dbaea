/*
 * Checks UsageTracker's permission reporting through Robolectric's AppOpsManager and permission
 * shadows. getUsageTrackingState names the missing usage-stats access before the missing
 * phone-state permission. hasNetworkStatsPermission falls back to the PACKAGE_USAGE_STATS grant
 * when the app op is left at MODE_DEFAULT.
 */
package com.fendatro.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsageTrackerTest {

    @Test
    public void stateNamesTheMissingPermissionUsageStatsFirstThenPhoneState() {
        Application app = RuntimeEnvironment.getApplication();
        // Here the tracker comes from the SDK's static getter without initialize; the second test
        // constructs one directly.
        UsageTracker tracker = SmartConnectSdk.getUsageTracker();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set for this process's uid and package name, the pair an app-op check for
        // the app itself uses.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_IGNORED);

        // With both missing, usage stats is named first.
        assertEquals(SmartConnectStatus.USAGE_PERMISSION_REQUIRED, tracker.getUsageTrackingState(app));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With usage stats allowed, only the phone-state permission remains.
        assertEquals(SmartConnectStatus.PHONE_STATE_PERMISSION_REQUIRED, tracker.getUsageTrackingState(app));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With both in place the state is ENABLED.
        assertEquals(SmartConnectStatus.ENABLED, tracker.getUsageTrackingState(app));
    }

    @Test
    public void defaultAppOpModeFallsBackToThePackageUsageStatsGrant() {
        Application app = RuntimeEnvironment.getApplication();
        UsageTracker tracker = new UsageTracker();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_DEFAULT);

        // MODE_DEFAULT alone gives false; only the granted permission turns the answer to true.
        assertEquals(false, tracker.hasNetworkStatsPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        assertEquals(true, tracker.hasNetworkStatsPermission(app));
    }
}
