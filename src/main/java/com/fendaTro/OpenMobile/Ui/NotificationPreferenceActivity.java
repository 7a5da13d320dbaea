/*
 * Builds a settings screen with two notification switches and a text-only critical alerts note,
 * rebuilt on every resume and then synced from user preferences. The show-all switch drives the
 * show-important switch. While all notifications are on, the important switch is forced on and
 * disabled. When all are off, it is enabled and shows its stored value. Changes are written to
 * user preferences, and turning show-all off also cancels the pending wake-up alert, removes the
 * scan notification and clears the snooze state.
 */
package com.fendaTro.OpenMobile.Ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.ScanNotificationProcessor;
import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.util.OmLogger;

public class NotificationPreferenceActivity extends SettingsPrefActivity 
implements Preference.OnPreferenceChangeListener
{
	private Preference importantNetworksPreference;
	private Preference allNetworksPreference;
	
	/**
	 * Keys under which the two switches are created; onPreferenceChange compares the preference
	 * objects themselves, not these keys.
	 */
	private static String SHOW_IMPORTANT_KEY = "show_important";
	private static String SHOW_ALL_KEY = "show_all";
	
	/**
	 * A row holding only a centered summary text of up to 10 lines, with no title or switch.
	 */
	private class CriticalAlertsPreference extends Preference 
	 {
		 private String summary;
		 
		 CriticalAlertsPreference(Context context, String strSummary) {
				super(context);
				summary = strSummary;
			}
		 
		@Override
		public View getView(View convertView, ViewGroup parent) {
			View v = convertView;

			// A view is built only when none is passed in; a passed view is returned unchanged.
			if (v == null) {
				LinearLayout parentLayout = new LinearLayout(getContext());
				parentLayout.setOrientation(LinearLayout.HORIZONTAL);

				TextView textView = new TextView(getContext());
				textView.setGravity(Gravity.CENTER);
				textView.setMaxLines(10);
				textView.setText(summary);
				textView.setTextColor(getResources().getColor(R.color.help_text_color));
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				parentLayout.addView(textView, layoutParams);
				v = parentLayout;
			}
			return v;
		}
	 }
	 
	private PreferenceScreen createPreferenceScreen()
	{
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);

		//show all networks notification setting
		String title = getString(R.string.notifications_all_title);

		String allNetworksSummary = getString(R.string.notifications_all_summary);
		// The all-networks summary is formatted with the entity name through getSummary before the
		// switch is created.
		String summary = getSummary(allNetworksSummary, 
				getString(com.bramevel.ui.R.string.entity_name));
		allNetworksPreference = createNotificationSwitchPreference(SHOW_ALL_KEY, title, summary);
		allNetworksPreference.setOnPreferenceChangeListener(this);
		root.addPreference(allNetworksPreference);
		
		//only show important networks setting
		title = getString(R.string.notifications_important_title);
		summary = getString(R.string.notifications_important_summary);
		importantNetworksPreference = createNotificationSwitchPreference(SHOW_IMPORTANT_KEY, title, summary);
        importantNetworksPreference.setOnPreferenceChangeListener(this);
		root.addPreference(importantNetworksPreference);
		
		//show critical alerts
		summary = getString(R.string.critical_alerts_summary);
		// The critical alerts row has no change listener and stores nothing.
		root.addPreference(new CriticalAlertsPreference(getApplicationContext(), summary));		
		return root;
	}
	
	@SuppressLint("NewApi")
	private void updateImportantNotificationsState(boolean enable) {
		UserPreferences pref = UserPreferences.getInstance(getApplicationContext());
		boolean toggleState = true;

		if(enable) {
			importantNetworksPreference.setEnabled(false);
			pref.setImportantNotificationsEnableState(toggleState);
		}
		else {
			toggleState = pref.isImportantNotificationsEnabled();	
			importantNetworksPreference.setEnabled(true);
		}
		((SwitchPreference)importantNetworksPreference).setChecked(toggleState);
	}

	@SuppressLint("NewApi")
	private void updateAllNotificationsState() {
		UserPreferences pref = UserPreferences.getInstance(getApplicationContext());
		// Reads the stored show-all value, checks the switch with it, and passes the same value
		// on, so the important switch follows the rules of updateImportantNotificationsState.
		boolean toggleState = pref.isAllNotificationsEnabled();	    			
		((SwitchPreference)allNetworksPreference).setChecked(toggleState);
		updateImportantNotificationsState(toggleState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_network_notifications);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rebuilding the screen here means values changed elsewhere appear whenever the screen
		// returns to the front.
		setPreferenceScreen(createPreferenceScreen());
		updateAllNotificationsState();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		if (preference != null)
		{
			UserPreferences pref;
			// Switch preferences report their new state as a Boolean, so newValue is cast to one.
			Boolean value = (Boolean) newValue;
			pref = UserPreferences.getInstance(App.getContext());
			if (allNetworksPreference.equals(preference)) 
			{
				pref.setAllNotificationsEnableState(value);
				// Turning show-all off also stops pending notification work: the wake-up alert is
				// canceled, any shown scan notification is removed and snooze is cleared.
				if(!value)
				{
					ScanNotificationProcessor.getInstance().cancelWakeupAlert();
					ScanNotificationProcessor.getInstance().removeNotification(getApplicationContext());
					pref.setScanNotificationSnoozeState(false);
				}
				OmLogger.info("OM.NotificationPreferenceActivity", "show all:", value);
				updateImportantNotificationsState(value);
				
				// Only the show-all switch broadcasts a notifications event; the important switch
				// just saves its value.
				OMPreferenceCheckedEvent notificationStateChanged = new OMPreferenceCheckedEvent(OMPreferenceCheckedEvent.PreferenceType.NOTIFICATIONS ,value);
				EventCenter.getInstance().broadcast(notificationStateChanged);			
			}
			else if(importantNetworksPreference.equals(preference)) 
			{
				pref.setImportantNotificationsEnableState(value);
				OmLogger.info("OM.NotificationPreferenceActivity", "show important:", value);
			}
		}
		// Returning true lets the switch keep the state the user chose.
		return true;
	}
}
