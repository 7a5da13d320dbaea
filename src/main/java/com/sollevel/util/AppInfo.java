/*
 * Holds one application context in a static field and answers framework questions through it: app
 * version, resource strings, flags and integers, and push registration and acknowledgement URLs
 * from ConfigManager. setcontext must run before any getter, and it also hands the same context to
 * AppVisibilityHelper.
 */
package com.sollevel.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sollevel.AppResources;
import com.sollevel.config.ConfigManager;

/* Generic application information which is required in framework */
public class AppInfo {

    private static Context context;

    public static void setcontext(Context appContext) {
        context = appContext;
        com.sollevel.visibility.AppVisibilityHelper.setContext(appContext);
    }

    /* returns the android app release version */
    public static String getAppVersion() {
        // Stays empty when the package manager cannot find this package, so callers get an empty
        // string rather than an exception.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnf) {
            OmLogger.e("AppVersion", "Name not found");
        }
        return versionName;
    }

    public static String getAmIOnUrl() {
        return context.getResources().getString(AppResources.StringRes.am_i_on_url);
    }

    public static String getAmIOnResponse() {
        return context.getResources().getString(AppResources.StringRes.response_sub_string);
    }

    public static boolean isTablet() {
        return context.getResources().getBoolean(AppResources.BooleanRes.is_tablet);
    }

    /**
     * Each call goes through ConfigManager.getInstance with the stored context and does not cache
     * the URL here.
     */
    public static String getGcmRegistrationUrl() {
        return ConfigManager.getInstance(context).getGcmRegistrationURL();
    }
    
    public static String getGcmAckUrl() {
        return ConfigManager.getInstance(context).getGcmAcknowledgmentURL();
    }

    public static int getMinSignalLevel() {
        return context.getResources().getInteger(AppResources.IntegerRes.min_signal_level);
    }

    public static int getMinAcSignalLevel() {
        return context.getResources().getInteger(AppResources.IntegerRes.min_ac_signal_level);
    }
}
