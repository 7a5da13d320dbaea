package com.sollevel.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This class is used to write device event entries to a JSON log file on disk.
 */
public class DeviceEventLog {
    private static Context context;
    private static SimpleDateFormat dateFormat;

    /**
     * createInstance must run first, since context and dateFormat stay null until then. This is
     * reached only through the synchronized log method, which also keeps the shared
     * SimpleDateFormat to one thread at a time.
     */
    private static void writeLogEntry(String entry)
	{	
		File file = null;		
		PrintWriter out = null;		
		
		String logPath = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
		
		//Get a handle to the file and rotate it if its size gets above 100KB.(100*1024)					
		file = new File(logPath + File.separator + "deviceEventLog.json");
		// At most one rotated file is kept. Any earlier .old file is deleted first, so the rename
		// has a free target.
		if (file.exists() && file.length() > 100 * 1024){
			
			// Size limit exceeded, so rename the current file to the old file and start a new one.
			File oldFile = new File(logPath + File.separator + "deviceEventLog.json.old");
			if (oldFile.exists())
				oldFile.delete();

			file.renameTo(oldFile);
		}			
		
		try {
			// Append mode: each entry is one JSON line, with "d" holding the timestamp and "c"
			// holding the entry text.
			out = new PrintWriter(new FileWriter(file, true));
			JSONObject json = new JSONObject();
			String date = dateFormat.format(new Date());

			json.put("d", date); 
			json.put("c", entry); 

			out.println(json.toString());
			out.flush();
		} catch (Exception e) {
			// Failures are logged and not thrown, so the entry is lost.
			OmLogger.error("OM.DeviceEventLog", e.getMessage());
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

    /**
     * Creates an instance of the DeviceEventLog class.
     * @param ct the context to be used by the DeviceEventLog class.
     */
    public static void createInstance(Context ct) {
        context = ct;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
    }

    /**
     * Writes a log entry to the device event log.
     * @param objects the log data.
     */
    public synchronized static void log(Object... objects) {
        String logEntry = OmLogger.getConcatenatedString(objects);
        writeLogEntry(logEntry);
    }

}
