/*
 * Gathers diagnostic log files for an activation or connection event into a zip archive under
 * JsonLogs/send and records a matching "Pending" row in JsonLogDatabase. The public collect
 * methods all funnel into saveLogs, either on the caller's thread or on a new thread. saveLogs
 * checks free internal memory, prunes stale and oversize entries, then inserts the row; only when
 * the insert result is positive does it stage files in JsonLogs/temp, zip that folder and delete
 * it. Staging moves OmLogger's temp log files out of the app's private LOG directory and copies
 * the device snapshot, the ixvirio folder and the remaining LOG files beside them. Database rows
 * and zip files are deleted together, keyed by flow and zip name.
 */
package com.sollevel.jsonlog;

import android.content.Context;
import android.content.res.Resources;

import com.sollevel.R;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.Accumulator;
import com.sollevel.history.JsonLogDatabase;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMUploadLogsEvent;
import com.sollevel.config.UserPreferences;
import com.sollevel.util.AppUtil;
import com.sollevel.util.CopyableFile;
import com.sollevel.util.OmLogger;
import com.sollevel.util.JsessionIdUtil;
import com.sollevel.util.DeviceSnapshotLog;
import com.sollevel.util.StringUtil2;
import com.sollevel.util.ZipUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton; every public entry point is synchronized on the one instance, so
 * collections, maintenance and background saves run one at a time.
 */
public class JsonLogCollector {

    /**
     * Set once by getInstance and never replaced, so the Context passed on the first call is the
     * one used for every later resource and file lookup.
     */
    private static JsonLogCollector instance;
    private Context context;
    /**
     * Size cap compared against folderSize of the send folder, which sums file lengths in bytes;
     * read from the log_folder_size integer resource.
     */
    private int logFolderSize;
    /**
     * Threshold compared directly with AppUtil.getFreeInternalMemoryInKB; when free memory does
     * not exceed it, saveLogs writes nothing at all.
     */
    private int internalMemorySpace;
    /**
     * Age limit handed to getOldestEntries during maintenance; set by loadLogTimeLimit, with a
     * fallback when the resource is missing or not a number.
     */
    private long staleLogTimeLimit;
    /**
     * Holds one row per zip archive; rows and zip files are removed together by flow and zip file
     * name.
     */
    private JsonLogDatabase dataStore;

    /**
     * Private JsonLogCollector constructor.
     */
    private JsonLogCollector(Context context) {
        // The same Context is later used by every file helper, so it must stay valid for the
        // lifetime of the singleton.
        this.context = context;
        this.logFolderSize = context.getResources().getInteger(R.integer.log_folder_size);
        // Runs in the constructor so staleLogTimeLimit is set before any public method can reach
        // performMaintenance.
        loadLogTimeLimit(context);
        this.internalMemorySpace = context.getResources().getInteger(R.integer.internal_memory_space);
        dataStore = JsonLogDatabase.getInstance(context);
    }

    /**
     * Returns an instance of JsonLogCollector
     *
     * @return JsonLogCollector instance
     */
    public static synchronized JsonLogCollector getInstance(Context context) {
        // Lazily creates the instance; later calls ignore their context argument and return the
        // first one.
        if (instance == null) {
            instance = new JsonLogCollector(context);
        }
        return instance;
    }

    /**
     * Collects activation logs on the calling thread.
     */
    public synchronized void collectActivationLogsInSync(final String txid, final String logsDir) {
        // Runs on the calling thread; logsDir is passed into saveLogs' reason slot, where it ends
        // up in the activation metadata, and pushNotify is false so no upload event is broadcast.
        String flow = "activation";
        saveLogs(flow, txid, null, null, logsDir, null, false, false);
    }

    /**
     * Records a connection entry synchronously; the accumulator supplies both the zip timestamp
     * and the ticket info, and isUserInitiated is stored as 1 or 0 and selects the "auth" ticket
     * type when an Authentication group is present.
     */
    public synchronized void collectConnectionLogsInSync(final String txid, final String ssid, final String nai,
                                                         final GroupAccumulator acc, final boolean isUserInitiated) {
        String flow = "connection";
        saveLogs(flow, txid, ssid, nai, null, acc, isUserInitiated, false);
    }

    /**
     * Collects logs on a new thread
     */
    public synchronized void collectLogs(final String flow, final String txid, final String ssid, final String nai,
                                         final String logsDir, final GroupAccumulator acc, final boolean isUserInitiated, final boolean showSnackbar) {

        // The worker calls the synchronized saveLogs, so it blocks until this method and any other
        // synchronized call on the instance finish; the caller returns without waiting for the zip
        // and gets no result or error back.
        Thread saveFiles = new Thread(new Runnable() {
            @Override
            public void run() {
                saveLogs(flow, txid, ssid, nai, logsDir, acc, isUserInitiated, showSnackbar);
            }
        });
        saveFiles.start();
    }

