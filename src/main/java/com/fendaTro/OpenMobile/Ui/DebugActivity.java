/*
 * Debug screen whose options menu dispatches to diagnostic actions: viewing and searching logs,
 * changing log level and preferences, resetting registration and credentials, running
 * usage-database tools, driving the SmartConnect SDK lifecycle and a repeating Wi-Fi scan.
 * onCreate binds the info view and the log search box, and onResume fills the info view with
 * current debug info. onCreateOptionsMenu inflates the debug or release menu and caches four
 * items, which onPrepareOptionsMenu then shows or hides by activation state and log level. Slow
 * work such as log filtering and database import or export runs off the UI thread and reports back
 * through runOnUiThread or AsyncTask.onPostExecute. The periodic scan needs periodicScanHandler to
 * exist before startPeriodicScan runs; each handled message starts the next scan, and the stop
 * item and onDestroy remove pending messages and drop the handler.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.DebugInfo;
import com.fendaTro.OpenMobile.FeatureFlags;
import com.fendatro.smartconnect.SmcException;
import com.lycadigital.lycawifi.R;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.DsPrefs;
import com.sollevel.config.PasswordPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.themis.ThemisKeyExchanger;
import com.sollevel.usage.BillingUtils;
import com.sollevel.usage.UsageHelper;
import com.sollevel.util.OmLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DebugActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Tag for this screen's OmLogger calls; PeriodicScanHandler logs under the same text as a
     * literal.
     */
    private final String logTag = "OM.DebugActivity";
    private TextView infoView;
    private ViewGroup searchLogsLayout;
    private EditText searchText;
    /**
     * Set in onCreateOptionsMenu and null until then, or when the inflated menu lacks the id;
     * onPrepareOptionsMenu checks each for null before changing its visibility.
     */
    private MenuItem promiscuousMenuItem, conservativeMenuItem, clearCredsMenuItem, clearClientIdMenuItem;
    /**
     * Last database import or export task started; showUsageDbDialog refuses any new database
     * action while this task's status is RUNNING.
     */
    private AsyncTask dbTask;
    /**
     * Read only by the OK handler of the crash dialog.
     */
    private String crashMessage;
    /**
     * Null until the start-periodic-scan item creates it, and set back to null by the stop item
     * and in onDestroy.
     */
    private PeriodicScanHandler periodicScanHandler; // issues a Wi-Fi scan every 15 seconds

    /**
     * show the current debug info
     */
    private void refreshDebugInfo() {
        // Replaces whatever the view shows, including earlier log search results.
        infoView.setText(DebugInfo.getDebugInfo(this.getApplicationContext()));
    }

    /**
     * Shows a cancelable spinner, filters the log on a new thread, then on the UI thread puts
     * either the matching lines or the exception text into infoView and dismisses the spinner;
     * cancelling only closes the dialog, and the thread still finishes and writes its result.
     */
    private void searchLogs(final String query) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("Please Wait...");
        dialog.setCancelable(true);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String filteredLogLines = OmLogger.getFilteredLogLines(query);

                    // Views may only be touched on the UI thread, so the result is posted back
                    // rather than set from the worker.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            infoView.setText(filteredLogLines);
                            dialog.dismiss();
                        }
                    });
                } catch (final Exception e) {
                    // On any exception the exception text is shown instead of log lines, so the
                    // spinner is dismissed on both paths.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            infoView.setText(e.toString());
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    private void clearClientId() {
        // Overwrites the stored client ID with an empty string.
        ApplicationPrefs.setClientID(getApplicationContext(), "");
    }

    /**
     * reset DS registration flag and register with DS again
     */
    private void resetDsRegistration() {
        // The registered flag is cleared before registerDS is called, so the stored state reads as
        // unregistered when registration runs.
        DsPrefs.getInstance(getApplicationContext()).setDsRegistered(false);
        ConnectionManager.getInstance(getApplicationContext()).registerDS(); // force
                                                                            // DS
                                                                            // registration
                                                                            // now
    }

    // Starts the Themis Status Checker
    private void openThemisDebug() {
        startActivity(new Intent(this, ThemisDebugActivity.class));
    }

    /**
     * clear cached password and ACA auth token and shared secret
     */
    private void clearCredentials() {
        // Clears the stored user credential data first; the ACA secret and token below are then
        // overwritten with empty strings.
        UserPreferences.getInstance(getApplicationContext()).clearUserCredData();
        // clear auth token and shared secret
        PasswordPrefs passwordPrefs = PasswordPrefs.getInstance(getApplicationContext());
        passwordPrefs.setACASecret("");
        passwordPrefs.setACAUserAuthToken("");
        Toast.makeText(getApplicationContext(), "auth token, shared secret and password cleared",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing but show a toast when conservative mode is already on; otherwise it switches
     * the mode off and emails a report built from the start time and location saved when
     * promiscuous mode was enabled.
     */
    private void disablePromiscuousMode() {
        DemeterManager demeterManager = DemeterManager.getInstance(getApplicationContext());
        // If Demeter is already running in conservative mode, only show a Toast
        if (!demeterManager.isPromiscuousMode()) {
            Toast.makeText(getApplicationContext(), "Demeter is already running in conservative mode",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Otherwise, set promiscuousMode to false, and send the collected data
        demeterManager.setDemeterMode(false);
        // Called after the mode flag is cleared; the report's end time is the moment of this call.
        sendPromiscuousReport();
        Toast.makeText(getApplicationContext(), "promicuous mode disabled", Toast.LENGTH_LONG).show();
    }

    /**
     * Switches to promiscuous mode only when it is not already on, then records the start location
     * and time that a later disablePromiscuousMode reports.
     */
    private void enablePromiscuousMode() {
        DemeterManager demeterManager = DemeterManager.getInstance(getApplicationContext());
        // If Demeter is already running in promicuous mode, only shos a Toast
        if (demeterManager.isPromiscuousMode()) {
            Toast.makeText(getApplicationContext(), "Demeter is already running in promicuous mode", Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Otherwise, set promiscuousMode to true and set start location and start time
        demeterManager.setDemeterMode(true);
        demeterManager.setPromiscuousStartLocation();
        demeterManager.setPromiscuousStartTime();
        Toast.makeText(getApplicationContext(), "promicuous mode enabled", Toast.LENGTH_LONG).show();
    }

    /**
     * The toast appears before the call, whether or not initialization succeeds; an SmcException
     * is only printed.
     */
    private void initializeSdk() {
        Toast.makeText(getApplicationContext(), "SMSCoreInit ", Toast.LENGTH_LONG).show();
        try {
        com.fendatro.smartconnect.SmartConnectSdk.initialize("xyz", getApplicationContext());
        } catch (SmcException e) {
        e.printStackTrace(); }
        }
        /**
         * Shows its toast, then suspends the SDK; an SmcException is printed and not passed on.
         */
        private void suspendSdk() {
        Toast.makeText(getApplicationContext(), "Suspend SDK", Toast.LENGTH_LONG).show();
        try {
        com.fendatro.smartconnect.SmartConnectSdk.suspend();
        } catch (SmcException e) {
        e.printStackTrace(); }
        }
        /**
         * Shows its toast, then resumes the SDK; an SmcException is printed and not passed on.
         */
        private void resumeSdk() {
        Toast.makeText(getApplicationContext(), "Resume SDK", Toast.LENGTH_LONG).show();
        try {
        com.fendatro.smartconnect.SmartConnectSdk.resume();
        } catch (SmcException e) {
        e.printStackTrace(); }
        }

    /**
     * Sends an email with the details of the promiscuous session:
     * 1. clientId, deviceId, SQM connection quality URL
     * 2. Time and location (with Google map link), at which the Promiscuous mode started and ended.
     */
    private void sendPromiscuousReport() {
        // Formats the end time as year/month/day with 24-hour time; Locale.US fixes the digits and
        // separators whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        // Current time, used as the session end time.
        Calendar calendar = Calendar.getInstance();

        StringBuilder reportBuilder = new StringBuilder();

        reportBuilder.append("Promiscuse mode is started");
        // Line breaks come from the line.separator system property, which is a newline on Android.
        reportBuilder.append(System.getProperty("line.separator"));
        reportBuilder.append(System.getProperty("line.separator"));

        // Client id and install id
        reportBuilder.append("Client id = ")
                .append(ApplicationPrefs.getInstance(getApplicationContext()).getClientID());

        reportBuilder.append(System.getProperty("line.separator"));
        reportBuilder.append("Install id = ")
                .append(ApplicationPrefs.getInstance(getApplicationContext()).getDeviceId());

        // Time and location, at which promiscuous mode started
        reportBuilder.append(System.getProperty("line.separator"));
        // Start time is appended as DemeterManager returns it, not passed through sdf.
        reportBuilder.append("Promiscuous Start Time = ")
                .append(DemeterManager.getInstance(getApplicationContext()).getPromiscuousStartTime());

        // Start location saved by enablePromiscuousMode; latitude 37.5 and longitude -122.25
        // become the map query "37.5,-122.25" through Double.toString.
        Location location = DemeterManager.getInstance(getApplicationContext()).getPromiscuousStartLoc();
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        String coordinate = Double.toString(lat) + "," + Double.toString(lng);
        String geoLocation = "http://maps.google.com/?q=" + coordinate;
        reportBuilder.append(System.getProperty("line.separator"));
        reportBuilder.append(geoLocation);

        // Time and location, at which promiscuous mode ended
        reportBuilder.append(System.getProperty("line.separator"));
        reportBuilder.append(System.getProperty("line.separator"));
        reportBuilder.append("Promiscuous End Time = ").append(sdf.format(calendar.getTime()));
        // End location is the last known location at the time of the report, not a saved value.
        location = DemeterManager.getInstance(getApplicationContext()).getLastKnownLocation();
        lat = location.getLatitude();
        lng = location.getLongitude();
        coordinate = Double.toString(lat) + "," + Double.toString(lng);
        geoLocation = "http://maps.google.com/?q=" + coordinate;
        reportBuilder.append(System.getProperty("line.separator"));
        reportBuilder.append(geoLocation);

        // SQM connection quality URL
        reportBuilder.append(System.getProperty("line.separator"));
        reportBuilder.append("Demeter data is sent to:");
        reportBuilder.append(System.getProperty("line.separator"));
        ConfigManager cm = ConfigManager.getInstance(getApplicationContext());
        reportBuilder.append(cm.getSqmConnectionQualityUrl());

        // ACTION_SEND with the message/rfc822 type is aimed at email apps, and the chooser lets
        // the user pick one.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "promiscuous@company.example" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Enter your location");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, reportBuilder.toString());
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(DebugActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void setDailyUpdateInterval() {
        // 60000 ms equals the one minute named in the toast.
        ProvisionManager.getInstance(getApplicationContext()).setDailyUpdateTimeInterval(60000L);
        Toast.makeText(this, "Daily Update time interval changed to 1 minute!", Toast.LENGTH_LONG).show();
    }

    /**
     * enable test mode now
     */
    private void enableTestMode() {
        // Test mode is stored in user preferences and also set on App, so it takes effect at once
        // and is kept for later runs.
        UserPreferences.getInstance(getApplicationContext()).setTestProfileMode(true);
        Toast.makeText(this, "Test Mode enabled!", Toast.LENGTH_SHORT).show();
        App.setTestMode(true);
    }

    private void showLogLevelDialog() {
        // Item order follows Android's log level constants, VERBOSE=2 up to ERROR=6, so index
        // equals level minus VERBOSE; a DEBUG (3) level pre-selects index 1.
        final String[] items = { "VERBOSE", "DEBUG", "INFO", "WARN", "ERROR" };
        new AlertDialog.Builder(this).setTitle("Log Level")
                .setSingleChoiceItems(items, OmLogger.getLogLevel() - Log.VERBOSE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Sets the level on the running logger and saves it in user preferences
                        // using the same index-to-level mapping.
                        OmLogger.setLogLevel(Log.VERBOSE + item);
                        UserPreferences.getInstance(DebugActivity.this.getApplicationContext()).setLogLevel(
                                Log.VERBOSE + item);
                        OmLogger.i(logTag, "set LOGLEVEL " + items[item]);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * allow user to simulate a WiFi only device and/or Eclair, then restart the process
     */
    private void showSimulateDialog() {
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(getApplicationContext());
        boolean isWiFiOnly = appPrefs.isWiFiOnly();
        boolean isPreFroyo = appPrefs.isPreFroyo();

        // Encodes the two flags as bits, WiFi-only=1 and pre-Froyo=2, which matches the item
        // order; both set gives 3, "Wifi (no 3G)/Eclair".
        int checkedItem = (isWiFiOnly ? 1 : 0) + (isPreFroyo ? 2 : 0);
        final String[] items = { "As is", "WiFi (no 3G)", "Eclair", "Wifi (no 3G)/Eclair" };
        new AlertDialog.Builder(this).setTitle("Simulate Hardware/OS")
                .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Decodes the chosen index back into the two bits: items 1 and 3 carry the
                        // WiFi-only bit, items 2 and 3 the pre-Froyo bit.
                        boolean isWifiOnly = ((item == 1) || (item == 3)); // wifi
                                                                              // only
                                                                              // simulated
                        boolean isPreFroyo = ((item == 2) || (item == 3)); // fake
                                                                              // PreFroyo
                                                                              // if
                                                                              // selected
                        ApplicationPrefs.getInstance(DebugActivity.this).simulate(isWifiOnly, isPreFroyo);
                        OmLogger.i(logTag, "set SIMULATE: " + items[item]);
                        dialog.dismiss();
                        // Ends the app's own process right after saving, so the next launch starts
                        // with the simulated values.
                        Process.killProcess(Process.myPid());
                    }
                }).show();
    }

    /**
     * Dumps the usage DB on a background thread; onPostExecute reads counts[0..2] as usage_by_app,
     * usage_by_network and recent_connections rows.
     */
    class ExportDbTask extends AsyncTask {
        private int[] counts;

        @Override
        protected Object doInBackground(Object... params) {
            counts = UsageHelper.getInstance(App.getContext()).dumpDb();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            Toast.makeText(
                    DebugActivity.this,
                    String.format("Exported\n%d usage_by_app\n%d usage_by_network\n%d recent_connections", counts[0],
                            counts[1], counts[2]), Toast.LENGTH_LONG).show();
            super.onPostExecute(result);
        }

    }

    /**
     * Imports the usage DB on a background thread; onPostExecute reads counts[0] and counts[1] as
     * usage_by_app and usage_by_network rows.
     */
    class ImportDbTask extends AsyncTask {
        private int[] counts;

        @Override
        protected Object doInBackground(Object... params) {
            counts = UsageHelper.getInstance(App.getContext()).importDb();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            Toast.makeText(DebugActivity.this,
                    String.format("Imported\n%d usage_by_app\n%d usage_by_network", counts[0], counts[1]),
                    Toast.LENGTH_LONG).show();
            super.onPostExecute(result);
        }
    }

    /**
     * Entries of R.array.db_tools_menu map by index to export (0), import (1), clear (2) and
     * consolidate (3); clear and consolidate run directly on the UI thread, and all four are
     * refused while a previous import or export is RUNNING.
     */
    private void showUsageDbDialog() {
        new AlertDialog.Builder(this).setTitle("Usage DB").setItems(R.array.db_tools_menu, new DialogInterface.OnClickListener() {            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(dbTask != null && dbTask.getStatus() == AsyncTask.Status.RUNNING ) {
                    Toast.makeText(DebugActivity.this, "Import/export already in progress", Toast.LENGTH_SHORT).show();
                }
                else {
                    UsageHelper usageHelper = UsageHelper.getInstance(App.getContext());
                    switch(which) {
                        case 0:
                            dbTask = new ExportDbTask().execute();
                            break;
                        case 1:                            
                            dbTask = new ImportDbTask().execute();
                            break;
                        case 2:
                            usageHelper.clearDb();
                            Toast.makeText(DebugActivity.this, "DB cleared", Toast.LENGTH_LONG).show();
                            break;
                        case 3:
                            // Consolidation is keyed by the current date string from BillingUtils.
                            String currDateString = BillingUtils.getCurrentDateString();
                            usageHelper.consolidate(currDateString);
                            Toast.makeText(DebugActivity.this, "DB consolidated", Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        }).create().show();
    }

    private void noOp() {
    }

    private void showCrashDialog() {
        // Deliberately cause NPE log to capture the stack trace
        new AlertDialog.Builder(this).setTitle("Crash and burn?")
                .setMessage("Crash should generate stack trace captured in logs")
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int length = crashMessage.length();
                    }
                }).setNegativeButton(com.bramevel.ui.R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    /**
     * Stores a fixed HSF Google API key and logs the value.
     */
    private void changeGoogleApiKey() {
        String GoogleAPIKey = "abcde";
        ApplicationPrefs.getInstance(this.getApplicationContext()).setHSFGoogleAPIKey(GoogleAPIKey);
        OmLogger.i(logTag, "Bad GoogleAPIKey in debug mode is: " + GoogleAPIKey);
    }

    private void changeLastMd5Sum() {
        String md5Sum = "12345";
        String region = "AMERICAS";
        OmLogger.i(logTag, "Bad Md5Sum in debug mode is: " + md5Sum + ", region is " + region);
    }

    /**
     * enable/disable ISEEL support
     */
    private void showIseelDialog() {
        ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
        // Current value captured before the dialog opens; the click handler compares against it,
        // so nothing is written when the same choice is picked again.
        final boolean iseelSupported = configManager.getProfileISEELSupported();
        final String[] items = { "Yes", "No" };
        // show selected for the current setting
        int checkedItem = iseelSupported ? 0 : 1;
        new AlertDialog.Builder(this).setTitle("Enable ISEEL Support?")
                .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        boolean isEnabled = (item == 0) ? true : false;
                        if (iseelSupported != isEnabled) {
                            // The ISEEL profile flag and the ISEEL-keys-valid flag are set to the
                            // same value.
                            ConfigManager.getInstance(getApplicationContext()).setProfileISEELSupported(isEnabled);
                            UserPreferences.getInstance(getApplicationContext()).setISEELKeysValid(isEnabled);
                            OmLogger.i(logTag, "set ISEEL supported: " + items[item]);
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    private void showDsDebugDialog() {
        // Same pattern as showIseelDialog, but a change is also broadcast as an
        // OMPreferenceCheckedEvent so subscribers to EventCenter see the new DS debug mode.
        final boolean dsDebugEnabled = ApplicationPrefs.getInstance(getApplicationContext()).isDSDebugModeON();
        final String[] items = { "Yes", "No" };
        // show selected for the current setting
        int checkedItem = dsDebugEnabled ? 0 : 1;
        new AlertDialog.Builder(this).setTitle("Enable DS Debug?")
                .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        boolean isEnabled = (item == 0) ? true : false;
                        if (dsDebugEnabled != isEnabled) {
                            ApplicationPrefs.getInstance(getApplicationContext()).setDSDebugMode(isEnabled);
                            OMPreferenceCheckedEvent event = new OMPreferenceCheckedEvent(
                                    OMPreferenceCheckedEvent.PreferenceType.DS_DEBUG_MODE, isEnabled);
                            EventCenter.getInstance().broadcast(event);
                            OmLogger.i(logTag, "set DS Debug: " + items[item]);
                            Toast.makeText(DebugActivity.this, "DS Debug config changed!!", Toast.LENGTH_LONG).show();
                        }

                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Runs the log search with an empty query.
     */
    private void startLogAnalyzer() {
        searchLogs("");
    }

    private void showThemisDebugSettings() {
        // Check boxes start from the current FeatureFlags values, and each toggle is written at
        // once, not on OK; OK only dismisses, and "Renew Key" asks ThemisKeyExchanger to renew the
        // key.
        boolean disableDNS = FeatureFlags.getDnsDisabled();
        boolean disableRest = FeatureFlags.getRestDisabled();
        boolean disableCache = FeatureFlags.getCacheDisabled();
        final String[] items = { "Disable DNS", "Disable REST", "Disable Cache" };
        boolean[] setVals = { disableDNS, disableRest, disableCache };
        new AlertDialog.Builder(this).setTitle("Themis Debug Settings")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton("Renew Key", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ThemisKeyExchanger.getInstance(App.getContext()).renewThemisKey();
                    }
                }).setMultiChoiceItems(items, setVals, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        switch (which) {
                            case 0:
                                FeatureFlags.setDNSDisabled(isChecked);
                                break;
                            case 1:
                                FeatureFlags.setRestDisabled(isChecked);
                                break;
                            case 2:
                                FeatureFlags.setCacheDisabled(isChecked);
                                break;
                        }
                    }
                }).show();

    }

    /**
     * start a Wi-Fi scan and schedule the next one in 15 seconds
     */
    private void startPeriodicScan() {
        // Needs periodicScanHandler to be non-null; asks WifiManager to scan when available, then
        // posts HMSG_PERIODIC_SCAN so the handler calls this method again, repeating until the
        // messages are removed.
        Context appContext = getApplicationContext(); 
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            OmLogger.i(logTag, "startScan returned", wifiManager.startScan());
        }
        Message message = Message.obtain(periodicScanHandler, PeriodicScanHandler.HMSG_PERIODIC_SCAN);
        // 15*1000 = 15000 ms, the 15-second interval between scans.
        periodicScanHandler.sendMessageDelayed(message, 15*1000);
    }

    /**
     * stop the periodic issue of startScan()
     */
    private void stopPeriodicScan() {
        // Null check because onDestroy calls this even when no scan was ever started.
        if (periodicScanHandler != null) {
            periodicScanHandler.removeMessages(PeriodicScanHandler.HMSG_PERIODIC_SCAN);
        }
    }

    /**
     * Called when the activity is first created. Binds the info view and the log search views.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.debug_activity);
        // Long-pressing the info view reloads debug info; returning false leaves the event
        // unconsumed.
        infoView = (TextView) findViewById(com.bramevel.ui.R.id.info);
        infoView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                refreshDebugInfo();
                return false;
            }
        });

        searchLogsLayout = (ViewGroup) findViewById(R.id.debug_search_logs);
        searchText = (EditText) findViewById(R.id.debug_search_text);

        final ImageButton button = (ImageButton) findViewById(R.id.debug_search_btn);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Searches the logs for the box's current text.
                searchLogs(searchText.getEditableText().toString());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Debug builds get the debug menu, all other builds the release menu.
        if (App.isDebugBuild(getApplicationContext())) {
            inflater.inflate(R.menu.debug_menu, menu);
        } else {
            inflater.inflate(R.menu.release_menu, menu);
        }

        promiscuousMenuItem = menu.findItem(R.id.demeter_prom);
        conservativeMenuItem = menu.findItem(R.id.demeter_con);
        clearCredsMenuItem = menu.findItem(R.id.debug_clear_creds);
        clearClientIdMenuItem = menu.findItem(R.id.debug_clear_clientid);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known id maps to one action; any other id, such as the action bar home button,
        // falls through to onBackPressed.
        switch (item.getItemId()) {
            case R.id.log_level:
                showLogLevelDialog();
                break;
            case R.id.log_analyzer:
                // Reveals the search box, then fills infoView with the empty-query result.
                searchLogsLayout.setVisibility(View.VISIBLE);
                startLogAnalyzer();
                break;
            case R.id.log_check_themis_status:
                openThemisDebug();
                break;
            case R.id.themis_debug_settings:
                showThemisDebugSettings();
                break;
            case R.id.test_mode:
                enableTestMode();
                break;
            case R.id.daily_update_time_interval:
                setDailyUpdateInterval();
                break;
            case R.id.am_i_on:
                noOp();
                break;
            case R.id.iseel_supported:
                showIseelDialog();
                break;
            case R.id.ds_debug:
                showDsDebugDialog();
                break;
            case R.id.ds_register:
                resetDsRegistration();
                break;
            case R.id.demeter_prom:
                enablePromiscuousMode();
                break;
            case R.id.demeter_con:
                disablePromiscuousMode();
                break;
            case R.id.debug_clear_creds:
                clearCredentials();
                break;
            case R.id.debug_clear_clientid:
                clearClientId();
                break;
            case R.id.change_google_api_key:
                changeGoogleApiKey();
                break;
            case R.id.change_last_md5sum:
                changeLastMd5Sum();
                break;
            case R.id.simulate:
                showSimulateDialog();
                break;
            case R.id.usage_db_tools:
                showUsageDbDialog();
                break;
            case R.id.crash:
                showCrashDialog();
                break;
            case R.id.smscoreinit:
                initializeSdk();
                break;
            case R.id.suspend:
                suspendSdk();
                break;
            case R.id.resume:
                resumeSdk();
                break;
            case R.id.start_periodic_scan:
                // The handler is created on first start and reused; startPeriodicScan needs it to
                // exist.
                if (periodicScanHandler == null) {
                    periodicScanHandler = new PeriodicScanHandler();
                }
                startPeriodicScan();
                break;
            case R.id.stop_periodic_scan:
                stopPeriodicScan();
                // Dropped after removing its messages, so the next start creates a fresh handler.
                periodicScanHandler = null;
                break;
            default:
                onBackPressed();
                break;
        }
        // Reports every selection as handled, including the default case.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only activation state 2 counts as activated here; the two Demeter mode items are shown
        // only then.
        boolean activated = (ApplicationPrefs.getInstance(getApplicationContext()).getAppActivatedState() == 2);

        if (promiscuousMenuItem != null)
            promiscuousMenuItem.setVisible(activated);

        if (conservativeMenuItem != null)
            conservativeMenuItem.setVisible(activated);

        // clearing credentials and client id is offered only at verbose log level
        if (OmLogger.getLogLevel() == Log.VERBOSE) {
            // The clear-credentials item also requires auto-assigned credentials and activation,
            // while the clear-client-ID item needs only verbose logging.
            boolean clearCreds = UserPreferences.getInstance(getApplicationContext()).isAutoAssignedCredentials();

            if (clearCredsMenuItem != null)
                clearCredsMenuItem.setVisible(clearCreds && activated);

            if (clearClientIdMenuItem != null)
                clearClientIdMenuItem.setVisible(true);
        } else {
            if (clearCredsMenuItem != null)
                clearCredsMenuItem.setVisible(false);

            if (clearClientIdMenuItem != null)
                clearClientIdMenuItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so log search results shown earlier are replaced by debug info.
        refreshDebugInfo();
    }

    @Override
    protected void onDestroy() {
        // Removes pending scan messages so the scan loop does not continue after the activity is
        // gone.
        stopPeriodicScan();
        periodicScanHandler = null;
        super.onDestroy();
    }

    /**
     * Created with the no-argument Handler constructor from the menu handler, so it is bound to
     * the UI thread's Looper; its one message type calls startPeriodicScan, which posts the next
     * message.
     */
    private class PeriodicScanHandler extends Handler {
        static final int HMSG_PERIODIC_SCAN = 1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HMSG_PERIODIC_SCAN:
                    OmLogger.i("OM.DebugActivity", "HMSG_PERIODIC_SCAN");
                    startPeriodicScan();
                    break;
            }
        }
    }
}
