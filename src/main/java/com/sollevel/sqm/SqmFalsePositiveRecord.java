/*
 * Formats one false-positive record as an XML "diag" element whose body holds plain extAttr tags
 * followed by a payload element that carries JSON. Attribute storage comes from SqmBaseRecord. The
 * helper sets values, the BSSID list and the record type, and SqmDataCollector then calls
 * getFormattedRecord and appends the result to getFileName's path. getSendFileName and the sqmList
 * header and footer serve the batch upload in SqmFalsePositiveHelper.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SqmFalsePositiveRecord extends SqmBaseRecord implements SqmRecord {
  private static String TAG = "OM.SQMFalsePositiveRecord";
  private String recType;
  private String subRecType;
  private List<String> bssids;

  /**
   * Nests the fields under "fpr", e.g. {"fpr":{"reasonCode":"7","BSSIDs":["aa"]}}. On a
   * JSONException, whatever was already added is returned.
   */
  private String toJsonString() {
    JSONObject jsonPayload  = new JSONObject();
    try {
       jsonPayload.put("fpr", buildFieldsJson());
    }catch (JSONException e) {
      OmLogger.error(TAG, e.getMessage());
    }
    return jsonPayload.toString();
    
  }
  
  /**
   * Returns null rather than an empty array for a null or empty list, so the caller can leave the
   * BSSIDs key out.
   */
  private JSONArray bssidsJsonArray() {
 
    JSONArray jsonBssids = null;
    if (bssids != null && bssids.size() > 0) {
    	jsonBssids = new JSONArray();
      for (String bssid : bssids) {
        jsonBssids.put(bssid);
      }
    }
    return jsonBssids;
  }

  /**
   * org.json's put drops a key whose value is null, so a missing reasonCode is simply absent. Loc
   * is added when either Lat or Lon is non-empty, and then all three location fields are written.
   */
  private JSONObject buildFieldsJson(){
    JSONObject jsonFields = new JSONObject();
    try {
      jsonFields.put("reasonCode", this.getAttribute("reasonCode"));
      JSONArray jsonBssids = bssidsJsonArray();
      if (jsonBssids != null) {
    	  jsonFields.put("BSSIDs", jsonBssids);
      }
      String Lat = getAttribute("Lat");
      String Lon = getAttribute("Lon");
      if (!StringUtil2.isNullOrEmpty(Lat) || !StringUtil2.isNullOrEmpty(Lon)) {
    	  jsonFields.put("Loc", buildLocationJson());
      }
    }catch (JSONException e) {
      OmLogger.error(TAG, e.getMessage());
    }
    return jsonFields;
  }

  private JSONObject buildLocationJson(){
    JSONObject jsonLoc = new JSONObject();
    try {
	  jsonLoc.put("Lat", getAttribute("Lat"));
	  jsonLoc.put("Lon", getAttribute("Lon"));
	  jsonLoc.put("Source", getAttribute("Source"));
    }catch (JSONException e) {
      OmLogger.error(TAG, e.getMessage());
    }
    return jsonLoc;
  }

  /**
   * The payload is typed "fpr", has version 2 and is stamped with the current epoch milliseconds.
   */
  String toPayloadXml() {
    return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>","fpr", 2, System.currentTimeMillis (), this.toJsonString());
  }
 
 /**
  * A null or empty value adds nothing. The value "E1" for extAttr2 adds "<extAttr2>E1</extAttr2>"
  * and a newline.
  */
 protected void addAttribute(StringBuffer ss, String attrName)
 {
   String s = getAttribute(attrName);
   if ((s != null) && (s.length() > 0))
     ss.append(String.format("<%s>%s</%s>\n", new Object[] { attrName, s, attrName }));
		
 }
 
  /**
   * Returning true makes every write append to the pending file instead of replacing it.
   */
  @Override
  public boolean appendFile()
  {
    return true;
  }

  @Override
  public boolean containsAttribute(String attr)
  {
	return containsKey(attr);
  }
  
  public String formatFPRecordFields(){
    StringBuffer ss = new StringBuffer(1024);
    addAttribute(ss, "extAttr1");
    addAttribute(ss, "extAttr2");
    addAttribute(ss, "extAttr3");

    // The extAttr tags come first and the payload follows inside the same diag element.
    String recordString = String.format("<diag>%s</diag>", new Object[] {ss.append(toPayloadXml())});

    return recordString;
  }

  @Override
  public String getAtrributeValue(String attr) {
    return get(attr);
  }

  @Override
  public String getFileName(Context context)
  {
    File dir = context.getDir("SQM", Context.MODE_PRIVATE);
    File falsePositiveFile = new File(dir, "sqm_false_positive.xml");
    return new String(falsePositiveFile.toString());
  }

  @Override
  public String getFormattedRecord(Context context)
  {
	return formatFPRecordFields();
  }

  @Override
  public String getRecType()
  {
	return this.recType;
  }
  /**
   * This equals getFileName, so SqmDataCollector's plain-text copy goes to the pending file name
   * plus ".txt".
   */
  @Override
  public String getSQMLogFileName(Context context)
  {
	return getFileName(context);
  }
  /**
   * A distinct name lets the helper move pending data aside for upload while new records keep
   * going to getFileName's file.
   */
  public String getSendFileName(Context context)
  {
	File dir = context.getDir("SQM", Context.MODE_PRIVATE);
    File sendConnFile = new File(dir, "sending_sqm_false_positive.xml");
    return new String(sendConnFile.toString());
  }
  @Override
  public String getSubRecType()
  {
	return this.subRecType;
  }
	
  public String getXMLFooter()
  {
	return "</sqmList>";
  }
	
  public String getXMLHeader()
  {
	return "<sqmList>";
  }
	
  public void setBSSIDS(List<String> bssids) {
      this.bssids = bssids;
  }
  public void setRecType(String str)
  {
	this.recType = str;
  }
}
