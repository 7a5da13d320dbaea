/*
 * Collects the app's log, configuration and data directories plus JSON log files into one zip on
 * external storage, then opens a share chooser holding an email intent with that zip attached.
 * sendLog stores the context, creates a dialog helper when the context is a FragmentActivity,
 * starts the background worker only if the shared state is idle, and asks for a progress dialog.
 * The worker marks the state busy, flushes logs, builds the path list, zips, fills in the intent
 * and launches the chooser. Whatever happens, it resets the state to idle and posts a message that
 * dismisses the dialog through the handler.
 */
package com.fendaTro.OpenMobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.fendaTro.OpenMobile.Ui.UiUtil;
import com.fendaTro.OpenMobile.Ui.dialog.DialogHelper;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ResourcesParser;
import com.sollevel.jsonlog.JsonLogUtils;
import com.sollevel.util.CopyableFile;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StorageUtil;
import com.sollevel.util.StringUtil2;
import com.sollevel.util.ZipUtil;

import java.io.File;
import java.util.List;

/**
 * A helper class to facilitate sending logs/configuration files over to the helpdesk
 */
public class SendLogHelper {

    /**
     * Set by sendLog and read by the worker thread for directory paths, strings, config lookups
     * and startActivity.
     */
    private Context context;

    /**
     * Dialog returned by the helper; it is dismissed when the finish message arrives, and nothing
     * happens if it is still null.
     */
    private DialogFragment progressDialog;
    /**
     * Created only when sendLog receives a FragmentActivity; otherwise showProgress does nothing.
     */
    private DialogHelper progressHelper;

    /**
     * Static, so every SendLogHelper instance shares it and a second sendLog while one run is busy
     * starts no new worker.
     */
    private static LogState logState = LogState.LOG_IDLE;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this helper, so
     * dialog dismissal and toasts posted by the worker run on that thread instead of the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted from the worker's finally block, so it arrives after a success, an early
                // return or an exception.
                case 1000:  // log sending finished
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    break;

                case 1001: {  // show a toast
                    Bundle data = msg.getData();
                    // Messages without a bundle or with an empty text are dropped silently.
                    if (data != null && !StringUtil2.isNullOrEmpty(data.getString("toastMessage"))) {
                        String toastMessage = data.getString("toastMessage");
                        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }

    };

    /**
     * Show the progress dialog
     *
     * @param title    title of the dialog
     * @param message  message of the dialog
     * @param canceled true if the progress can be cancelled
     */
    private void showProgress(String title, String message, boolean canceled) {
        // Without a helper, progressDialog keeps its previous value.
        if (progressHelper != null) {
            progressDialog = progressHelper.showProgressMessage(title, message, canceled);
        }
    }

