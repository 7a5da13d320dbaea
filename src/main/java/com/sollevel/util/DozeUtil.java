/*
 * Reports the device's power states through PowerManager: doze in deep or light idle, screen
 * interactivity and battery saver. Each check is guarded by the API level where its call exists
 * and gives false below it. isStandByMode combines NetworkRequestGate's blocked-request check with
 * isInteractive. All methods are static and keep no state, and most of them log the state they
 * find.
 */
package com.sollevel.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.sollevel.http2.NetworkRequestGate;

import java.lang.reflect.Method;

public class DozeUtil {

    /**
     * Checks for light doze mode through reflection on API level 24 and up.
     *
     * @param pm the power manager to query
     * @return true if the device is in light idle mode
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static boolean isInLightIdleMode(PowerManager pm) {
        
        // isLightDeviceIdleMode is looked up by name at runtime. Any failure, such as the method
        // being absent or a null result on unboxing, is logged and reported as not idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method isLightDeviceIdleMode = pm.getClass().getMethod("isLightDeviceIdleMode");
                Boolean isLightMode = (Boolean) isLightDeviceIdleMode.invoke(pm, (Object[]) null);
                return isLightMode;
            } catch (Exception e) {
                OmLogger.error("Roamly.DozeUtil", "Exception trying to get light idle mode: " + e.toString());
            }
        }
        return false;
    }

    public static boolean isDozing(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // An app exempt from battery optimizations is reported as not dozing even when the
            // device is idle, because this branch skips the idle checks and falls through to
            // false.
            if (pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                OmLogger.info("Roamly.DozeUtil", "DOZE: Ignoring battery optimizations");
            }
            else if (pm.isDeviceIdleMode()) {
                OmLogger.info("Roamly.DozeUtil", "DOZE: In deep idle mode");
                return true;
            }
            else if (isInLightIdleMode(pm)) {
                OmLogger.info("Roamly.DozeUtil", "DOZE: In light idle mode");
                return true;
            }
            else {
                OmLogger.info("Roamly.DozeUtil", "DOZE: Not in idle mode");
            }
        }
        return false;
    }

    /**
     * Returns whether the device is in an interactive state (screen on).
     */
    public static boolean isInteractive(Context context){

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager gives false; isInteractive exists from API 21, and older releases
        // use isScreenOn.
        if (powerManager != null)
        {
            if (Build.VERSION.SDK_INT >= 21) {
                if (powerManager.isInteractive()) {
                    OmLogger.info("Roamly.DozeUtil", "Device is interactive");
                    return true;
                }
            }
            else {
                if (powerManager.isScreenOn()) {
                    OmLogger.info("Roamly.DozeUtil", "Screen is on");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns whether system power saving mode is enabled or not.
     */
    public static boolean isPowerSavingModeEnabled(Context context){

        boolean bStatus = false;

        if (context != null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Below API 21, or with a null context or service, the result stays false.
            if (Build.VERSION.SDK_INT >= 21 && powerManager != null) {
                bStatus = powerManager.isPowerSaveMode();
            }
        }
        return bStatus;
    }


    public static boolean isStandByMode(Context context) {

        // True only on API 23 and up when network requests are blocked and the device is also
        // interactive; otherwise false.
        if (Build.VERSION.SDK_INT >= 23 && NetworkRequestGate.areNetworkRequestsBlocked(context)) {
            return DozeUtil.isInteractive(context);
        } else {
            return false;
        }
    }

}
