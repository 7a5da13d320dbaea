/*
 * Builds the settings list that opens the account, connection, notification and VPN screens and
 * toggles auto-connect, a debug mode and usage tracking. Every resume rebuilds the whole
 * preference screen from the config and preference singletons, then syncs the switches, so the
 * switch fields always hold the newest instances. Switch changes reach onPreferenceChange, which
 * saves the value and broadcasts an event for auto-connect and debug mode, or starts the
 * usage-tracking permission flow. That flow moves through dialogs, the system usage access and app
 * details screens, and the runtime READ_PHONE_STATE request; results return through
 * onActivityResult and onRequestPermissionsResult. In debug builds, three quick taps in a corner
 * of the list reveal the debug switch.
 */
package com.fendaTro.OpenMobile.Ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;

import com.fendaTro.OpenMobile.App;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmartConnectStatus;
import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.VpnConfig;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.util.AppUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;

/**
 * Acts as the change listener for its own three switches; the account, connection and VPN entries
 * carry intents and need no listener.
 */
@SuppressLint("NewApi")
public class SettingsPreferenceActivity extends SettingsPrefActivity implements Preference.OnPreferenceChangeListener {

    private static String logTag = "OM.SettingsActivity";

    /**
     * Request code sent with the usage access settings intent; onActivityResult matches it to know
     * the user is returning from that screen.
     */
    private static final int REQUEST_TOGGLE_USAGE_PERMISSION = 101;

    /**
     * Set by the create methods during buildPreferenceScreen and replaced on each rebuild.
     * onPreferenceChange finds the changed switch by comparing against these, and the update
     * methods cast them to SwitchPreference, so a rebuild must run before those methods.
     */
    private Preference autoConnectPreference;
    private Preference fhisDebugPreference;
    private Preference usagePreference;

    /**
     * Static, so the tap count and the last counted tap time outlive a new activity instance and a
     * reinstalled listener.
     */
    private static int touchCount = 0;
    private static long lastTouchTime = 0;

    /**
     * Shows the matching permission dialog for the current 'usage tracking' state.
     *
     * @param shouldShowDialog should show the 'usage permission required' dialog
     * @param applicationContext application {@link Context}
     */
    private void handleUsageTrackingState(boolean shouldShowDialog, Context applicationContext) {
        SmartConnectStatus usageTrackingState = SmartConnectSdk.getUsageTracker().getUsageTrackingState(applicationContext);
        // With shouldShowDialog false, as on return from usage access settings, a missing usage
        // permission shows nothing, but a missing phone state permission still shows its dialog,
        // so the user is led from one grant to the next.
        switch (usageTrackingState) {
            case USAGE_PERMISSION_REQUIRED:
                if (shouldShowDialog) {
                    showUsagePermissionDialog();
                }
                break;
            case PHONE_STATE_PERMISSION_REQUIRED:
                showPhoneStatePermissionDialog();
                break;
            default:
                // Do nothing
                break;
        }
    }