    /**
     * Runs the whole gather, zip and send sequence on a named background thread so the file work
     * does not block the caller.
     */
    private void sendLogs() {
        NamedThread helperThread = new NamedThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    try {
                        // Set before any work so that sendLog calls made meanwhile see the busy
                        // state.
                        logState = LogState.LOG_BUSY;
                        String[] userLogDirs;
                        String[] userLogDataDirs;
                        String[] userLogFileDirs;
                        String[] userLogCacheDirs;

                        boolean isDebug = false;                           //demeter logging

                        // Flushes buffered log output so the files on disk are current; logs are
                        // flushed again after the snapshot is written.
                        OmLogger.flush();
                        com.sollevel.util.DeviceSnapshotLog.createSnapshot(context, true);

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        // zip the logs and send as an attachment
                        String zipUserLogFilename = null;
                        // relative directories to add to the zip file
                        // -path relative to /data/data/<app name>/
                        OmLogger.flush();
                        OmLogger.flushTS();

                        // Log level 2 adds a seventh cache directory, and in debug builds it also
                        // widens what is kept; any other level uses six cache directories.
                        if (OmLogger.getLogLevel() == 2) {        //demeter
                            isDebug = true;
                            userLogCacheDirs = new String[]{"LOG", "omconfig", "Profile", "SQM", "bundle", "Temp", "Demeter"};
                        } else {
                            userLogCacheDirs = new String[]{"LOG", "omconfig", "Profile", "SQM", "bundle", "Temp"};
                        }

                        String[] fileTypesToExclude;
                        // Configure fileTypesToExclude based on whether it is a debug build or not
                        if (App.isDebugBuild(context)) {
                            // Exclusions mix extensions and whole file names. Debug builds at
                            // level 2 keep databases and preference files and add the databases
                            // directory. Release builds also exclude names containing
                            // "_preferences.xml".
                            fileTypesToExclude = isDebug ? new String[]{".zip", ".apk", ".so", ".exe", ".dll", ".ocx", ".com", ".bat", ".ini"} //demeter
                                    : new String[]{".zip", ".apk", ".so", ".db", ".db-journal", "user_option_pref.xml",
                                    "cached_nai_strings.xml", "aca_state_pref.xml", ".exe", ".dll", ".ocx", ".com", ".bat", ".ini"};
                            userLogDataDirs = isDebug ? new String[]{"/shared_prefs", "/storage", "/databases/"}//demeter
                                    : new String[]{"/shared_prefs", "/storage"};
                        } else {
                            fileTypesToExclude = new String[]{".zip", ".apk", ".so", ".db", ".db-journal", "_preferences.xml",
                                    "user_option_pref.xml", "cached_nai_strings.xml",
                                    "aca_state_pref.xml", ".exe", ".dll", ".ocx", ".com", ".bat", ".ini"};
                            userLogDataDirs = new String[]{"/shared_prefs", "/storage"};
                        } // endif

                        userLogFileDirs = new String[]{"/ixvirio"};
                        String extStorageLogDirPath = StorageUtil.getDefaultExternalFilesDir(context);
                        // With no external directory there is nowhere to write the zip, so a toast
                        // is posted and the run stops; the finally block still resets the state
                        // and dismisses the dialog.
                        if (StringUtil2.isNullOrEmpty(extStorageLogDirPath)) {
                            showToast(context.getString(R.string.sdcard_check));
                            return;
                        }
                        // A single entry made of the external directory and the entity_name
                        // string, so only index 0 is ever copied below.
                        String[] extStorageLogsDirs = {extStorageLogDirPath + File.separator + context.getString(com.bramevel.ui.R.string.entity_name)};

                        // array length must account for log files directories
                        String[] userLogDirPaths = new String[extStorageLogsDirs.length
                                + userLogCacheDirs.length
                                + userLogDataDirs.length
                                + userLogFileDirs.length];

                        // path relative to /data/data/<app name>/- cache dir
                        int cacheDirStartPos = 0;
                        // Offsets lay the four groups end to end; the group stored at
                        // cacheDirStartPos is the external log directory, and the cache
                        // directories start at diskLogDirStartPos. Example for a release build at
                        // another log level: 1 external, 6 cache, 2 data and 1 files directory
                        // make 10 slots, with offsets 0, 1, 7 and 9.
                        int diskLogDirStartPos = cacheDirStartPos + extStorageLogsDirs.length;
                        int dataDirStartPos = diskLogDirStartPos + userLogCacheDirs.length;
                        int fileDirStartPos = dataDirStartPos + userLogDataDirs.length;

                        userLogDirPaths[cacheDirStartPos] = extStorageLogsDirs[0]; // external storage log directory
                        fillCacheDirPaths(userLogCacheDirs, userLogDirPaths, diskLogDirStartPos);
                        fillDataDirPaths(userLogDataDirs, userLogDirPaths, dataDirStartPos);
                        fillFilesDirPaths(userLogFileDirs, userLogDirPaths, fileDirStartPos);

                        // Send out the JSON logs - append to the userLogDirPaths array
                        List<String> jsonLogsFiles = JsonLogUtils.getSendLogFiles(context);
                        // Returns a longer array when JSON files exist, otherwise the same array.
                        userLogDirPaths = appendSendLogFiles(userLogDirPaths, jsonLogsFiles);

                        // zip parent dir
                        String[] userJsonLogDirs = {"JsonLogs"};
                        // zip file absolute path to be created
                        zipUserLogFilename = extStorageLogDirPath + File.separator + "Logs.zip";
                        // The zip always goes to the same Logs.zip path under the external
                        // directory, so each run targets one file name.
                        ZipUtil.zip(
                                userLogDirPaths, // directories/folders to include
                                zipUserLogFilename, // zipped filename to create
                                fileTypesToExclude,
                                userJsonLogDirs);


                        String email = UiUtil.getHelpAddress(context);
                        // Either the default text or the configured localized text, which itself
                        // falls back to the default when missing.
                        String text = ConfigManager.getInstance(context).isAllowDefaultEmailText() ? getDefaultEmailText(context)
                                : getEmailText();


                        sendIntent.setType("application/zip");
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

                        // The format receives the entity name and product version. When the SDK is
                        // activated the profile details are appended; for example company "C1",
                        // profile "P2" and version 3 add " [C1/P2.v3].".
                        String subject = String.format(context.getString(R.string.subject_email),
                                (context.getString(com.bramevel.ui.R.string.entity_name)),
                                App.getProductVersion(context));
                        if (SmartConnectSdk.isActivated()) {
                            subject += " [" + ConfigManager.getInstance(context).getCompanyID() +
                                    "/" + ConfigManager.getInstance(context).getProfileID() +
                                    ".v" + ConfigManager.getInstance(context).getProfileVersion() +"].";
                        }
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                        if (getTargetSdkVersion() >= Build.VERSION_CODES.N) {
                            sendIntent.putExtra(Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(context, "com.lycadigital.lycawifi.provider", new File(zipUserLogFilename)));
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            // Older targets, including 0 when the package lookup fails, fall back
                            // to a plain file URI.
                            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(zipUserLogFilename)));
                        } // endif

