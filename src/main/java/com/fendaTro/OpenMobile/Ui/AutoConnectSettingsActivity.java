/*
 * Shows a single auto connect checkbox, sets its initial state from ConfigManager, and writes each
 * change the user makes into UserPreferences.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.lycadigital.lycawifi.R;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;

/**
 * AutoConnectSettingsActivity shows the auto connect preference.
 */
public class AutoConnectSettingsActivity extends PreferenceActivity 
{
	private CheckBoxPreference autoConnectCheckBox; 

	/**
	 * Refreshes check state
	 */
    private void refreshCheckedState()
    {
    	// The displayed state comes from ConfigManager, while user changes are written to
    	// UserPreferences.
    	autoConnectCheckBox.setChecked(ConfigManager.getInstance(getApplicationContext()).isAutoConnect());
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_auto_connect);
		// The key must match a CheckBoxPreference defined in pref_auto_connect; otherwise
		// findPreference returns null and the next line throws NullPointerException.
		autoConnectCheckBox = (CheckBoxPreference)getPreferenceManager().findPreference("autoconnect_checkbox");
		refreshCheckedState();
		
		autoConnectCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			/**
			 * Callback for pre-submission of preference change
			 */
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				boolean autoConnectValue = (Boolean)newValue;
				UserPreferences.getInstance(getApplicationContext()).setAutoconnect(autoConnectValue);
				// Returning true also lets the checkbox store and show the new checked state
				// itself.
				return true;
			}
		});
	}

}
