/*
 * Holds one speed test result and converts it to and from a JSON object whose keys are listed in
 * the class comment. The result covers mode, test type, status, server URL, latency, packet loss,
 * transfer sizes, times and speeds, media, and optional mobile, network and geo records. fromJson
 * feeds each key into the nested builder, and build() copies the builder's values into the record.
 * Sizes, times and speeds start at -1 and are written only when positive, so values that were not
 * given or did not parse stay out of the output.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.OmLogger;

/**
 * JSON Format : { "m": mode, "tp": test type, "sc": status code, "ur": server URL,
 * "l": latency, "pl": packet loss, "ups": upload size in megabytes, "dss": download size in megabytes, "upt": upload time,
 * "dst": download time, "md": media, "ds": download speed, "up": upload speed }
 */
public class SpeedRecord extends BaseRecord
{

	private final int mode;

	private final int testType;

	private int statusCode;

	private final String serverUrl;

	private final double latency;

	private final int packetLoss;

	final double downloadDataMegaBytes;

	private final long downloadTimeTaken;

	private final double uploadDataMegaBytes;

	private final long uploadTimeTaken;

	private final double uploadSpeed;

	private final double downloadSpeed;

	private final String media;

	private MobileRecord mobileRecord;

	private NetworkRecord networkRecord;

	private GeoRecord geoRecord;

	public static class SpeedRecordBuilder extends RecordBuilder
	{
		private int mode;

		private int testType;

		private int statusCode;

		private String serverUrl;

		private double latency;

		private int packetLoss;

		/**
		 * -1 marks a size, time or speed that was not given. getJSONObject writes these six values
		 * only when they are greater than 0, so both -1 and 0 are left out.
		 */
		private double downloadDataMegaBytes = -1;

		private long downloadTimeTaken = -1;

		private double uploadDataMegaBytes = -1;

		private long uploadTimeTaken = -1;

		private double uploadSpeed = -1;

		private double downloadSpeed = -1;

		private String media;

		private MobileRecord mobileRecord;
		
		private NetworkRecord networkRecord;
		
		private GeoRecord geoRecord;

		public SpeedRecordBuilder addMode(int mode)
		{
			this.mode = mode;
			return this;
		}
		
		public SpeedRecordBuilder addMobileRecord(MobileRecord mobileRecord)
		{
			this.mobileRecord = mobileRecord;
			return this;
		}
		
		public SpeedRecordBuilder addNetworkRecord(NetworkRecord networkRecord)
		{
			this.networkRecord = networkRecord;
			return this;
		}

		public SpeedRecordBuilder addGeoRecord(GeoRecord geoRecord)
		{
			this.geoRecord = geoRecord;
			return this;
		}
		public SpeedRecordBuilder addLatency(double latency)
		{
			this.latency = latency;
			return this;
		}

		public SpeedRecordBuilder addStatusCode(int statusCode)
		{
			this.statusCode = statusCode;
			return this;
		}

		public SpeedRecordBuilder addTestType(int testType)
		{
			this.testType = testType;
			return this;
		}

		public SpeedRecordBuilder addServerURL(String serverUrl)
		{
			this.serverUrl = serverUrl;
			return this;
		}

		public SpeedRecordBuilder addPacketLoss(int packetLoss)
		{
			this.packetLoss = packetLoss;
			return this;
		}

		public SpeedRecordBuilder addUploadDataBytes(double uploadDataBytes)
		{
			// Converts bytes to megabytes: 2,097,152 bytes times 9.53674316e-07 gives about 2.0.
			// This method and addUploadDataMegaBytes set the same field, so the later call wins.
			uploadDataMegaBytes = uploadDataBytes * 9.53674316e-07;
			return this;
		}
		
		public SpeedRecordBuilder addUploadDataMegaBytes(double uploadDataMegaBytes)
		{
			this.uploadDataMegaBytes = uploadDataMegaBytes;
			return this;
		}

		public SpeedRecordBuilder addUploadTimeTaken(long uploadTimeTaken)
		{
			this.uploadTimeTaken = uploadTimeTaken;
			return this;
		}

		public SpeedRecordBuilder addDownloadDataBytes(double downloadDataBytes)
		{
			// Uses the same conversion as for upload, e.g. 524,288 bytes gives about 0.5
			// megabytes. It shares its field with addDownloadDataMegaBytes.
			downloadDataMegaBytes = downloadDataBytes * 9.53674316e-07;
			return this;
		}
		
		public SpeedRecordBuilder addDownloadDataMegaBytes(double downloadDataMegaBytes)
		{
			this.downloadDataMegaBytes = downloadDataMegaBytes;
			return this;
		}

		public SpeedRecordBuilder addDownloadTimeTaken(long downloadTimeTaken)
		{
			this.downloadTimeTaken = downloadTimeTaken;
			return this;
		}

		public SpeedRecordBuilder addDownloadSpeed(double downloadSpeed)
		{
			this.downloadSpeed = downloadSpeed;
			return this;
		}

		public SpeedRecordBuilder addUploadSpeed(double uploadSpeed)
		{
			this.uploadSpeed = uploadSpeed;
			return this;
		}

		public SpeedRecordBuilder addMedia(String media)
		{
			this.media = media;
			return this;
		}

		public SpeedRecord build()
		{
			return new SpeedRecord(this);
		}
	}

