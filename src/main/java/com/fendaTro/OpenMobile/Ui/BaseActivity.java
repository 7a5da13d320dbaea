/*
 * Shared base for the app's screens: it ties each activity's lifecycle to the app-wide event bus,
 * broadcast receivers, notifications and visibility tracking, and redirects the user to
 * certificate-install or account-migration screens when stored or broadcast state calls for them.
 * onCreate attaches a session listener and adds a headless fragment that owns the action menu;
 * onResume registers the provision callback, dialog receiver and migration-state subscriber, and
 * onPause undoes each of them, so those registrations only live while the screen is in the
 * foreground. Subclasses pick which menu items appear by setting bits in a flag mask through show
 * and hideMenuItem, and they receive menu actions through the empty onClear, onList, onMap and
 * onMenuAdd hooks. Location permission for the hotspot finder is requested with code 101, and the
 * certificate screen is started for a result with code 11.
 */
package com.fendaTro.OpenMobile.Ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.LocaleHelper;
import com.fendaTro.OpenMobile.SendLogHelper;
import com.fendaTro.OpenMobile.SpeedTestUtil;
import com.fendaTro.OpenMobile.ViewUtil;
import com.fendaTro.OpenMobile.Ui.dialog.DialogHelper;
import com.fendaTro.OpenMobile.Ui.dialog.MessageDialogFragment;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.fragments.NavigationDrawerFragment;
import com.fendaTro.OpenMobile.hotspot.HotspotUtils2;
import com.fendaTro.OpenMobile.quality.ConnectionQualityEvaluator;
import com.lycadigital.lycawifi.R;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.aca.OMAcaUiStateEvent;
import com.sollevel.bus.EventCenter;
import com.sollevel.bus.EventManager;
import com.sollevel.bus.SessionEvent;
import com.sollevel.bus.TypedEventListener;
import com.sollevel.cert.CertificateManager;
import com.sollevel.config.AcaPreference;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.events.OMActivityEvent;
import com.sollevel.events.OMButtonTappedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.listener.EventRegistry;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.permission.PermissionManager;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.util.OmLogger;
import com.sollevel.visibility.AppVisibilityHelper;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmcException;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity implements EventRegistry.ProvisionCallback 
{
    /**
     * Current subscriber for migration UI state events; replaced on every resume and set back to
     * null on pause, so at most one is subscribed per activity.
     */
    private BaseActivity.AcaStateListener acaStateListener;

    protected CharSequence title;

    /**
     * Fragment used for managing interactions for and presentation of a navigation drawer.
     */
    protected NavigationDrawerFragment navigationDrawer;

    protected ApplicationPrefs appStateManager;

    /**
     * Built during construction with the activity's support fragment manager; showErrorAlert and
     * showOkAlert route through it.
     */
    protected DialogHelper alertHelper = new DialogHelper(getSupportFragmentManager());

    /**
     * Closes this activity when any SessionEvent is delivered; attached in onCreate and detached
     * in onDestroy.
     */
    private TypedEventListener<SessionEvent> finishListener = null;

    /**
     * Toast implementation used by both showToast overloads; a CustomToast is set in onCreate, and
     * setUnitTestMode can swap it out.
     */
    private AppToast toaster;

    protected DrawerLayout drawerLayout;

    /**
     * Registers this activity as a ProvisionCallback in onResume and unregisters it in onPause, so
     * onProvisionCallback only fires while the screen is resumed.
     */
    private EventRegistry eventRegistrar = new EventRegistry();

    private Fragment menuFragment;

    /**
     * Bit mask of menu items to show: 0x2 speed test, 0x4 hotspot finder, 0x8 usage settings, 0x10
     * set limit, 0x20 clear, 0x40 debug, 0x80 report problem, 0x100 map, 0x200 list, 0x400 add. It
     * starts at zero and is changed only through show and hideMenuItem.
     */
    private int menuFlags = 0;

    //Refresh screen on return to foreground
    protected boolean refreshOnResume = true;

    /**
     * Work queued in NotificationsManager that needs a live screen; the dialog receiver hands it
     * this activity as context plus its fragment manager.
     */
    public interface PendingDialog
    {
        void showDialog(Context context, FragmentManager fm);
    } // end PendingDialog interface

    /**
     * Registered only between onResume and onPause, so a queued dialog is shown by whichever of
     * these screens is in the foreground when the show-dialog action is broadcast locally; other
     * actions are only logged.
     */
    private BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String intentAction = intent.getAction();
            OmLogger.i(OmLogger.getTag(this), "Received intent: " + intentAction);
            if ( intentAction.equals("com.fendaTro.OpenMobile.Action.RequestShowDialog") ) {
                PendingDialog pendingDialog = NotificationsManager.getInstance().getPendingDialog();
                if ( pendingDialog!=null ) {
                    pendingDialog.showDialog(BaseActivity.this, getSupportFragmentManager());
                }
            }
        }
    };

    /**
     * Explains why location is needed; OK asks for the permission again with the same request
     * code, so the answer comes back through onRequestPermissionsResult, while Cancel just
     * dismisses the dialog.
     */
    private void createPermissionRequestDialog(String message, final String permission, final int requestCode)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(BaseActivity.this, new String[] {permission}, requestCode);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Used once the system will no longer show the permission prompt; the positive button opens
     * this app's details page in system settings, where the user can grant the permission by hand.
     */
    private void createSettingsOpenDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.goto_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        // Not cancelable, so Back or an outside tap cannot dismiss it; only the two buttons close
        // it.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private boolean isFullScreen() {
        // True when the window has FLAG_FULLSCREEN set; in that mode onCreate skips the action bar
        // and menu fragment, and onKeyDown swallows the menu key.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Compares the given class's name with this instance's runtime class name, so it is true only
     * when this activity is exactly that class, not a subclass, and it does not look at the rest
     * of the task.
     */
    private boolean isTopActivity(Class<?> klass) {
        boolean isTop = false;
        if (klass.getName().equals(this.getClass().getName())) {
            OmLogger.i(OmLogger.getTag(this), klass.getName()+" is the top activity running");
            isTop = true;
        }
        return isTop;
    }

    /**
     * Each migration screen launcher that uses NEW_TASK with CLEAR_TASK empties the current task
     * first, so the started screen is left as its only activity and Back cannot return here.
     */
    private void launchAcaDeactivatedActivity() {
        OmLogger.i(OmLogger.getTag(this), "launchAcaDeactivatedActivity");
        Intent acaIntent = new Intent( this, AcaDeactivatedActivity.class);
        acaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        startActivity(acaIntent);
    }

    private void launchAcaEmailVerifiedActivity() {
        OmLogger.i(OmLogger.getTag(this), "launchAcaEmailVerifiedActivity");
        ArrayList<String> domainList = AcaPreference.getAcaDomainList(getApplicationContext());
        if(domainList != null) {
            OmLogger.i(OmLogger.getTag(this), "domainList = ", domainList.toString());
        }
        Intent acaIntent = new Intent(getApplicationContext(), AcaEmailVerifiedActivity.class);
        acaIntent.putStringArrayListExtra("domainList", domainList);
        acaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(acaIntent);
    }

    private void launchAcaSucceededActivity() {
        OmLogger.i(OmLogger.getTag(this), "launchAcaSucceededActivity");
        Intent acaIntent = new Intent( this, AcaSucceededActivity.class);
        acaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(acaIntent);
    }

    private void launchCertificateActivity() {
        OmLogger.i(OmLogger.getTag(this),"launch Certificate Activity");
        Intent certIntent = new Intent( this , CertificateActivity.class);
        // request code 11: certificate installation
        startActivityForResult( certIntent, 11);
    }

    /**
     * CLEAR_TOP without CLEAR_TASK: if the code entry screen is already in the task, the
     * activities above it are finished rather than starting a second copy.
     */
    private void launchCodeValidationActivity() {
        Intent acaIntent = new Intent(getApplicationContext(), ActivationCodeVerificationActivity.class);
        acaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(acaIntent);
    }

    private void launchEmailVerificationStartActivity(ArrayList<String> domainList)
    {
        OmLogger.i(OmLogger.getTag(this), "launchEmailVerificationStartActivity");
        if (domainList != null)
        {
            OmLogger.i(OmLogger.getTag(this), "domainList = ", domainList.toString());
        }
        Intent acaIntent = new Intent( this, AcaEmailVerificationStartActivity.class);
        acaIntent.putStringArrayListExtra("domainList", domainList);
        acaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(acaIntent);
    }

    private void setVisible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Starts the hotspot finder right away if location permission is held; otherwise asks for it
     * with request code 101, and onRequestPermissionsResult then opens the finder or explains the
     * refusal.
     */
    protected void checkLocationPermissionAndLaunchHsf()
    {
        PermissionManager permMgr = PermissionManager.getInstance(getApplicationContext());
        if (permMgr.hasLocationPermission())
        {
            startActivity(HotspotUtils2.getHotspotFinderIntent(this));
        }
        else
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    101);
        }
    }

    protected Handler getHandler() {
        return App.getMainHandler();
    }

    protected NavigationDrawerFragment getNavigationDrawerFragment() {
        // Looks up the drawer fragment in the layout by id; findFragmentById returns null when the
        // subclass's layout does not contain it.
        return (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.frag_left_drawer);
    }

    @SuppressLint("NewApi")
    protected void hideMenuItem(int flag) {
        if ((menuFlags & flag) == flag) {
            menuFlags ^= flag;
            // Makes the options menu rebuild so onPrepareOptionsMenu reads the new mask.
            supportInvalidateOptionsMenu();
        }
    }

    protected void launchNetworksActivity() {
        OmLogger.ui(OmLogger.getTag(this), "Starting NetworksActivity....");
        Intent activityIntent = new Intent(this, NetworksActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(activityIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            // Only the certificate install result is handled, and only success is logged; other
            // request codes and a cancelled result are ignored.
            case 11 :
                if(resultCode == Activity.RESULT_OK) {
                    OmLogger.i(OmLogger.getTag(this),"installed the certificates successfully");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        OmLogger.ui(OmLogger.getTag(this), "onBackPressed");
        super.onBackPressed();
    }

    /**
     * Hook called by MenuFragment when the clear item is tapped; empty here so that subclasses can
     * override it. onList, onMap and onMenuAdd serve the list, map and add items the same way.
     */
    protected void onClear() {
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation, keyboard mode, prefs and session listener are set up before
        // super.onCreate, so they are in place before any restored fragments are recreated.
        OmLogger.ui(OmLogger.getTag(this), "onCreate");

        /* Lock the screen to portrait orientation. */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /* Keep the soft keyboard hidden */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        appStateManager = ApplicationPrefs.getInstance(App.getContext());

        this.finishListener = new TypedEventListener<SessionEvent>(SessionEvent.class) {
            @Override
            public void onEvent(SessionEvent event) {
                finish();
            }

        };

        /* close this activity when a session event arrives */
        EventManager.getInstance().attachListener(this.finishListener);

        /* create the event center */
        EventCenter.getInstance();

        super.onCreate(savedInstanceState);

        // The action bar setup and the menu fragment are skipped entirely in full-screen windows,
        // so those screens get no options menu.
        if (!isFullScreen()) {
            try {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);

                    /*
                     * hide the icon. the text is set in setTitle()
                     */
                    actionBar.setIcon(android.R.color.transparent);

                    FragmentManager fm = getSupportFragmentManager();
                    // After recreation the fragment manager restores the headless menu fragment by
                    // its tag, so looking it up first avoids adding a second copy that would
                    // inflate the menu twice.
                    menuFragment = fm.findFragmentByTag("menu");
                    if (menuFragment == null) {
                        /*
                         * We don't have a menu fragment, create one
                         */
                        FragmentTransaction ft = fm.beginTransaction();

                        menuFragment = new BaseActivity.MenuFragment();

                        ft.add(menuFragment, "menu");
                        ft.commit();
                    }
                }
            } catch (NullPointerException e) {
                // A NullPointerException anywhere in the action bar setup is logged and swallowed,
                // leaving the screen without the menu fragment.
                OmLogger.e("menu", e.getMessage());
            }
        }

        // Set last; showToast needs onCreate to have run, because until then toaster is null.
        toaster = new CustomToast(this);
    }

    @Override
    protected void onDestroy() {
        OmLogger.ui(OmLogger.getTag(this), "onDestroy");

        /* detach the listener */
        EventManager.getInstance().detachListener(this.finishListener);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_MENU ) {
            // In full-screen mode the hardware menu key is consumed so no options menu opens;
            // every other key, and the menu key in windowed mode, takes the default path.
            if (isFullScreen()) return true;
        }

        return super.onKeyDown(keyCode,event);
    }

    protected void onList() {
    }

    protected void onMap() {
    }

    protected void onMenuAdd() {
    }

    @Override
    protected void onPause() {
        OmLogger.ui(OmLogger.getTag(this), "onPause");
        // Undoes, in reverse, what onResume sets up: visibility state, foreground notifications
        // keyed by this class name, the provision callback, the dialog receiver and the migration
        // state subscriber.
        AppVisibilityHelper.setActivityVisibilityState(false);
        NotificationsManager.getInstance().pauseForegroundNotifications(this.getClass().getName());
        super.onPause();
        this.eventRegistrar.unregister();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dialogReceiver);
        if (acaStateListener != null) {
            EventCenter.getInstance().unsubscribe(acaStateListener);
            acaStateListener = null;
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after on Restore Instance State has occurred.
        if (navigationDrawer != null) {
            navigationDrawer.syncState();
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Context context = getApplicationContext();

        if ((menuFlags & 0x2) == 0x2) {
            if (SpeedTestUtil.isSpeedTestAllowed(context)) {
                setVisible(menu.findItem(R.id.action_speed_test), true);
            }
        }

        if ((menuFlags & 0x4) == 0x4) {
            if (HotspotUtils2.isHSFSupported(context)) {
                setVisible(menu.findItem(R.id.action_hotspot_finder), true);
            }
        }

        if ((menuFlags & 0x8) == 0x8) {
            setVisible(menu.findItem(R.id.action_usage_settings), true);
        }

        if ((menuFlags & 0x10) == 0x10) {
            setVisible(menu.findItem(R.id.action_set_limit), true);
        }


        if ((menuFlags & 0x20) == 0x20) {
            setVisible(menu.findItem(R.id.action_clear), true);
        }

        /* hotspot reporting trouble */
        if ((menuFlags & 0x80) == 0x80) {
            setVisible(menu.findItem(R.id.action_reportproblem), true);
        }


        if ((menuFlags & 0x40) == 0x40) {
            // The debug item is the one item whose bit can still leave it hidden: it is shown only
            // for a debug build or when the debug menu is enabled.
            boolean isDebugEnabled =  App.isDebugBuild(context) || App.dislayDebugMenu();
            setVisible(menu.findItem(R.id.action_debug), isDebugEnabled);
        }

        if ((menuFlags & 0x100) == 0x100) {
            setVisible(menu.findItem(R.id.action_map), true);
        }

        if ((menuFlags & 0x200) == 0x200) {
            setVisible(menu.findItem(R.id.action_list), true);
        }

        if ((menuFlags & 0x400) == 0x400) {
            setVisible(menu.findItem(R.id.action_add), true);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onProvisionCallback(OMProvisionEvent provisionEvent) {
        // A pending certificate install sends the user to the certificate screen unless this
        // screen is ActivationActivity; other provision states are ignored.
        if (provisionEvent.getOperationState() == ProvisionManager.ProvisionState.CERTIFICATE_INSTALL_PENDING && !isTopActivity(ActivationActivity.class)) {
            launchCertificateActivity();
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try
        {
            // Every permission result is passed on to the SmartConnect SDK first; a failure there
            // is logged and does not stop the hotspot handling below.
            SmartConnectSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        catch (SmcException e)
        {
            OmLogger.e("OmActivity", e.getMessage());
        }

        if (requestCode == 101)
        {
            // Walks the parallel arrays so that each permission is matched with its own grant
            // result at the same index.
            for (int i = 0; i < permissions.length; i++)
            {
                String permission = permissions[i];
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        startActivity(HotspotUtils2.getHotspotFinderIntent(this));
                    }
                    else
                    {
                        // The rationale check is true after an ordinary denial, so the user is
                        // asked again; it is false once the system will no longer show the prompt
                        // (for example after "don't ask again"), so the user is pointed to
                        // settings instead.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_FINE_LOCATION))
                        {
                            String message = getString(R.string.hotspot_permission_request);
                            createPermissionRequestDialog(message,
                                    Manifest.permission.ACCESS_FINE_LOCATION, 101);
                        }
                        else
                        {
                            String message = getString(R.string.hotspot_settings_request);
                            createSettingsOpenDialog(message);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {

        OmLogger.ui(OmLogger.getTag(this), "onResume");
        super.onResume();

        // Registration order mirrors onPause: provision callback, then dialog receiver, then
        // migration state subscriber.
        this.eventRegistrar.register(this);

        ConfigManager config = ConfigManager.getInstance(this.getApplicationContext());
        // Passing false turns session auto-connect back on each time a screen comes to the
        // foreground.
        config.disableSessionAutoConnect(false);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "com.fendaTro.OpenMobile.Action.RequestShowDialog" );
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                dialogReceiver, intentFilter);

        /*
         * Drop any previous UI state listener so that only one stays subscribed
         */
        if (acaStateListener != null) {
            EventCenter.getInstance().unsubscribe(acaStateListener);
        }
        acaStateListener = new AcaStateListener();
        EventCenter.getInstance().subscribe(OMAcaUiStateEvent.class, acaStateListener);

        // Sends the user to the certificate screen whenever certificates still need installing,
        // unless this activity is that screen, which would otherwise relaunch itself on every
        // resume.
        if ((CertificateManager.needToInstallCerts() && !isTopActivity(CertificateActivity.class))) {
            launchCertificateActivity();
        }

        // The stored int is used as an ordinal of AcaUiState, so it must be in range; for example
        // a stored 0 maps to the first constant. A value outside the enum throws here.
        AcaMigrationManager.AcaUiState acaUIState = AcaMigrationManager.AcaUiState.values()[AcaPreference.getAcaUIState(getApplicationContext())];

        // Subclasses can set refreshOnResume to false to skip the redirect to a migration screen
        // when they come back to the foreground; state events from the subscriber still trigger
        // it.
        if (refreshOnResume) {
            refreshAcaUiState(acaUIState);
        }

        AppVisibilityHelper.setActivityVisibilityState(true);
        // Visibility and notifications are switched on last, after any redirect above has been
        // started.
        NotificationsManager.getInstance().resumeForegroundNotifications(this.getClass().getName());
    }

    @Override
    protected void onStart() {
        // The foreground event goes out before super.onStart and the background event after
        // super.onStop, so listeners hear about the activity as early as possible and as late as
        // possible.
        EventCenter.getInstance().broadcast(new OMActivityEvent(this, true));
        super.onStart();
        // The locale is re-applied on every start, so a language change made while this screen was
        // stopped takes effect when it returns.
        LocaleHelper.adjustLocale(false, getApplicationContext());
    }

    @Override
    protected void onStop() {
        OmLogger.ui(OmLogger.getTag(this), "onStop");
        super.onStop();
        EventCenter.getInstance().broadcast(new OMActivityEvent(this,false));
    }

    /**
     * Reacts to migration state events broadcast while this screen is resumed, running the same
     * redirect as onResume; a null event is ignored.
     */
    private class AcaStateListener extends EventSubscriber<OMAcaUiStateEvent>
    {
        @Override
        public void onEvent(OMAcaUiStateEvent event)
        {
            if (event!=null) {
                AcaMigrationManager.AcaUiState acaUIState = event.getAcaUiState();
                refreshAcaUiState(acaUIState);
            }
        }
    }

    /**
     * Returns true only if it started a screen. NONE only logs; nothing is started while this is a
     * welcome, splash, activation browser, start or activation screen; each other state maps to
     * one screen and is skipped when this activity already is that screen. For example, SUCCEEDED
     * on NetworksActivity starts AcaSucceededActivity and returns true, while the same state on
     * AcaSucceededActivity returns false. States with no branch also return false.
     */
    protected boolean refreshAcaUiState(AcaMigrationManager.AcaUiState acaUIState) {
        boolean bInvoke = false;
        if(acaUIState == AcaMigrationManager.AcaUiState.NONE){
            OmLogger.i(OmLogger.getTag(this),"ACA UI state none..");
        }
        else if(!isTopActivity(WhatsNewActivity.class) && !isTopActivity(SplashActivity.class)
                && !isTopActivity(ActivationBrowser.class) && !isTopActivity(StartActivity.class)
                && !isTopActivity(ActivationActivity.class)) {

            // The domain list is read for every state but only passed on to the verification start
            // screen; the verified screen reads it again itself.
            ArrayList<String> domainList = AcaPreference.getAcaDomainList(getApplicationContext());
            if (acaUIState == AcaMigrationManager.AcaUiState.EMAIL_VERIFICATION_START) {
                if (!isTopActivity(AcaEmailVerificationStartActivity.class)) {
                    launchEmailVerificationStartActivity(domainList);
                    bInvoke = true;
                }
            } else if (acaUIState == AcaMigrationManager.AcaUiState.SUCCEEDED) {
                if (!isTopActivity(AcaSucceededActivity.class)) {
                    launchAcaSucceededActivity();
                    bInvoke = true;
                }
            } else if (acaUIState == AcaMigrationManager.AcaUiState.DEACTIVATED) {
                if (!isTopActivity(AcaDeactivatedActivity.class)) {
                    launchAcaDeactivatedActivity();
                    bInvoke = true;
                }
            } else if (acaUIState == AcaMigrationManager.AcaUiState.EMAIL_VERIFIED) {
                if (!isTopActivity(AcaEmailVerifiedActivity.class)) {
                    launchAcaEmailVerifiedActivity();
                    bInvoke = true;
                }
            } else if (acaUIState == AcaMigrationManager.AcaUiState.ENTER_ACTIVATION_CODE) {
                if (!isTopActivity(ActivationCodeVerificationActivity.class)) {
                    launchCodeValidationActivity();
                    bInvoke = true;
                }
            }
        } else {
            OmLogger.i(OmLogger.getTag(this),this.getClass().getName() ," is on top not showing ACA screen ");
        }
        return bInvoke;
    }

    protected void setHomeAsUpEnabled(boolean enable) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enable);
        }
    }

    public void setHomeButtonEnabled(boolean enable) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(enable);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
    }

    /**
     * Passing false hides the up arrow before the title is set; passing true leaves the arrow as
     * it is rather than showing it.
     */
    public void setTitle(int titleId, boolean enableHomeAsUp) {
        if (!enableHomeAsUp) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
        setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    /**
     * This method is for unit test purposes only. It replaces the toast implementation
     * with DialogMessageToast.
     */
    public void setUnitTestMode(boolean isTest) {
        // Only ever swaps in the dialog based toast; passing false keeps whichever implementation
        // is current.
        if (isTest) toaster = new DialogMessageToast();
    }

    @SuppressLint("NewApi")
    protected void show(int flag) {
        // Sets the given bits and rebuilds the menu. For example, show(0x2 | 0x4) asks for both
        // speed test and hotspot finder, and each still has its feature check applied in
        // onPrepareOptionsMenu.
        menuFlags |= flag;
        supportInvalidateOptionsMenu();
    }

    protected void showErrorAlert(String message) {
        // A null message shows nothing; errors get no title and the ERROR level, while showOkAlert
        // uses the given title and the INFO level.
        if (alertHelper != null && message != null) {
            alertHelper.showOkAlert(null, message, true, MessageDialogFragment.MessageLevel.ERROR);
        }
    }

    protected void showOkAlert(String title, String message) {
        if (alertHelper != null && message != null) {
            alertHelper.showOkAlert(title, message, true, MessageDialogFragment.MessageLevel.INFO);
        }
    }

    protected void showToast(int textId, int duration) {
        this.toaster.makeText(this, textId, duration).show();
    }

    protected void showToast(String text, int duration) {
        this.toaster.makeText(this, text, duration).show();
    }

    public void unbindDrawables(View view) {
        ViewUtil.unbindDrawables(view);
    }

    /**
     * Headless fragment that inflates and handles the shared action menu for its host; the hook
     * items cast the host to BaseActivity, so it must only be added by BaseActivity.
     */
    public static class MenuFragment extends Fragment {
        /* Sends the app to the background when it is not activated,
         * or opens the networks screen when it is activated.
         */
        private void handleActivatedState(Activity activity) {
            ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(App.getContext());
            int activatedState = appPrefs.getAppActivatedState();
            if (activatedState == 0) {
                activity.moveTaskToBack(true);
            } else if (activatedState == 1) {
                Intent activityIntent = new Intent(activity, NetworksActivity.class);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(activityIntent);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this flag the fragment's menu callbacks are never called and the shared menu
            // would not appear.
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.action_menu, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int itemId = item.getItemId();
            Activity activity = getActivity();
            // Items that open a screen set intent; items that run a hook or an action return true
            // at once. Any other id, such as the home/up button enabled in onCreate, leaves intent
            // null and falls through to the back handling below.
            Intent intent = null;

            if (itemId == R.id.action_hotspot_finder) {
                intent = new Intent(getActivity(), IpassMapsActivity.class);
            } else if (itemId == R.id.action_speed_test) {
                // Speed test, usage and report problem taps are broadcast as button events before
                // their action runs.
                OMButtonTappedEvent buttonTappedEvent = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonEventType.SPEED_TEST);
                EventCenter.getInstance().broadcast(buttonTappedEvent);
                intent = new Intent(ConnectionQualityEvaluator.startTestAction);
                intent.setClass(activity, SpeedTestActivity.class);
            } else if (itemId == R.id.action_usage_settings) {
                OMButtonTappedEvent buttonTappedEvent = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonEventType.USAGEMETER);
                EventCenter.getInstance().broadcast(buttonTappedEvent);
                intent = new Intent(activity, UsageDashboard.class);
            } else if (itemId == R.id.action_set_limit) {
                intent = new Intent(activity, UsageLimitActivity.class);
            } else if (itemId == R.id.action_clear) {
                ((BaseActivity) activity).onClear();
                return true;
            } else if (itemId == R.id.action_reportproblem) {
                OMButtonTappedEvent buttonTappedEvent = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonEventType.SENDLOG);
                EventCenter.getInstance().broadcast(buttonTappedEvent);
                SendLogHelper sendLogHelper = new SendLogHelper();
                sendLogHelper.sendLog(activity);
                return true;
            } else if (itemId == R.id.action_debug) {
                intent = new Intent(activity, DebugActivity.class);
            } else if (itemId == R.id.action_map) {
                ((BaseActivity) activity).onMap();
                return true;
            } else if (itemId == R.id.action_list) {
                ((BaseActivity) activity).onList();
                return true;
            } else if (itemId == R.id.action_add) {
                ((BaseActivity) activity).onMenuAdd();
                return true;
            }

            if (intent != null) {
                startActivity(intent);
            } else if (activity!=null) {
                // On the two welcome screens up/home does not go back; the app's activated state
                // decides instead between leaving the app and opening the networks screen.
                if ((activity instanceof WelcomeActivity) || (activity instanceof WelcomeActivityEx)) {
                    handleActivatedState(activity);
                } else {
                    activity.onBackPressed();
                }
            }

            // Returns the fragment's default result even after starting an activity or going back.
            return super.onOptionsItemSelected(item);
        }
    }
}
