/*
 * Preference screen for VPN settings: applies vpn_fragment_theme to the host activity, then loads
 * the pref_vpn entries.
 */
package com.fendaTro.OpenMobile.Ui.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.lycadigital.lycawifi.R;

public class VpnPrefFragment extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActivity().setTheme(R.style.vpn_fragment_theme);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.pref_vpn);
	}
}
