/*
 * Stores small device settings in Android SharedPreferences. Static helpers read and write a
 * device id in the "hotspot" file, while a lazily created singleton wraps the "DsPref" file for a
 * UUID, a registration flag and a first-connection flag. Every write uses commit, so the value is
 * stored before the method returns.
 */
package com.sollevel.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.util.OmLogger;

public class DsPrefs
{
    private static DsPrefs instance = null;

    /**
     * Synchronized so that concurrent first calls create one instance; only the Context from the
     * first call is used, and later Contexts are ignored.
     */
    public static synchronized DsPrefs getInstance(Context c)
    {
        if (DsPrefs.instance == null)
        {
            DsPrefs.instance = new DsPrefs(c);
        }

        return DsPrefs.instance;
    }
    
    /***
     * Read device-id saved in the preferences.
     * @param c
     * @return device id
     */
    public static String getPrefDeviceId(Context c)
    {
        String ret = null;
        //read the preference from the "hotspot" file, key = "device-id"
        SharedPreferences prefs = c.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        ret = prefs.getString("device-id", null);

        return ret;
    }

    /**
     * True only for a stored id that is non-null and not equal, ignoring case, to
     * "02:00:00:00:00:00"; a null id is also logged.
     */
    public static boolean isValidDeviceId(Context c)
    {
        boolean ret = false;
        String deviceId = getPrefDeviceId(c);
        if (deviceId == null)
        {
            OmLogger.info(DS_PREF_LOG_TAG, "device id is null");
        }
        else if (!deviceId.equalsIgnoreCase("02:00:00:00:00:00")) 
        {
            ret = true;
        }
        
        return ret;
    }
    
    //write the given device id to the preferences
    public static void setPrefDeviceId(Context c, String deviceId)
    {
        SharedPreferences prefs = c.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("device-id", deviceId);
        editor.commit();
    }

    private static final String DS_PREF_LOG_TAG = "DsPref";

    private SharedPreferences prefs;

    private DsPrefs(Context c)
    {
        // Opened once here; the getters, the setters and clearDsPref all use this same file.
        prefs = c.getSharedPreferences("DsPref", Context.MODE_PRIVATE);
    }

    /**
     * Clears only the DsPref file; the device id in the hotspot file is left as it is.
     */
    public void clearDsPref()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear(); // remove all
        editor.commit();
    }

    public String getUuid()
    {
        // Returns an empty string, not null, until setUUID stores a value.
        return prefs.getString("ixvirio_uuid", "");
    }

    public boolean isDsFirstConnection()
    {
        // Returns true until setFirstConnectionDone runs, and true again after clearDsPref.
        return prefs.getBoolean("first_connection", true);
    }

    public boolean isDsRegistered()
    {
        return prefs.getBoolean("ixvirio_registered", false);
    }

    public void setDsRegistered(boolean reg)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ixvirio_registered", reg);
        editor.commit();
    }

    public void setFirstConnectionDone()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("first_connection", false);
        editor.commit();
    }

    public void setUUID(String uuid)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ixvirio_uuid", uuid);
        editor.commit();
    }
}
