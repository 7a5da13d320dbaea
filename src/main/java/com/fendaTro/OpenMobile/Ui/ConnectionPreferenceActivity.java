/*
 * Builds a preference screen in code rather than from XML. Its two entries each carry an explicit
 * intent that opens a list activity in this app: the favorites list and the excluded-networks
 * list. onCreate sets the title and installs the generated root screen. Tapping an entry launches
 * its intent, so these entries store no preference values of their own.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.lycadigital.lycawifi.R;

/**
 * Preference screen linking to the favorites list and the excluded
 * networks list.
 */
public class ConnectionPreferenceActivity extends SettingsPrefActivity
{
	private static String TAG = "OM.ConnectionPreferenceActivity";
    
    private PreferenceScreen buildPreferenceScreen()
    {
        // Children are added in order, so favorites appears above excluded networks.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        root.addPreference(createFavoritesPreference());
        root.addPreference(createExcludeNetPreference());
        
        return root;
    }
    
    private PreferenceScreen createFavoritesPreference()
    {
        PreferenceScreen favorites = getPreferenceManager().createPreferenceScreen(this);
        
        // setClass fixes the target activity, so the action and package only describe the intent
        // further.
        Intent launchFavList = new Intent();
        launchFavList.setAction(Intent.ACTION_VIEW);
        launchFavList.setPackage(getPackageName());
        launchFavList.setClass(this, FavoriteListActivity.class);
        favorites.setIntent(launchFavList);
        favorites.setTitle(R.string.favorites_list);
        // The summary is read as a string from resources, while the title is passed as a resource
        // id.
        favorites.setSummary(getResources().getString(R.string.conn_pref_love_list_summary));
        
        return favorites;
    }
    
    private PreferenceScreen createExcludeNetPreference()
    {
        PreferenceScreen excludeNet = getPreferenceManager().createPreferenceScreen(this);
        
        // Built the same way as the favorites intent but aimed at ExcludeNetListActivity.
        Intent launchExcludeNetList = new Intent();
        launchExcludeNetList.setAction(Intent.ACTION_VIEW);
        launchExcludeNetList.setPackage(getPackageName());
        launchExcludeNetList.setClass(this, ExcludeNetListActivity.class);
        excludeNet.setIntent(launchExcludeNetList);
        excludeNet.setTitle(R.string.conn_pref_exclude_net_list);
        excludeNet.setSummary(getResources().getString(R.string.excluded_networks_summary));
        
        return excludeNet;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setTitle(R.string.conn_pref);
        
        // Replaces any screen the parent may have set with the one built here.
        setPreferenceScreen(buildPreferenceScreen());
    }
}
