package com.sollevel.diagnostics;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.util.AppUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * Store of the queued SQM connection records (SQM/Queued/SQMConnection). While a Wi-Fi session
 * runs (start) the queued files are sent one by one, oldest name first, to the SQMConnection
 * service URL; a file is deleted on HTTP 200 and kept otherwise. stop ends the sending between
 * two files.
 */
class RecordStore implements HttpCallback {
	private static final String TAG = "SMC.SqmRecordStore";
	private final Context context;
	private volatile boolean running;
	private Thread uploadThread;

	RecordStore(Context context) {
		this.context = context;
	}

	synchronized void start() {
		running = true;
		if (uploadThread != null && uploadThread.isAlive()) {
			return;
		}
		uploadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				uploadQueued();
			}
		}, "OM.sqm.uploadThread");
		uploadThread.start();
	}

	void stop() {
		running = false;
	}

	private static String readFile(File file) throws IOException {
		StringBuilder sb = new StringBuilder((int) file.length() + 16);
		FileReader reader = new FileReader(file);
		try {
			char[] buf = new char[1024];
			int len;
			while ((len = reader.read(buf)) > 0) {
				sb.append(buf, 0, len);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	void uploadQueued() {
		String url = ConfigManager.getInstance(context).getSqmConnectionUrl();
		File dir = AppUtil.getSubDirectory(context, "SQM", "Queued/SQMConnection");
		File[] files = (dir != null) ? dir.listFiles() : null;
		if (StringUtil2.isNullOrEmpty(url) || files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (!running) {
				OmLogger.info(TAG, "SQM upload stopped");
				break;
			}
			if (file.isDirectory()) {
				continue;
			}
			try {
				OMHttpClient client = new OMHttpClient(this, "ExampleSQM");
				client.setContentType("text/xml");
				client.sendHttpRequest(url, 1, readFile(file), true, 20);
				if (client.getStatusCode() == 200) {
					if (!file.delete()) {
						OmLogger.error(TAG, "Unable to delete " + file.getName());
					}
				} else {
					OmLogger.error(TAG, String.format("Failed to upload SQM record %s: HTTP status=%d",
							file.getName(), client.getStatusCode()));
				}
			} catch (IOException e) {
				OmLogger.error(TAG, e.getMessage());
			}
		}
	}

	@Override
	public void httpInterfaceCallback(HttpRequest2 req) {
		// requests are synchronous; their answer is read right after sending
	}
}