    /**
     * Collects logs on a new thread
     */
    public synchronized void collectLogs(final String flow, final String txid, final String logsDir) {
        // Shorthand with no SSID, NAI or accumulator, not user initiated, and showSnackbar true,
        // which saveLogs receives as pushNotify, so an activation flow broadcasts
        // OMUploadLogsEvent after zipping.
        collectLogs(flow, txid, null, null, logsDir, null, false, true);
    }

    /**
     * Deletes the entries older than the stale log time limit together with their zip files.
     */
    public synchronized void performMaintenance() {
        // For each stale row the database entry is deleted first, then the zip file with the same
        // name in the send folder.
        List<TicketHelper.LogSubmission> oldLogs = dataStore.getOldestEntries(staleLogTimeLimit);
        for (TicketHelper.LogSubmission entry : oldLogs) {
            dataStore.deleteEntry(entry.flow, entry.zipFileName);
            deleteSentZip(entry.zipFileName);
        }
    }

    /**
     * Records a log entry in the database and zips the collected log files for it.
     *
     * @param flow       : activation or connection flow
     * @param reason     : passed to the activation meta data
     * @param acc        : acc log for connection
     * @param showentry  : stored as user initiated flag and used for the ticket type
     * @param pushNotify : if an upload logs event is broadcast after the activation zip is created
     */
    private synchronized void saveLogs(String flow, String sub, String ssid, String nai, String reason, GroupAccumulator acc,
                                       boolean showentry, boolean pushNotify) {
        OmLogger.i("SMC.JsonLogCollector", "Initiating Log collection");
        // The snapshot is created before the memory check, so it is taken even when the collection
        // is then skipped for lack of space.
        DeviceSnapshotLog.createSnapshot(context, false);

        //Check if enough internal memory is available
        long availableSpace = AppUtil.getFreeInternalMemoryInKB();
        File sendFolder = AppUtil.getSubDirectory(context, "JsonLogs", "send");
        // Measured before maintenance runs, so the trim decision below uses the pre-maintenance
        // size even if performMaintenance has already freed space.
        long currentFolderSize = folderSize(sendFolder);

        // Strictly greater: when free memory equals internalMemorySpace nothing is written, and
        // neither maintenance nor trimming runs.
        if (availableSpace > internalMemorySpace) {
            // Doing housekeeping maintenance before all application entries
            performMaintenance();
            // trimLogFolder deletes in three tiers and stops as soon as the folder fits
            // logFolderSize.
            if (currentFolderSize > logFolderSize) {
                trimLogFolder(sendFolder);
            }

            File tempDirectory = AppUtil.getSubDirectory(context, "JsonLogs", "temp");
            // Example: an accumulator named "ConnectionInfo" with ConnectionStartMillis "12345"
            // gives timestamp "12345", zip name "log_12345" and the file send/log_12345.zip; two
            // collections with the same timestamp target the same zip path.
            String logTimestamp = getTimestamp(acc);
            String zipFileName = "log_" + logTimestamp;
            String logFilePath = sendFolder.getAbsolutePath() + File.separator + zipFileName + ".zip";

            // Any other flow value matches neither case, so no row or zip is made, yet maintenance
            // has already run and legacy files are still deleted; a null flow throws
            // NullPointerException from the switch.
            switch (flow) {
                case "activation": {
                    TicketHelper.ActivationMetaDataInfo activationInfo =
                            new TicketHelper.ActivationMetaDataInfo(sub, logTimestamp, AppUtil.getAppId(context),
                                    String.valueOf(com.sollevel.provision.ProvisionManager.getInstance(context).getActivationType()),
                                    JsessionIdUtil.getJsessionId(), reason);

                    // The zip is built only if this insert result is positive, so a failed insert
                    // leaves no zip without a row.
                    long result = dataStore.insertActivationData(sub, logTimestamp, zipFileName, "Pending",
                            activationInfo);
                    if (result > 0) {
                        // Staging, zipping and clearing must run in this order: the whole temp
                        // directory is zipped, so anything left there would be swept into the next
                        // archive.
                        prepareTempLogs();
                        ZipUtil.addFilesToZipFile(tempDirectory, logFilePath);
                        cleanupTempDir();
                        // Only the activation case broadcasts; the connection case never does.
                        if (pushNotify) {
                            EventCenter.getInstance().broadcast(new OMUploadLogsEvent());
                        }
                    }
                    break;
                }

                case "connection": {
                    int isUserInitiated = booleanToInt(showentry);

                    // buildTicketInfo is evaluated before the insert, so a non-numeric status code
                    // in the accumulator throws NumberFormatException out of saveLogs and no row
                    // is written.
                    long result = dataStore.insertConnectionData(sub, ssid, nai, getUserIdentity(), logTimestamp,
                            zipFileName, "Pending", isUserInitiated, buildTicketInfo(acc, showentry));

                    if (result > 0) {
                        // Connection staging differs from activation: smart logs go to temp/log
                        // rather than temp/activation, and the accumulator JSON is written to
                        // temp/accumulator.
                        prepareLogFiles(acc, ssid);
                        ZipUtil.addFilesToZipFile(tempDirectory, logFilePath);
                        cleanupTempDir();
                    }
                    break;
                }
            }

            // Runs whenever the memory check passed, whatever the flow and whether the insert
            // succeeded.
            deleteLegacyLogFiles();
        } else {
            OmLogger.e("SMC.JsonLogCollector", "Not enough space in internal memory. Not writing logs");
        }
    }

