/*
 * Persists the usage-collection state in one private SharedPreferences file. Cell usage, VPN and
 * speed record lists are stored as JSON arrays, while the last cell record, the last VPN record
 * and the session record are stored as single JSON objects. Session ids, a cellular rating and a
 * heartbeat timestamp are stored as plain values. Every write goes through commit(), so it reaches
 * storage before the method returns. The append methods read the whole stored array, add one item
 * and write the full array back, so a list only shrinks when its clear method removes the key.
 */
package com.sollevel.demeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.demeter.records.CellUsageRecord;
import com.sollevel.demeter.records.SessionRecord;
import com.sollevel.demeter.records.SpeedRecord;
import com.sollevel.demeter.records.VpnRecord;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles reading/writing to and from Shared Preferences 
 */
@SuppressLint("CommitPrefEdits")
class DemeterPrefs
{
	// List of shared preference keys.

	private final static String DEMETER_SHARED_PREF_NAME = "demeter_usage_pref";
	/**
	 * Keys inside that single file, each used by its own save/get/clear methods below. The cell,
	 * VPN and inactive-speed keys hold JSON arrays; the last-record and session-record keys hold
	 * one JSON object each.
	 */
	private final static String DEMETER_CELL_PREF_KEY = "cell_records";
	private final static String DEMETER_VPN_PREF_KEY = "vpn_records";
	private final static String DEMETER_LAST_VPN_RECORD_KEY = "last_vpn_record";
	private final static String DEMETER_SESSION_RECORD_KEY = "session_record";
	private final static String DEMETER_SESSION_ID_KEY = "session_Id";
	private final static String DEMETER_BASE_SESSION_ID_KEY = "base_session_Id";
	private final static String DEMETER_LAST_CELL_RECORD_KEY = "last_cell_record";
	private final static String DEMETER_INACTIVE_SPEED_RECORD_KEY = "inactive_speed_record";
	private final static String DEMETER_INACTIVE_CELLULAR_RATING_KEY = "inactive_cellular_rating";
	private final static String DEMETER_HEARTBEAT_CELL_USAGES_TIMESTAMP_KEY = "heartbeat_cell_usages_timestamp";

	/**
	 * Yields 0 until saveHeartbeatCellTimestamp has stored a value.
	 */
	static long getHeartbeatCellTimestamp(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getLong(DEMETER_HEARTBEAT_CELL_USAGES_TIMESTAMP_KEY, 0);
	}

	/**
	 * Passes the given cell and VPN lists on to SessionRecord.fromJson along with the stored JSON.
	 * Returns null when nothing is stored, when the string is empty, or when parsing throws any
	 * exception; in that last case only the message is logged.
	 */
	static SessionRecord loadSessionRecord(Context context, List<CellUsageRecord> cellRecords, List<VpnRecord> currentVpnRecords)
	{
		SessionRecord sessionRecord = null;

		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);

		String jsonString = prefs.getString(DEMETER_SESSION_RECORD_KEY, null);

		if (!StringUtil2.isNullOrEmpty(jsonString))
		{
			try
			{
				sessionRecord = SessionRecord.fromJson(new JSONObject(jsonString), cellRecords, currentVpnRecords);
			}
			catch (Exception e)
			{
				ActivationLog.e("OM.DemeterPrefs", e.getMessage());
			}
		}

