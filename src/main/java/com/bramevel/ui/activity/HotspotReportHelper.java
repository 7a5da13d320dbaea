/*
 * Queues user hotspot feedback reports as a JSON array in an app-private file and posts each one
 * to the hotspot server as a form-encoded request. HotspotReportSubmitTask walks an array of
 * reports on a background thread and calls postHotspotFeedback for each. When a reply contains
 * "Received", the report is removed from the file by its "UUID". Reports that fail while offline
 * or after a user submit are written back to the file. checkOfflineSavedFeedBack replays the
 * file's content through the same task. All file access goes through readFromDisk and writeToDisk,
 * which lock on one shared static object, and each edit is a read-modify-write built from
 * separately locked calls.
 */
package com.bramevel.ui.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bramevel.ui.R;
import com.bramevel.util.ConnectionUtil;
import com.bramevel.util.Log;
import com.bramevel.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HotspotReportHelper
{
    private static final String TAG = "OM.HotspotReportHelper";
    // socket timeout...
    private static final int SOCKET_TIMEOUT = 20000;
    public static final String DEFAULT_HOTSPOT_API_KEY = "YOUR_HOTSPOT_API_KEY";
    /**
     * Static, so every instance, including the inner task's toast, uses the context passed to the
     * most recently constructed helper.
     */
    private static Context mContext;
        
    /**
     * Reset at the start of each postHotspotFeedback call and set to true by a reply containing
     * "Received", so it reflects the outcome of the latest call on this instance.
     */
    boolean status;
    

    public HotspotReportHelper(Context context) {
    	mContext = context;
	}

	/**
	 * Async Task to submit hotspot feedback to the server.
	 * 
	 */
	public class HotspotReportSubmitTask extends AsyncTask<String, Integer, Boolean> {
		
		/**
		 * Set from the task's second argument in doInBackground and read in onPostExecute; true
		 * means the run came from the user pressing submit, false means it replays saved reports.
		 */
		private boolean mClickSubmitButton = false;

        /**
         * submit hotspot feedback to server.
         */
		@Override
        protected Boolean doInBackground(String... strings) {
            // Expects strings[0] to be a JSON array of report objects and strings[1] to be "true"
            // or "false"; Boolean.valueOf treats anything but a case-insensitive "true" as false.
            boolean submission = true;
            mClickSubmitButton = Boolean.valueOf(strings[1]);
            try {
                JSONArray jsonArray = new JSONArray(strings[0]);
                int size = jsonArray.length();
                // Walks from last to first and skips entries that are not objects; an entry
                // without "UUID" makes getString throw, which ends the loop and leaves the
                // remaining entries unsent.
                for (int i = size - 1; i >= 0; i--) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        String uuid = jsonObject.getString("UUID");
                        // One failed post makes the whole run return false, but the remaining
                        // entries are still tried.
                        if (postHotspotFeedback(jsonObject, uuid, mClickSubmitButton) == false) {
                            submission = false;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If strings[0] cannot be parsed, nothing is posted and the result stays at its
            // initial true.
            return submission;
        }
		
        /**
         * Show toast to user.
         * 
         * @param result
         */
		@Override
		protected void onPostExecute(Boolean result) {
			Log.i(TAG, "HotspotReportSubmitTask result ="+ result);
            // if the user has clicked on the submit button, show a toast to
            // indicate the status of his earlier action.
			if (result && mClickSubmitButton) {
				// Only a successful run that started from the submit button shows the toast;
				// replays of saved reports stay silent.
				Toast.makeText(mContext, mContext.getString(R.string.ls_feedback), Toast.LENGTH_LONG).show();
			}
		}
	}

    /**
     * Returns hsf_feedback.json inside the private "MEM_TEMP_DIR" directory, creating it empty on
     * first use; any exception yields null, which readFromDisk treats as empty text and
     * writeToDisk as a no-op.
     */
    private File getHSFReportFile()
    {
        File file = null;
        try {
            file = new File(mContext.getDir("MEM_TEMP_DIR", Context.MODE_PRIVATE),
                    "hsf_feedback.json");
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("Exception in getHSFReportFile() %s", e.getMessage()));
            file = null;
        }
        return file;
    }

	private String getHotspotApiKey() {
		return DEFAULT_HOTSPOT_API_KEY;
	}

    // get the index from json array by UUID
    private int getIndex(String uuid) {

        // Scans from the end, so with duplicate UUIDs the highest index wins: entries [A, B, A]
        // looked up by A give 2. Empty or unparsable text, or an entry lacking "UUID" before a
        // match, throws inside the try and leaves -1.
        int ret = -1;
        String jsonString = readFromDisk();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            if (jsonArray != null) {
                int size = jsonArray.length();
                for (int i = size - 1; i >= 0; i--) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        String getUuid = jsonObject.getString("UUID");
                        if (getUuid != null && getUuid.equals(uuid)) {
                            Log.d(TAG, "uuid matches: ", uuid);
                            ret = i;
                            break;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getIndex=", ret);
        return ret;
    }

	private String getReportUrl(JSONObject jsonObject) {

		String url = "";
		try {
			// The cast means a non-string "UID" throws ClassCastException, which this catch does
			// not handle; a missing "UID" returns the empty string.
			String uid = (String) jsonObject.get("UID");
			url = uid.equals(" ") ? HotspotSearchApi.getHotspotFeedbackReportURI(
					uid, jsonObject) : HotspotSearchApi.getHotspotFeedbackReportURI(uid,
					jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}

    // judge if there is any feedback saved.
    private boolean isAnyFeedbackInDisk(String jsonString) {
        // True only when the text parses to an array with at least one element; null, empty or
        // unparsable text gives false.
        boolean ret = false;
        if (!StringUtil.isNullOrEmpty(jsonString)) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(jsonString);
                if (jsonArray != null && jsonArray.length() > 0) {
                    ret = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Posts one report synchronously with execute(), so it must run off the main thread, and
     * returns true only for a 200 reply whose body contains "Received".
     */
    private boolean postHotspotFeedback(JSONObject jsonObject, String uuid, boolean clickSubmitButton) {
        OkHttpClient httpClient;
        String url;
        Response response = null;
        status = false;
        try {
            if (ConnectionUtil.isConnected(mContext)) {
                httpClient = new OkHttpClient();
                url = getReportUrl(jsonObject);
                // The body has two fields: userhotspotreport holding the URL-encoded JSON of the
                // report, and api_key holding the URL-encoded key.
                RequestBody requestBody = RequestBody.create(
                        MediaType.parse("application/x-www-form-urlencoded"),
                        "userhotspotreport="
                                + URLEncoder.encode(jsonObject.toString(), "UTF-8")
                                + "&api_key="
                                + URLEncoder.encode(getHotspotApiKey(), "UTF-8"));
                Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

                try {
                    response = httpClient.newCall(request).execute();

                    if (response != null) {
                        Log.i(TAG, "responseCode = " + response);
                        // Any other status code, or a missing body, leaves status false.
                        if (response.code() == 200
                                && response.body() != null) {
                            InputStream is = response.body().byteStream();
                            String line;
                            BufferedReader reader = new BufferedReader(new InputStreamReader(
                                    is, "utf-8"));
                            StringBuffer sb = new StringBuffer();

                            while ((line = reader.readLine()) != null) {
                                // Line breaks become single spaces; only the substring check below
                                // inspects the text.
                                sb.append(line + " ");
                            }
                            reader.close();

                            if (sb.toString().contains("Received")) {

                                Log.i(TAG, "Submitted problem report successfully: ", uuid);

                                // remove feedback from disk if response contains
                                // 'Received'.
                                removeItemFromDisk(uuid);
                                status = true;
                            }
                        }
                    }
                } catch (IOException ex) {
                    Log.e(TAG, ex.getMessage());
                } finally {
                    // Closing in finally releases the connection even when reading the body threw.
                    if (response != null) {
                        response.close();
                    }
                }
            } else {
                Log.i(TAG, "it is offline, save the feedback to the disk");
                // A fresh submit is queued at the end of the file. A replayed report already has a
                // saved copy, so that copy is replaced by one with "InProcess" false, which also
                // moves it to the end.
                if (clickSubmitButton == true) {
                    appendToDisk(jsonObject);
                } else {
                    try {
                        jsonObject.put("InProcess", false);
                        replaceItemFromDisk(uuid, jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning here skips the append below, so an offline submit is queued only once.
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Online but not accepted (non-200, no "Received", an I/O or encoding error): only user
        // submits are queued, and replayed reports stay where they are in the file.
        if (!status && clickSubmitButton) {
            appendToDisk(jsonObject);
        }

        // Returns the outcome of this call.
        return status;
    }

    // append jsonobject to disk
    private void appendToDisk(JSONObject jsonObjToWrite) {

        Log.i(TAG, "appendToDisk");

        String jsonString = readFromDisk();
        JSONArray jsonArray = null;

        try {

            // An empty read, from a missing or unreadable file, starts a new array; unparsable
            // text throws, and then nothing is written and the object is not stored.
            if (jsonString.equals("")) {
                jsonArray = new JSONArray();
            } else {
                jsonArray = new JSONArray(jsonString);
            }
            if (jsonArray != null) {
                // New reports go to the end, so the array runs from oldest to newest.
                jsonArray.put(jsonObjToWrite);
                // wirte new json array to disk
                writeToDisk(jsonArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // read string from disk and return
    private String readFromDisk() {
        try {
            // Reads the whole file in 1024-character chunks; any exception, including a null file,
            // returns "".
            StringBuilder sb = new StringBuilder(1024);

            char[] buf = new char[1024];
            int read;
            File file = getHSFReportFile();
            if (file == null)
                return "";

            // Shares mFileLock with writeToDisk, so a read never overlaps a write made through
            // this class.
            synchronized (mFileLock) {
                BufferedReader reader = new BufferedReader(new FileReader(file));

                while ((read = reader.read(buf)) > 0) {
                    sb.append(buf, 0, read);
                }

                reader.close();
                Log.d(TAG, "readFromDisk(): ", sb.toString());

                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // remove jsonobject from json array at position pos.
    private void removeFromDisk(int pos) {

        Log.i(TAG, "removeFromDisk, index is ", pos);

        // getIndex returns -1 for no match, so a missing UUID makes this a no-op.
        if (pos < 0)
            return;

        String jsonString = readFromDisk();
        JSONArray newJsonArray;

        try {
            // Rebuilds the array without position pos; a pos past the end copies everything
            // unchanged, and unparsable or empty text throws so nothing is written.
            newJsonArray = new JSONArray();
            JSONArray jsonArray = new JSONArray(jsonString);
            if (jsonArray != null) {
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    if (i != pos) {
                        newJsonArray.put(jsonArray.get(i));
                    }
                }
            }
            writeToDisk(newJsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // remove the item, locate by uuid.
    private void removeItemFromDisk(String uuid) {

        Log.i(TAG, "removeItemFromDisk ", uuid);

        // The index is found by one read and used by a second read in removeFromDisk, so it holds
        // only if no write lands between the two.
        int index = getIndex(uuid);
        removeFromDisk(index);
    }

    // replace the item, new item wirte from jsonobject.
    private void replaceItemFromDisk(String uuid, JSONObject object) {

        Log.i(TAG, "replaceItemFromDisk");

        // If uuid is not found, removal does nothing but the object is still appended.
        int index = getIndex(uuid);
        removeFromDisk(index);
        appendToDisk(object);
    }

    // Try to send saved feedback when have network connection
    private void sendSavedHotspotFeedback(Context context) {

        Log.d(TAG, "Try to sendSavedHotspotFeedback.");

        String jsonString = readFromDisk();
        boolean hasFeedback = isAnyFeedbackInDisk(jsonString);
        if (hasFeedback == false) {
            Log.d(TAG, "no queued hotspot feedback.");
            return;
        }
        // "false" marks the run as a replay: no toast, and offline entries are rewritten with
        // "InProcess" false instead of appended again.
        new HotspotReportSubmitTask().execute(jsonString, "false");
    }

    // writetng string to disk
    private void writeToDisk(String jsonString) {

        try {
            File file = getHSFReportFile();
            if (file == null)
                return;
            synchronized (mFileLock) {
                // FileWriter without the append flag truncates the file, so every call replaces
                // the whole content.
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                String data = "";
                writer.write(data);
                writer.write(jsonString);
                writer.close();
                Log.d(TAG, "writeToDisk: " + jsonString);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Starts a replay run of the saved reports if the file holds at least one.
     */
    public void checkOfflineSavedFeedBack() {
		File file = getHSFReportFile();
		// getHSFReportFile creates a missing file, so the else branch is normally reached only
		// when that call fails and returns null.
		if (file != null && file.exists()) {
			// read saved feedback from the disk
			sendSavedHotspotFeedback(mContext);
		} else {
			Log.i(TAG, "Report file doesn't exist.");
        }
	}

    /**
     * Static, so every helper instance serialises its file access on this same lock.
     */
    private static final Object mFileLock = new Object();


}
