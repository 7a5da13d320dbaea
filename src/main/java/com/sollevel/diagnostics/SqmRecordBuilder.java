package com.sollevel.diagnostics;

import android.content.Context;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.sqm.ResultCode;
import com.sollevel.sqm.Sqm;
import com.sollevel.sqm.SqmDataCollector;
import com.sollevel.sqmfilter.SqmFilterManager;
import com.sollevel.util.DateUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

/**
 * Builds SQM connection records from a connection's accumulator and writes them through
 * SqmDataCollector: the start ("SI") record when a connection attempt ends, and the stop record
 * with byte counts and the disconnect reason when the session ends.
 */
class SqmRecordBuilder {
	private static final String TAG = "SMC.SqmRecordBuilder";

	/** Attributes copied as they are from the accumulator or its NetworkInfo group. */
	private static final String[] ACCUMULATOR_ATTRIBUTES = { "sessionId", "userId", "connectReason",
			"clientIPAddress", "baseSessionId", "clientId", "sdkVersion", "connectionStatusCode",
			"clientMacAddress", "accessPointMacAddress", "ssid", "locationDescription", "locationGroupId",
			"locationId", "loginUrl", "securityMode", "accessProcedure", "authMethod", "directoryId",
			"signalStrength", "gisReplyMessage", "locClass", "linkSpeed", "frequency" };

	private final Context context;

	SqmRecordBuilder(Context context) {
		this.context = context;
	}

	private static String valueOf(GroupAccumulator acc, String name) {
		String value = acc.getValue(name);
		if (value == null) {
			GroupAccumulator networkInfo = acc.getAccumulator("NetworkInfo");
			if (networkInfo != null) {
				value = networkInfo.getValue(name);
			}
		}
		return value;
	}

	private ConnectionRecord fill(GroupAccumulator acc, WifiNetwork network, String stage, String index) {
		ConnectionRecord rec = new ConnectionRecord();
		rec.setRecType("connection");
		rec.setSubRecType("wifi");
		if (acc != null) {
			for (String name : ACCUMULATOR_ATTRIBUTES) {
				rec.setAttribute(name, valueOf(acc, name));
			}
			rec.setAttribute("startTime", acc.getValue("ConnectionStartTime"));
		}
		if (network != null) {
			if (StringUtil2.isNullOrEmpty(rec.getRawAttribute("ssid"))) {
				rec.setAttribute("ssid", network.ssid);
			}
			if (StringUtil2.isNullOrEmpty(rec.getRawAttribute("signalStrength"))) {
				rec.setAttribute("signalStrength", String.valueOf(network.signalLevel));
			}
		}
		ConfigManager config = ConfigManager.getInstance(context);
		rec.setAttribute("companyid", config.getCompanyID());
		rec.setAttribute("profileId", config.getProfileID());
		rec.setAttribute("stage", stage);
		rec.setAttribute("index", index);
		return rec;
	}

	/**
	 * Writes the start record of a connection attempt with its result and, when known, the last
	 * location ("lat,long") and its source.
	 */
	void createSiRecord(GroupAccumulator acc, WifiNetwork network, Sqm.ConnectionResult result,
			String location, String locationSource) {
		ConnectionRecord rec = fill(acc, network, "SI", "0");
		rec.setAttribute("connectionStatus", result.name());
		rec.setAttribute("latlong", location);
		rec.setAttribute("source", locationSource);
		ResultCode code = SqmDataCollector.getInstance(context).writeSQMRecord(rec);
		OmLogger.info(TAG, new Object[] { "SI record ", result.name(), " written: ", code });
	}

	/**
	 * The stop record as text, ready to be kept (SqmPreferences) and written later; the SQM
	 * filters are applied now, as SqmDataCollector does for records it formats. Null when the
	 * filters turn connection recording off.
	 */
	String buildStopRecord(int reason, GroupAccumulator acc, WifiNetwork network, double txBytes,
			double rxBytes) {
		ConnectionRecord rec = fill(acc, network, "STOP", "1");
		rec.setAttribute("endTime", DateUtil.getCurrentTime());
		rec.setAttribute("disconnectReasonCode", Integer.toString(reason));
		rec.setAttribute("uploadedBytes", Long.toString((long) txBytes));
		rec.setAttribute("downloadedBytes", Long.toString((long) rxBytes));
		SqmFilterManager filters = SqmFilterManager.getInstance(context);
		if (filters.isRecordingDisabled(rec)) {
			return null;
		}
		filters.applyFilter(rec);
		return rec.getFormattedRecord(context);
	}

	void createStopRecord(int reason, GroupAccumulator acc, WifiNetwork network, double txBytes,
			double rxBytes) {
		writeStopRecord(buildStopRecord(reason, acc, network, txBytes, rxBytes));
	}

	/**
	 * Writes a stop record built earlier, as it is (no filters applied again).
	 */
	void writeStopRecord(String stopRecord) {
		if (!StringUtil2.isNullOrEmpty(stopRecord)) {
			ResultCode code = SqmDataCollector.getInstance(context)
					.writeSQMRecord(new ConnectionRecord(), stopRecord);
			OmLogger.info(TAG, new Object[] { "stop record written: ", code });
		}
	}
}