    /**
     * Deletes log1.json and log2.json from the log folder
     */
    private void deleteLegacyLogFiles() {
        String logDirPath = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        // Paths are built under the same private LOG directory that the move and copy helpers read
        // from.
        OmLogger.deleteLogFile(logDirPath + File.separator + "log1.json");
        OmLogger.deleteLogFile(logDirPath + File.separator + "log2.json");
    }

    /**
     * Deletes the given entries until the folder fits the size limit
     *
     * @param rows   : list of rows that will be deleted from database
     * @param folder : current log folder
     */
    private void deleteOldEntries(List<TicketHelper.LogSubmission> rows, File folder) {
        // A null or empty list deletes nothing.
        if (rows != null && rows.size() > 0) {
            for (TicketHelper.LogSubmission entry : rows) {
                dataStore.deleteEntry(entry.flow, entry.zipFileName);
                deleteSentZip(entry.zipFileName);
                // The size check follows each deletion, so at least one entry goes whenever the
                // list is non-empty, and the loop stops at the first point the folder is at or
                // below logFolderSize.
                if (folderSize(folder) <= logFolderSize) {
                    break;
                }
            }
        }
    }

    /**
     * Deletes the zip file physically from device memory
     */
    private void deleteSentZip(String zipFileName) {
        // Null or empty names are ignored, so such rows only lose their database entry.
        if (!StringUtil2.isNullOrEmpty(zipFileName)) {
            File sentDir = AppUtil.getSubDirectory(context, "JsonLogs", "send");
            // Example: "log_12345" resolves to send/log_12345.zip.
            String sentZip = sentDir.getAbsolutePath() + File.separator + zipFileName + ".zip";
            CopyableFile sentFile = new CopyableFile(sentZip);
            if (sentZip.contains(zipFileName)) {
                sentFile.delete();
            }
        }
    }

    /**
     * Deletes the temp directory with all temporary log files
     */
    private void cleanupTempDir() {
        try {
            // The whole temp directory is removed after each zip; the helpers recreate their
            // subfolders with mkdirs on the next run, and a failure here is only logged.
            String dir = AppUtil.getSubDirectory(context, "JsonLogs", "temp").getAbsolutePath();
            CopyableFile folder = new CopyableFile(dir);
            folder.delete();
        } catch (Exception e) {
            OmLogger.e("SMC.JsonLogCollector", e.getMessage());
        }
    }

    /**
     * Provides the total size of the files in a folder in bytes
     *
     * @return folder size
     */
    private long folderSize(File folder) {
        // Sums lengths of plain files directly in the folder; subdirectories are skipped, not
        // descended into, and a folder whose listFiles is null yields 0.
        long length = 0;
        if (folder.listFiles() != null && folder.listFiles().length > 0) {
            for (int i = 0; i < folder.listFiles().length; i++) {
                File file = folder.listFiles()[i];
                if (file.isFile()) {
                    length += file.length();
                }
            }
        }
        return length;
    }

