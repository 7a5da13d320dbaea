/*
 * Decides where the app goes after launch. Unless it is restored from saved state, it broadcasts
 * an app-launched event. On first launch it shows the splash layout and starts the
 * terms-and-conditions flow after 2 seconds; the accepted event then calls continueStartup. On
 * later launches it calls continueStartup immediately. continueStartup marks first launch done and
 * routes to the activation browser, an activation-code screen, the what's-new screen or the
 * networks screen. Listeners are attached and detached across the lifecycle methods.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.Window;
import android.view.WindowManager;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.DataMigrator;
import com.lycadigital.lycawifi.R;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.bus.BasicEvent;
import com.sollevel.bus.EventCenter;
import com.sollevel.bus.EventManager;
import com.sollevel.bus.ServiceEvent;
import com.sollevel.bus.TimerEvent;
import com.sollevel.bus.TypedEventListener;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMAppLaunchedEvent;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;

public class StartActivity extends BaseActivity
{
	private static String TAG = "OM.StartActivity";
	/**
	 * Read from the RETURN_TO_PREV_ACTIVITY extra. When true, continueStartup skips the referrer
	 * and migration checks and finishes without opening the networks screen.
	 */
	private boolean returnToPrevActivity;
	TypedEventListener<BasicEvent> tncAcceptedListener = null;
	TypedEventListener<ServiceEvent> tncCheckListener = null;
	/**
	 * Set only just before the activation browser is launched, and passed to it as an extra.
	 */
	private boolean referrerFound = false;
	/**
	 * Set in sendAppLaunchedEvent, which onCreate calls before continueStartup can read it.
	 */
	boolean appActivated = false;
	/**
	 * Any pending delayed start of the terms flow is cleared in onDestroy so it never runs after
	 * destruction.
	 */
	private final Handler startHandler = new Handler();

	@Override
	public void onBackPressed()
	{
		// NO-OP
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setFullscreen();
		super.onCreate(savedInstanceState);
		OmLogger.i(OmLogger.getTag(this), new Object[] { "onCreate" });
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.hide();
		}
		// onSaveInstanceState always stores FINISH_ACTIVITY as true, so any recreated instance
		// finishes at once instead of rerunning startup.
		if (savedInstanceState != null && savedInstanceState.getBoolean("FINISH_ACTIVITY"))
		{
			OmLogger.ui(OmLogger.getTag(this), "RESTORED FROM SAVED INSTANCE: Finishing it");
			finish();
		}
		else
		{
			returnToPrevActivity = false;


			sendAppLaunchedEvent();

			if (App.isFirstLaunch())
			{
				startHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startTncFlow();
					}
				},2000);
				Bundle extras = getIntent().getExtras();
				if (extras != null)
				{
					returnToPrevActivity = extras.getBoolean("RETURN_TO_PREV_ACTIVITY", false);
				}
				setContentView(R.layout.splash_activity);
				// On any ServiceEvent, if DataMigrator reports the terms no longer need showing,
				// this detaches both listeners and finishes.
				tncCheckListener=new TypedEventListener<ServiceEvent>(ServiceEvent.class) {

					@Override
					public void onEvent(ServiceEvent event) {
						boolean needToShow=DataMigrator.getInstance(getApplicationContext()).needToShowTnC();
						if(!needToShow){
							unregisterListeners();
							finish();
						}
					}
				};
				EventManager.getInstance().attachListener(tncCheckListener);
			}
			else
				continueStartup();
		}
	}

	private void sendAppLaunchedEvent() {
		try {
			ApplicationPrefs prefs = ApplicationPrefs.getInstance(getApplicationContext());
			long launchTime = UserPreferences.getInstance(getApplicationContext()).getLaunchTime();
			String clientId = prefs.getClientID();
			int activatedState = prefs.getAppActivatedState();
			String profileId = UserPreferences.getInstance(getApplicationContext()).getProfileID();
			String deviceId = DeviceInfo.getSecuredDeviceId(getApplicationContext());
			// Only the activated-state value 2 counts as activated.
			this.appActivated = activatedState == 2;


			OMAppLaunchedEvent event = new OMAppLaunchedEvent("manual", clientId, this.appActivated, profileId, deviceId, launchTime);
			EventCenter.getInstance().broadcast(event);
		} catch (Exception exception) {
			OmLogger.e(TAG, exception.getMessage());
		}
	}


	private void continueStartup() {
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(getApplicationContext());
		// Marked before routing, so later launches take the non-first-launch path.
		prefs.setFirstLaunchDone();
		String referrerToken = prefs.getReferrerToken();
		UserPreferences userPrefs = UserPreferences.getInstance(getApplicationContext());
		if (!this.returnToPrevActivity) {
			// A token of "NotFound", a token containing "utm_source", or an activated app skips
			// this branch. A token such as "abc" on an app that is not activated opens the
			// browser.
			if ((!referrerToken.equalsIgnoreCase("NotFound")) && (!referrerToken.contains("utm_source")) && (!this.appActivated)) {
				this.referrerFound = true;
				launchActivationBrowser();
				return;
			}
			AcaMigrationManager acaMgr = AcaMigrationManager.getInstance(getApplicationContext());
			AcaMigrationManager.AcaUiState state = acaMgr.launchAcaUI();
			// Any state other than NONE finishes here, even if it matches neither case.
			if (AcaMigrationManager.AcaUiState.NONE != state) {
				switch (state) {
					case ENTER_ACTIVATION_CODE:
						launchActivationCodeScreen();
						break;
					case ACTIVATION_CODE_ENTERED:
						launchActivationBrowser();
						break;
				}
				finish();
				return;
			}
		}
		App app = (App)App.getContext();
		boolean whatsNewViewed = userPrefs.isWhatsNewDisplayed();
		if ((app.showWhatsNewActivity()) && (!whatsNewViewed)) {
			launchWhatsNewScreen();
			finish();
		} else {
			if (prefs.isDefaultBundle()) {
				app.setSplashDisplayed(true);
			}
			if (!this.returnToPrevActivity) {
				super.launchNetworksActivity();
			} else {
				OmLogger.ui(OmLogger.getTag(this), "Returning to previous activity....");
			}
			finish();
			// The accepted listener is detached after the networks route so it can't rerun
			// continueStartup.
			EventManager.getInstance().detachListener(this.tncAcceptedListener);
		}
	}
	private void launchActivationBrowser() {
		Intent intent = new Intent(getApplicationContext(), ActivationBrowser.class);
		intent.putExtra("browser_activation_referrer", this.referrerFound);
		if (this.referrerFound) {
			OmLogger.i(TAG, new Object[] { "referrer code available, starting Activation browser" });
			// The validation URL is added only on the referrer path. The migration path opens the
			// browser without it.
			intent.putExtra("ACTIVATION_URL", ConfigManager.getInstance(getApplicationContext()).getTokenValidationURL());
		}
		OmLogger.ui(OmLogger.getTag(this), "Launching Activation Browser....");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void launchActivationCodeScreen() {
		Intent intent = new Intent(getApplicationContext(), ActivationCodeVerificationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void launchWhatsNewScreen() {
		Intent intent = new Intent(getApplicationContext(), WhatsNewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy()
	{
		startHandler.removeCallbacksAndMessages(null);
		unregisterListeners();
		super.onDestroy();
	}

	private void startTncFlow() {
		tncAcceptedListener=new TypedEventListener<BasicEvent>(BasicEvent.class) {

			@Override
			public void onEvent(BasicEvent event) {

				DataMigrator.getInstance(getApplicationContext()).setToShowTnc(false);
				continueStartup();
			}
		};
		EventManager.getInstance().attachListener(tncAcceptedListener);
		// The listener is attached before the dispatch, so it is in place for whatever event
		// follows.
		EventManager.getInstance().dispatchEvent(new TimerEvent(), 4);
	}

	private void unregisterListeners() {
		EventManager.getInstance().detachListener(this.tncAcceptedListener);
		EventManager.getInstance().detachListener(this.tncCheckListener);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Outside first launch, this activity never stays behind once it is paused.
		if (!(App.isFirstLaunch()))
			finish();
			
	}

	@Override
	protected void onResume()
	{
		refreshOnResume = false;
		super.onResume();
		// Re-reads the flag because onNewIntent may have replaced the intent through setIntent.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			returnToPrevActivity = extras.getBoolean("RETURN_TO_PREV_ACTIVITY", false);
		}
		
		if (!(App.isFirstLaunch()))
			finish();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (null != outState)
        {
            outState.putBoolean("FINISH_ACTIVITY", true);
        }
    }


	@Override
	protected void onStart()
	{
		// Re-attached on every start, so the terms listener created in startTncFlow is active
		// again after onStop detached it.
		EventManager.getInstance().attachListener(tncAcceptedListener);
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		EventManager.getInstance().detachListener(tncAcceptedListener);
	}

	public void setFullscreen()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String manufacturer = Build.MANUFACTURER;
		if (manufacturer != null) {
			if (!manufacturer.equalsIgnoreCase("AMAZON"))
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

	}
}
