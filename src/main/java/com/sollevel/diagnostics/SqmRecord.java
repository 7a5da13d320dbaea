/*
 * Base for SQM connection records: renders a fixed set of attributes as XML elements in a fixed
 * order and supplies the list wrapper and the paths of the legacy file and the queued files.
 */
package com.sollevel.diagnostics;

import android.content.Context;

import com.sollevel.sqm.SqmBaseRecord;

import com.sollevel.util.AppUtil;

import java.io.File;

abstract class SqmRecord extends SqmBaseRecord  implements com.sollevel.sqm.SqmRecord {
	private String recType;
	private String subRecType;
	
	/**
	 * Reads the raw value, unlike addAttribute; a null or empty value writes no element.
	 */
	void appendElement(StringBuffer sb, String element) {
		String val = getRawAttribute(element);
		if (val != null && val.length() > 0) {
			sb.append(String.format("<%s>%s</%s>\n", element, val, element));
		}
	}
	
	protected void addAttribute(StringBuffer sb, String name) {
		String val = getAttribute(name);
		if (val != null && val.length() > 0) {
			sb.append(String.format("<%s>%s</%s>\n", name, val, name));
		}
	}	
	
	/**
	 * Attributes are written in this order, and missing ones are skipped, so the same fields
	 * always appear in the same sequence.
	 */
	String buildXml() {
		StringBuffer sb = new StringBuffer(1000);
		addAttribute(sb, "startTime");
		addAttribute(sb, "endTime");
		addAttribute(sb, "sessionId");
		addAttribute(sb, "userId");
		addAttribute(sb, "profileId");
		addAttribute(sb, "connectionStatus");
		addAttribute(sb, "connectionStatusCode");
		addAttribute(sb, "disconnectReasonCode");
		addAttribute(sb, "connectReason");
		addAttribute(sb, "clientIPAddress");
		addAttribute(sb, "uploadedBytes");
		addAttribute(sb, "downloadedBytes");
		addAttribute(sb, "baseSessionId");
		appendElement(sb, "connectionDiagnostics");
		return sb.toString();
	}
	
	@Override
	public String getRecType() {
		return recType;
	}
	
	public void setRecType(String recType) {
		this.recType = recType;
	}
	
	@Override
	public String getSubRecType() {
		return subRecType;
	}
	
	public void setSubRecType(String subRecType) {
		this.subRecType = subRecType;
	}
	
	public String getXMLHeader() {
		return "<connectionList>";
	}
	
	@Override
	public boolean appendFile() {
		return true;
	}
	
	public String getXMLFooter() {
		return "</connectionList>";
	}
	
	/** Path of the legacy SQM connection log file.
	 */
	@Override
	public String getSQMLogFileName(Context context) {
		// Fixed path of the legacy file inside the app's private "SQM" directory.
		return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sqm_connection.xml").toString();		
	}
	
	/** Full path name of the file where this record is written
	 */
	@Override
	public String getFileName(Context context) {
		
		// Names files with the current time, so a clock reading of 1000 gives
		// sqm_connection_1000.xml. If that name exists, a fresh reading plus one is used, and that
		// second name is not checked.
		File sqmDir = AppUtil.getSubDirectory(context, "SQM", "Queued/SQMConnection");
		String sqmFileName = "sqm_connection" + "_" + System.currentTimeMillis() + ".xml";
		File f = new File(sqmDir, sqmFileName);
		if(f.exists())
			sqmFileName = "sqm_connection" + "_" + (System.currentTimeMillis() + 1) + ".xml";
		return new File(sqmDir, sqmFileName).toString();
	}
	
	@Override
	public boolean containsAttribute(String name) {
		return containsKey(name);
	}
	
	@Override
	public String getAtrributeValue(String name) {
		return get(name);
	}
}