    /**
     * Removes old entries from log folder based on size limits
     */
    private void trimLogFolder(File folder) {
        // Get all non authenticated entries and delete them
        List<TicketHelper.LogSubmission> nonAuth = dataStore.getNonAuthFailures(0);

        // Non-auth failure rows from getNonAuthFailures(0) are the first tier, deleted unsorted in
        // the order the database returns them.
        deleteOldEntries(nonAuth, folder);
        // if folder still exceeds limit delete activation logs
        if (folderSize(folder) > logFolderSize) {
            // Activation rows are sorted by LogSubmission's natural ordering, so deleteOldEntries
            // removes them from the front of that order.
            List<TicketHelper.LogSubmission> activation = dataStore.getAllActivationData();
            Collections.sort(activation);
            deleteOldEntries(activation, folder);
        }

        //If folder still exceeds limit delete connection logs
        if (folderSize(folder) > logFolderSize) {
            // Connection rows are the last tier; if the folder still exceeds the cap after all
            // three, the method returns without further action.
            List<TicketHelper.LogSubmission> authenticationFailures = dataStore.getAllConnectionData();
            Collections.sort(authenticationFailures);
            deleteOldEntries(authenticationFailures, folder);
        }
    }

    /**
     * Uses ConnectionStartMillis from an accumulator named "ConnectionInfo"; a null accumulator,
     * another name, or a null or empty value falls back to the current epoch milliseconds.
     */
    private String getTimestamp(GroupAccumulator acc) {
        String timestamp;
        if (acc != null && acc.getName() != null && acc.getName().equals("ConnectionInfo")) {
            timestamp = acc.getValue("ConnectionStartMillis");
            if (StringUtil2.isNullOrEmpty(timestamp)) {
                timestamp = String.valueOf(System.currentTimeMillis());
            }
        } else {
            timestamp = String.valueOf(System.currentTimeMillis());
        }
        return timestamp;
    }

    /**
     * Used for connection flow.
     * Builds the ticket info from the accumulator
     *
     * @return JSON string of ticket info properties
     */
    private String buildTicketInfo(GroupAccumulator acc, boolean showentry) {
        String type;
        String sessionId;
        int connectionStatusCode;
        TicketHelper.ConnectionInfo info = new TicketHelper.ConnectionInfo();
        // A null accumulator yields the default ConnectionInfo JSON with no type, session or
        // status code set.
        if (acc != null) {
            // The Authentication child chooses the branch: with it, the ticket lists successful
            // auth attempts; without it, a plain connection ticket carrying the NetworkInfo auth
            // method.
            GroupAccumulator authAcc = acc.getAccumulator("Authentication");
            if (authAcc != null) {
                TicketHelper.ConnectionInfo.AuthInfo auth;
                // showentry is the user-initiated flag; a non-user-initiated auth ticket gets an
                // empty type.
                type = (showentry) ? "auth" : "";
                info.type = type;
                sessionId = acc.getValue("baseSessionId");
                info.sessionId = (StringUtil2.isNullOrEmpty(sessionId)) ? "" : sessionId;
                String connectStatusCode = acc.getValue("connectionStatusCode");
                if (!StringUtil2.isNullOrEmpty(connectStatusCode)) {
                    // Integer.parseInt throws on non-numeric text and nothing in this method
                    // catches it.
                    connectionStatusCode = Integer.parseInt(connectStatusCode);
                    info.connectionStatusCode = connectionStatusCode;
                }
                // Children that are not GroupAccumulator instances are skipped.
                for (Accumulator item : authAcc.getList()) {
                    if (item != null && item instanceof GroupAccumulator) {
                        GroupAccumulator auths = (GroupAccumulator) item;
                        auth = new TicketHelper.ConnectionInfo.AuthInfo();

                        String authCode = auths.getValue("connectionStatus");
                        // Only entries whose connectionStatus is "0" are added to authEntries.
                        if (!StringUtil2.isNullOrEmpty(authCode) && authCode.equalsIgnoreCase("0")) {

                            auth.method = auths.getName();
                            String authStatusCode = auths.getValue("connectionStatusCode");
                            if (!StringUtil2.isNullOrEmpty(authStatusCode)) {
                                connectionStatusCode = Integer.parseInt(authStatusCode);
                                // Each qualifying entry overwrites the ticket-level code, so the
                                // last one wins: acc code "5" with qualifying entries coded "7"
                                // then "9" ends with info.connectionStatusCode 9, while the two
                                // AuthInfo objects keep 7 and 9.
                                info.connectionStatusCode = connectionStatusCode;
                                auth.connectionStatusCode = connectionStatusCode;
                            }
                            String sesId = auths.getValue("sessionId");
                            if (!StringUtil2.isNullOrEmpty(sesId)) {
                                auth.sessionId = sesId;
                            }
                            info.authEntries.add(auth);
                        }
                    }
                }
            } else if (acc != null) {
                // Reached when acc is non-null and has no Authentication child.
                type = "connection";
                info.type = type;
                sessionId = acc.getValue("baseSessionId");
                info.sessionId = (StringUtil2.isNullOrEmpty(sessionId)) ? "" : sessionId;
                String statusCode = acc.getValue("connectionStatusCode");
                if (!StringUtil2.isNullOrEmpty(statusCode)) {
                    connectionStatusCode = Integer.parseInt(statusCode);
                    info.connectionStatusCode = connectionStatusCode;
                }
                GroupAccumulator netInfo = acc.getAccumulator("NetworkInfo");
                if (netInfo != null) {
                    String authMethod = netInfo.getValue("authMethod");
                    if (!StringUtil2.isNullOrEmpty(authMethod)) {
                        info.method = authMethod;
                    }
                }
            }
        }
        // The toJson2 result is turned into a string, which saveLogs stores in the connection row.
        return info.toJson2().toString();
    }

