/*
 * Shows a first-run screen with a looping background video (unbranded builds only), an
 * auto-advancing pager of info strings, and buttons for code activation, email activation,
 * activate later and the privacy policy. currentState records which OK alert is showing, and
 * onClickOk acts on it. Email activation first checks local connectivity. It then runs an
 * AmIOnTester test, whose callback posts a message to ConnectionHandler; the handler dismisses the
 * loading dialog and opens the activation browser or the no-internet alert. Activate later
 * confirms with the user, loads the default bundle on a background thread, and handles completion
 * in onProvisionCallback. onResume starts the video and the page timer and onPause stops them;
 * onResume also leaves for the networks activity when the activated state is 2 or 3.
 */
package com.fendaTro.OpenMobile.Ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.a.ImprintPrivacyDataUtil;
import com.fendaTro.OpenMobile.Ui.dialog.DialogHelper;
import com.fendaTro.OpenMobile.Ui.dialog.MessageDialogFragment;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoButtonView;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoFonts;
import com.fendaTro.OpenMobile.Ui.view.LoadingDialog;
import com.fendaTro.OpenMobile.Ui.view.NonSwipeableCirclePageIndicator;
import com.fendaTro.OpenMobile.Ui.view.NonSwipeableViewPager;
import com.fendaTro.OpenMobile.Ui.view.ResizedVideoView;
import com.lycadigital.lycawifi.R;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * WelcomeActivityEx - activity to display the first time experience when the user launches the openmobile apk
 * The first time experience is to welcome a new user to openmobile, display options to activate or to
 * activate later.
 * If the users selects activate, they are taken to the ActivationCodeVerificationActivity
 */

