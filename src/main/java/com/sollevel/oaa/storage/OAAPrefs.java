package com.sollevel.oaa.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sollevel.config.UserPreferences;

/**
 * Stores the OAA sessions & Auth Records on the shared preference in the Cilent
 */
public class OAAPrefs {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("oaa_pref", Context.MODE_PRIVATE);
    }

    /**
     * Clears the stored OAA record from shared preference.
     */
    public static void clearOAAPrefs(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Get the stored OAA record from shared preference.
     */
    public static String getRecord(Context context) {
        return getPrefs(context).getString("oaa_record", "");
    }

    public static String getSessionStartData(Context context) {
        return getPrefs(context).getString("oaa_session_start", "{}");
    }

    /**
     * Stores the OAA record on shared preference.
     * To save session record, caching password is mandatory w/o which session record is not saved
     */
    public static boolean setRecord(Context context, String record) {
        UserPreferences pref = UserPreferences.getInstance(context);
        if (!pref.isAutoAssignedCredentials() && !pref.getRememberpwd()) {
            Log.e("SMC.OAAPref", "Session saving failed since the password caching is disabled");
            return false;
        }

        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putString("oaa_record", record);
        edit.apply();

        return true;
    }


    public static void setSessionStartData(Context context, String record) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putString("oaa_session_start", record);
        edit.apply();
    }
}
