/*
 * Receives log items from the OpenVPN library's VpnStatus, keeps them in memory, and writes each
 * one to logcat and to two rotating files in the app's private LOG directory. init must run first:
 * it stores the context, opens the files, loads the library's buffer and creates the Handler
 * before registering as a listener. newLog forwards each item as a Message, and handleMessage
 * stores it and writes a timestamped line. The file, writer and write count are static, so they
 * are shared by every instance.
 */
package com.fendaTro.OpenMobile.net.vpn;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import com.sollevel.util.CopyableFile;
import com.sollevel.util.OmLogger;

import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class VpnLogger implements Handler.Callback, VpnStatus.LogListener {
    private Context context;
    private Handler handler;
    private Vector<LogItem> allLogItems;
    private Vector<LogItem> visibleLogItems;
    private int verbosityLevel = 3;
    // Current log file and the file it is rotated with
	private static CopyableFile currentLogFile;
	private static CopyableFile rotatedLogFile;
	private static PrintWriter logWriter = null;
	// Number of items logged since we opened the log file
	private static int logWriteCount = 0;

    public VpnLogger() {
        allLogItems = new Vector<LogItem>();
        visibleLogItems = new Vector<LogItem>();
    }
    
    private String formatTimestamp(LogItem msg, int timeFormat)
    {
    	String timestamp = "";
    	// A value of 0 gives no timestamp, 2 gives a fixed year-month-day hour:minute:second
    	// pattern, and any other value uses the device's short time format; a non-empty result
    	// ends with a space.
    	if (timeFormat != 0 /*TIME_NONE*/)
    	{
			Date d = new Date(msg.getLogtime());
			java.text.DateFormat df;
			if (timeFormat == 2 /*TIME_FORMAT_ISO*/)
			{
				// ISO-8601 time format
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				df = sdf;
			}
			else
				// Short time format
				df = DateFormat.getTimeFormat(context);
			timestamp = df.format(d) + " ";
    	}
    	return timestamp;
    }
    
    // Reload allLogItems from the library's log buffer
    private void refreshLogItems() {
        allLogItems.clear();
        Collections.addAll(allLogItems, VpnStatus.getlogbuffer());
        filterLogItems();
    }

    /**
     * The more recently modified file becomes the current one and is appended to. A file that does
     * not exist has lastModified 0, so with neither present logFile1 is chosen. If opening fails,
     * logWriter is left as it was, and lines go to logcat only.
     */
    private static synchronized void openLogFiles(Context ctx) {
    	File logDir = ctx.getDir("LOG", Context.MODE_PRIVATE);
		CopyableFile logFile1 = new CopyableFile(logDir + File.separator + "ipassvpn.LOG");
		CopyableFile logFile2 = new CopyableFile(logDir + File.separator + "ipassvpn2.LOG");
		try {
			if (logFile1.lastModified() >= logFile2.lastModified()) {
				currentLogFile = logFile1;
				rotatedLogFile = logFile2;
			} else {
				currentLogFile = logFile2;
				rotatedLogFile = logFile1;
			}
			// The true flag opens the file in append mode, so a restart keeps adding to the newer
			// file.
			PrintWriter newWriter = new PrintWriter(new FileWriter(currentLogFile, true));
			// The new writer is opened before the old one is closed, so a failed open leaves the
			// previous writer in place.
			if (logWriter != null)
				logWriter.close();
			logWriter = newWriter;
		} catch (Exception e) {
			OmLogger.error("VpnLogger", "Error opening log file " + e.getMessage());
		}
    }

    private static synchronized void writeLogLine(String tag, String line) {
		try {
			// Every line reaches logcat; the file write and rotation check happen only once a
			// writer has been opened.
			if (line == null)
				line="";
			
			Log.println(Log.DEBUG, tag, line);
			if (logWriter != null) {
				logWriter.println(line);
				rotateLogFileIfNeeded();
			}
		} catch (Exception e) {
			OmLogger.error(tag, e.getMessage());
		}
	}

    private void filterLogItems() {
        visibleLogItems.clear();
        for (LogItem item : allLogItems) {
        	// A level of 4 shows every item regardless of its own verbosity.
        	if (item.getVerbosityLevel() <= verbosityLevel || verbosityLevel == 4) {
				visibleLogItems.add(item);
			}
        }
    }

    private boolean addLogItem(LogItem item) {
        // Ring buffer
        boolean update = false;
        allLogItems.add(item);
		// Past 1000 items the oldest 50 are dropped: adding the 1001st item keeps indices 50 to
		// 1000, which is 951 items, and the visible list is rebuilt from them.
		if (allLogItems.size() > 1000) {
			Vector<LogItem> v = allLogItems;
			allLogItems = new Vector<LogItem>(allLogItems.size());
			for (int i = 50; i < v.size(); i++)
				allLogItems.add(v.elementAt(i));
			filterLogItems();
			update = true;
		} else if (item.getVerbosityLevel() <= verbosityLevel) {
			visibleLogItems.add(item);
			update = true;
		}
		return update;
    }
    
    /**
     * Runs under writeLogLine's class lock. Every 100th line flushes the writer and checks the
     * file size. Above 1,000,000 bytes the two files swap roles, and the other file is reopened
     * with append false, so it is truncated before reuse.
     */
    private static void rotateLogFileIfNeeded() throws IOException {
		logWriteCount++;
		if ( (logWriteCount % 100) == 0) {
			logWriter.flush();
			if (currentLogFile.length() > 1000000) {
				logWriter.close();
				CopyableFile tmp = currentLogFile;
				currentLogFile = rotatedLogFile;
				rotatedLogFile = tmp;
				logWriter = new PrintWriter(new FileWriter(currentLogFile, false));
			}
		}
	}

    String formatLogItem(LogItem msg) {
        return formatTimestamp(msg, 2 /*TIME_FORMAT_ISO*/) + msg.getString(context);
    }

	@Override
	public boolean handleMessage(Message msg) {
        if (msg.what == 0) {
        	LogItem li = msg.getData().getParcelable("logmessage");
        	addLogItem(li);
        	writeLogLine("OM.openvpnlib", formatLogItem(li));
        }
		return true;
	}

	public void init(Context context) {
		this.context = context;
        openLogFiles(context);
        refreshLogItems();
		// A repeated init keeps the first Handler. Created without a Looper, it binds to the
		// calling thread's Looper, so init must run on a thread that has one.
		if (handler == null) {
            Handler.Callback callback = this;
			handler = new Handler(callback);
		}
		// Registered last because newLog dereferences handler.
		VpnStatus.addLogListener(this);
	}

	@Override
	public void newLog(LogItem msg) {
        // Passes the item through the handler, so list updates and file writes run on the
        // handler's thread rather than the caller's.
        Message message = Message.obtain();
        assert message != null;
        message.what = 0;

        Bundle bundle = new Bundle();
        bundle.putParcelable("logmessage", msg);
        message.setData(bundle);
        handler.sendMessage(message);
	}
}