    /**
     * Writes the accumulator in JSON format with user and network details obfuscated
     */
    private void writeAccumulatorLog(GroupAccumulator acc, String ssid) {
        // A null accumulator writes nothing, so the connection zip then has no accumulator file.
        if (acc != null) {
            BufferedWriter writer = null;
            try {
                String username = UserPreferences.getInstance(context).getActivationEmail();
                String defaultProfile = UserPreferences.getInstance(context).getUserName();

                File jsonDir = AppUtil.getSubDirectory(context, "JsonLogs", "temp");
                String jsonLogDirPath = jsonDir.getAbsolutePath();
                File outDir = new File(jsonLogDirPath + File.separator + "accumulator");
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
                String outFileName;
                String dtime = acc.getValue("DeviceTime");
                String sessionId = acc.getValue("baseSessionId");
                // Null SSID and session id become empty strings so the file name never contains
                // "null".
                ssid = (StringUtil2.isNullOrEmpty(ssid)) ? "" : ssid;
                sessionId = (StringUtil2.isNullOrEmpty(sessionId)) ? "" : sessionId;

                // Example: a DeviceTime that cannot be parsed gives time "", so SSID "home" and
                // session "s1" produce "-X-s1.json", where X is "home" after
                // invalidCharacterCheck.
                String time = formatTimestamp(dtime);
                outFileName = sanitizeFileName(time + "-" + AppUtil.invalidCharacterCheck(ssid) + "-" + sessionId + ".json");

                File copy = new File(outDir + File.separator + outFileName);
                if (!copy.exists()) {
                    copy.createNewFile();
                }

                CopyableFile file = new CopyableFile(copy.getAbsolutePath());
                if (file.exists()) {
                    file.delete();
                }
                // FileWriter writes the file afresh from the start.
                FileWriter fileWriter = new FileWriter(new File(file.getAbsolutePath()));
                writer = new BufferedWriter(fileWriter);
                String logData = acc.toString();
                logData = AppUtil.obfuscateParam(logData, defaultProfile, 2, false);
                logData = AppUtil.obfuscateParam(logData, username, 2, false);

                List<GroupAccumulator> dhcpInfo = acc.getAllAccumulators("DHCPInfo");
                if (dhcpInfo != null) {
                    // Every non-null DHCPInfo group contributes its NIC, DNS1, DNS2, Gateway and
                    // DHCP values.
                    for (GroupAccumulator item : dhcpInfo) {
                        if (item != null) {
                            String nic = item.getValue("NIC");
                            String dns1 = item.getValue("DNS1");
                            String dns2 = item.getValue("DNS2");
                            String dhcp = item.getValue("DHCP");
                            String gw = item.getValue("Gateway");

                            logData = AppUtil.obfuscateParam(logData, nic, 1, false);
                            logData = AppUtil.obfuscateParam(logData, dns1, 1, false);
                            logData = AppUtil.obfuscateParam(logData, dns2, 1, false);
                            logData = AppUtil.obfuscateParam(logData, gw, 1, false);
                            logData = AppUtil.obfuscateParam(logData, dhcp, 1, false);
                        }
                    }
                }
                if (dhcpInfo != null) {
                    dhcpInfo.clear();
                }
                List<GroupAccumulator> netInfo = acc.getAllAccumulators("NetworkInfo");
                if (netInfo != null) {
                    // Client MAC addresses from every non-null NetworkInfo group are processed the
                    // same way.
                    for (GroupAccumulator item : netInfo) {
                        String mac;
                        if (item != null) {
                            mac = item.getValue("clientMacAddress");
                            logData = AppUtil.obfuscateParam(logData, mac, 1, false);
                        }
                    }
                }
                // The text is written in one call after all replacements, so an exception earlier
                // leaves no accumulator content and is only logged.
                writer.write(logData);
                writer.close();
            } catch (Exception e) {
                OmLogger.e("SMC.JsonLogCollector", e.getMessage());
            } finally {
                // Closing again in finally covers paths where an exception came before the close
                // above.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        OmLogger.e("SMC.JsonLogCollector", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Replaces the characters \/*?"<>| in a file name and limits its length
     *
     * @return file name excluded with the restricted character
     */
    private String sanitizeFileName(String fileName) {
        // Replaces backslash, slash, asterisk, quote, question mark, pipe and angle brackets with
        // underscores; colons are left as they are.
        fileName = fileName.replaceAll("[\\\\/*\"?|<>]", "_");
        // Names of 255 characters or more are cut to the first 250 and get ".json" again, giving
        // exactly 255: a 300-character name becomes 250 + 5.
        if (fileName.length() >= 255) {
            fileName = fileName.substring(0, 250) + ".json";
        }
        return fileName;
    }

    /**
     * Converts a "MM/dd/yyyy HH:mm:ss" time into the "yyyyMMdd'T'HHmmss'Z'" format
     *
     * @return formatted time, or an empty string if it can't be parsed
     */
    private String formatTimestamp(String time) {
        String timestamp = "";
        if (!StringUtil2.isNullOrEmpty(time)) {
            try {
                // Input is parsed with the default locale; the output 'Z' is a quoted literal, so
                // the result is formatted in the device's default time zone, not converted to UTC.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                SimpleDateFormat xmlLogDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                java.util.Date date = sdf.parse(time);
                timestamp = xmlLogDateFormat.format(date);
            } catch (Exception e) {
                // Any parse failure is logged and the empty string returned.
                OmLogger.e("SMC.JsonLogCollector", e);
            }
        }
        return timestamp;
    }

    /**
     * Copies/Moves device specific files to temporary directory
     */
    private void prepareTempLogs() {
        // Activation layout: log files go to temp/activation, TS logs to temp/other, the snapshot
        // to temp/devicesnapshot, and ixvirio plus other LOG files to temp/other.
        OmLogger.createTempLogFiles();

        // Sources are looked up by the tempLogFile names inside the LOG directory, so these moves
        // follow OmLogger.createTempLogFiles; a missing source is skipped silently.
        moveActivationLogFile(OmLogger.tempLogFile1, OmLogger.smartLogFile1);
        moveActivationLogFile(OmLogger.tempLogFile2, OmLogger.smartLogFile2);

        // Same pattern for the troubleshoot logs, which go to temp/other.
        OmLogger.createTempTSLogFiles();
        moveOtherLogFile(OmLogger.tempTsLogFile1, OmLogger.troubleshootFile1);
        // Each TS temp file goes to its own name, so both are kept when both exist.
        moveOtherLogFile(OmLogger.tempTsLogFile2, OmLogger.troubleshootFile2);

        // copySnapshotLog and copyOtherLogs exclude each other's files, so deviceSnapshotLog.json
        // lands only in temp/devicesnapshot.
        copySnapshotLog();

        copyIxviRioDir();

        // Unlike prepareLogFiles, this method has no catch, so an exception thrown by these
        // helpers propagates to saveLogs before the zip is made.
        copyOtherLogs();
    }

    /**
     * Copies/Moves the connection flow files and writes the accumulator log to temporary directory
     */
    private void prepareLogFiles(GroupAccumulator acc, String ssid) {
        // Any exception is logged at info level and the remaining steps are skipped, but saveLogs
        // still zips whatever already reached the temp directory.
        try {
            OmLogger.createTempLogFiles();

            moveLogFile(OmLogger.tempLogFile1, OmLogger.smartLogFile1);
            moveLogFile(OmLogger.tempLogFile2, OmLogger.smartLogFile2);

            OmLogger.createTempTSLogFiles();
            moveOtherLogFile(OmLogger.tempTsLogFile1, OmLogger.troubleshootFile1);
            moveOtherLogFile(OmLogger.tempTsLogFile2, OmLogger.troubleshootFile2);

            // Written after the log moves and before the copies; it goes to temp/accumulator.
            writeAccumulatorLog(acc, ssid);

            copySnapshotLog();

            copyIxviRioDir();

            copyOtherLogs();
        } catch (Exception e) {
            OmLogger.i("SMC.JsonLogCollector", e.getMessage());
        }
    }

    /**
     * Moves logs from activation flow to temporary directory
     */
    private void moveActivationLogFile(String srcFileName, String destFileName) {

        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            // Resolved in the app's private LOG directory; a missing file ends the method quietly.
            File src = new File(context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + srcFileName);
            if (!src.exists()) {
                return;
            }

            File outputDir = AppUtil.getSubDirectory(context, "JsonLogs", "temp");
            String jsonLogDir = outputDir.getAbsolutePath();
            File output = new File(jsonLogDir + File.separator + "activation");
            jsonLogDir = output + File.separator + destFileName;
            File outputFile = new File(jsonLogDir);
            // mkdirs creates temp and temp/activation as needed.
            if (!output.exists()) {
                output.mkdirs();
            }
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }

            // FileOutputStream truncates any existing destination, so an earlier file of the same
            // name is overwritten.
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1; a zero-length file writes nothing.
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }

            // The source is deleted only after the copy loop finishes, so an exception during
            // copying leaves the original in LOG.
            if (src.exists()) {
                src.delete();
            }
        } catch (Exception e) {
            OmLogger.e("SMC.JsonLogCollector", e.getMessage());
        } finally {
            closeStreams(inStream, outStream);
        }
    }