public class WelcomeActivityEx extends BaseActivity implements View.OnClickListener, MessageDialogFragment.OkListener,
        AmIOnTester.AmIOnCallback {

    // the UI views
    private Button activateButton;
    private RobotoButtonView activateEmailButton;
    private RobotoButtonView privacyPolicyButton;
    private RobotoButtonView activateLaterButton;
    private ResizedVideoView videoView;
    private NonSwipeableViewPager viewPager;
    private NonSwipeableCirclePageIndicator pageIndicator;

    /**
     * Set just before an OK alert is shown, so onClickOk can tell which alert the OK belongs to.
     */
    private enum ScreenState {LOADING, INVALID_PACKAGE, DEFAULT_ACTIVATE, NO_INTERNET, ROOTED_DEVICE}

    // strings for the pager
    private String[] infoTexts;
    private InfoPagerAdapter pagerAdapter;

    // helper classes for dialogs and testing connection
    private DialogHelper alertManager;
    /**
     * Registered with this activity only for the length of one test; onTestAmIOnCallback
     * unregisters it.
     */
    private AmIOnTester connectionTester;


    // current position within viewPager
    private int pageIndex = 0;
    // timer used to automatically advance to the next page of the viewPager
    private Timer scrollTimer = null;

    private ScreenState currentState;

    /**
     * Shown while a connection test runs and dismissed by ConnectionHandler when the result
     * arrives.
     */
    private LoadingDialog connectingDialog;
    /**
     * Direction flag for advancePage; together with pageIndex it makes the pager sweep back and
     * forth.
     */
    private boolean scrollingForward = true;

    /* flag which controls whether we call MoveTaskToBack or not after HW Back button is pressed */
    private boolean taskToBack = true;

    // connection handler stuff
    private ConnectionHandler connectionHandler; // used to get back to UI thread
    /**
     * These values must match the literal cases 1 and 2 in ConnectionHandler.handleMessage.
     */
    private final int connectedMessageWhat = 1; // msg is sent to handler when connected
    private final int noConnectionMessageWhat = 2; // msg when not connected

    // size the video view to the display
    @SuppressLint("NewApi")
    private void sizeVideoToDisplay() {
        // Takes the display size in pixels and trims 50 from the height before applying it. For
        // example, 1080x1920 becomes 1080x1870.
        Display display = getWindowManager().getDefaultDisplay();
        int width;
        int height;

        Point displaySize = new Point();
        display.getSize(displaySize);
        width = displaySize.x;
        height = displaySize.y;
        OmLogger.d("OM.WelcomeActivityEx", "width=", width, ", height=", height);
        height -= 50;
        applyVideoSize(width, height);
    }

    // set the video view and holder dimensions
    private void applyVideoSize(int width, int height) {
        // Sets both the view's measured dimensions and the surface holder's buffer size, so the
        // video surface matches the view.
        videoView.setDimensions(width, height);
        videoView.getHolder().setFixedSize(width, height);
    }

    // hook up and start the video player
    private void playVideo() {
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.connect_blobs_2);
        videoView.setVideoURI(uri);
        videoView.start();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
    }

    // start the timer that auto-advances the viewPager
    private void startPageTimer() {
        // Reset so that each resume starts from the first page and moves forward.
        pageIndex = 0;
        scrollingForward = true;
        // start the timer
        scrollTimer = new Timer();
        // The first tick comes after 500 ms, then one every 4000 ms. TimerTask runs on the timer's
        // own thread, so the page change is posted to the UI thread.
        scrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        advancePage();
                    }
                });
            }
        }, 500, 4000);
    }

    // auto advance the view pager
    private void advancePage() {
        // Traced with three texts, the items requested are 0, 1, 2, 3, then 2, 1, 0, then 0, 1 and
        // onward. The direction flips when pageIndex reaches the array length or 0.
        if (pageIndex == infoTexts.length) {
            // limit forward movement to last page
            scrollingForward = false;
        } else if (pageIndex == 0) {
            // limit backwards movement to 0
            scrollingForward = true;
        }

        if (scrollingForward) {
            viewPager.setCurrentItem(pageIndex++, true);
        } else {
            viewPager.setCurrentItem(--pageIndex, true);
        }
    }

    /**
     * A local check only, either an MDS connection or a Wi-Fi connection. Reachability is tested
     * separately by AmIOnTester.
     */
    private boolean isConnected() {
        boolean result = false;

		/*
		 * connected via VPN or a 'real' wlan connection
         */
        if (MdsUtil.isMdsConnected(getApplicationContext())
                || WifiUtil.getsInstance(getApplicationContext()).isConnected()) {
            OmLogger.i("OM.WelcomeActivityEx", "connected!");
            result = true;
        }
        return result;
    }

    private void loadProvisionBundle() {
        // call the provision manager on a thread
        NamedThread loadThread = new NamedThread(new Runnable() {
            public void run() {
                ProvisionManager provisionManager = ProvisionManager.getInstance(getApplicationContext());
                provisionManager.loadFromBundle();
            }
        }, "OM.loadBundle");
        loadThread.start();
    }

    /**
     * Opens the activation browser.
     */
    private final void launchActivationBrowser() {
        Intent intent = new Intent(this, ActivationBrowser.class);
        // The activation server URL comes from ConfigManager and is passed as the "ACTIVATION_URL"
        // extra.
        intent.putExtra("ACTIVATION_URL", ConfigManager.getInstance(getApplicationContext()).getActivationServerURL());
        // CLEAR_TOP clears any activities above an existing instance of the target in this task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens the activation code verification.
     */
    private void launchCodeVerification() {
        Intent intent = new Intent(this, ActivationCodeVerificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startConnectionTest() {
        // Without a local connection the no-internet alert appears at once and no test runs.
        // Otherwise the loading dialog shows, and the test's result comes back through
        // onTestAmIOnCallback and connectionHandler.
        if (!isConnected()) {  // if no connection, just display no internet dialog right away
            showNoInternetMessage();
        } else {   // else test the connection
            connectingDialog.show();
            connectionTester.registerCallback(this);
            connectionTester.testConnection(getApplicationContext(), 2);
        }
    }

    /**
     * Click handler for events on the Activate Button and the Activate Later Button
     */
    @Override
    public void onClick(View view) {
        isConnected();

        if (view.equals(activateButton)) {
            OmLogger.ui("OM.WelcomeActivityEx", "activate");
            launchCodeVerification();
        } else if (view.equals(activateLaterButton)) {
            OmLogger.ui("OM.WelcomeActivityEx", "activate later");
            ProvisionManager.ProvisionStatus lastStatus = ProvisionManager.getInstance(getApplicationContext()).getLastProvisionStatus();
            if (lastStatus == ProvisionManager.ProvisionStatus.STATUS_PROVISION_IN_PROGRESS ||
                    lastStatus == ProvisionManager.ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS) {
                OmLogger.i("OM.WelcomeActivityEx", "Provisioning operation is in progress");
                // LOADING makes the alert's OK fall into the default branch of onClickOk, which
                // finishes and backgrounds the task.
                currentState = ScreenState.LOADING;
                showProvisionInProgress();
            } else {
                // Sets DEFAULT_ACTIVATE itself before showing the prompt.
                showActivateDefaultMessage();
            }
        } else if (view.equals(activateEmailButton)) {
            startConnectionTest();
        } else if (view.equals(privacyPolicyButton)) {
            // Opens the imprint/data-privacy screen with Pageview 2 when the privacy file exists,
            // and otherwise LegalActivity with Pageview 1.
            if (ImprintPrivacyDataUtil.isDataPrivacyFilePresent()) {
                Intent dataPrivacyIntent = new Intent(this, ImprintDataPrivacyActivity.class);
                dataPrivacyIntent.putExtra("Pageview", 2);
                startActivity(dataPrivacyIntent);
            } else {
                Intent intent = new Intent(this, LegalActivity.class);
                intent.putExtra("Pageview", 1);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClickOk() {
        // DEFAULT_ACTIVATE shows progress and starts the bundle load. ROOTED_DEVICE opens the home
        // screen and finishes. NO_INTERNET does nothing here. LOADING and INVALID_PACKAGE finish
        // and background the task.
        switch (currentState) {
            case DEFAULT_ACTIVATE: {
                String stateString = getString(R.string.client_configure_state);
                String msgString = getString(R.string.client_configure_msg);
                alertManager.showProgressMessage(stateString, msgString, false);
                loadProvisionBundle();
            }
            break;

            case ROOTED_DEVICE: {
                // A MAIN intent with the HOME category brings up the device launcher.
                Intent showHome = new Intent(Intent.ACTION_MAIN);
                showHome.addCategory(Intent.CATEGORY_HOME);
                showHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(showHome);
                finish();
            }
            break;

            case NO_INTERNET:
                break;

            default: {   // states LOADING and INVALID_PACKAGE, quit
                finish();
                moveTaskToBack(true);
            }
            break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_ex_activity);

        getSupportActionBar().hide();

        Intent intent = getIntent();
        if (null != intent) {
            // Defaults to true when the extra is missing.
            taskToBack = intent.getBooleanExtra("task_to_back", true);
        }

        // instantiate all the UI components!!
        alertManager = new DialogHelper(getSupportFragmentManager());
        activateButton = (RobotoButtonView) findViewById(R.id.btn_activateCode);
        // INVISIBLE keeps the button's space in the layout. It still gets a click listener below.
        activateButton.setVisibility(View.INVISIBLE);
        activateLaterButton = (RobotoButtonView) findViewById(R.id.btn_activate_later);
        activateEmailButton = (RobotoButtonView) findViewById(R.id.btn_activateEmail);
        privacyPolicyButton = (RobotoButtonView) findViewById(R.id.btn_privacyPolicy);

        // find the video player
        videoView = (ResizedVideoView) findViewById(R.id.video_viewer);
        // set up the video view size
        sizeVideoToDisplay();

        //hook up the string and pager stuff...
        infoTexts = getResources().getStringArray(R.array.welcome_infos);
        viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new InfoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        pageIndicator = (NonSwipeableCirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setFillColor(getResources().getColor(R.color.pager_txt_color));

        // hook up the click handlers
        activateButton.setOnClickListener(this);
        activateEmailButton.setOnClickListener(this);
        activateLaterButton.setOnClickListener(this);
        privacyPolicyButton.setOnClickListener(this);
        // connection testing
        connectionHandler = new ConnectionHandler(this);
        connectionTester = new AmIOnTester();
        connectingDialog = new LoadingDialog(WelcomeActivityEx.this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike WelcomeActivity, this does not return early: super.onKeyDown still runs after the
        // task is moved back.
        if (taskToBack && keyCode == KeyEvent.KEYCODE_BACK) {
		/* If we call the moveTaskToBack API, the the app gets pushed to the back of the stack
		 * instead of letting it "die".
		 */
            OmLogger.i("OM.WelcomeActivityEx", "moveTaskToBack returned ", Boolean.valueOf(this.moveTaskToBack(true)));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!App.isBranded()) {
            // Playback is stopped only in unbranded builds, the only case in which onResume
            // started it.
            videoView.stopPlayback();
        }
        viewPager.setCurrentItem(0);
        // A cancelled Timer cannot be rescheduled, which is why startPageTimer builds a new one on
        // each resume.
        scrollTimer.cancel();
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent event) {
        // Only PROVISION_COMPLETED is acted on here. SUCCESS opens the networks activity; any
        // other result sets INVALID_PACKAGE and shows the error alert, whose OK quits. The base
        // class is called in every case.
        ProvisionManager.ProvisionState opCode = event.getOperationState();
        ProvisionManager.ProvisionResult result = event.getResult();
        if (opCode == ProvisionManager.ProvisionState.PROVISION_COMPLETED) {
            switch (result) {
                case SUCCESS: {
                    super.launchNetworksActivity();
                }
                break;

                default: {
                    currentState = ScreenState.INVALID_PACKAGE;
                    showDefaultErrorMessage();
                }
                break;


            }
        }
        super.onProvisionCallback(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!App.isBranded()) {
            playVideo(); // create the video in onResume because onPause releases it
        } else {
            // Branded builds hide the video view and never start playback.
            videoView.setVisibility(View.INVISIBLE);
        }
        startPageTimer();

        ApplicationPrefs prefs = ApplicationPrefs.getInstance(App.getContext());
        int activatedState = prefs.getAppActivatedState();
        // With state 2 or 3 the screen opens the networks activity, clears the silent-provision
        // flag if it is set, and finishes.
        if (activatedState == 2 || activatedState == 3) {
            launchNetworksActivity();
            if (prefs.getDoingSilentProvision()) {
                prefs.setDoingSilentProvision(false);
            }
            OmLogger.i("OM.WelcomeActivityEx", "finish()");
            finish();
        }
    }

    @Override
    public void onTestAmIOnCallback(AmIOnTester.AmIOnState result, int testMode) {
        // CONNECTED maps to message 1 and every other state to 2. Unregistering after one result
        // means the next test must register again, as startConnectionTest does.
        if (result == AmIOnTester.AmIOnState.CONNECTED)
            connectionHandler.sendEmptyMessage(connectedMessageWhat);
        else
            connectionHandler.sendEmptyMessage(noConnectionMessageWhat);
        connectionTester.unregistercallback();
    }

    public void showActivateDefaultMessage() {
        String title = getString(com.bramevel.ui.R.string.entity_name);
        // Set before the alert so that its OK starts the bundle load in onClickOk.
        currentState = ScreenState.DEFAULT_ACTIVATE;
        String msg = String.format(getResources().getString(R.string.activation_notification),
                getResources().getString(com.bramevel.ui.R.string.entity_name));
        alertManager.showOkAlert(title, msg, false, MessageDialogFragment.MessageLevel.INFO);
    }

    /**
     * Does not set currentState; onProvisionCallback sets INVALID_PACKAGE before calling it.
     */
    public void showDefaultErrorMessage() {
        String title = getString(R.string.default_activation_err_title);
        String msg = getString(R.string.client_package_corrupt);
        alertManager.showOkAlert(title, msg, false, MessageDialogFragment.MessageLevel.ERROR);
    }

    public void showNoInternetMessage() {
        currentState = ScreenState.NO_INTERNET;
        String title = getString(R.string.client_conn_error);
        String msg = getString(R.string.conn_error_msg);
        alertManager.showOkAlert(title, msg, true, MessageDialogFragment.MessageLevel.ERROR);
    }

    /**
     * Callers set currentState first; onClick sets LOADING, so OK quits.
     */
    public void showProvisionInProgress() {
        String msg = getString(R.string.client_configure_msg);
        String title = getString(R.string.client_configure_state);
        alertManager.showOkAlert(title, msg, false, MessageDialogFragment.MessageLevel.INFO);
    }


    // private adapter for the pager
    private class InfoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page for each info string.
            return infoTexts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is the TextView itself, so identity is the only match.
            return view == (TextView) o;
        }

        @Override
        public void destroyItem(ViewGroup viewPager, int position, Object object) {
            ((ViewPager) viewPager).removeView((TextView) object);
        }

        @SuppressLint("NewApi")
        @Override
        public Object instantiateItem(ViewGroup viewPager, int position) {
            // Each page is a new TextView in the Roboto regular face, centred horizontally, at
            // size 18 (scaled pixels for this overload). It is added at index 0 of the pager.
            Context context = App.getContext();
            TextView textView = new TextView(context);
            Typeface typeface = RobotoFonts.obtainTypeface(context, RobotoFonts.ROBOTO_REGULAR);
            textView.setTypeface(typeface);
            textView.setText(infoTexts[position]);
            textView.setTextColor(getResources().getColor(R.color.pager_txt_color));
            textView.setTextSize(18);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            ((ViewPager) viewPager).addView(textView, 0);
            return textView;
        }
    }

    // private handler class
    private static class ConnectionHandler extends Handler {

        /**
         * Weak, so queued messages do not keep a finished activity in memory.
         */
        private final WeakReference<WelcomeActivityEx> activityRef;

        private ConnectionHandler(WelcomeActivityEx activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Null once the activity has been collected; then the dismiss and both actions are
            // skipped.
            WelcomeActivityEx activity = activityRef.get();

            if (null != activity) {
                // The dismiss is guarded so that an exception is logged instead of ending message
                // handling.
                try {
                    LoadingDialog connectingDialog = activity.connectingDialog;
                    if ((null != connectingDialog) && connectingDialog.isShowing()) {
                        connectingDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (null != e) {
                        OmLogger.i("OM.WelcomeActivityEx", "Exception: ", (e.getMessage()));
                    }
                }
            }

            // Literal cases that mirror connectedMessageWhat and noConnectionMessageWhat.
            switch (msg.what) {
                case 1: {     // network connection is up (Connected)
                    if (null != activity) {
                        OmLogger.i("OM.WelcomeActivityEx", "launching wizard");
                        activity.launchActivationBrowser();
                    }
                }
                break;
                case 2: {     // no connection
                    if (null != activity) {
                        OmLogger.e("OM.WelcomeActivityEx", "no connection");
                        activity.showNoInternetMessage();
                    }
                }
                break;
                default:
                    break;
            }
        }
    }
}
