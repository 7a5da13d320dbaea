/*
 * Shows a splash screen while provisioning runs, then moves on to the networks screen. After each
 * resume it sends message 0 to TimeoutHandler, which reads the provisioning bundle state. If the
 * state is processing it shows a loading indicator, and if it failed it shows an install error.
 * Any other state schedules message 1 three seconds later, and message 1 launches the networks
 * screen. Provision callbacks update the same status view, and on success they cancel the pending
 * message 1 and launch directly. onPause drops every pending message.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.dialog.ActivationDialogHelper;
import com.fendaTro.OpenMobile.Ui.dialog.MessageDialogFragment;
import com.lycadigital.lycawifi.R;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.util.OmLogger;

import java.lang.ref.WeakReference;

public class SplashActivity extends BaseActivity implements MessageDialogFragment.OkListener
{
	private static final String TAG = "OM.SplashActivity";

	private ActivationDialogHelper statusView;
	private TimeoutHandler statusHandler;


	/**
	 * Back is swallowed, so this screen can't be dismissed with the back key.
	 */
	@Override
	public void onBackPressed()
	{
		// DO NOTHING
	}

	@Override
	public void onClickOk()
	{
		// Confirming a message dialog sends the whole task to the background instead of finishing
		// this activity.
		moveTaskToBack(true);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features have to be requested before content is added, so both calls come before
		// super.onCreate and setContentView.
		setFullscreen();
		setNoTitle();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);

		statusView = new ActivationDialogHelper(getSupportFragmentManager(), this);
		// The handler is created on the main thread, so handleMessage runs on the UI thread. It
		// shares statusView with this activity.
		statusHandler = new TimeoutHandler(this, statusView);
	}

	@Override
	protected void onPause()
	{
		// A null token removes every pending message, including a delayed message 1. A paused
		// splash therefore never launches the networks screen on its own.
		statusHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		// Message 0 starts the bundle-state check once resume has fully completed.
		statusHandler.sendEmptyMessage(0);
	}


	@Override
	public void onProvisionCallback(OMProvisionEvent event)
	{				
		ProvisionManager.ProvisionState state = event.getOperationState();
		ProvisionManager.ProvisionResult result = event.getResult();
		
		OmLogger.i(TAG, new Object[] { "state:", state, "result:", result } );

		if (state == ProvisionManager.ProvisionState.DOWNLOADED_RESOURCES) {
			statusView.showLoadingProgress();				
		} else if (state == ProvisionManager.ProvisionState.PROVISION_COMPLETED) {
			switch(result) {
					case SUCCESS:
						// Cancels the delayed launch from TimeoutHandler so the networks activity
						// is not started a second time.
						statusHandler.removeMessages(1);
						super.launchNetworksActivity();
						break;
					case NO_INTERNET_CONNECTION:
						statusView.showNoConnectionMessage(false);
						break;
					case ACTIVATION_ERROR:
					case INTERNAL_ERROR:
					case FAILED:
						statusView.showInstallError();
						break;
			}
		}
		
		// The base class still receives every event after the handling above.
		super.onProvisionCallback(event);
	}
	
	@Override
	protected void onResume()
	{
		// Cleared before delegating, so it is already false when BaseActivity.onResume runs.
		refreshOnResume = false;
		super.onResume();
	}

	public void setFullscreen()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String manufacturer = Build.MANUFACTURER;
		if (manufacturer != null) {
			// Fullscreen is skipped when the manufacturer is "AMAZON" in any letter case, and also
			// when the manufacturer is null.
			if (!manufacturer.equalsIgnoreCase("AMAZON"))
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void setNoTitle()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	/**
	 * Static, with a weak reference to the activity, so delayed messages do not keep the activity
	 * reachable.
	 */
	private static class TimeoutHandler extends Handler
	{
		private ActivationDialogHelper statusView;
		
		private final WeakReference<SplashActivity> activityRef;
		
		TimeoutHandler(SplashActivity instance, ActivationDialogHelper statusView)
		{
			activityRef = new WeakReference<>(instance);
			this.statusView = statusView;
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			OmLogger.i(TAG, new Object[] { "timeout elapsed" });
			super.handleMessage(msg);
			
			Context ctx = App.getContext();
			// Message 1 is the delayed launch. If the activity has already been collected, it does
			// nothing.
			if (msg.what == 1) {
				OmLogger.e(TAG, "finishing");
				if (activityRef.get() != null)
					activityRef.get().launchNetworksActivity();
				return;
			}
			ProvisionManager pMgr = ProvisionManager.getInstance(ctx);
			OmLogger.e(TAG, "Status: " + pMgr.getLastProvisionStatus());
			ProvisionManager.BundleState state = pMgr.getBundleState();
			if (state == ProvisionManager.BundleState.PROCESSING) {
				statusView.showLoadingProgress();
			} else {
				if (state == ProvisionManager.BundleState.FAILED) {
					statusView.showInstallError();
				} else {
					// For example, a state that is neither PROCESSING nor FAILED leads to a launch
					// 3000 ms later unless onPause or a SUCCESS callback removes it first.
					// PROCESSING schedules nothing and waits for provision callbacks.
					sendEmptyMessageDelayed(1, 3000);
				}
			}
		}
	}

}
