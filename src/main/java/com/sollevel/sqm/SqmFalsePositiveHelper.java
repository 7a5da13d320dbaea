/*
 * Collects false-positive diagnostics into one reused SqmFalsePositiveRecord and uploads them in
 * batches. createFalsePositiveRecord clears the record and fills it from a stats group, the global
 * location accumulator and the network's BSSIDs. It then hands the record to SqmDataCollector,
 * which appends it to the pending file. sendFalsePositiveRecords moves the pending file to a
 * separate send file, wraps its contents in the record's header and footer, and posts them. The
 * send file is deleted only after an HTTP 200, so a failed upload is resent on the next call while
 * new records build up in the pending file.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.network.NetworkService;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

class SqmFalsePositiveHelper {
	private static String TAG = "OM.SQMFalsePositiveHelper";
	private static SqmFalsePositiveHelper sInstance;
	/**
	 * Every create call reuses and clears this one object, and it also supplies the file names the
	 * send path uses.
	 */
	private SqmFalsePositiveRecord record = new SqmFalsePositiveRecord();
	private Context context;
	
	public SqmFalsePositiveHelper(Context context)
	{
		this.context = context;
	}
	
	
	// Uploads the pending false positive records
	private class FalsePositiveUploader implements HttpCallback
	{
		/**
		 * A new uploader is made for each send, so this client serves a single request.
		 */
		OMHttpClient httpClient = null;
		
		public FalsePositiveUploader(String applicationName)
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
			// Deleting the send file on 200 lets the next sendFalsePositiveRecords rename fresh
			// pending data. On any other status the file stays and is posted again later.
			if (httpClient.getStatusCode() == 200)
			{
				try
				{
					File f = new File(record.getSendFileName(context));
                    if (!f.delete())
                    {
                        String message = String.format("Unable to delete %s", record.getSendFileName(context));
                        OmLogger.error(TAG, message);
                    }
				}
				catch (SecurityException sex)
				{
					String message = String.format("SecurityException %s", sex.getMessage());
					OmLogger.error(TAG, message);
				}
				OmLogger.info(TAG, new Object[] { "Successfully sent SQM False Positive records"});
			}
			else
			{
				int statusCode = httpClient.getStatusCode();
				String message = String.format("Failed to upload SQM False Positive record: HTTP status=%d", statusCode);
                OmLogger.error(TAG, message);
                if (httpClient.getResponseData() != null) {
                	OmLogger.error(TAG, httpClient.getResponseData());
                }
			}
		}

		public void sendHttpRequest(String connectUrl, int httpMethod, String xmlRecords)
		{
			httpClient.sendHttpRequest(connectUrl, httpMethod, xmlRecords);
		}
	}
	

	/**
	 * A null reader is ignored, and an IOException is only logged, so this can run in a finally
	 * block without hiding the earlier error.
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

	/**
	 * A null SSID skips the lookup, and the record's BSSID list is then not set here.
	 */
	private void loadAssociatedBssids(String strSSID) {
		//Retrieve all the BSSIDS associated with this SSID and 
		//attach it to the Record
		if ( strSSID != null) {
		   List <String> bssids = NetworkService.getInstance(context).getAssociatedBSSIDs(strSSID);
		   //put the bssids list in the record
		   record.setBSSIDS(bssids);
		}
	}


	private void putAttribute(String key, String value)
	{
		record.setAttribute(key, value);
	}

	/**
	 * The first context passed is kept for the instance's lifetime.
	 */
	public static synchronized SqmFalsePositiveHelper getInstance(Context context)
	{
		if (sInstance == null) {
			sInstance = new SqmFalsePositiveHelper(context);
		}
		return sInstance;
	}	
	
	/**
	 * stats is used without a null check, so callers must pass a group. A missing NetworkInfo
	 * group or global locationInfo group only leaves those fields out.
	 */
	public void createFalsePositiveRecord(GroupAccumulator stats, String errorCode) {
			if ((this.record != null)) {
				this.record.clear();

				this.putAttribute("extAttr1", ApplicationPrefs.getInstance(this.context).getClientID());
				this.putAttribute("extAttr2", errorCode);
				

				this.putAttribute("extAttr3", stats.getValue( "locClass"));
				this.putAttribute("reasonCode", stats.getValue("conn_fp_reasoncode"));

				GroupAccumulator net = stats.getAccumulator("NetworkInfo");
				if (net != null) {
					loadAssociatedBssids(net.getValue("ssid"));
				}

				// Location is read from the global accumulator manager, not from stats.
				GroupAccumulator loc = AccumulatorManager.getInstance().getAccumulator("locationInfo");
				if (loc != null) {
					this.putAttribute("Lon", loc.getValue("longitude"));
				    this.putAttribute("Lat", loc.getValue("latitude"));
					this.putAttribute("Source", loc.getValue("locationSource"));	
				}

				SqmDataCollector sqmDataCollector = SqmDataCollector.getInstance(context);
				record.setRecType("diag");
				sqmDataCollector.writeSQMRecord(record);
			}
    }
	
	public void sendFalsePositiveRecords()
	{
        String strFileName = record.getFileName(context);
        String strSendFileName = record.getSendFileName(context);
        File f = new File(strFileName);
        File sf = new File(strSendFileName);
        FileReader reader = null;
        // The lock makes the check-and-rename one step, so two callers cannot both move the
        // pending file. If a send file remains from a failed upload, it is reused unchanged.
        synchronized (this) {
            try {
                if (sf.exists() == false) {
                    if (f.exists() == false) {
                        // nothing to send
                        return;
                    }
                    // If the rename does not happen, sf stays missing, its length() reads 0, and
                    // the check below deletes nothing real and returns.
                    f.renameTo(sf);
                }
            } catch (SecurityException sex) {
                String message = String.format("sendSQMRecords: rename failed %s", sex.getMessage());
                OmLogger.error(TAG, message);
                return;
            }
        }
        long fileSize = sf.length();
        // SQM reports cannot be > 350k
        if (fileSize > 350000 || fileSize == 0) {
            sf.delete();
            OmLogger.error(TAG, "SQM file is too large, ignoring sendFalsePositiveRecords() and deleting existing contents");
            return;
        }

        // The 100 extra chars give room for the sqmList header and footer.
        StringBuffer sqmRecs = new StringBuffer((int) sf.length() + 100);
        sqmRecs.append(record.getXMLHeader());
        try {
            reader = new FileReader(sf);
            char[] buffer = new char[1024];
            int readchar = 0;
            while ((readchar = reader.read(buffer)) > 0) {
                sqmRecs.append(buffer, 0, readchar);
            }
            sqmRecs.append(record.getXMLFooter());
            String connectString = ConfigManager.getInstance(context).getSqmFalsePositiveUrl();
            // With no URL configured nothing is posted, but the send file stays and is picked up
            // on the next call.
            if (!StringUtil2.isNullOrEmpty(connectString)) {
                OmLogger.debug(TAG, new Object[] { "Sending False Positive  records"});
                FalsePositiveUploader fpUploader = new FalsePositiveUploader("iPassSQM");
                fpUploader.getHttpClient().setContentType("text/xml");
                fpUploader.sendHttpRequest(connectString, 1, sqmRecs.toString());
            }
        } catch (Exception e) {
            String message = String.format("sendSQMRecords: buffer creation failed %s",
                    e.getMessage());
            OmLogger.error(TAG, message);
        } finally {
            closeReader(reader);
        }
	
	}
	
}
