/*
 * Bundles a session's Wi-Fi usage record and its list of cell usage records, and writes them as
 * one JSON object under "wifiusg" and "cellusg". It is only built and serialized; there is no
 * parse method. The builder collects the values, and build() hands them to the record.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.jsonlog.activation.ActivationLog;

/**
 * Wi-Fi and cellular usage of a session
 * 
 */
public class UsageRecord extends BaseRecord
{

	private WiFiUsageRecord wifiUsageRecord;

	private List<CellUsageRecord> cellUsageRecords;

	public static class UsageRecordBuilder extends RecordBuilder
	{

		private WiFiUsageRecord wifiUsageRecord;

		/**
		 * Starts empty, and setCellUsageRecord appends to it, so two calls concatenate both lists.
		 * A null argument makes addAll throw NullPointerException. The built record keeps this
		 * same list object.
		 */
		private List<CellUsageRecord> cellUsageRecords = new ArrayList<CellUsageRecord>();

		public UsageRecord build()
		{
			return new UsageRecord(this);
		}

		/**
		 * Set CellUsageRecord
		 */
		public UsageRecordBuilder setCellUsageRecord(List<CellUsageRecord> cellUsageRecords)
		{
			this.cellUsageRecords.addAll(cellUsageRecords);
			return this;
		}

		/**
		 * Set WiFiUsageRecord
		 */
		public UsageRecordBuilder setWifiUsageRecord(WiFiUsageRecord wifiUsageRecord)
		{
			this.wifiUsageRecord = wifiUsageRecord;
			return this;
		}
	}

	private UsageRecord(UsageRecordBuilder builder)
	{
		super(builder);
		this.wifiUsageRecord = builder.wifiUsageRecord;
		this.cellUsageRecords = builder.cellUsageRecords;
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
			if (wifiUsageRecord != null)
			{
				object.put("wifiusg", wifiUsageRecord.getJSONObject());
			}
			if (cellUsageRecords != null)
			{
				JSONArray array = new JSONArray();
				for (CellUsageRecord cellUsageRecord: cellUsageRecords)
				{
					JSONObject tempObj = cellUsageRecord.getJSONObject();
					// Element records that return null are skipped, and an array left empty is not
					// written, so "cellusg" is absent when no cell usage has content.
					if (tempObj != null)
					{
						array.put(tempObj);
					}
				}
				if (array.length() > 0)
				{
					object.put("cellusg", array);
				}
			}
		}
		catch (JSONException e)
		{
			ActivationLog.error("OM.UsageRecord", e.getMessage());
		}
		return object;
	}
}
