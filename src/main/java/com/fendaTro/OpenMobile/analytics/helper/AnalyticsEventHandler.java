/*
 * Turns app events into analytics calls on one ClientTracker. handleEvent picks a private handler
 * by the event's runtime type, and each handler sends one of these: an event built from a
 * lowercase category, an action and a label; a screen view; an activity start or stop; or a custom
 * dimension. The Context is used only to read the user's preference flags, which buildCustomParams
 * packs into one string for the user-preferences dimension. One shared instance is created on the
 * first getInstance call and keeps that call's context and tracker. Events of any other type are
 * dropped without a call to the tracker.
 */
package com.fendaTro.OpenMobile.analytics.helper;

import android.content.Context;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.constants.CustomDimension;
import com.sollevel.analytics.constants.EventCategory;
import com.sollevel.analytics.util.AnalyticsUtils;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMActivityEvent;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMButtonTappedEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.events.OMTakeATourViewedEvent;
import com.sollevel.events.OMVisibleWifiNetworksEvent;
import com.sollevel.util.OmLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Analytics helper class to handle all the OMEvents as they arize
 */
public class AnalyticsEventHandler {

	/**
	 * Used only to look up UserPreferences when building the custom-parameter string.
	 */
	private Context appContext;
	private ClientTracker analyticsSender;
	/**
	 * Set by the first getInstance call and never replaced afterwards.
	 */
	private static AnalyticsEventHandler instance;

	private AnalyticsEventHandler(Context context, ClientTracker analyticsSender) {
		appContext = context;
		this.analyticsSender = analyticsSender;
	}

	/**
	 * Creates the custom parameters string with settings in the App
	 * 
	 */
	private String buildCustomParams() {
		// All three flags are read from saved preferences on each call, so the string reflects the
		// stored settings at the moment the event is handled.
		boolean isHSOfflineDataOn = UserPreferences.getInstance(appContext).isHotspotOfflineDataOn();
		boolean isNotificationOn = UserPreferences.getInstance(appContext).isAllNotificationsEnabled();
        boolean isAutoConnectOn = UserPreferences.getInstance(appContext).isAutoconnect();

		// Each flag becomes "1" or "0". For example, autoconnect on, offline data off and
		// notifications on give aut=1, hsf=0, ntf=1 before AnalyticsUtils formats the map.
		Map<String, String> customParams = new HashMap<String, String>();
        customParams.put("aut", isAutoConnectOn ? "1" : "0");
		customParams.put("hsf", isHSOfflineDataOn ? "1" : "0");
		customParams.put("ntf", isNotificationOn ? "1" : "0");
		return AnalyticsUtils.getCustomParam(customParams);
	}

	/**
	 * Map the view pager index into page title for analytics
	 * 
	 */

	private String getPageTitle(int viewPagerIndex) {
		// Only indexes 1 to 5 have titles. Any other index, including 0, leaves the title null,
		// and that null is passed to sendScreenView unchanged.
		String title = null;
		switch (viewPagerIndex) {
		case 1:
			title = "What is iPass";
			break;
		case 2:
			title = "Why iPass";
			break;
		case 3:
			title = "Get Started";
			break;
		case 4:
			title = "How To Connect";
			break;
		case 5:
			title = "Need More Help";
			break;
		default:
			break;
		}
		return title;
	}

	/**
	 * OMActivityEvent is a start/stop activity event and is processed here. If
	 * its start - we call the sendActivityStart else its activity stop
	 * 
	 */
	private void handleActivityEvent(OMActivityEvent event) {
		// Every event that is not a start is sent as a stop. There is no third outcome.
		if (event.isStart()) {
			analyticsSender.sendActivityStart(event.getActivity());
		} else {
			analyticsSender.sendActivityStop(event.getActivity());
		}
	}

	/**
	 * Handles OMButtonTapped events to log Analytics events
	 */

	private void handleButtonTapped(OMButtonTappedEvent event) {
		OMButtonTappedEvent.ButtonEventType buttonEventType = event.getButtonTapped();
		// The label is the button enum name lowercased, so renaming an enum constant changes the
		// label that is reported. The value is fixed at 1, so each tap counts once.
		String category = EventCategory.UI_ACTION.toString().toLowerCase();
		String action = "btn_tapped";
		String label = buttonEventType.toString().toLowerCase();
		long value = 1;

		OmLogger.debug("ButtonTappedAnalyitcHelper", "sending Button tapped = ", label);
		analyticsSender.sendEvent(category, action, label, value);
	}

