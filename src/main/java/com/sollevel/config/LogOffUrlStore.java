package com.sollevel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LogOffUrlStore
{
    /**
     * Static, so all instances share it. load() must run before add, getLogOffUrl or toString,
     * which otherwise throw NullPointerException.
     */
    private static SharedPreferences prefs = null;

    /**
     * Adds or updates a Logoff Url for a given ssid
     * 
     * @param aSsid the network ssid
     * @param aLogOffUrl the logoff url for that ssid
     */
    public void add(final String aSsid, final String aLogOffUrl)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // The key is the SSID plus ".logoff", so "Cafe" becomes "Cafe.logoff".
        editor.putString(aSsid + ".logoff", aLogOffUrl);
        // commit() writes synchronously, and its success result is ignored.
        editor.commit();
    }

    /**
     * Reads the logoff url of a given ssid
     * 
     * @return the logoff url
     */
    public String getLogOffUrl(String aSsid)
    {
        // Empty string when no URL was stored for the SSID.
        return prefs.getString(aSsid + ".logoff", "");
    }

    /**
     * Loads the default shared preferences that hold the logoff urls.
     */
    public void load(final Context aContext)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
    }

    @Override
    public String toString()
    {
        // Lists every entry in the default preferences, not only the logoff URLs.
        return prefs.getAll().toString();
    }
}
