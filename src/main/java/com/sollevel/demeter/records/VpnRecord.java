/*
 * Holds one VPN connection attempt and converts it to and from a JSON object. It records tunnel
 * name, host, connection source, provider, success flag, failure reason, duration, received and
 * sent byte counts, and start and end times. Parsing goes from a string or a JSONObject through
 * the nested builder into the private constructor, and getJSONObject writes the same keys back.
 * Optional values keep the builder defaults (empty failure reason, zero duration and byte counts)
 * and are written only when set, so optional keys absent on input stay absent on output.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.util.StringUtil2;

/*
 * OMVpnRecord
 */
public class VpnRecord extends BaseRecord
{

	private String tunnelName;

	private String hostName;

	private String provider;

	private String connectionSource;

	/**
	 * Stored as 1 or 0 because it is written as the integer "vs"; fromJson treats only 1 as
	 * success.
	 */
	private int connectionSuccess;

	private String failureReason;

	private double duration;

	private double bytesRx;

	private double bytesTx;

	public static class VpnRecordBuilder extends RecordBuilder
	{
		private String tunnelName;

		private String hostName;

		private String provider;

		private String connectionSource;

		private int connectionSuccess;

		private String failureReason = "";

		public double duration = 0.0;

		private double bytesRx = 0.0;

		private double bytesTx = 0.0;

		public VpnRecord build()
		{
			return new VpnRecord(this);
		}
		
		public VpnRecordBuilder setBytesRx(double bytesrx)
		{
			bytesRx = bytesrx;
			return this;
		}
		
		public VpnRecordBuilder setBytesTx(double bytestx)
		{
			bytesTx = bytestx;
			return this;
		}
		
		public VpnRecordBuilder setConnectionSource(String source)
		{
			connectionSource = source;
			return this;
		}

		public VpnRecordBuilder setConnectionSuccess(boolean vpnSucess)
		{
			connectionSuccess = (vpnSucess) ? 1 : 0;
			return this;
		}

		public VpnRecordBuilder setDuration(double duration)
		{
			this.duration = duration;
			return this;
		}

		public VpnRecordBuilder setFailureReason(String reason)
		{
			failureReason = reason;
			return this;
		}

		public VpnRecordBuilder setHostName(String host)
		{
			hostName = host;
			return this;
		}

		public VpnRecordBuilder setProvider(String provider)
		{
			this.provider = provider;
			return this;
		}

		public VpnRecordBuilder setTunnelName(String vpnTunnelName)
		{
			tunnelName = vpnTunnelName;
			return this;
		}
	}

	private VpnRecord(VpnRecordBuilder builder)
	{
		super(builder);
		this.tunnelName = builder.tunnelName;
		this.hostName = builder.hostName;
		this.provider = builder.provider;
		this.connectionSource = builder.connectionSource;
		this.connectionSuccess = builder.connectionSuccess;
		this.failureReason = builder.failureReason;
		this.duration = builder.duration;
		this.bytesRx = builder.bytesRx;
		this.bytesTx = builder.bytesTx;
	}

	public static VpnRecord fromJson(String input)
	{
		JSONObject object = null;
		try
		{
			// The JSONObject constructor throws on text that is not a JSON object. The error is
			// then logged and null is returned instead of a record.
			object = new JSONObject(input);
		}
		catch (JSONException e)
		{
			ActivationLog.error("OM.VpnRecord", e.getMessage());
			return null;
		}
		return fromJson(object);
	}

	/**
	 * Construct VpnRecord from JSONObject
	 * 
	 * @param input
	 * @return VpnRecord
	 */
	public static VpnRecord fromJson(JSONObject input)
	{
		// use the builder to build
		VpnRecordBuilder builder = (VpnRecordBuilder) RecordBuilderFactory
			.createBuilder(34);

		builder.setHostName(input.optString("h")).setTunnelName(input.optString("n")).setConnectionSource(
			input.optString("cs")).setProvider(input.optString("pv"));

		// optString gives an empty string for a missing "fr", and this check keeps the builder's
		// default "" in that case.
		String fReason = input.optString("fr");
		if (!StringUtil2.isNullOrEmpty(fReason))
		{
			builder.setFailureReason(fReason);
		}

		double dur = 0;
		try
		{
			// getDouble throws for a missing or non-numeric "dr", which leaves dur at 0. A zero is
			// not passed on because the builder already holds 0.0, while e.g. "dr": 12.5 sets the
			// duration to 12.5. The same pattern follows for "rxb" and "txb".
			dur = input.getDouble("dr");
		}
		catch (JSONException e)
		{
			//duration is optional
		}
		if (dur != 0)
		{
			builder.setDuration(dur);
		}
		
		double rxb = 0;
		try
		{
			rxb = input.getDouble("rxb");
		}
		catch (JSONException e)
		{
			//bytesRX is optional
		}
		if (rxb != 0)
		{
			builder.setBytesRx(rxb);
		}
		
		double txb = 0;
		try
		{
			txb = input.getDouble("txb");
		}
		catch (JSONException e)
		{
			//bytesTX is optional
		}
		if(txb != 0)
		{
			builder.setBytesTx(txb);
		}

		// Any "vs" other than 1, including a missing key that reads as 0, gives false.
		boolean success = (input.optInt("vs") == 1) ? true : false;

		builder.setConnectionSuccess(success).addStartTimeStamp(input.optLong("st")).addEndTimeStamp(
			input.optLong("et"));

		return builder.build();
	}

	public static List<VpnRecord> fromJson(JSONArray vpnArray)
	{
		List<VpnRecord> vpns = null;
		// Returns null for a null or empty array instead of an empty list.
		if (vpnArray != null && vpnArray.length() > 0)
		{
			vpns = new ArrayList<VpnRecord>();
			for (int i = 0; i < vpnArray.length(); i++)
			{
				vpns.add(fromJson(vpnArray.optJSONObject(i)));
			}
		}
		return vpns;
	}

	/**
	 * convert the data objects into json and return them
	 * 
	 * @return JSONObject
	 */
	@Override
	public JSONObject getJSONObject()
	{
		JSONObject object = new JSONObject();

		try
		{
			// Name, host, source, provider and "vs" are always written. The remaining values
			// follow only when non-empty or non-zero, matching what fromJson treats as unset.
			object.put("n", tunnelName);
			object.put("h", hostName);
			object.put("cs", connectionSource);
			object.put("pv", provider);
			object.put("vs", connectionSuccess);

			if (!StringUtil2.isNullOrEmpty(failureReason))
			{
				object.put("fr", failureReason);
			}

			if (duration != 0)
			{
				object.put("dr", duration);
			}
			
			if (bytesRx != 0)
			{
				object.put("rxb", bytesRx);
			}
			
			if(bytesTx != 0.0)
				object.put("txb", bytesTx);

			object.put("st", super.startTimeStamp);
			object.put("et", super.endTimeStamp);
		}
		catch (JSONException e)
		{
			ActivationLog.error("OM.VpnRecord", e.getMessage());
		}

		return object;
	}
}
