package com.sollevel.http2;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Tells whether the platform currently holds back this app's network requests: in doze (device idle) mode apps
 * that are not exempt from battery optimisation get no network access.
 */
public final class NetworkRequestGate
{
    private NetworkRequestGate()
    {
    }

    public static boolean areNetworkRequestsBlocked(Context context)
    {
        if (context == null || Build.VERSION.SDK_INT < 23)
            return false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null)
            return false;
        return powerManager.isDeviceIdleMode() && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
