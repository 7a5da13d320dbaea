/*
 * Models one session and converts it both ways between a record and a JSON object with short keys.
 * fromJson reads the timestamps, base id, optional rating and the nested network, scan, speed,
 * access point, usage, VPN, device and geo parts, handing each part to that record type's
 * fromJson, and passes them to the nested builder. Cell usage and VPN lists given as arguments
 * take the place of those in the JSON. getJSONObject writes the parts back, leaving out null parts
 * and empty lists, in the same shape that fromJson reads.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.jsonlog.activation.ActivationLog;

public class SessionRecord extends BaseRecord
{

	// rating = -1 denotes that no rating was set
	private int rating = -1;

	private NetworkRecord networkRecord;

	private String baseSessionId;

	private List<ScanRecord> scanRecords;

	private List<SpeedRecord> speedRecords;

	private List<CellUsageRecord> cellUsageRecords;

	private WiFiUsageRecord wifiUsageRecord;

	/**
	 * This int defaults to 0 when never set, and getJSONObject always writes it as "dr". fromJson
	 * never reads "dr", so a parsed session carries 0.
	 */
	private int disconnectReason;

	private List<VpnRecord> vpnRecords;

	private DeviceRecord deviceRecord;

	private GeoRecord geoRecord;

	private List<AccessPointRecord> apRecords;

	public static class SessionRecordBuilder extends RecordBuilder
	{
		private NetworkRecord networkRecord;

		private String baseSessionId;

		private List<ScanRecord> scanRecords;

		private List<SpeedRecord> speedRecords;

		/**
		 * Same -1 default as the record's field; fromJson keeps it when "ra" is missing, because
		 * addRating is then never called.
		 */
		private int rating = -1;

		private List<CellUsageRecord> cellUsageRecords;

		private WiFiUsageRecord wifiUsageRecord;

		private List<VpnRecord> vpnRecords;

		private int disconnectReason;

		private DeviceRecord deviceRecord;

		private GeoRecord geoRecord;

		private List<AccessPointRecord> apRecords;

		public SessionRecordBuilder addAPRecords(List<AccessPointRecord> apRecords)
		{
			this.apRecords = apRecords;
			return this;
		}

		public SessionRecordBuilder addBaseSessionId(String baseSessionId)
		{
			this.baseSessionId = baseSessionId;
			return this;
		}

		public SessionRecordBuilder addCellUsageRecord(List<CellUsageRecord> cellUsageRecords)
		{
			this.cellUsageRecords = cellUsageRecords;
			return this;
		}

		public SessionRecordBuilder addDeviceRecord(DeviceRecord deviceRecord)
		{
			this.deviceRecord = deviceRecord;
			return this;
		}

		public SessionRecordBuilder addGeoRecord(GeoRecord geoRecord)
		{
			this.geoRecord = geoRecord;
			return this;
		}

		public SessionRecordBuilder addNetworkRecord(NetworkRecord networkRecord)
		{
			this.networkRecord = networkRecord;
			return this;
		}

		public SessionRecordBuilder addRating(int rating)
		{
			this.rating = rating;
			return this;
		}

		public SessionRecordBuilder addScanRecords(List<ScanRecord> scanRecords)
		{
			this.scanRecords = scanRecords;
			return this;
		}

		public SessionRecordBuilder addSpeedRecords(List<SpeedRecord> speedRecords)
		{
			this.speedRecords = speedRecords;
			return this;
		}

		public SessionRecordBuilder addVpnRecord(List<VpnRecord> vpnRecords)
		{
			this.vpnRecords = vpnRecords;
			return this;
		}

		public SessionRecordBuilder addWiFiDisconnectReason(int disconnectReason)
		{
			this.disconnectReason = disconnectReason;
			return this;
		}

		public SessionRecordBuilder addWiFiUsageRecord(WiFiUsageRecord wifiUsageRecord)
		{
			this.wifiUsageRecord = wifiUsageRecord;
			return this;
		}

		public SessionRecord build()
		{
			return new SessionRecord(this);
		}
	}

	/**
	 * Lists are stored as given, not copied, so the record and whoever passed them to the builder
	 * share the same list objects.
	 */
	private SessionRecord(SessionRecordBuilder builder)
	{
		super(builder);
		this.networkRecord = builder.networkRecord;
		this.baseSessionId = builder.baseSessionId;
		this.scanRecords = builder.scanRecords;
		this.speedRecords = builder.speedRecords;
		this.rating = builder.rating;
		this.cellUsageRecords = builder.cellUsageRecords;
		this.wifiUsageRecord = builder.wifiUsageRecord;
		this.vpnRecords = builder.vpnRecords;
		this.disconnectReason = builder.disconnectReason;
		this.deviceRecord = builder.deviceRecord;
		this.geoRecord = builder.geoRecord;
		this.apRecords = builder.apRecords;
	}

	private static List<SpeedRecord> parseSpeedRecords(JSONArray srsArray)
	{
		// Returns null, not an empty list, for a null or empty array, and getJSONObject treats
		// that as no speeds. An entry that is not an object reaches SpeedRecord.fromJson as null
		// and comes back as a null element.
		List<SpeedRecord> srlist = null;
		if (srsArray != null && srsArray.length() > 0)
		{
			srlist = new ArrayList<SpeedRecord>();
			for (int i = 0; i < srsArray.length(); i++)
			{
				srlist.add(SpeedRecord.fromJson(srsArray.optJSONObject(i)));
			}
		}
		return srlist;
	}

	private static List<ScanRecord> parseScanRecords(JSONArray scansArray)
	{
		// Uses the same null-for-null-or-empty rule as parseSpeedRecords; each entry, object or
		// not, goes to ScanRecord.fromJson as is.
		List<ScanRecord> bsrlist = null;
		if (scansArray != null && scansArray.length() > 0)
		{
			bsrlist = new ArrayList<ScanRecord>();
			for (int i = 0; i < scansArray.length(); i++)
			{
				bsrlist.add(ScanRecord.fromJson(scansArray.optJSONObject(i)));
			}
		}
		return bsrlist;
	}
	
	private static List<AccessPointRecord> parseApRecords(JSONArray apsArray)
	{
		// Uses the same null-for-null-or-empty rule as the scan and speed helpers; each entry goes
		// to AccessPointRecord.fromJson.
		List<AccessPointRecord> apsList = null;
		if (apsArray != null && apsArray.length() > 0)
		{
			apsList = new ArrayList<AccessPointRecord>();
			for(int i=0;i<apsArray.length();i++)
			{
				apsList.add(AccessPointRecord.fromJson(apsArray.optJSONObject(i)));
			}
		}
		return apsList;
	}

	public static SessionRecord fromJson(JSONObject json, List<CellUsageRecord> cellUsageRecords,
										 List<VpnRecord> vpnRecords)
	{
		// The cast assumes the factory hands back a SessionRecordBuilder for this argument; any
		// other builder type throws ClassCastException here.
		SessionRecordBuilder builder = (SessionRecordBuilder) RecordBuilderFactory
			.createBuilder(30);

		// optLong yields 0 for a missing key, so a session without "st" or "et" gets 0 timestamps.
		builder.addStartTimeStamp(json.optLong("st")).addEndTimeStamp(json.optLong("et"));

		// optString returns an empty string for a missing "bsid", so the base id is not null after
		// parsing.
		builder.addBaseSessionId(json.optString("bsid"));
		try
		{
			// getInt throws when "ra" is missing or not a number; the catch then leaves the
			// builder's -1, and getJSONObject omits "ra" for that value.
			builder.addRating(json.getInt("ra"));
		}
		catch (JSONException e)
		{
			// ra is optional
		}
		builder.addNetworkRecord(NetworkRecord.fromJson(json.optJSONObject("net")));

		// scans
		builder.addScanRecords(parseScanRecords(json.optJSONArray("scans")));

		// speed
		builder.addSpeedRecords(parseSpeedRecords(json.optJSONArray("spds")));

		// aps
		builder.addAPRecords(parseApRecords(json.optJSONArray("aps")));
		// usage
		JSONObject usageObject = json.optJSONObject("usg");
		// Without a "usg" object no usage is read from the JSON, but a non-null cellUsageRecords
		// argument is still used.
		if (usageObject != null)
		{
			// wifi usage
			builder.addWiFiUsageRecord(WiFiUsageRecord.fromJson(usageObject
				.optJSONObject("wifiusg")));
			// cell usage
			if(cellUsageRecords == null)
			{
				builder.addCellUsageRecord(CellUsageRecord.fromJson(usageObject.optJSONArray("cellusg")));
			}
		}
		// This runs whether or not "usg" exists, so a caller's list always replaces any cell usage
		// in the JSON. For example, a non-null list with "usg" present gives the JSON's Wi-Fi
		// usage plus the caller's cell usage.
		if(cellUsageRecords != null)
		{
			builder.addCellUsageRecord(cellUsageRecords);
		}
		// vpns
		if(vpnRecords == null || vpnRecords.size() == 0)
		{
			// Reached when the caller gave no VPN list or an empty one. If the JSON has no
			// non-empty "vpns" array either, vpnRecords stays null.
			JSONArray jsonVpns = json.optJSONArray("vpns");
			if (jsonVpns != null && jsonVpns.length() > 0)
			{
				List<VpnRecord> list = new ArrayList<VpnRecord>();
				for (int i = 0; i < jsonVpns.length(); i++)
				{
					JSONObject jsonVpn = jsonVpns.optJSONObject(i);
					// Entries that are not objects are skipped here, unlike in the scan, speed and
					// access point helpers.
					if (jsonVpn != null)
					{
						list.add(VpnRecord.fromJson(jsonVpn));
					}
				}
				builder.addVpnRecord(list);
			}
		}else
		{
			// A non-empty caller list wins, and the JSON "vpns" array is not read at all.
			builder.addVpnRecord(vpnRecords);
		}

		// device
		builder.addDeviceRecord(DeviceRecord.fromJson(json.optJSONObject("dv")));

		builder.addGeoRecord(GeoRecord.fromJson(json.optJSONObject("gp")));

		return builder.build();
	}

	@Override
	public JSONObject getJSONObject()
	{
		// Builds a new object per call, with "st" first and "et" last. A JSONException stops the
		// writing and is logged, and the partly filled object is still returned.
		JSONObject object = new JSONObject();
		try
		{
			object.put("st", super.startTimeStamp);
			if (networkRecord != null)
			{
				object.put("net", networkRecord.getJSONObject());
			}

			object.put("bsid", baseSessionId);

			// scans
			if (scanRecords != null)
			{
				JSONArray scans = new JSONArray();
				for (int i = 0; i < scanRecords.size(); i++)
				{
					scans.put(scanRecords.get(i).getJSONObject());
				}
				// A non-null but empty list gives an empty array, which is dropped, so "scans" is
				// absent just as it is for a null list.
				if (scans.length() > 0)
				{
					object.put("scans", scans);
				}
			}

			// speeds
			if (speedRecords != null)
			{
				JSONArray speeds = new JSONArray();
				for (int i = 0; i < speedRecords.size(); i++)
				{
					speeds.put(speedRecords.get(i).getJSONObject());
				}
				if (speeds.length() > 0)
				{
					object.put("spds", speeds);
				}
			}

			// rating
			if (rating != -1)
			{
				object.put("ra", rating);
			}

			// usage
			if (wifiUsageRecord != null || cellUsageRecords != null)
			{
				// Wraps both usage parts into a UsageRecord so that "usg" has the same
				// "wifiusg"/"cellusg" shape that fromJson reads. The cast assumes the factory
				// returns that builder for this argument.
				UsageRecord.UsageRecordBuilder usageBuilder = (UsageRecord.UsageRecordBuilder) RecordBuilderFactory
					.createBuilder(31);
				if (wifiUsageRecord != null)
				{
					usageBuilder.setWifiUsageRecord(wifiUsageRecord);
				}
				if (cellUsageRecords != null)
				{
					usageBuilder.setCellUsageRecord(cellUsageRecords);
				}
				object.put("usg", usageBuilder.build().getJSONObject());
			}

			// vpns
			if (vpnRecords != null && vpnRecords.size() > 0)
			{
				// An empty list is treated like null, so no "vpns" key is written for it.
				JSONArray vpns = new JSONArray();
				for (VpnRecord vpnRecord : vpnRecords)
				{
					vpns.put(vpnRecord.getJSONObject());
				}
				object.put("vpns", vpns);
			}

			// device
			if (deviceRecord != null)
			{
				object.put("dv", deviceRecord.getJSONObject());
			}

			// geo
			if (geoRecord != null)
			{
				object.put("gp", geoRecord.getJSONObject());
			}

			// aps
			if(apRecords != null && apRecords.size()>0)
			{
				JSONArray aps = new JSONArray();
				for(AccessPointRecord ap:apRecords)
				{
					aps.put(ap.getJSONObject());
				}
				object.put("aps", aps);
			}
			// disconnect reason
			object.put("dr", disconnectReason);
			object.put("et", super.endTimeStamp);

		}
		catch (JSONException e)
		{
			ActivationLog.error("SessionRecord", "JSONException", e.getMessage());
		}

		return object;
	}

}
