/*
 * Decides whether the app should show its battery-optimization whitelist status. That happens only
 * when the stored activation state is 2, the device runs Android N or later, and the system does
 * not exempt this package from battery optimization.
 */
package com.fendaTro.OpenMobile.a;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.sollevel.config.ApplicationPrefs;

public class BatteryOptimizationUtil {

    /**
     * Returns whether the app is in the activated state
     */

    private static boolean isActivated(final Context context) {

        return ApplicationPrefs.getInstance(context).getAppActivatedState() == 2;
    }

    public static boolean areBatteryOptimizationIgnored(final Context context) {
        // minimum SDK level to call this function is 23
        boolean result = true;
        // Below API 23, or with a null context, the check is skipped and result stays true, which
        // counts as exempt. A null PowerManager gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context != null) {
            final String packageName = context.getPackageName();
            final PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            result = (pm != null && pm.isIgnoringBatteryOptimizations(
                    packageName));
        }
        return result;
    }

    public static boolean shouldShowWhitelistStatus(final Context context) {
        return (isActivated(context)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                && !areBatteryOptimizationIgnored(context));

    }
}
