package com.sollevel.sqm;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.OmLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * FHIS diagnostic record. Each record goes to its own "<ms>-sqm_fhis.xml" file in the private
 * SQM directory; the names of the files still to be sent are kept in a static list that
 * SqmFhisHelper uploads from.
 */
class SqmFhisRecord extends SqmBaseRecord implements SqmRecord
{
	private static final String TAG = "OM.SQMFhisRecord";
	private static final List<String> fileNameList = new ArrayList<String>();
	private static final String[] PAYLOAD_FIELDS = { "ssid", "bssid", "captivePageSource", "probeURL",
			"regexMatch", "regex", "fhisconfig", "fhisActionsQueue" };
	private String recType;

	static List<String> getFileNameList()
	{
		return fileNameList;
	}

	static boolean fileListContains(String fileName)
	{
		return fileNameList.contains(fileName);
	}

	static void addFile(String fileName)
	{
		fileNameList.add(fileName);
	}

	public void setRecType(String recType)
	{
		this.recType = recType;
	}

	@Override
	public String getRecType()
	{
		return recType;
	}

	@Override
	public String getSubRecType()
	{
		return null;
	}

	/**
	 * <diag version="1"> with extAttr1..4, then the FHIS details as {"fhis":{...}} in the payload.
	 * Unset details are left out of the JSON.
	 */
	@Override
	public String getFormattedRecord(Context context)
	{
		StringBuffer sb = new StringBuffer(1024);
		addAttribute(sb, "extAttr1");
		addAttribute(sb, "extAttr2");
		addAttribute(sb, "extAttr3");
		addAttribute(sb, "extAttr4");
		JSONObject fields = new JSONObject();
		JSONObject payload = new JSONObject();
		try
		{
			for (String field : PAYLOAD_FIELDS)
			{
				fields.put(field, getAttribute(field));
			}
			payload.put("fhis", fields);
		}
		catch (JSONException e)
		{
			OmLogger.error(TAG, e.getMessage());
		}
		return "<diag version=\"1\">" + sb + "<payload payloadType=\"fhis\" version=\"1\" timestamp=\""
				+ System.currentTimeMillis() + "\">" + payload + "</payload></diag>";
	}

	/**
	 * A new file per record; its name is queued for sending.
	 */
	@Override
	public String getFileName(Context context)
	{
		File dir = context.getDir("SQM", Context.MODE_PRIVATE);
		String fileName = new File(dir, System.currentTimeMillis() + "-sqm_fhis.xml").toString();
		if (!fileListContains(fileName))
		{
			addFile(fileName);
		}
		return fileName;
	}

	@Override
	public String getSQMLogFileName(Context context)
	{
		return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sqm_fhis.xml").toString();
	}

	@Override
	public boolean appendFile()
	{
		return false;
	}
}
