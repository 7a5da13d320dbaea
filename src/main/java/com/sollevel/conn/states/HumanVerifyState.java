/*
 * State that asks the user to pass a captcha before login can continue. onEnter subscribes a
 * HumanVerifyEvent listener and starts the captcha activity when the launch action resolves; if it
 * does not resolve, it fails the login at once with 26006. The listener posts a fresh LoginEvent
 * on success, 26006 on failure and 26007 on timeout, and onTimeout takes the same 26007 path.
 * onExit unsubscribes the listener. The payload must be an AuthDetailResult whose network is a
 * WifiNetwork.
 */
package com.sollevel.conn.states;

import android.content.Intent;
import android.util.Log;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.result.AuthDetailResult;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.bus.EventCenter;
import com.sollevel.subscriber.EventSubscriber;
import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;

public class HumanVerifyState extends BaseConnectionState2 {

	/**
	 * Set in onEnter from the network and read by sendLoginFailed, so failures are reported with
	 * this network's access type.
	 */
	private com.sollevel.activation.AuthMethod accessType;
	private static String logTag = "SMC.HumanVerifyState";
	/**
	 * Kept so onExit unsubscribes the very instance subscribed in onEnter.
	 */
	private CaptchaResultListener captchaListener;

	public HumanVerifyState(ConnectionManager parentSM) {
		super("HumanVerifyState", parentSM);
	}

	private class CaptchaResultListener extends EventSubscriber<HumanVerifyEvent> {
		@Override
		public void onEvent(HumanVerifyEvent event) {
			// The payload is read when the event arrives, not when the listener was created.
			AuthDetailResult payload = (AuthDetailResult) getPayload();
			WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
			ConnectionSource connectionMode = payload.getConnectionMode();

			OnCaptchaResultCallback.CaptchaResult result = event.getResult();
			if (result == OnCaptchaResultCallback.CaptchaResult.SUCCESS) {
				Log.i(logTag, "received captcha success");
				// kick off login process again
				LoginEvent loginEvent = new LoginEvent(connectionMode, wifiNetwork, payload
						.getAmIOnResult());
				// Passing this state's accumulator keeps the next login attempt writing into the
				// same tree.
				loginEvent.setAccumulator(accumulator);
				postEvent(loginEvent);
			} else if (result == OnCaptchaResultCallback.CaptchaResult.FAILED) {
				Log.i(logTag, "received, captcha failed");

				broadcastConnectionEvent(ConnectionStatus.CAPTCHA_FAILED, wifiNetwork);
				sendLoginFailed(26006, connectionMode, wifiNetwork,
						isCredentialsFromApi(payload));
			} else if (result == OnCaptchaResultCallback.CaptchaResult.TIMEOUT) {
				Log.i(logTag, "received, captcha timeout");

				broadcastConnectionEvent(ConnectionStatus.CAPTCHA_TIMEOUT, wifiNetwork);
				sendLoginFailed(26007, connectionMode, wifiNetwork,
						isCredentialsFromApi(payload));
			}
		}
	}

	private void sendLoginFailed(int error, ConnectionSource connectionSrc, WifiNetwork wifiNetwork, boolean credsFromApi) {
		// The accumulator is updated before the event is posted, so the event carries status 0 and
		// the error code.
		setConnectionStatus(0, error);
		LoginFailedEvent loginFailedEvent = new LoginFailedEvent(error, accessType,
				connectionSrc, wifiNetwork, null, credsFromApi);
		loginFailedEvent.setAccumulator(accumulator);
		postEvent(loginFailedEvent);		
	}
	
    private boolean isCredentialsFromApi(com.sollevel.conn.result.AuthDetailResult payload) {
    	// Null credentials count as not coming from the API.
    	boolean credsFromApi = false;    	
    	Credentials creds = payload.getCredentials();
    	if (null != creds) {
    		credsFromApi = creds.isCredentialsFromAPI();
    	}
    	return credsFromApi;
    }	

	@Override
	public void onEnter() {
		super.onEnter();
		// create a listener to receive the captcha result
		captchaListener = new CaptchaResultListener();
		// Subscribed before the activity starts, so the listener is already registered when a
		// result can arrive.
		EventCenter.getInstance().subscribe(HumanVerifyEvent.class, captchaListener);

        AuthDetailResult payload = (AuthDetailResult) getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        accessType = wifiNetwork.getAccessType();

        /*
         * Check if activity to handle Intent exists in system before launching.
         */
        Intent intent = new Intent("com.renberen.captcha.action.LAUNCH");
        // Without a resolvable activity the login fails right away through the same 26006 path as
        // a failed captcha.
        if (appContext.getPackageManager().resolveActivity(intent, 0) != null) {
            intent.setClass(appContext, CaptchaActivity.class);
            intent.putExtra(CaptchaActivity.EXTRA_NETWORKNAME, wifiNetwork.getSSID());
            intent.putExtra(CaptchaActivity.EXTRA_CAPTCHA_RESULT, new CaptchaCallbackListener());
            intent.putExtra(CaptchaActivity.EXTRA_LOGGER, new RENBERENLogger());
            // NEW_TASK is needed because the activity is started from appContext rather than from
            // an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appContext.startActivity(intent);
        } else {
            Log.i(logTag, "captcha activity not present, aborting login");
            ConnectionSource connectionMode = payload.getConnectionMode();
            broadcastConnectionEvent(ConnectionStatus.CAPTCHA_FAILED, wifiNetwork);
			sendLoginFailed(26006, connectionMode, wifiNetwork, isCredentialsFromApi(payload));
        }
	}

    @Override
    public void onExit() {
        super.onExit();
        // unsubscribe the listener
        EventCenter.getInstance().unsubscribe(captchaListener);
    }

	@Override
	public void onTimeout() {
		// A state timeout is reported exactly like a captcha TIMEOUT result, with CAPTCHA_TIMEOUT
		// and 26007.
		super.onTimeout();
		Log.i(logTag, "Captcha Timeout occurred");
		AuthDetailResult payload = (AuthDetailResult) getPayload();
		WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        ConnectionSource connectionMode = payload.getConnectionMode();

        broadcastConnectionEvent(ConnectionStatus.CAPTCHA_TIMEOUT, wifiNetwork);
		sendLoginFailed(26007, connectionMode, wifiNetwork, isCredentialsFromApi(payload));
	}
}
