/*
 * Keeps UI state in the private "ui_pref" shared preferences: a registration timestamp, whether
 * the user interacted with the whitelist dialog, and the last battery-optimization state. Every
 * method reads the static prefs field, so init must run before any of them, or they hit a null
 * reference.
 */
package com.fendaTro.OpenMobile.a;

import android.content.Context;
import android.content.SharedPreferences;

public class UiPreferences {
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("ui_pref", Context.MODE_PRIVATE);
    }

    public static void setTimestamp(Context context, long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("registration_timestamp", time);
        // apply writes to disk in the background, whereas the whitelist and battery-state setters
        // use commit, which writes before returning.
        editor.apply();
    }

    public static long getTimestamp(Context context) {
        // Returns 0 when no timestamp has been stored.
        return prefs.getLong("registration_timestamp", 0);
    }

    public static synchronized void setUserInteractedWithWhitelistDialog(boolean idValue){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(WHITELISTDIALOG_SHOWN, idValue);
        editor.commit();
    }

    /**
     * @return the last stored state of the App's inclusion in the battery optimization whitelist,
     * or "unknown" if none was stored.
     */
    public static synchronized String getLastBatteryOptimizationState(){

        return prefs.getString(BATTERYSTATE, BATTERYSTATE_UNKNOWN);
    }

    public static synchronized void setBatteryOptimizationState(final String state){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(BATTERYSTATE, state);
        editor.commit();
    }

    private static final String WHITELISTDIALOG_SHOWN = "whitelist_dialog_shown";
    private static final String BATTERYSTATE = "last_battery_optimization_state";

    private static final String BATTERYSTATE_UNKNOWN = "unknown";


}
