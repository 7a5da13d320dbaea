package com.fendatro.smartconnect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.sollevel.util.AppUtil;
import com.sollevel.util.DeviceInfo;

/**
 * Class to manage the usage permissions.
 */
@SuppressLint("NewApi")
public class UsageTracker {
    /**
     * Get the usage tracker state.
     * @param context Application context.
     * @return The permission required by the usage tracker, or ENABLED.
     */
    public SmartConnectStatus getUsageTrackingState(Context context) {
        // Below API 23 this always returns ENABLED. The usage permission is checked first, so it
        // is reported when both permissions are missing.
        if ( DeviceInfo.getAndroidSdkVersion() >= 23 ) {
            if(!hasNetworkStatsPermission(context))
                return SmartConnectStatus.USAGE_PERMISSION_REQUIRED;

            if(!hasPhoneStatePermission(context))
                return SmartConnectStatus.PHONE_STATE_PERMISSION_REQUIRED;
        }

        return SmartConnectStatus.ENABLED;
    }

    /**
     * Check to see if usage statistics permission is granted.
     * Available only on devices running API 23 or greater
     * @param context Application context.
     * @return true if the usage statistic read permission is granted.
     */
    public boolean hasNetworkStatsPermission(Context context) {

        boolean bHasPermission = false;

            if (DeviceInfo.getAndroidSdkVersion() >= 23) {

                AppOpsManager appOps = (AppOpsManager)
                        context.getSystemService(Context.APP_OPS_SERVICE);

                int mode;

                mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());
                // MODE_ALLOWED grants access. MODE_DEFAULT falls back to the PACKAGE_USAGE_STATS
                // grant check. Any other mode returns false.
                if ( mode == AppOpsManager.MODE_ALLOWED ) {
                    bHasPermission = true;
                } else if (mode == AppOpsManager.MODE_DEFAULT) {
                    if ( context.checkCallingOrSelfPermission(
                            Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED)
                        bHasPermission = true;
                }

            }
        return bHasPermission;
    }

    /**
     * Check if the app has the phone state permission.
     * @param context The current context.
     * @return Boolean flag indicating permission state.
     */
    public boolean hasPhoneStatePermission(Context context) {
        int permissionCheck = PackageManager.PERMISSION_GRANTED;

        // This branches on the app's target SDK, not the device SDK.
        if(AppUtil.getTargetVersion(context) >= 23) {
            permissionCheck = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        } else {
            permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE);
        }

        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }
}
