/*
 * Keeps analytics counters and text values in a private SharedPreferences file and turns them into
 * one JSON string for reporting. Every read or write opens the same file by name, and every write
 * commits synchronously before the method returns. Besides the stored values, the reporter holds
 * in-memory maps registered under a prefix, starting with the validation map under "val"; getJSON
 * merges these in as prefix_key fields, and clear empties both the file and the maps. A key should
 * be used either as a long or as a string, because the typed getters do not convert between the
 * two.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsReporter {
	public static final String RPT_MODE = "mode";
	public static final String RPT_SECONDS_SINCE_LAST_REPORT = "rdiff";
	public static final String RPT_TRIGGER_POWER = "rctpwr";
	public static final String RPT_TRIGGER_ENTERPRISE = "rctent";
	public static final String RPT_TRIGGER_LOW_SIGNAL_4G = "rctls4";
	public static final String RPT_TRIGGER_LOW_SIGNAL_3G = "rctls3";
	public static final String RPT_TRIGGER_ROAMING = "rctrmg";
	public static final String RPT_TRIGGER_USER_ACTIVITY = "rctua";
	public static final String RPT_TRIGGER_LOCATION = "rctloc";
	public static final String RPT_TRIGGER_NO_COVERAGE = "rctcvg";
	public static final String RPT_CONNECTS_POWER = "rccpwr";
	public static final String RPT_CONNECTS_LOW_SIGNAL = "rcclsg";
	public static final String RPT_CONNECTS_ROAMING = "rccrmg";
	public static final String RPT_CONNECTS_USER_ACTIVITY = "rccua";
	public static final String RPT_CONNECTS_LOCATION = "rccloc";
	public static final String RPT_CONNECTS_NO_COVERAGE = "rcccvg";
	public static final String RPT_TRIGGER_DISABLE_POWER = "rcdpwr";
	public static final String RPT_TRIGGER_DISABLE_ROAMING = "rcdrmg";
	public static final String RPT_TRIGGER_DISABLE_USER_ACTIVITY = "rcdua";
	public static final String RPT_TRIGGER_DISABLE_LOCATION = "rcdloc";
	public static final String RPT_TRIGGER_DISABLE_NO_COVERAGE = "rcdcvg";
	public static final String RPT_TRIGGER_DISABLE_LOW_SIGNAL_4G = "rcdls4";
	public static final String RPT_TRIGGER_DISABLE_LOW_SIGNAL_3G = "rcdls3";
	public static final String RPT_TRIGGER_DISABLE_ENTERPRISE = "rcdent";
	public static final String RPT_WIFI_OPEN_CONNECTION_COUNT = "sroct";
	public static final String RPT_WIFI_SECURE_CONNECTION_COUNT = "srsct";
	public static final String RPT_HND_CONNECTIONS_COUNT = "ndccnt";
	public static final String RPT_HND_NOTIFICATIONS_SHOWN = "ndnts";
	public static final String RPT_HND_NOTIFICATIONS_TAPPED = "ndntt";
	public static final String RPT_HND_NOTIFICATIONS_YES = "ndnty";
	public static final String RPT_HND_NOTIFICATIONS_NO = "ndntn";
	public static final String RPT_HND_NOTIFICATIONS_LATER = "ndntl";
	public static final String RPT_WIFI_OPEN_RX = "srorx";
	public static final String RPT_WIFI_OPEN_TX = "srotx";
	public static final String RPT_WIFI_SECURE_RX = "srsrx";
	public static final String RPT_WIFI_SECURE_TX = "srstx";
	public static final String RPT_MOB_RX = "srmurx";
	public static final String RPT_MOB_TX = "srmutx";
	public static final String RPT_3G_RX = "srm3rx";
	public static final String RPT_3G_TX = "srm3tx";
	public static final String RPT_4G_RX = "srm4rx";
	public static final String RPT_4G_TX = "srm4tx";
	public static final String RPT_CONNECTION_HISTORY_CAPACITY = "hscap";
	public static final String RPT_CONNECTION_HISTORY_SECURE_CAPACITY = "hsscap";
	public static final String RPT_WIFI_USER_ENABLE_COUNT = "rcuect";
	public static final String RPT_WIFI_USER_DISABLE_COUNT = "rcudct";
	public static final String RPT_TOS_EVENT = "tos";
	/**
	 * Key of the comma-terminated list that settingPressed maintains, holding one "+name," or
	 * "-name," entry per setting.
	 */
	public static final String RPT_SETTINGS = "settings";
	public static final String RPT_CONNECTION_PREFERENCE = "cpref";
	public static final String RPT_QOS_TEST_COUNT_WIFI = "qosw";
	public static final String RPT_QOS_TEST_COUNT_MOBILE ="qosm";
	public static final String RPT_LTE_MINS_NONE = "ltemn";
	public static final String RPT_LTE_MINS_BASIC = "ltemb";
	public static final String RPT_LTE_MINS_DECENT = "ltemd";
	public static final String RPT_LTE_MINS_GOOD = "ltemg";
	
	public static final String RPT_ANDROID_VERSION = "android";
	
	/**
	 * File name every method passes to getSharedPreferences; changing it leaves previously stored
	 * values behind in the old file.
	 */
	private static final String ANALYTICS_BUNDLE = "hotspotanalytics";
	private static final String TAG = "HotspotAnalyticsReporter";

	public AnalyticsReporter(Context context) {
		super();
		mContext = context;
		mExtendedAnalytics = new HashMap<String, Map>();
		// The map is stored by reference, so entries added to it later still appear in getJSON,
		// and clear() empties that same map object.
		extendAnalytics("val", Validation.getValidationMap());
	}

	/**
	 * Field initializers run before the constructor body even though they are written after it, so
	 * these nulls do not overwrite the constructor's assignments.
	 */
	private JSONObject mJson = null;
	private Context mContext = null;
	private Map<String,Map> mExtendedAnalytics = null;

	/**
	 * Appends to the stored string, treating a missing key as empty, and returns the whole new
	 * value; calling it on a key stored as a long throws ClassCastException from getString.
	 */
	public String appendValue(String key, String value) {
		SharedPreferences prefs = mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String v = prefs.getString(key, "");
		v += value;

		editor.putString(key, v);
		editor.commit();

		return v;
	}

	/**
	 * Registered maps are emptied but stay registered, so values added to them afterwards are
	 * reported again.
	 */
	public void clear() {
		SharedPreferences prefs = mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		// extended analytics clear
		for (Map.Entry<String,Map> entry : mExtendedAnalytics.entrySet()) {
			entry.getValue().clear();
		}
	}
	
	/**
	 * Registering the same prefix again replaces the earlier map.
	 */
	public void extendAnalytics(String prefix, Map map) {
		mExtendedAnalytics.put(prefix, map);
	}

	/**
	 * If any JSONObject.put call throws, the method returns null rather than a partial string.
	 */
	public String getJSON() {
		SharedPreferences prefs = mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
		Map<String,?> map = prefs.getAll();
		JSONObject json = new JSONObject();
		String s = null;

		try {
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				json.put(entry.getKey(), entry.getValue());
			}
			// extended analytics
			for (Map.Entry<String,Map> entry : mExtendedAnalytics.entrySet()) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) entry.getValue()).entrySet()) {
					json.put(entry.getKey().toString()+"_"+
							e.getKey().toString(),
							e.getValue());
				}
			}
			s = json.toString();
		} catch (JSONException e) {
			// Do nothing
		}

		return s;
	}

	/**
	 * Missing keys read as 0; a key holding a string throws ClassCastException.
	 */
	public long getValue(String key) {
		SharedPreferences prefs = mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
		return prefs.getLong(key, 0);
	}

	/**
	 * For a missing key this stores and returns 1.
	 */
	public long incValue(String key) {
		long value = getValue(key);
		value++;
		return setValue(key, value);
	}

	/**
	 * A negative n decrements; for example a stored 5 with n = -2 stores and returns 3.
	 */
	public long incValue(String key, long n) {
		long value = getValue(key);
		value+=n;
		return setValue(key, value);
	}

	/**
	 * Keys already present keep their value and type; all missing keys are written in one commit.
	 */
	public void setToZeroIfNotPresent(String ... keys) {
		SharedPreferences prefs = mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : keys) {
			if (!prefs.contains(key)) {
				editor.putLong(key, 0);
			}
		}
		editor.commit();
	}
	
	/**
	 * Overwrites whatever type the key held, and returns value so the increment methods can pass
	 * it straight back.
	 */
	public long setValue(String key, long value) {
		SharedPreferences prefs = mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
		return value;
	}

	public void settingPressed(String setting, boolean on) {
		SharedPreferences prefs = mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		String s = prefs.getString(RPT_SETTINGS, "");
		
		StringBuilder sb = new StringBuilder(s);
		// The added leading comma lets the first entry match the same comma-sign-name-comma
		// pattern as the rest, and the trailing comma stops partial matches, so setting b does not
		// match "+ab,". For s = "+a,-b," and setting b, the search in ",+a,-b," finds ",-b," at 3;
		// after the increment, 4 is the sign's position in the prefixed text, and 4 - 1 = 3 is the
		// sign's position in s.
		int index = ("," + s).indexOf(",+" + setting + ",");
		if (index == -1) index = ("," + s).indexOf(",-" + setting + ",");
		if (index != -1) index++;
		
		char ch = (on)?('+'):('-');
		
		if (index != -1) {
			assert(index > 0);
			sb.setCharAt(index-1, ch);
		} else {
			// A setting not yet listed is added at the end; for example on = false with setting c
			// turns "+a," into "+a,-c,".
			sb.append(ch);
			sb.append(setting);
			sb.append(",");
		}
		
		editor.putString(RPT_SETTINGS, sb.toString());
		editor.commit();
	}
}