                        // A chooser lets the user pick the sending app; any failure here is caught
                        // below and only logged.
                        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.sendlogusing)));// launch activity to start sending the user log

                    } catch (Exception e) {
                        // Errors are logged only; the user sees no toast for them.
                        OmLogger.e("OM.LogHelper", "Exception: " + e.getMessage());
                    } finally {
                        // Also runs after the early return when external storage is unavailable.
                        logState = LogState.LOG_IDLE;
                        sendFinishedMessage();
                    }
                }
            }

            // Looks up the configured email text resource in the localizer, falling back to the
            // default text when there is no localizer or the value is null or empty.
            private String getEmailText() {
                // Called by sendLog in a separate thread
                String mailText;
                ResourcesParser localize = ConfigManager.getInstance(context).getLocalize();
                if (localize != null) {
                    mailText = localize.getResourceValue
                            (ConfigManager.getInstance(context).getEmailTextResourceId());

                    if (StringUtil2.isNullOrEmpty(mailText)) {
                        mailText = getDefaultEmailText(context);
                    }
                } else {
                    mailText = getDefaultEmailText(context);
                }
                return mailText;
            }

            // Tells the handler thread to dismiss the progress dialog.
            private void sendFinishedMessage() {
                if (handler != null) {
                    Message msg = new Message();  // finish up
                    msg.what = 1000;
                    handler.sendMessage(msg);
                }
            }

            // The caller must size out so that start + dirs.length fits; a null dirs leaves those
            // slots null.
            private void fillCacheDirPaths(String[] dirs, String[] out, int start) {
                // Called by sendLog in a separate thread
                // Fill the out array with the dirs string array parameter items appended with the current directory's path
                // so that it can derive the current working directory and thus can find out the absolute path of the given directories
                // start: specifies the position in out to start cramming the filled path values
                if (dirs != null) {
                    for (int i = 0; i < dirs.length; i++) {
                        // Context.getDir returns the app's private directory of that name,
                        // creating it if needed, so each listed cache directory exists before
                        // zipping.
                        String currentPath = context.getDir(dirs[i], Context.MODE_PRIVATE).toString();
                        out[start+i] = new CopyableFile(currentPath).toString();
                    }
                }
            }

            private void fillDataDirPaths(String[] dirs, String[] out, int start) {
                // Called by sendLog in a separate thread
                String currentPath;
                if (dirs != null) {
                    for (int i = 0; i < dirs.length; i++) {
                        // Entries begin with a separator, so plain concatenation onto the data
                        // directory yields an absolute path; "/databases/" keeps its trailing
                        // slash.
                        currentPath = context.getApplicationInfo().dataDir + dirs[i];
                        out[start+i] = currentPath;
                    }
                }
            }

            private void fillFilesDirPaths(String[] dirs, String[] out, int start) {
                // Called by sendLog in a separate thread
                String currentPath;
                if (dirs != null) {
                    for (int i = 0; i < dirs.length; i++) {
                        // The File is turned into its path string by concatenation before the
                        // relative entry is appended.
                        currentPath = context.getFilesDir() + dirs[i];
                        out[start+i] = currentPath;
                    }
                }
            }

            // Example: 10 directory paths and 3 JSON files give a 13-entry array with the JSON
            // files at indices 10 to 12.
            private String[] appendSendLogFiles(String[] userLogDirPaths, List<String> jsonLogsFiles) {
                // Called by sendLog in a separate thread
                // Attach the JSON files to the list of files to be sent out
                String[] newArr = userLogDirPaths;

                // If anything fails, the original array is returned and the zip goes ahead without
                // the JSON files.
                try {  // any exceptions while writing should not stop the data gathering
                    if (jsonLogsFiles != null && jsonLogsFiles.size() > 0) {
                        String[] jsonLogsFilesArr = new String[jsonLogsFiles.size()];
                        jsonLogsFilesArr = jsonLogsFiles.toArray(jsonLogsFilesArr);  // Convert from List<String> to String[]
                        newArr = new String[userLogDirPaths.length + jsonLogsFilesArr.length];
                        System.arraycopy(userLogDirPaths, 0, newArr, 0, userLogDirPaths.length); // Copy the newly collected diagnostic info to the array
                        System.arraycopy(jsonLogsFilesArr, 0, newArr, userLogDirPaths.length, jsonLogsFilesArr.length); //Copy the newly collected diagnostic info to the array
                    } // endif
                } catch (Exception e) {
                    OmLogger.e("OM.LogHelper", e);
                } // try
                return newArr;
            }

            // Routes the message through the handler so the Toast is made on the handler's thread
            // rather than the worker.
            private void showToast (String toastMessage) {
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 1001;
                    Bundle data = new Bundle();
                    data.putString("toastMessage", toastMessage);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }

            // Reads the app's own targetSdkVersion from its package info and returns 0 if the
            // package cannot be found.
            private int getTargetSdkVersion() {
                int targetSdkVersion = 0;
                try {
                    PackageInfo packageInfo  = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
                } catch (PackageManager.NameNotFoundException e) {
                    OmLogger.e("OM.LogHelper", e.getMessage());
                }
                return targetSdkVersion;
            }
        }, "OM.LogHelper.SendLogs");
        helperThread.start();

    }

    /**
     * Entry point; the context is kept for the worker and used for the dialog when it is a
     * FragmentActivity.
     */
    public void sendLog(Context context) {
        this.context = context;

        try {
            // A non-activity context raises ClassCastException, which is logged, and
            // progressHelper keeps its earlier value.
            FragmentActivity activity = (FragmentActivity) context;

            // Show the progress message
            progressHelper = new DialogHelper(activity.getSupportFragmentManager());

        } catch (ClassCastException e) {
            OmLogger.e("OM.LogHelper", e.getMessage());
        }
        // The worker starts only when idle, while the progress dialog is requested in both cases.
        if (getLogState() == LogState.LOG_IDLE)
            sendLogs();         // Gather and send the logs
        showProgress("", context.getString(R.string.logsend_progress_msg), false);
    }

    private LogState getLogState() {
        return logState;
    }

    private static String getDefaultEmailText(Context context) {
        return context.getString(R.string.sendlogs_describe_malfunction);
    }

    /**
     * Values of the shared static state checked by sendLog before starting a worker.
     */
    private enum LogState {
        LOG_BUSY, LOG_IDLE, LOG_SENT
    }
}