    /**
     * Installed on every resume of a debug build; each install replaces the previous listener on
     * the list.
     */
    private void installDebugTouchListener() {
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // True only when debug settings are already shown, which consumes that one event
                // while the listener removes itself; otherwise false, so taps still reach the list
                // items.
                boolean isHandler = true;
                ApplicationPrefs mApplicationPrefs = ApplicationPrefs.getInstance(App.getContext());
                if (mApplicationPrefs.showFhisDebugSettings()) {
                    // Do nothing, just stop listening
                    getListView().setOnTouchListener(null);
                } else {
                    // Detect three consecutive touches in the bottom left region of the list
                    int widthOfList = getListView().getWidth();
                    int heightOfList = getListView().getHeight();
                    // Only taps in the bottom-left corner count: x below 30% of the list width and
                    // y below the lowest 90% of its height. Only ACTION_UP events in that corner
                    // advance the count and run the timing check below.
                    if (event.getX() < (widthOfList * 0.30) && event.getY() > (heightOfList * 0.90)) {
                        // Only ACTION_UP advances the count, so one tap counts once, not once per
                        // down and up.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                touchCount++;
                                break;
                        }

                        // Timing uses each tap's down time. The first counted tap stores it, and
                        // each later tap compares against the one before. Example: downs at 1000,
                        // 1300 and 1650 ms give gaps of 300 and 350, both under 500, so the count
                        // reaches 3. A second tap at 1600 ms gives a gap of 600 and drops the
                        // count to 0.
                        if (event.getAction() == MotionEvent.ACTION_UP && touchCount == 1) {
                            lastTouchTime = event.getDownTime();
                        } else if (event.getAction() == MotionEvent.ACTION_UP && touchCount >= 2) {
                            // For a moment lastTouchTime holds the gap rather than a time; it gets
                            // this tap's down time back only when the gap is under 500 ms.
                            lastTouchTime = event.getDownTime() - lastTouchTime;
                            OmLogger.info(logTag, "Time Diff:" + String.valueOf(lastTouchTime));
                            if (lastTouchTime < 500) {
                                lastTouchTime = event.getDownTime();
                            } else {
                                // The tap that causes the reset does not count as a new first tap;
                                // the next corner tap becomes tap 1.
                                touchCount = 0;
                                OmLogger.info(logTag, "reset back");
                            }
                        }

                        // The flag is saved before the rebuild, so the new screen includes the
                        // debug switch; the update calls then sync the switches of that new
                        // screen.
                        if (touchCount == 3) {
                            touchCount = 0;
                            // Enable the debug menu
                            mApplicationPrefs.showFhisDebugSetting(true);
                            getListView().setOnTouchListener(null);
                            setPreferenceScreen(buildPreferenceScreen());
                            updateAutoConnectPreference();
                            refreshUsagePreference();
                        }
                    }
                    isHandler = false;
                }
                return isHandler;
            }
        });
    }

    //Should auto connect be displayed or not
    private boolean shouldShowAutoConnect() {
        // Called both while building and while syncing, so the auto-connect switch is only touched
        // when it was added.
        ConfigManager configMgr = ConfigManager.getInstance(getApplicationContext());

        boolean showAutoConnect = configMgr.showAutoConnect();
        boolean savePasswordAllowed = configMgr.getRememberPassword();

        OmLogger.info(logTag, "showAutoConnect:", showAutoConnect, "savePasswordAllowed", savePasswordAllowed);

        // Both config flags must be true; either one false hides auto-connect.
        return (showAutoConnect && savePasswordAllowed);
    }

    private void updateAutoConnectPreference() {
        // The guard matches the one in buildPreferenceScreen, so autoConnectPreference is the
        // switch just created and not null or stale.
        if (shouldShowAutoConnect()) {
            updateAutoConnectSwitch();
        }
    }

    private void refreshUsagePreference() {
        // Usage is supported on API 23+. Do nothing on other versions.
        if (isRuntimePermissionSupported()) {
            // The guard matches the one that adds the usage switch, so usagePreference exists
            // whenever this runs.
            updateUsageTrackingSwitch();
        }
    }

    private void updateUsageTrackingSwitch() {
        // Only the ENABLED state checks the switch; every other state, including those still
        // needing a permission, shows it off.
        boolean enabled = (SmartConnectSdk
                .getUsageTracker().getUsageTrackingState(getApplicationContext()) == SmartConnectStatus.ENABLED);

        ((SwitchPreference)usagePreference).setChecked(enabled);
    }

    private void updateAutoConnectSwitch() {
        ConfigManager configMgr = ConfigManager.getInstance(getApplicationContext());

        // The checked state is read from ConfigManager each time rather than kept in the switch
        // across rebuilds.
        boolean autoConnect = configMgr.isAutoConnect();
        ((SwitchPreference)autoConnectPreference).setChecked(autoConnect);
    }

    private PreferenceScreen buildPreferenceScreen() {
        // Entries go under root in this order: category, account, connection, auto-connect, debug,
        // notifications, VPN, usage; every entry after connection except notifications depends on
        // a condition checked at build time.
        PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
        PreferenceCategory networkPreferenceCat = new PreferenceCategory(this);
        networkPreferenceCat.setTitle(R.string.settings_category_network);
        root.addPreference(networkPreferenceCat);

        // Only the activated-state value 2 counts as activated; the account entry also needs
        // automatic credential assignment to be off.
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(App.getContext());
        //check if the app is activated
        boolean isActivated = (appPrefs.getAppActivatedState() == 2);

        // Add account screen if app is activated and automatic credential ID assignment is disabled
        UserPreferences userPrefs = UserPreferences.getInstance(App.getContext());
        boolean automaticCredentialIdAssignmentEnabled = userPrefs.isAutoAssignedCredentials();

        // Show account screen if user is activated but don't show if we are using automatic
        // credential ID assignment since we get the userId and password from the server.
        if (isActivated && !automaticCredentialIdAssignmentEnabled) {
            root.addPreference(createAccountPreference());
        }

        root.addPreference(createConnectionPreference());

        if (shouldShowAutoConnect()) {
            root.addPreference(createAutoConnectPreference());
        }
        // True once the corner tap sequence saved it, and false again after the debug switch is
        // turned off.
        if (ApplicationPrefs.getInstance(App.getContext()).showFhisDebugSettings()) {
            root.addPreference(createFhisDebugPreference());
        }

        Preference notificationPref = new IntentPreference(this);
        String notificationTitle = getString(R.string.settings_network_notifications);
        String notificationSummary = getSummary(getString(R.string.notifications_summary), getString(com.bramevel.ui.R.string.entity_name));
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.setPackage(this.getPackageName());
        notificationIntent.setClass(this, NotificationPreferenceActivity.class);
        notificationPref.setIntent(notificationIntent);
        root.addPreference(createIntentPreference(notificationTitle, notificationSummary, notificationIntent));

        // A null VPN config hides the VPN entry just as a disabled feature does.
        VpnConfig vpnConfig = ConfigManager.getInstance(getApplicationContext()).getVpnConfig();
        if (vpnConfig != null && vpnConfig.isFeatureEnabled()) {
            root.addPreference(createVpnPreference());
        }

        // The usage switch exists only on API 23 and up, matching refreshUsagePreference.
        if (isRuntimePermissionSupported()) {
            root.addPreference(createUsageTrackingPreference());
        }

        return root;
    }

    private Preference createFhisDebugPreference() {
        fhisDebugPreference = new NotificationSwitchPreference(this);

        fhisDebugPreference.setTitle(R.string.settings_fhisdebug_title);
        ApplicationPrefs mApplicationPrefs = ApplicationPrefs.getInstance(App.getContext());

        // The switch is checked only when debug mode is stored as on.
        if (mApplicationPrefs.isFhisDebugModeON()) {
            ((SwitchPreference)fhisDebugPreference).setChecked(true);
        }

        Resources resources = this.getResources();
        String summary = getSummary(resources.getString(R.string.settings_fhisdebug_summary),
                resources.getString(com.bramevel.ui.R.string.entity_name));
        fhisDebugPreference.setSummary(summary);
        // Without this the toggle would not reach onPreferenceChange, and debug mode would never
        // be saved or broadcast.
        fhisDebugPreference.setOnPreferenceChangeListener(this);

        return fhisDebugPreference;
    }

    private Preference createAccountPreference() {
        IntentPreference pref = new IntentPreference(this);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setPackage(this.getPackageName());
        intent.setClass(this, AccountActivity.class);

        pref.setIntent(intent);
        pref.setTitle(R.string.account_settings);

        Resources resources = this.getResources();
        String summary = getSummary(resources.getString(R.string.account_preference_description),
                resources.getString(com.bramevel.ui.R.string.entity_name));
        pref.setSummary(summary);

        return pref;
    }

    private Preference createAutoConnectPreference() {
        autoConnectPreference = new NotificationSwitchPreference(this);

        autoConnectPreference.setKey("autoconnect_preference");
        autoConnectPreference.setTitle(R.string.settings_network_autoconnect);

        Resources resources = this.getResources();
        String summary = getSummary(resources.getString(R.string.settings_network_autoconnect_summary),
                resources.getString(com.bramevel.ui.R.string.entity_name));
        autoConnectPreference.setSummary(summary);
        // The checked state is left to updateAutoConnectSwitch, which runs after the screen is
        // set.
        autoConnectPreference.setOnPreferenceChangeListener(this);

        return autoConnectPreference;
    }

    private Preference createConnectionPreference() {
        IntentPreference pref = new IntentPreference(this);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setPackage(this.getPackageName());
        intent.setClass(this, ConnectionPreferenceActivity.class);

        pref.setIntent(intent);
        pref.setTitle(R.string.conn_pref);
        pref.setSummary(this.getResources().getString(R.string.settings_network_conn_pref_summary));

        return pref;
    }

    private Preference createVpnPreference() {
        IntentPreference pref = new IntentPreference(this);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setPackage(this.getPackageName());
        intent.setClass(this, VpnSettingsActivity.class);

        pref.setIntent(intent);
        pref.setTitle(R.string.vpn_pref);

        Resources resources = this.getResources();
        String summary = getSummary(resources.getString(R.string.vpn_settings_pref_summary),
                resources.getString(com.bramevel.ui.R.string.entity_name));
        pref.setSummary(summary);

        return pref;
    }

    /**
     * @return whether the current Android SDK supports runtime permissions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isRuntimePermissionSupported() {
        // Compares the SDK version from DeviceInfo with 23 (M), the first level with runtime
        // permissions.
        return DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private Preference createUsageTrackingPreference() {
        // Has no summary and no checked state of its own; updateUsageTrackingSwitch sets the state
        // after each build.
        usagePreference = new NotificationSwitchPreference(this);

        usagePreference.setKey("usage_pref");
        usagePreference.setTitle(getString(R.string.enable_accurate_usage_tracking));
        usagePreference.setOnPreferenceChangeListener(this);

        return usagePreference;
    }

    /**
     * Shows a dialog asking the user to grant usage access to the app.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showUsagePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CharSequence entityName = getString(com.bramevel.ui.R.string.entity_name);
        String message = getString(R.string.usage_permission_required);
        // The message resource is a format string that takes the entity name.
        message = String.format(message, entityName);
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openUsageAccessSettings();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel resyncs the switch with the real tracking state, undoing the on position
                // that onPreferenceChange accepted.
                refreshUsagePreference();
            }
        });
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        AlertDialog dialog=builder.create();
        dialog.show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openUsageAccessSettings() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // Started for a result so the return lands in onActivityResult with this code.
        startActivityForResult(intent, REQUEST_TOGGLE_USAGE_PERMISSION);
    }

    private void showPhoneStatePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CharSequence entityName = getString(com.bramevel.ui.R.string.entity_name);
        String message = getString(R.string.phone_state_permission_required);
        message = String.format(message, entityName);
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A target version of 23 or lower goes straight to the app details screen and
                // never requests at runtime.
                if(AppUtil.getTargetVersion(getApplicationContext()) <= Build.VERSION_CODES.M){
                    openAppDetailsSettings();
                    return;
                }

                // App.launchFlagB is set by onRequestPermissionsResult. While it is false, a
                // request is tried first. Once it is true, a false rationale means the system will
                // no longer prompt, so the app details screen opens instead.
                if(!App.launchFlagB)
                    requestPhoneStatePermission();
                else {
                   if(!shouldShowPhoneStateRationale())
                        openAppDetailsSettings();
                    else
                        requestPhoneStatePermission();
                }

            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshUsagePreference();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog=builder.create();
        dialog.show();

    }

    private boolean shouldShowPhoneStateRationale() {
        // Returns false both before the first request and after the user asked not to be asked
        // again; App.launchFlagB tells those two cases apart.
        return (ActivityCompat.shouldShowRequestPermissionRationale(SettingsPreferenceActivity.this, Manifest.permission.READ_PHONE_STATE));

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openAppDetailsSettings() {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the app details screen at this app.
        i.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivity(i);
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int PHONE_STATE_PERMISSION_REQUEST=102;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestPhoneStatePermission(){
        ActivityCompat.requestPermissions(SettingsPreferenceActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE},
                PHONE_STATE_PERMISSION_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing is refreshed here; onResume runs after this callback and rebuilds and resyncs
        // the screen.
        if(requestCode == REQUEST_TOGGLE_USAGE_PERMISSION) {
            // Re-check the usage state when returning from the usage access settings screen.
            handleUsageTrackingState(false, getApplicationContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen is not built here; onResume builds it, so it is rebuilt after every return.
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference != null) {

            // Every preference with this listener is a switch, so newValue is expected to be a
            // Boolean.
            boolean booleanVal = (Boolean)newValue;
            Context context = getApplicationContext();

            // Separate checks compare against the stored fields; a field not yet created stays
            // null and never matches.
            if (preference.equals(autoConnectPreference)) {
                UserPreferences.getInstance(getApplicationContext()).setAutoconnect(booleanVal);
                OMPreferenceCheckedEvent event = new OMPreferenceCheckedEvent(OMPreferenceCheckedEvent.PreferenceType.AUTO_CONNECT, booleanVal);
                EventCenter.getInstance().broadcast(event);
                OmLogger.info(logTag, "autoconnect enabled:", Boolean.valueOf(booleanVal));
            }

            if (preference.equals(fhisDebugPreference)) {
                ApplicationPrefs mApplicationPrefs = ApplicationPrefs.getInstance(context);
                mApplicationPrefs.setFhisDebugModeON(booleanVal);
                // Turning debug mode off also hides the debug switch on the next rebuild and lets
                // the tap listener work again.
                mApplicationPrefs.showFhisDebugSetting(booleanVal);
                OMPreferenceCheckedEvent event = new OMPreferenceCheckedEvent(OMPreferenceCheckedEvent.PreferenceType.FHIS_DEBUG_MODE, booleanVal);
                EventCenter.getInstance().broadcast(event);
            }
            // Turning the switch on checks the state and may show a dialog. Turning it off opens
            // usage access settings, where access is withdrawn.
            if (preference.equals(usagePreference)) {
                if (booleanVal) {
                    handleUsageTrackingState(true, context);
                } else {
                    openUsageAccessSettings();
                }
            }
        }
        // Always true, so the switch keeps the new position even when a permission is missing; a
        // later refresh sets it to the real state.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PHONE_STATE_PERMISSION_REQUEST:
                // A denied READ_PHONE_STATE while App.launchFlagB is still false and no rationale
                // is offered is taken as "don't ask again". That case sets the flag, opens app
                // details and returns without a refresh, leaving the resync to onResume.
                for (int pStateIdx = 0; pStateIdx < permissions.length; pStateIdx++) {
                    if (permissions[pStateIdx].equals(Manifest.permission.READ_PHONE_STATE) &&
                            grantResults[pStateIdx] == PackageManager.PERMISSION_DENIED) {
                        if(!App.launchFlagB) { //Denied on the first use
                            if(!shouldShowPhoneStateRationale()) {//deny and don't ask again selected
                                App.launchFlagB = true;
                                openAppDetailsSettings();
                                return;
                            }
                        }
                    }
                }
        }
        // Every other outcome, including a grant or another request code, sets the flag and
        // resyncs the usage switch.
        App.launchFlagB = true;
        refreshUsagePreference();
    }

    @Override
    protected void onResume() {
        // The order matters: the rebuild creates new switch objects, and the two update calls must
        // follow it because they write to those objects.
        super.onResume();
        setTitle(R.string.settings);

        // In debug builds the listener is reinstalled on each resume; if debug settings are
        // already shown it removes itself on the next touch.
        if (App.isDebugBuild(this)) {
            installDebugTouchListener();
        }
        
        // Rebuild the preferences screen each resume in case anything has changed.
        setPreferenceScreen(buildPreferenceScreen());
        // For auto connect
        updateAutoConnectPreference();
        // For usage tracking
        refreshUsagePreference();
    }
}
