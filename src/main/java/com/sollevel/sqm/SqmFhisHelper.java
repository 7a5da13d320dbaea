/*
 * Captures FHIS login failures as records and uploads each stored record file in its own request.
 * The constructor registers FHIS files already in the SQM directory in the static list that
 * SqmFhisRecord keeps. createFhisRecord fills the single reused record from the stats tree and
 * writes it through SqmDataCollector. sendFhisRecords posts each listed file with its list index
 * as request id, and the shared uploader's callback maps that id back to the list. After an HTTP
 * 200 the callback deletes the file and drops its entry; a file whose upload fails stays listed
 * for a later call.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.AppResources;
import com.sollevel.accumulator.Accumulator;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

class SqmFhisHelper {
	private static String TAG = "OM.SQMFhisHelper";
	private static SqmFhisHelper sInstance;
	/**
	 * Reused by every create call and cleared each time.
	 */
	private SqmFhisRecord record = new SqmFhisRecord();
	private Context context;
	/**
	 * Field initializers run before the constructor body, so this exists before
	 * loadPendingFileNames runs. One client serves every request this helper sends.
	 */
	FhisUploader uploader = new FhisUploader("iPassSQM");

	
	public SqmFhisHelper(Context context)
	{
	   this.context = context;
       loadPendingFileNames();
	}

    	
	// Uploads FHIS record files; the request id is the file's index in the pending list
	private class FhisUploader implements HttpCallback
	{
		OMHttpClient httpClient = null;
		
		public FhisUploader(String applicationName)
		{
		httpClient = new OMHttpClient(this, applicationName);
		}
		
		public OMHttpClient getHttpClient()
		{
			return httpClient;
		}
		
		@Override
		public void httpInterfaceCallback(HttpRequest2 req)
		{
			// The request id is the index the file had when sendFhisRecords posted it. An id past
			// the list's end leaves fileName empty, so that File does not exist and only an info
			// line is logged.
			if (httpClient.getStatusCode() == 200)
			{
				String fileName ="";
				try
				{
					int requestId = req.getRequestId();
				    List<String> fhisSqmFileList =  SqmFhisRecord.getFileNameList();
					if (requestId  < fhisSqmFileList.size()) {
					   fileName = fhisSqmFileList.get(requestId);
					}
					File f = new File(fileName);
					if (f.exists()) {
					    if (!f.delete())
                        {
                            String message = String.format("Unable to delete fhis sqm diag file : %s", f);
                            OmLogger.error(TAG, message);
                        } else {
						  // Dropping the entry keeps later sendFhisRecords calls from posting this
						  // file again.
						  fhisSqmFileList.remove(fileName);
						  OmLogger.info(TAG, new Object[] { "Successfully sent  fhis SQM connection records, sent file" , f});
						}
					} else {
						OmLogger.info(TAG, new Object[] { "sqm file %s does not exists ", f});
					}
				}
				catch (SecurityException sex)
				{
					String message = String.format("SecurityException %s", sex.getMessage());
					OmLogger.error(TAG, message);
				} 
				catch (Exception e) {
					OmLogger.error(TAG,  e.getMessage());
				}  
				
			}
			else
			{
				// On a non-200 status the file and its list entry stay, so a later sendFhisRecords
				// posts it again.
				int statusCode = httpClient.getStatusCode();
				String message = String.format("Failed to upload SQM fhis record: HTTP status=%d", statusCode);
                OmLogger.error(TAG, message);
                if (httpClient.getResponseData() != null) {
                	OmLogger.error(TAG, httpClient.getResponseData());
                }
			}
		}

		public void sendHttpRequest(String connectUrl, int httpMethod, String sqmRecords,
							 int requestId)
		{
			httpClient.sendHttpRequest(connectUrl, httpMethod, sqmRecords, requestId);
		}
	}
	

	/**
	 * A null reader is ignored, and an IOException is only logged, so sendFhisRecords can call
	 * this from finally even when opening failed.
	 */
	private void closeReader(FileReader reader)
	{
		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (IOException e)
			{
				OmLogger.error(TAG, "IOException: ", e.getMessage());
			}
		}
	}

	private void putAttribute(String key, String value)
	{
		record.setAttribute(key, value);
	}

    /**
     * Adds paths containing "-sqm_fhis.xml" but not "-sqm_fhis.xml.txt", and skips paths already
     * listed. A null or empty listFiles result leaves the list unchanged.
     */
    private void loadPendingFileNames() {
        //Registers the FHIS record files already present in the SQM directory
        int s = 0;
        String path = "";
        File sqmdir = context.getDir("SQM", Context.MODE_PRIVATE);
        File f = new File(sqmdir, "/");
        File[] fileList = f.listFiles();
        if (fileList == null || fileList.length == 0) {
          return;
        }
        for (s = 0; s < fileList.length; s++) {
            path = fileList[s].toString();
            if ( !SqmFhisRecord.fileListContains(path)) {
              if (path.contains("-sqm_fhis.xml") && path.contains("-sqm_fhis.xml.txt") == false) {
                SqmFhisRecord.addFile(path);
              }
            }
        }
    }
	/**
	 * The first context passed is kept, and later ones are ignored.
	 */
	public static SqmFhisHelper getInstance(Context context)
	{
		return sInstance == null ? (sInstance = new SqmFhisHelper(context)) : sInstance;
	}	
	
	/**
	 * Joins profile ID and version, so "P1" and 3 give "P1.V3".
	 */
	private String getProfileVersionKey()
	{
		return ConfigManager.getInstance(context).getProfileID() + ".V"
				+ ConfigManager.getInstance(context).getProfileVersion();
	}
	

	/**
	 * Creating and writing both run under this object's lock, so concurrent calls cannot
	 * interleave on the shared record. When stats is null, the cleared record is still written.
	 */
	public void createFhisRecord(GroupAccumulator stats, String errorCode)
	{
		synchronized (this) 
		{
			if ((this.record != null)) 
			{
				this.record.clear();
				if (stats != null) {
					this.putAttribute("extAttr1", ApplicationPrefs.getInstance(this.context).getClientID());
					this.putAttribute("extAttr2", errorCode);

					this.putAttribute("extAttr4", this.getProfileVersionKey());

					GroupAccumulator net = stats.getAccumulator("NetworkInfo");
					if (net != null) {
						String ssid = net.getValue("ssid");
						// In a debug build an empty SSID stops the app with an AssertionError,
						// while production builds store it unchanged.
						if (this.isDebugBuild(this.context) && StringUtil2.isNullOrEmpty(ssid)) {
						    throw new AssertionError("Assertion:FHIS:SSID is Empty .Stopping the app to collect logs!");
						}
						this.putAttribute("ssid", ssid);
						// This bssid is replaced below when FhisLoginInfo is present.
						this.putAttribute("bssid", net.getValue("accessPointMacAddress"));
					}

					// AmIOnTrace is only checked for presence. If it or any group down to
					// FhisLoginInfo is missing, extAttr3 gets the fixed value 22009 and the login
					// fields are left out.
					GroupAccumulator trace = stats.getAccumulator("AmIOnTrace");
					if (trace != null ) {
						GroupAccumulator auth = stats.getAccumulator("Authentication");
						if (auth != null) {
							GroupAccumulator fhis = auth.getAccumulator("FHIS");
							if (fhis != null) {
								GroupAccumulator fhisLoginInfo = fhis.getAccumulator("FhisLoginInfo");
								if (fhisLoginInfo != null) {
									this.putAttribute("extAttr3", fhisLoginInfo.getValue("sqmFhisErrorCode"));
									this.putAttribute("captivePageSource", fhisLoginInfo.getValue("captivePageSource"));
									this.putAttribute("probeURL", fhisLoginInfo.getValue("probeURL"));
									this.putAttribute("bssid", fhisLoginInfo.getValue("bssid"));
									this.putAttribute("regexMatch", fhisLoginInfo.getValue("regexMatch"));
									this.putAttribute("regex", fhisLoginInfo.getValue("regex"));
									this.putAttribute("fhisconfig", fhisLoginInfo.getValue("fhisconfig"));
									GroupAccumulator fhisActionsQueue = fhisLoginInfo.getAccumulator("fhisActionsQueue");
									// Each queue entry must be a LeafAccumulator, or the cast
									// throws. Values are joined with leading spaces inside braces,
									// so "open" and "post" give "{ open post}".
									List<Accumulator> actionsList = fhisActionsQueue.getList();
									StringBuilder actionsStr = new StringBuilder();
									actionsStr.append("{");
									for (int s=0; s<actionsList.size(); s++) {
									   LeafAccumulator oneAction = (LeafAccumulator)actionsList.get(s);
									   String action = oneAction.getValue();
									   actionsStr.append(" " + action);
									}
									actionsStr.append("}");
									this.putAttribute("fhisActionsQueue",actionsStr.toString());
								} else {
									this.putAttribute("extAttr3", Integer.toString(22009));
								}
							} else {
								this.putAttribute("extAttr3", Integer.toString(22009));
							}
						} else {
							this.putAttribute("extAttr3", Integer.toString(22009));
						}
					} else {
						this.putAttribute("extAttr3", Integer.toString(22009));
					}
				}
			}
			SqmDataCollector sqmDataCollector = SqmDataCollector.getInstance(context);
			record.setRecType("diag");
			sqmDataCollector.writeSQMRecord(record);
		}
	}

    /**
     * True only for a non-null context whose production_build resource is false.
     */
    public boolean isDebugBuild( Context context) {
            return (context != null && !context.getResources().getBoolean(AppResources.bool.production_build));
    }


	/**
	 * Each file's full contents are posted with no sqmList wrapper. Nothing is deleted here,
	 * because deletion waits for the callback's 200.
	 */
	public void sendFhisRecords()
	{
		int count = 0;
		List<String> fhisSqmFileList =  SqmFhisRecord.getFileNameList();
		if (fhisSqmFileList == null || fhisSqmFileList.isEmpty()) {
		   return;
		}
		for (count = 0; count < fhisSqmFileList.size(); count ++) {
			FileReader reader = null;
			String fname = fhisSqmFileList.get(count);
			File f = new File(fname);
			if ( f == null || f.exists() == false) {
				//the file is gone, drop it from the list
				try {
					// Stepping count back after a removal makes the loop revisit this index, which
					// now holds the next file. With [a,b,c] and a missing, count goes 0, -1, 0,
					// and b is handled next.
					if (fhisSqmFileList.remove(fname)) count--;
				}catch (Exception e) {
					OmLogger.info(TAG, new Object[] { e.getMessage()});
				}
				continue;
			}
			// no size limit is applied to FHIS records
			StringBuffer sqmRecs = new StringBuffer((int)f.length() + 100);
			try
			{
				reader = new FileReader(f);
				char[] buffer = new char[1024];
				int readchar = 0;
				while ((readchar = reader.read(buffer)) > 0)
					sqmRecs.append(buffer, 0, readchar);
				String connectString = ConfigManager.getInstance(context).getSqmFhisUrl();
				// With no URL configured nothing is posted, and the files stay listed for a later
				// call.
				if (!StringUtil2.isNullOrEmpty(connectString)) {
					OmLogger.debug(TAG, new Object[] { "Sending Fhis record"});
					uploader.getHttpClient().setContentType("text/xml");
					// The loop index becomes the request id that the callback uses to find this
					// file.
					uploader.sendHttpRequest(connectString, 1, sqmRecs.toString(), count);
				}
			}
			catch (Exception e)
			{
				String message = String.format("sendSQMRecords: fhis sqm buffer creation failed %s",e.getMessage());
				OmLogger.error(TAG, message);
			}
			finally
			{
				closeReader(reader);
			}
		}
	}
	
}