		return sessionRecord;
	}

	static void saveInactiveCellularRating(final Context context, final int cellularRating)
	{
		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(DEMETER_INACTIVE_CELLULAR_RATING_KEY, cellularRating);
		editor.commit();
	}

	static void saveHeartbeatCellTimestamp(Context context, long timestamp)
	{
		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(DEMETER_HEARTBEAT_CELL_USAGES_TIMESTAMP_KEY, timestamp);
		editor.commit();
	}

	/**
	 * Replaces any earlier session record; sessionRecord must be non-null because its JSON is read
	 * without a check.
	 */
	static void saveSessionRecord(Context context, SessionRecord sessionRecord)
	{
		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DEMETER_SESSION_RECORD_KEY, sessionRecord.getJSONObject().toString());
		editor.commit();
	}

	/**
	 * Read-modify-write of the whole list: loads every stored cell record, adds the new one at the
	 * end and writes the full array back. If the stored array failed to parse, getCellRecords
	 * gives null and the list starts empty, so the stored text is replaced by an array holding
	 * only the new record.
	 */
	static void appendCellRecord(Context context, CellUsageRecord createCellUsageRecords)
	{
		List<CellUsageRecord> items = getCellRecords(context);
		if (items == null)
			items = new ArrayList<CellUsageRecord>();

		items.add(createCellUsageRecords);
		JSONArray array = new JSONArray();
		for (CellUsageRecord result : items)
		{
			JSONObject jsonObject = result.getJSONObject();
			// Records that produce no JSON are left out, so the saved array can be shorter than
			// the in-memory list.
			if (jsonObject != null)
				array.put(jsonObject);
		}

		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DEMETER_CELL_PREF_KEY, array.toString());
		editor.commit();
	}

	/**
	 * Both ids go through one editor and one commit, so they are written together.
	 */
	static void saveSessionIds(Context context, String sessionId, String baseId)
	{
		final SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME,
				Context.MODE_PRIVATE);

		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(DEMETER_BASE_SESSION_ID_KEY, baseId);
		editor.putString(DEMETER_SESSION_ID_KEY, sessionId);
		editor.commit();
	}

	/**
	 * A null list writes nothing and keeps any earlier value, while an empty list stores "[]". The
	 * new array replaces the previous one rather than extending it.
	 */
	static void saveInactiveSpeedRecords(Context context, List<SpeedRecord> speedRecords)
	{
		if (speedRecords != null)
		{
			JSONArray array = new JSONArray();
			for (SpeedRecord result : speedRecords)
			{
				JSONObject jsonObject = result.getJSONObject();
				if (jsonObject != null)
					array.put(jsonObject);
			}

			final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(DEMETER_INACTIVE_SPEED_RECORD_KEY, array.toString());
			editor.commit();
		}
	}

	/**
	 * Same read-add-write cycle as appendCellRecord, on the VPN array key; the record comes before
	 * the context in the argument order.
	 */
	static void appendVpnRecord(VpnRecord vpnRecord, Context context)
	{
		List<VpnRecord> items = getVpnRecords(context);
		if (items == null)
			items = new ArrayList<VpnRecord>();

		items.add(vpnRecord);
		JSONArray array = new JSONArray();
		for (VpnRecord result : items)
		{
			JSONObject jsonObject = result.getJSONObject();
			array.put(jsonObject);
		}

		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DEMETER_VPN_PREF_KEY, array.toString());
		editor.commit();
	}

	/**
	 * A missing key falls back to "[]", so an absent list is parsed as an empty array instead of
	 * giving null. Null comes back only when a JSONException is thrown while parsing, and that
	 * exception is logged.
	 */
	static List<CellUsageRecord> getCellRecords(Context context)
	{
		List<CellUsageRecord> items = null;

		final SharedPreferences pref = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);

		String jsonArrayString = pref.getString(DEMETER_CELL_PREF_KEY, "[]");

		try
		{
			JSONArray array = new JSONArray(jsonArrayString);
			items = CellUsageRecord.fromJson(array);
		}
		catch (JSONException e)
		{
			ActivationLog.e("OM.DemeterPrefs", e.getMessage());
		}

		return items;
	}

	/**
	 * Does nothing when the record is null or yields no JSON, so the previously stored last record
	 * stays.
	 */
	static void saveLastCellRecord(Context context, CellUsageRecord record)
	{
		if (record != null)
		{
			JSONObject jsonObject = record.getJSONObject();
			if (jsonObject != null)
			{
				final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(DEMETER_LAST_CELL_RECORD_KEY, jsonObject.toString());
				editor.commit();
			}
		}
	}

	/**
	 * Replaces the stored last VPN record; vpnRecord must be non-null.
	 */
	static void saveLastVpnRecord(VpnRecord vpnRecord, Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DEMETER_LAST_VPN_RECORD_KEY, vpnRecord.getJSONObject().toString());
		editor.commit();
	}

	/**
	 * After removal, getCellRecords falls back to the "[]" default again.
	 */
	static void clearCellRecords(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().remove(DEMETER_CELL_PREF_KEY).commit();
	}

	/**
	 * Null when no last record is stored or the stored string is empty; otherwise CellUsageRecord
	 * parses the string itself.
	 */
	static CellUsageRecord getLastCellRecord(Context context)
	{
		CellUsageRecord record = null;

		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		String jsonString = prefs.getString(DEMETER_LAST_CELL_RECORD_KEY, null);
		if (!StringUtil2.isNullOrEmpty(jsonString))
			record = CellUsageRecord.fromJson(jsonString);

		return record;
	}

	static void clearLastCellRecord(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().remove(DEMETER_LAST_CELL_RECORD_KEY).commit();
	}

	static List<VpnRecord> getVpnRecords(Context context)
	{
		List<VpnRecord> vpnRecords = null;

		final SharedPreferences pref = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		String jsonArrayString = pref.getString(DEMETER_VPN_PREF_KEY, "[]");
		try
		{
			JSONArray array = new JSONArray(jsonArrayString);

			vpnRecords = VpnRecord.fromJson(array);
		}
		catch (JSONException e)
		{
			ActivationLog.e("OM.DemeterPrefs", e.getMessage());
		}

		return vpnRecords;
	}

	static void clearVpnRecords(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().remove(DEMETER_VPN_PREF_KEY).commit();
	}

	/**
	 * Same rules as getLastCellRecord, applied to the last VPN record key.
	 */
	static VpnRecord getLastVpnRecord(Context context)
	{
		VpnRecord record = null;

		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		String jsonString = prefs.getString(DEMETER_LAST_VPN_RECORD_KEY, null);
		if (!StringUtil2.isNullOrEmpty(jsonString))
			record = VpnRecord.fromJson(jsonString);

		return record;
	}

	static void clearLastVpnRecord(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().remove(DEMETER_LAST_VPN_RECORD_KEY).commit();
	}

	static void clearSessionRecord(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().remove(DEMETER_SESSION_RECORD_KEY).commit();
	}

	/**
	 * Removes the two ids with two separate commits, so each removal reaches storage on its own.
	 */
	static void clearSessionIds(Context context)
	{
		final SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME,
				Context.MODE_PRIVATE);

		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(DEMETER_SESSION_ID_KEY).commit();
		editor.remove(DEMETER_BASE_SESSION_ID_KEY).commit();
	}

	/**
	 * Null when no id was saved or after clearSessionIds.
	 */
	static String getSessionId(Context context)
	{
		String baseId = null;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME,
				Context.MODE_PRIVATE);

		baseId = sharedPreferences.getString(DEMETER_SESSION_ID_KEY, null);

		return baseId;
	}

	static String getBaseSessionId(Context context)
	{
		String baseId = null;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME,
				Context.MODE_PRIVATE);

		baseId = sharedPreferences.getString(DEMETER_BASE_SESSION_ID_KEY, null);

		return baseId;
	}

	/**
	 * Same parsing rules as getCellRecords: a missing key reads as an empty array, and null comes
	 * back only on a JSONException.
	 */
	static List<SpeedRecord> getInactiveSpeedRecords(Context context)
	{
		List<SpeedRecord> items = null;

		final SharedPreferences pref = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);

		String jsonArrayString = pref.getString(DEMETER_INACTIVE_SPEED_RECORD_KEY, "[]");

		try
		{
			JSONArray array = new JSONArray(jsonArrayString);
			items = SpeedRecord.fromJson(array);
		}
		catch (JSONException e)
		{
			ActivationLog.e("OM.DemeterPrefs", e.getMessage());
		}

		return items;
	}

	static void clearInactiveSpeedRecords(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().remove(DEMETER_INACTIVE_SPEED_RECORD_KEY).commit();
	}

	/**
	 * -1 means no rating is stored, for example before saveInactiveCellularRating or after
	 * clearInactiveCellularRating.
	 */
	static int getInactiveCellularRating(final Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(DEMETER_INACTIVE_CELLULAR_RATING_KEY, -1);
	}

	static void clearInactiveCellularRating(final Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(DEMETER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().remove(DEMETER_INACTIVE_CELLULAR_RATING_KEY).commit();
	}

}
