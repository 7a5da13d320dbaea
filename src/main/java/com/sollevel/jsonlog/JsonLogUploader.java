/*
 * Uploads queued diagnostic log records, each a database row paired with a zip file, to a log
 * service in two steps: first a ticket request that describes the record, then the zip upload to
 * the collector URL the ticket returns. uploadPending selects the records (all pending ones, or a
 * capped retry batch). uploadRecords stamps device and configuration fields onto each record and
 * walks them in order, and uploadRecord checks eligibility and connectivity before the ticket and
 * file transfer. A server-set do-not-contact deadline kept in ApplicationPrefs blocks every pass
 * until it passes, and the shared uploadAttempts counter ends a pass after repeated failures.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import com.fendatro.smartconnect.upload.UploadStatus;
import com.fendatro.smartconnect.upload.UploadStatusListener;
import com.sollevel.AppResources;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.history.JsonLogDatabase;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.jsonlog.TicketHelper.LogSubmission;
import com.sollevel.jsonlog.TicketHelper.TicketResponse;
import com.sollevel.network.NetworkService;
import com.sollevel.oaa.storage.SessionUtils;
import com.sollevel.util.AppConstants;
import com.sollevel.util.AppUtil;
import com.sollevel.util.CopyableFile;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JsonLogUploader {
    private static final String TAG = "SMC.JsonLogUploader";

    /**
     * Selectors for uploadPending: every stored record, or the capped batch built by
     * getRecordsToUpload.
     */
    private static final int UPLOAD_PENDING = 1;
    private static final int UPLOAD_FAILED = 2;

    /**
     * Outcome codes of uploadRecord that drive the abort logic in uploadRecords;
     * RESULT_NOT_CONNECTED, RESULT_FAILED and RESULT_DELETED are also handed to the
     * UploadStatusListener as its status.
     */
    private static final int RESULT_NONE = 0;
    private static final int RESULT_NOT_CONNECTED = 1;
    private static final int RESULT_FAILED = 2;
    private static final int RESULT_DELETED = 3;
    private static final int RESULT_BYTES_SENT_INVALID = 4;
    private static final int RESULT_BACKGROUND_UPLOAD_RESTRICTION = 5;
    private static final int RESULT_SERVER_DNCS = 6;

    /**
     * Serves both as the limit on consecutive failures within one pass and as the per-record
     * attempt count beyond which isEligibleForUpload demands the cool-down below.
     */
    private static final int MAX_UPLOAD_ATTEMPTS = 3;
    /**
     * Cool-down in seconds, 86400 or one day; multiplied by 1000 before it is compared with
     * millisecond times.
     */
    private static final int MINIMUM_TIME_DURATION = 24 * 60 * 60;
    /**
     * Cap on the number of records chosen by getRecordsToUpload.
     */
    private static final int MAX_UPLOAD_FILES = 5;

    private static JsonLogUploader instance;

    private Context context;
    private TicketHelper ticketHelper;
    private JsonLogDatabase database;
    /**
     * Consecutive failures in the current pass; uploadPending resets it, and so does any delivered
     * or skipped record.
     */
    private int uploadAttempts = 0;
    private final String productName;

    /**
     * Private so that instances come only from getInstance; the context given here is kept for the
     * life of the single instance.
     */
    private JsonLogUploader(Context context) {
        this.context = context;
        ticketHelper = new TicketHelper(context);
        database = JsonLogDatabase.getInstance(context);
        productName = AppUtil.getProductName(this.context);
    }

    /**
     * Uploads the records of the given type on a background thread.
     *
     * @param uploadType UPLOAD_PENDING or UPLOAD_FAILED; any other value uploads nothing
     */
    void startUploadInBackground(final int uploadType) {
        // Each call starts a new thread, but concurrent passes still run one at a time because
        // uploadPending is synchronized. No callback is passed, so uploadRecord treats these
        // uploads as automatic and applies the stricter network rules.
        try {
            //start a thread
            Thread checkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        uploadPending(uploadType, database, null);
                    } catch (Exception e) {
                        // Any exception from the pass, including a createdAt value that does not
                        // parse as a number, ends only this thread and is logged.
                        OmLogger.error(TAG, e.getMessage());
                    }
                }
            });

            //start the thread
            checkThread.start();
        } catch (Exception e) {
            OmLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Uploads the latest failed records and reports each result to the callback.
     *
     * @param callback to respond on upload status synchronously
     */
    void retryPendingUploads(UploadStatusListener callback) {
        // Runs on the caller's thread. The non-null callback marks the uploads as user-initiated,
        // which lifts the background network restrictions in uploadRecord and lets results be
        // reported.
        uploadPending(UPLOAD_FAILED, database, callback);
    }

    //Nothing is uploaded while the server's do-not-contact period (DNCS) is active.
    synchronized boolean uploadPending(int uploadType, JsonLogDatabase db, UploadStatusListener callback) {
        boolean dataUploaded = false;

        // The failure streak is per pass, so failures that aborted an earlier pass do not carry
        // over.
        uploadAttempts = 0;
        long jsonLogDncs = ApplicationPrefs.getInstance(context).getJsonLogDncs();
        // The stored value is an absolute epoch-millisecond deadline, written by uploadRecord when
        // the ticket service answers 200.
        if (System.currentTimeMillis() < jsonLogDncs) {
            OmLogger.info(TAG, "DNCS active. Not uploading records");
            return false;
        }
        // Starts empty so an unknown uploadType falls through to a false result.
        List<LogSubmission> pendingItems = new ArrayList<>();

        switch (uploadType) {
            case UPLOAD_PENDING:
                pendingItems = getPendingRecords(db);
                break;
            case UPLOAD_FAILED:
                pendingItems = getRecordsToUpload(db);
                break;
            default:
                OmLogger.info(TAG, "Not uploading any file.");
                break;
        }

        // A true result means only that records were attempted, not that any of them was
        // delivered.
        if (pendingItems.size() > 0) {
            OmLogger.info(TAG, "Uploading files. Count = ", pendingItems.size());
            uploadRecords(pendingItems, callback);
            dataUploaded = true;
        }
        return dataUploaded;
    }

    private void uploadRecords(List<LogSubmission> items, UploadStatusListener callback) {
        // Values that are the same for every record are read once before the loop, then written
        // onto each record before uploadRecord sends it; each record's outcome decides whether the
        // loop continues.
        ConfigManager confManager = ConfigManager.getInstance(context);
        int uploadCode = RESULT_NONE;
        boolean abortUpload = false;
        String deviceId = DeviceInfo.getSecuredDeviceId(context);
        // Falls back to "Android" when the configured platform is null or empty.
        String platform = StringUtil2.isNullOrEmpty(confManager.getPlatform()) ?
                "Android" : confManager.getPlatform();

        String productVersion = AppUtil.getProductVersion(context);
        String jsonVersionCode = context.getString(AppResources.StringRes.log_version_code);
        String jsonDumpVersion = context.getString(AppResources.StringRes.log_dump_version);
        String companyId = StringUtil2.null2Empty(confManager.getCompanyID());
        String profileId = StringUtil2.null2Empty(confManager.getProfileID());
        String tmzName = getTimeZoneName();
        String email = UserPreferences.getInstance(context).getActivationEmail();

        if (items.size() > 0) {
            for (LogSubmission item : items) {
                // createdAt arrives as epoch milliseconds in text and is replaced by the formatted
                // time, so a value that does not parse as a long throws NumberFormatException out
                // of the pass.
                item.createdAt = formatTimestamp(Long.parseLong(item.createdAt));
                item.installId = deviceId;
                item.platform = platform;
                item.clientVersion = productVersion;
                item.productName = productName;
                item.version = jsonVersionCode;
                item.logDumpVersion = jsonDumpVersion;
                item.companyId = companyId;
                item.profileId = profileId;
                item.dialerId = ConnectionManager.getInstance(context).getDialerId();
                item.osVersion = android.os.Build.VERSION.RELEASE;
                item.timeZone = tmzName;
                // mask the e-mail and the username before they are sent
                item.email = AppUtil.getLogFilteredString(email, 2);
                item.nai = AppUtil.obfuscateUsername(item.nai, 2, false, context);
                String zipFilePath = getZipFilePath(item.zipFileName);
                // The sum of the compressed entry sizes, or 0 when the zip cannot be read;
                // uploadRecord computes it again before comparing it with the ticket's size limit.
                item.logDumpSize = getZipCompressedSize(zipFilePath);

                uploadCode = uploadRecord(item, callback, deviceId);
                // Delivered or skipped records clear the failure streak. Each failed ticket or
                // rejected transfer records an attempt on the row and lengthens the streak, so
                // fail, fail, fail stops the pass while fail, success, fail does not. Missing
                // connectivity, DNCS and background restrictions stop the pass at once, since
                // later records would meet the same condition.
                switch (uploadCode) {
                    case RESULT_NONE:
                    case RESULT_DELETED:
                        uploadAttempts = 0;
                        break;
                    case RESULT_FAILED:
                    case RESULT_BYTES_SENT_INVALID:
                        database.updateUploadAttempt(item);
                        uploadAttempts++;
                        abortUpload = uploadAttempts >= MAX_UPLOAD_ATTEMPTS;
                        break;
                    case RESULT_NOT_CONNECTED:
                    case RESULT_SERVER_DNCS:
                    case RESULT_BACKGROUND_UPLOAD_RESTRICTION:
                        abortUpload = true;
                        break;
                    default:
                        break;
                }
                if (abortUpload) {
                    OmLogger.info(TAG, "Aborting log upload");
                    break;
                }
            }
        }
    }

    /**
     * Adds up the compressed sizes of all entries rather than using the file's length on disk; a
     * missing or unreadable file, or an empty archive, gives 0. The ZipFile is closed on both the
     * normal and the error path.
     */
    private long getZipCompressedSize(String filePath) {
        ZipFile zipFile = null;
        long compressedSize = 0;
        try {
            zipFile = new ZipFile(filePath);
            Enumeration<? extends ZipEntry> enu = zipFile.entries();
            while (enu.hasMoreElements()) {
                ZipEntry zipEntry = enu.nextElement();
                compressedSize += zipEntry.getCompressedSize();
            }
        } catch (IOException e) {
            OmLogger.error(TAG, e.getMessage());
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    OmLogger.error(TAG, e.getMessage());
                }
            }
        }
        return compressedSize;
    }

    private synchronized int uploadRecord(LogSubmission item,
                             UploadStatusListener callback,
                             String deviceId) {

        // Stays RESULT_NONE, with no server contact, when the record is not eligible. A null
        // callback marks an automatic upload. The connectivity checks use ConnectionManager's
        // state and fall back to WifiUtil and MdsUtil when ConnectionManager is not initialized.
        int uploadCode = RESULT_NONE;
        WifiUtil wifiUtil;
        ConnectionManager connectionManager;
        boolean isAutoUpload = true;

        if (isEligibleForUpload(item)) {
            if (callback != null) {
                isAutoUpload = false;
            }
            connectionManager = ConnectionManager.getInstance(context);
            wifiUtil = WifiUtil.getsInstance(context);
            if (connectionManager.isInitialized()) {
                if (connectionManager.isWifiConnected()) {
                    // An automatic upload over Wi-Fi is refused when no active network is known,
                    // or when the active network is identified and its access type is premium.
                    if (isAutoUpload) {
                        WifiNetwork currentNetwork = NetworkService.getInstance(
                                context).getActiveNetwork();
                        if (currentNetwork == null
                                || currentNetwork.isIpassIdentifiedNetwork() && SessionUtils
                                .isPremiumNetwork(
                                        currentNetwork.getAccessType())) {
                            return RESULT_BACKGROUND_UPLOAD_RESTRICTION;
                        }
                    }
                } else if (connectionManager.isMdsConnected()) {
                    // An automatic upload is never sent over an MDS connection; a user-initiated
                    // one may be.
                    if (isAutoUpload) {
                        return RESULT_BACKGROUND_UPLOAD_RESTRICTION;
                    }
                } else {
                    // The callback is told about the missing connection; automatic uploads have no
                    // callback, so for them notifyUploadStatus does nothing.
                    notifyUploadStatus(callback, RESULT_NOT_CONNECTED, deviceId);
                    return RESULT_NOT_CONNECTED;
                }
            } else {
                // Without ConnectionManager state, an automatic upload needs Wi-Fi while a
                // user-initiated one accepts either Wi-Fi or MDS.
                if (isAutoUpload) {
                    if (!wifiUtil.isConnected()) {
                        return RESULT_NOT_CONNECTED;
                    }
                } else if (!wifiUtil.isConnected() && !MdsUtil.isMdsConnected(context)) {
                    notifyUploadStatus(callback, RESULT_NOT_CONNECTED, deviceId);
                    return RESULT_NOT_CONNECTED;
                }
            }

            String serverUrl = ConfigManager.getInstance(context).getLogServiceUrl();
            // First step: the ticket request describing the record. Its response carries the
            // status, the collector URL, method, content type, allowed file size, ticket id and
            // DNCS seconds.
            TicketResponse ticketResponse = ticketHelper.sendTicket(item, serverUrl);
            OmLogger.info(TAG, "Ticket response : ", ticketResponse);

            // A null response counts as a failed attempt.
            if (ticketResponse == null) {
                OmLogger.info(TAG, "Response data from server is null");
                uploadCode = RESULT_FAILED;
            } else {
                OmLogger.info(TAG, String.format("Http Response : %s", ticketResponse.status));
                if (ticketResponse.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    OmLogger.info(TAG, "Client not authorized");
                    uploadCode = RESULT_FAILED;
                } else if (ticketResponse.status == HttpURLConnection.HTTP_BAD_REQUEST) {
                    OmLogger.info(TAG, "Invalid input data");
                    uploadCode = RESULT_FAILED;
                } else if (ticketResponse.status == HttpURLConnection.HTTP_NOT_FOUND) {
                    OmLogger.info(TAG, "Requested resource not found");
                    uploadCode = RESULT_FAILED;
                } else if (ticketResponse.status == HttpURLConnection.HTTP_OK) {
                    // A 200 on the ticket means the server asks for a pause instead of issuing a
                    // ticket. dncs is in seconds, so dncs 3600 sets the deadline to now plus
                    // 3600000 ms, one hour, and uploadPending returns early until then.
                    OmLogger.info(TAG, String.format("DNCS occurred. Value = %s", ticketResponse.dncs));
                    long currentTime = System.currentTimeMillis();
                    long jsonLogDncs = ticketResponse.dncs * 1000 + currentTime;
                    ApplicationPrefs.getInstance(context).setJsonLogDncs(jsonLogDncs);
                    uploadCode = RESULT_SERVER_DNCS;
                } else if (ticketResponse.status > HttpURLConnection.HTTP_BAD_REQUEST
                        && ticketResponse.status <= 600) {
                    // Any other status above 400 and up to 600 is a failure; unhandled statuses at
                    // or below 400 go on to the 201 check and then to the final else.
                    OmLogger.info(TAG, "Unknown error : ", ticketResponse.status);
                    uploadCode = RESULT_FAILED;
                } else if (ticketResponse.status == HttpURLConnection.HTTP_CREATED) {
                    // A 201 grants a ticket. The zip is sent only when its compressed size fits
                    // the size the server allows: 40000 bytes against a fileSize of 50000 is sent,
                    // and 60000 is not.
                    String zipFilePath = getZipFilePath(item.zipFileName);
                    long compressedSize = getZipCompressedSize(zipFilePath);
                    if (compressedSize == 0) {
                        OmLogger.info(TAG, "Log file size for ", item.zipFileName, " is zero.");
                    }
                    if (compressedSize <= ticketResponse.fileSize) {
                        int httpStatus = uploadZipFile(
                                ticketResponse.logCollectorUrl,
                                ticketResponse.method,
                                ticketResponse.contentType,
                                zipFilePath);
                        // Only a 200 from the collector counts as delivered; the row and the zip
                        // are then removed, and the callback receives RESULT_DELETED with the
                        // ticket id.
                        if (httpStatus == HttpURLConnection.HTTP_OK) {
                            uploadCode = RESULT_DELETED;
                            markRecordUploaded(item, ticketResponse, zipFilePath);
                            notifyTicketResult(callback, ticketResponse, deviceId);
                        } else {
                            // Any other transfer status, including 0, is a failed attempt, and the
                            // callback gets RESULT_FAILED with an empty ticket id.
                            uploadCode = RESULT_BYTES_SENT_INVALID;
                            notifyTicketResult(callback, null, deviceId);
                            OmLogger.info(TAG, String.format("File is not uploaded. StatusCode = %s", httpStatus));
                        }
                    } else {
                        // An oversized zip counts as a failed attempt; nothing is sent and the
                        // callback is not notified.
                        uploadCode = RESULT_BYTES_SENT_INVALID;
                    }
                } else {
                    OmLogger.info(TAG, "Unknown error : ", ticketResponse.status);
                    uploadCode = RESULT_FAILED;
                }
            }
        } else {
            OmLogger.info(TAG, "File not eligible for upload : ", item.zipFileName);
        }
        return uploadCode;
    }

    /**
     * Stores the ticket id and the "Uploaded" status on the record's row, appends the record to
     * the status log, deletes the row by zip name, and then deletes the zip. A flow equal to
     * "activation" in any case uses the activation table; every other flow uses the connection
     * table. Any exception, including one from a null flow, is logged and skips the remaining
     * steps.
     */
    private void markRecordUploaded(LogSubmission item, TicketResponse ticketResponse, String zipFilePath) {
        try {
            CopyableFile zipFile = new CopyableFile(zipFilePath);
            if (item.flow.equalsIgnoreCase("activation")) {
                database.updateActivationTicketIdAndStatus(ticketResponse.ticketId, "Uploaded", item.transactionId);
                item.ticketId = ticketResponse.ticketId;
                item.uploadId = "Uploaded";
                JsonLogUtils.writeUploadStatus(item.toString(), context);
                int rowsAffected = database.deleteActivationData(item.zipFileName);
                OmLogger.info(TAG, "No of rows affected to delete ", item.zipFileName, " from db is ", rowsAffected);
                // The path is built from this same name by getZipFilePath, so the check holds for
                // paths that come from uploadRecord.
                if (zipFilePath.contains(item.zipFileName)) {
                    OmLogger.info(TAG, "Activation : File is deleted on Successful response : ",
                            zipFile.delete());
                }
            } else {
                database.updateConnectionTicketIdAndStatus(ticketResponse.ticketId, "Uploaded", item.transactionId);
                item.ticketId = ticketResponse.ticketId;
                item.uploadId = "Uploaded";
                JsonLogUtils.writeUploadStatus(item.toString(), context);
                int rowsAffected = database.deleteConnectionData(item.zipFileName);
                OmLogger.info(TAG, "No of rows affected to delete ", item.zipFileName, " from db is ", rowsAffected);
                if (zipFilePath.contains(item.zipFileName)) {
                    OmLogger.info(TAG, "Connection : File is deleted on Successful response : ",
                            zipFile.delete());
                }
            }
        } catch (Exception e) {
            OmLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Activation rows are added first, then connection rows, and the whole list is reversed, so
     * connection rows come first and each group is in the reverse of the database's order. On a
     * database error the method returns whatever it gathered before the error, possibly an empty
     * list.
     */
    private List<LogSubmission> getPendingRecords(JsonLogDatabase db) {
        List<LogSubmission> dbPendingItems = new ArrayList<>();
        try {
            dbPendingItems.addAll(db.getAllActivationData());
            dbPendingItems.addAll(db.getAllConnectionData());
            Collections.reverse(dbPendingItems);
        } catch (Exception e) {
            OmLogger.error(TAG, e.getMessage());
        }
        return (dbPendingItems);
    }

    /**
     * Builds at most MAX_UPLOAD_FILES records: first the ones from getLatestAuthErrors, then the
     * remaining slots are filled in getPendingRecords' ordering, skipping records equal to ones
     * already chosen, since removeAll uses equals. For example, 2 auth-error records and 10 other
     * rows give those 2 plus the first 3 others.
     */
    private List<LogSubmission> getRecordsToUpload(JsonLogDatabase db) {
        List<LogSubmission> uploadItems = new ArrayList<>();
        try {
            List<LogSubmission> failedRecords = db.getLatestAuthErrors(MAX_UPLOAD_FILES);
            uploadItems.addAll(failedRecords);
            if (uploadItems.size() < MAX_UPLOAD_FILES) {
                List<LogSubmission> dbPendingItems = new ArrayList<>();
                dbPendingItems.addAll(db.getAllActivationData());
                dbPendingItems.addAll(db.getAllConnectionData());
                Collections.reverse(dbPendingItems);
                dbPendingItems.removeAll(failedRecords);

                //select top most recent MAX_UPLOAD_FILES records
                for (int i = 0; i < dbPendingItems.size() && uploadItems.size() < MAX_UPLOAD_FILES; i++) {
                    uploadItems.add(dbPendingItems.get(i));
                }
            }

        } catch (Exception e) {
            OmLogger.error(TAG, e.getMessage());
        }
        return uploadItems;
    }

    /**
     * Zips live in the JsonLogs/send subdirectory and are named after the record's zipFileName
     * with ".zip" appended.
     */
    private String getZipFilePath(String zipFileName) {
        File sendLogFolder = AppUtil.getSubDirectory(context, "JsonLogs", "send");
        return sendLogFolder.getAbsolutePath() + File.separator + zipFileName + ".zip";
    }

    /**
     * Formats in the device's default time zone, with milliseconds and a numeric offset such as
     * +0000.
     */
    private String formatTimestamp(long epochTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        return formatter.format(new Date(epochTime));
    }

    /**
     * A null response reports RESULT_FAILED with an empty ticket id; otherwise it reports
     * RESULT_DELETED with the ticket id. Nothing happens without a callback.
     */
    private void notifyTicketResult(UploadStatusListener callback, TicketResponse ticketResponse, String deviceId) {
        if (callback != null) {
            if (ticketResponse != null) {
                callback.onUploadStatus(
                        RESULT_DELETED,
                        new UploadStatus(ticketResponse.ticketId, deviceId));
            } else {
                callback.onUploadStatus(
                        RESULT_FAILED,
                        new UploadStatus("", deviceId));
            }
        }
    }

    private void notifyUploadStatus(UploadStatusListener callback, int status, String deviceId) {
        if (callback != null) {
            callback.onUploadStatus(
                    status,
                    new UploadStatus("", deviceId));
        }
    }

    /**
     * Maps the ticket's method text to the client's numeric method: POST to 1, PUT to 3, and GET
     * or anything else to 0. A null method throws NullPointerException from the string switch.
     */
    private synchronized int uploadZipFile(String url, String method, String contentType, String zipFile) {

        OmLogger.info(TAG, "uploading zip file to server with params : ",
                url, method, contentType, zipFile);

        int httpMethod = 0;
        switch (method) {
            case "POST":
                httpMethod = 1;
                break;
            case "PUT":
                httpMethod = 3;
                break;
            case "GET":
            default:
                break;
        }

        HttpSender httpSender = new HttpSender(AppConstants.appName);
        // The content type comes from the ticket response and applies only to this sender's own
        // client.
        httpSender.getHttpClient().setContentType(contentType);

        int statusCode = httpSender.sendHttpRequest(url, httpMethod, zipFile, true);
        OmLogger.info(TAG, "Status code after uploading .zip file server : ", statusCode);
        return statusCode;
    }

    /**
     * The Calendar's GMT zone never reaches the formatter, which uses the device's default time
     * zone, so the result is that zone's short name for the current instant, such as GMT or IST.
     */
    private String getTimeZoneName() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        Date currentLocalTime = calendar.getTime();
        DateFormat date = new SimpleDateFormat("z", Locale.US);
        return date.format(currentLocalTime);
    }

    /**
     * Wraps an OMHttpClient. Its callback is empty, since uploads here run synchronously and read
     * the status code directly.
     */
    private class HttpSender implements HttpCallback {

        OMHttpClient httpClient = null;

        public HttpSender(String name) {
            httpClient = new OMHttpClient(this, name);

        }

        public OMHttpClient getHttpClient() {
            return httpClient;
        }

        @Override
        public void httpInterfaceCallback(HttpRequest2 request) {
        }

        public int sendHttpRequest(String url, int method, String fileName, boolean sync) {
            int resopnseCode = 0;

            boolean ret = httpClient.sendHttpRequest(url, method, new File(fileName), sync,
                    20);

            if (ret)
                OmLogger.info("sendHttpRequest return value=true");

            // In synchronous mode the client's status code is returned; otherwise the result is 0,
            // which uploadRecord treats as a failed transfer.
            if (sync) {
                resopnseCode = httpClient.getStatusCode();
            }
            return resopnseCode;
        }
    }

    /**
     * A record is eligible while fewer than MAX_UPLOAD_ATTEMPTS attempts are recorded, or once
     * more than a day has passed since its last attempt. For example, 3 attempts with the last one
     * 10 hours ago is skipped, and the same record 25 hours later is sent.
     */
    private boolean isEligibleForUpload(LogSubmission logSubmission) {

        long lastUploadTime = logSubmission.lastUploadAttempt;
        long currentTime = System.currentTimeMillis();
        int uploadAttemptCount = logSubmission.uploadAttempts;
        long timeLapsed = currentTime - lastUploadTime;
        return (uploadAttemptCount < MAX_UPLOAD_ATTEMPTS || (timeLapsed > (MINIMUM_TIME_DURATION * 1000L)));

    }

    /**
     * Creates the single instance on first use; later calls ignore their context and reuse the
     * first one.
     */
    public synchronized static JsonLogUploader getInstance(Context context) {
        if (instance == null) {
            instance = new JsonLogUploader(context);
        }
        return (instance);
    }
}