	private SpeedRecord(SpeedRecordBuilder builder)
	{
		super(builder);
		this.mode = builder.mode;
		this.latency = builder.latency;
		this.packetLoss = builder.packetLoss;
		this.downloadDataMegaBytes = builder.downloadDataMegaBytes;
		this.downloadTimeTaken = builder.downloadTimeTaken;
		this.uploadDataMegaBytes = builder.uploadDataMegaBytes;
		this.uploadTimeTaken = builder.uploadTimeTaken;
		this.uploadSpeed = builder.uploadSpeed;
		this.downloadSpeed = builder.downloadSpeed;
		this.media = builder.media;
		this.serverUrl = builder.serverUrl;
		this.testType = builder.testType;
		this.statusCode = builder.statusCode;
		this.mobileRecord = builder.mobileRecord;
		this.networkRecord = builder.networkRecord;
		this.geoRecord = builder.geoRecord;
	}

	public static SpeedRecord fromJson(JSONObject object)
	{
		SpeedRecord record = null;

		if (object != null)
		{
			// The cast assumes the factory returns a SpeedRecordBuilder for this argument;
			// otherwise ClassCastException is thrown.
			SpeedRecordBuilder builder = (SpeedRecordBuilder) RecordBuilderFactory
				.createBuilder(29);

			// A missing "st" or "et" reads as 0 through optLong.
			builder.addStartTimeStamp(object.optLong("st")).addEndTimeStamp(object.optLong("et"));

			// optDouble yields NaN for a missing or non-numeric key, and NaN fails the > 0 checks
			// in getJSONObject, so such sizes and speeds are not written back. Missing times read
			// as 0 through optLong and are dropped the same way. Missing ints read as 0 and
			// missing strings as empty.
			builder.addMedia(object.optString("md")).addMode(object.optInt("m")).addTestType(
				object.optInt("tp")).addStatusCode(object.optInt("sc")).addServerURL(
				object.optString("ur")).addLatency(object.optDouble("l")).addPacketLoss(
				object.optInt("pl")).addUploadDataMegaBytes(object.optDouble("ups")).addDownloadDataMegaBytes(
				object.optDouble("dss")).addUploadTimeTaken(object.optLong("upt")).addDownloadTimeTaken(
				object.optLong("dst")).addDownloadSpeed(object.optDouble("ds")).addUploadSpeed(
				object.optDouble("up"));
			
			// mobileRecord
			builder.addMobileRecord(MobileRecord.fromJson(object.optJSONObject("mb")));
			
			// network info
			builder.addNetworkRecord(NetworkRecord.fromJson(object.optJSONObject("net")));
			//geoRecord
			
			builder.addGeoRecord(GeoRecord.fromJson(object.optJSONObject("gp")));
			record = builder.build();
		}

		return record;
	}

	public static List<SpeedRecord> fromJson(JSONArray speedArray)
	{
		// Returns null rather than an empty list for a null or empty array. An entry that is not
		// an object becomes a null element through fromJson(JSONObject).
		List<SpeedRecord> speedList = null;
		if (speedArray != null && speedArray.length() > 0)
		{
			speedList = new ArrayList<SpeedRecord>();
			for (int i = 0; i < speedArray.length(); i++)
			{
				speedList.add(fromJson(speedArray.optJSONObject(i)));
			}
		}
		return speedList;
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject json = new JSONObject();

		try
		{
			// "mb", "net" and "gp" are written only when set, and "l" only when it is a number;
			// every other scalar up to "pl" is always written.
			json.put("st", super.startTimeStamp);
			json.put("md", media);
			json.put("m", mode);
			json.put("tp", testType);
			json.put("sc", statusCode);
			json.put("ur", serverUrl);
			
			// mobileRecord
			if(mobileRecord != null)
				json.put("mb", mobileRecord.getJSONObject());
			
			// network info
			if(networkRecord != null)
				json.put("net", networkRecord.getJSONObject());
			
			// geo info
			if(geoRecord != null)
				json.put("gp", geoRecord.getJSONObject());
			
			// A missing "l" leaves latency NaN after fromJson. JSONObject.put rejects NaN with a
			// JSONException, which would abort the rest of the object including "et". A latency of
			// 0 is still written.
			if (!Double.isNaN(latency))
			{
				json.put("l", latency);
			}
			json.put("pl", packetLoss);
			if (uploadDataMegaBytes > 0)
			{
				json.put("ups", uploadDataMegaBytes);
			}

			if (downloadDataMegaBytes > 0)
			{
				json.put("dss", downloadDataMegaBytes);
			}

			if (uploadTimeTaken > 0)
			{
				json.put("upt", uploadTimeTaken);
			}

			if (downloadTimeTaken > 0)
			{
				json.put("dst", downloadTimeTaken);
			}

			if (downloadSpeed > 0)
			{
				json.put("ds", downloadSpeed);
			}
			if (uploadSpeed > 0)
			{
				json.put("up", uploadSpeed);
			}
			// "et" is written last, so a JSONException in any earlier put leaves it out of the
			// returned object.
			json.put("et", super.endTimeStamp);
		}
		catch (JSONException e)
		{
			// The exception is logged, and the partly built object is returned rather than null.
			OmLogger.error("SpeedRecord", "JSONException:", e.getMessage());
		}

		return json;
	}

}
