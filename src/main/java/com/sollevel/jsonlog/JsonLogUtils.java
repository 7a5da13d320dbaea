/*
 * Helpers for the log files. getSendLogFiles lists stored zip files, in the same reversed database
 * order the uploader uses, up to a configured total size, and records them in a status log.
 * writeUploadStatus appends lines to that log, which JsonLogUploader also writes after each
 * delivered upload.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import com.sollevel.AppResources;
import com.sollevel.history.JsonLogDatabase;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JsonLogUtils {
    public static List<String> getSendLogFiles(Context context) {

        List<String> listOfFiles = new ArrayList<>();
        int fileSize = 0;
        List<TicketHelper.LogSubmission> records = new ArrayList<>();
        records.addAll(JsonLogDatabase.getInstance(context).getAllActivationData());
        records.addAll(JsonLogDatabase.getInstance(context).getAllConnectionData());
        Collections.reverse(records);

        if (records.size() > 0) {
            String sendLogFolder = context.getDir("JsonLogs", Context.MODE_PRIVATE).getAbsolutePath()
                    + File.separator + "send";
            writeUploadStatus("******** START OF FILES THAT WERE ZIPPED **********", context);
            for (TicketHelper.LogSubmission item : records) {
                File file = new File(sendLogFolder + File.separator + item.zipFileName + ".zip");
                if (file.exists()) {

                    // Files are taken in order until one would bring the total to the configured
                    // limit or beyond. The walk stops there instead of skipping to smaller files,
                    // and missing files are passed over. With a limit of 1000 and files of 400,
                    // 500 and 200, only the first two are listed.
                    if (fileSize + file.length() < context.getResources().getInteger(AppResources.IntegerRes.send_log_json_size_limit)) {
                        fileSize += file.length();
                        listOfFiles.add(file.getAbsolutePath());
                        writeUploadStatus(item.toString(), context);
                    } else {
                        break;
                    }
                }
            }
            writeUploadStatus("******** END OF FILES THAT WERE ZIPPED **********", context);
        }
        return listOfFiles;
    }

    /**
     * Appends one line to failureRecordsInfo.txt in the app's LOG directory. Once that file
     * exceeds 500000 bytes it is renamed to a .old file, replacing any earlier one, and a new file
     * is started. IO errors are logged and the line is lost.
     */
    public static void writeUploadStatus(String data, Context context) {

        try {

            String logDir = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
            File failureRecordsInfo;
            failureRecordsInfo = new File(logDir
                    + File.separator + "failureRecordsInfo.txt");

            if (failureRecordsInfo.exists() && failureRecordsInfo.length() > 500000) {
                File prevFailureRecordsInfo = new File(logDir
                        + File.separator + "failureRecordsInfo.txt" + ".old");
                if (prevFailureRecordsInfo.exists()) {
                    prevFailureRecordsInfo.delete();
                }
                failureRecordsInfo.renameTo(prevFailureRecordsInfo);
            }

            PrintWriter writer = new PrintWriter(
                    new FileWriter(failureRecordsInfo, true));
            writer.println(data);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            OmLogger.error("JsonLogUtils", e.getMessage());
        }
    }
}