	/**
	 * 
	 * Handles OMPreferenceCheck Event by sending analytics event
	 */
	private void handlePreferenceChecked(OMPreferenceCheckedEvent event) {
		OMPreferenceCheckedEvent.PreferenceType preferenceType = event.getPreferenceType();
		boolean isPrefChecked = event.isEnabled();

		OmLogger.debug("ButtonTappedAnalyitcHelper", "Preference = ", preferenceType, " isChecked = ", isPrefChecked);
		String category = EventCategory.UI_ACTION.toString().toLowerCase();

		String action = null;
		String label = null;
		String userPreferences = null;

		// AUTO_CONNECT and NOTIFICATIONS send a pref_checked event with a label such as
		// autoconnect_on or notification_off, then the full preference string.
		// BATTERY_OPTIMIZATION_WHITELIST sends only its own dimension, "ignored" when enabled and
		// "denied" otherwise. Any other type sends only the preference string, with no event.
		switch (preferenceType) {
		case AUTO_CONNECT:
			action = "pref_checked";
			label = "autoconnect_" + (isPrefChecked ? "on" : "off");
			analyticsSender.sendEvent(category, action, label, 1L);
			// Built after the event is sent, from saved preferences rather than from
			// event.isEnabled(). The dimension therefore matches the event only if the new value
			// was already stored.
			userPreferences = buildCustomParams();
			OmLogger.debug("ButtonTappedAnalyitcHelper", "Sending USER_PREFERENCES analytics");
			analyticsSender.sendCustomDimension(CustomDimension.User_Preferences.index(), userPreferences);
			break;
		case NOTIFICATIONS:
			action = "pref_checked";
			label = "notification_" + (isPrefChecked ? "on" : "off");
			analyticsSender.sendEvent(category, action, label, 1L);
			userPreferences = buildCustomParams();
			OmLogger.debug("ButtonTappedAnalyitcHelper", "Sending USER_PREFERENCES analytics");
			analyticsSender.sendCustomDimension(CustomDimension.User_Preferences.index(), userPreferences);
			break;
		case BATTERY_OPTIMIZATION_WHITELIST:
			label = event.isEnabled() ? "ignored" : "denied";
			analyticsSender.sendCustomDimension(CustomDimension.IGNORE_BATTERY_OPTIMIZATIONS.index(), label);
			break;
		default:
			userPreferences = buildCustomParams();
			OmLogger.debug("ButtonTappedAnalyitcHelper", "Sending USER_PREFERENCES analytics");
			analyticsSender.sendCustomDimension(CustomDimension.User_Preferences.index(), userPreferences);
			break;
		}
	}

	/**
	 * Handles the OMTakeATourEvent and logs the current page viewAnalytics
	 */

	private void handleTakeATourViewed(OMTakeATourViewedEvent event) {
		// The page index goes through getPageTitle, so page 3 is reported as "Get Started" and an
		// unknown index as a null screen name.
		int viewPagerIndex = event.getPageViewed();
		String pageTitle = getPageTitle(viewPagerIndex);
		analyticsSender.sendScreenView(pageTitle);
	}

	private void handleVisibleWifiNetworks(OMVisibleWifiNetworksEvent event) {
		List<WifiNetwork> visibleNetworks = event.getListOfNetworks();
		long numIpassNetworks = 0;
		// Counts networks flagged as directory networks. The ternary pre-increments the counter
		// and assigns it back, so each match adds exactly one.
		for (WifiNetwork network : visibleNetworks) {
			numIpassNetworks = network.isDirectoryNetwork() ? ++numIpassNetworks : numIpassNetworks;
		}

		OmLogger.debug("ButtonTappedAnalyitcHelper", "Sending Visible networks analytics");
		OmLogger.debug("ButtonTappedAnalyitcHelper", "Num of networks = ", visibleNetworks.size(),
				" Num of iPass Networks = ", numIpassNetworks);

		String category = EventCategory.CONNECTION.toString().toLowerCase();
		String action = "visibleiPassNetworks";
		// The count travels in the label as text. For example, 3 directory networks out of 10
		// visible give label "3" with value 1, and the total of 10 is only logged.
		String label = String.valueOf(numIpassNetworks);
		long value = 1;
		analyticsSender.sendEvent(category, action, label, value);
	}

	public static AnalyticsEventHandler getInstance(Context context, ClientTracker analyticsSender) {
		// Later calls return the first instance and ignore their own context and tracker
		// arguments.
		if (instance == null)
			instance = new AnalyticsEventHandler(context, analyticsSender);

		return instance;
	}

	/**
	 * All the incoming OMEvents are handled here by type
	 */

	public void handleEvent(OMEvent event) {
		// Checks run in this order and the first match wins, so a subtype of an earlier type never
		// reaches a later branch. Opt-out events go straight to the tracker, and unmatched types
		// do nothing.
		if (event instanceof OMButtonTappedEvent)
			handleButtonTapped((OMButtonTappedEvent) event);
		else if (event instanceof OMVisibleWifiNetworksEvent)
			handleVisibleWifiNetworks((OMVisibleWifiNetworksEvent) event);
		else if (event instanceof OMTakeATourViewedEvent)
			handleTakeATourViewed((OMTakeATourViewedEvent) event);
		else if (event instanceof OMPreferenceCheckedEvent)
			handlePreferenceChecked((OMPreferenceCheckedEvent) event);
		else if (event instanceof OMActivityEvent)
			handleActivityEvent((OMActivityEvent) event);
		else if (event instanceof OMAppOptOutEvent)
			analyticsSender.setAppOptOut(((OMAppOptOutEvent)event).getAppOptOut());
	}
}