    /**
     * Moves a log file to the "log" folder of the temp directory
     */
    private void moveLogFile(String srcFileName, String destFileName) {

        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            File src = new File(context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + srcFileName);
            if (!src.exists()) {
                return;
            }

            File outputDir = AppUtil.getSubDirectory(context, "JsonLogs", "temp");
            String jsonLogDir = outputDir.getAbsolutePath();
            // Same copy-then-delete move as moveActivationLogFile, but into temp/log, the
            // connection flow's layout.
            File output = new File(jsonLogDir + File.separator + "log");
            jsonLogDir = output + File.separator + destFileName;
            File outputFile = new File(jsonLogDir);
            if (!output.exists()) {
                output.mkdirs();
            }
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }

            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            if (src.exists()) {
                src.delete();
            }
        } catch (Exception e) {
            OmLogger.e("SMC.JsonLogCollector", e.getMessage());
        } finally {
            closeStreams(inStream, outStream);
        }
    }

    /**
     * Used for copying ixvirio specific folder to temp folder
     */
    private void copyIxviRioDir() {
        try {
            // Copied only if files/ixvirio exists. It lands in temp/other next to the TS logs,
            // and failures are only logged.
            String ixvirio = context.getFilesDir().getAbsolutePath() + File.separator + "ixvirio";
            CopyableFile ixvirioDir = new CopyableFile(ixvirio);

            if (ixvirioDir.exists()) {
                File outputDir = AppUtil.getSubDirectory(context, "JsonLogs", "temp");
                String outputDirPath = outputDir.getAbsolutePath();
                File destDir = new File(outputDirPath + File.separator + "other");
                String destDirPath = destDir.getAbsolutePath();
                CopyableFile copyableDestDir = new CopyableFile(destDirPath);
                copyableDestDir.copyDir(new File(ixvirio));
            }
        } catch (Exception e) {
            OmLogger.e("SMC.JsonLogCollector", e.getMessage());
        }
    }

    /**
     * Moves a log file to the "other" folder of the temp directory
     */
    private void moveOtherLogFile(String srcFileName, String destFileName) {

        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            File src = new File(context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + srcFileName);
            if (!src.exists()) {
                return;
            }

            File outputDir = AppUtil.getSubDirectory(context, "JsonLogs", "temp");
            String jsonLogDir = outputDir.getAbsolutePath();
            // Destination temp/other is shared with copyIxviRioDir and copyOtherLogs.
            File output = new File(jsonLogDir + File.separator + "other");
            jsonLogDir = output + File.separator + destFileName;
            File outputFile = new File(jsonLogDir);
            if (!output.exists()) {
                output.mkdirs();
            }
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }

            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            if (src.exists()) {
                src.delete();
            }
        } catch (Exception e) {
            OmLogger.e("SMC.JsonLogCollector", e.getMessage());
        } finally {
            closeStreams(inStream, outStream);
        }
    }

    /**
     * Copies the device snapshot log to the temp folder
     */
    private void copySnapshotLog() {
        File src;
        boolean valid;
        CopyableFile ofile;
        String destPath;
        // Allow-list with a single name; every other LOG file is left to copyOtherLogs.
        List<String> allowed = new ArrayList<>();
        allowed.add("deviceSnapshotLog.json");

        File outputDir = AppUtil.getSubDirectory(context, "JsonLogs", "temp");
        String outputDirPath = outputDir.getAbsolutePath();
        File outDir = new File(outputDirPath + File.separator + "devicesnapshot");
        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        File logDir = context.getDir("LOG", Context.MODE_PRIVATE);
        // Only plain files directly in LOG are considered; subfolders are skipped.
        File[] children = logDir.listFiles();
        for (File child : children) {
            if (!child.isFile()) {
                continue;
            }
            String name = child.getName();
            valid = allowed.contains(name);
            if (valid) {
                try {
                    src = new File(logDir.getAbsolutePath() + File.separator + name);
                    destPath = outDir + File.separator + name;
                    ofile = new CopyableFile(destPath);
                    // A copy, not a move: the snapshot stays in LOG.
                    ofile.copyFile(src);
                } catch (Exception e) {
                    // A failed copy is logged and the loop continues with the next file.
                    OmLogger.e("SMC.JsonLogCollector", e.getMessage());
                }
            }
        }
    }

    /**
     * Copies the remaining files of the log folder, except the excluded ones, to the temp folder.
     */
    private void copyOtherLogs() {
        File src;
        boolean valid;
        CopyableFile ofile;
        String destPath;
        // Deny-list: the smart and troubleshoot log names, OMDiagnostic.xml and the snapshot;
        // every other plain file in LOG is copied.
        List<String> invalid = new ArrayList<>();
        invalid.add(OmLogger.smartLogFile1);
        invalid.add(OmLogger.smartLogFile2);
        invalid.add(OmLogger.troubleshootFile1);
        invalid.add(OmLogger.troubleshootFile2);
        invalid.add("OMDiagnostic.xml");
        invalid.add("deviceSnapshotLog.json");

        File outputDir = AppUtil.getSubDirectory(context, "JsonLogs", "temp");
        String outputDirPath = outputDir.getAbsolutePath();
        File outDir = new File(outputDirPath + File.separator + "other");
        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        File logDir = context.getDir("LOG", Context.MODE_PRIVATE);
        File[] children = logDir.listFiles();
        for (File child : children) {
            if (!child.isFile()) {
                continue;
            }
            String name = child.getName();
            valid = !invalid.contains(name);
            if (valid) {
                try {
                    src = new File(logDir.getAbsolutePath() + File.separator + name);
                    destPath = outDir + File.separator + name;
                    ofile = new CopyableFile(destPath);
                    // Copies leave the originals in LOG, unlike the move helpers.
                    ofile.copyFile(src);
                } catch (Exception e) {
                    OmLogger.e("SMC.JsonLogCollector", e.getMessage());
                }
            }
        }
    }

    /**
     * Builds the user identity from prefix, user name and domain
     *
     * @return User identity information
     */
    private String getUserIdentity() {
        // Example: prefix "x", user "bob", domain "" gives "xbob@", then the trailing "@" is
        // dropped to "xbob"; with domain "corp" the result is "xbob@corp". A null or empty user
        // name yields "".
        String identity = "";
        UserPreferences prop = UserPreferences.getInstance(context);
        String prefix = prop.getPrefix();
        String username = prop.getUserName();
        String domain = prop.getDomain();

        if (!StringUtil2.isNullOrEmpty(username)) {
            identity = String.format("%s%s@%s", prefix, username, domain);
        }
        if (identity.endsWith("@")) {
            StringBuilder sb = new StringBuilder(identity);
            sb.deleteCharAt(sb.length() - 1);
            identity = sb.toString();
        }
        return identity;
    }

    /**
     * Closes input then output; an IOException is logged and not rethrown.
     */
    private void closeStreams(InputStream instream, OutputStream outstream) {
        try {
            if (instream != null) {
                instream.close();
            }
            if (outstream != null) {
                outstream.close();
            }
        } catch (IOException e) {
            OmLogger.e("SMC.JsonLogCollector", e.getMessage());
        }
    }

    /**
     * Converts a boolean to 1 or 0
     */
    private int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Loads timelimit for housekeeping from the string resources
     */
    private void loadLogTimeLimit(Context context) {
        // 2592000000 ms is 30 × 24 × 3600 × 1000; it stays in force if the resource is missing or
        // does not parse as a long.
        staleLogTimeLimit = 2592000000L; //Default is 30 days
        try {
            staleLogTimeLimit = Long.parseLong(context.getResources().getString(R.string.stale_log_time_limit));
        } catch (NumberFormatException exception) {
            OmLogger.e("SMC.JsonLogCollector", exception.getMessage());
        } catch (Resources.NotFoundException exception) {
            OmLogger.e("SMC.JsonLogCollector", exception.getMessage());
        }
    }
}
