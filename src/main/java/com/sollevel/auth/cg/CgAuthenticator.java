/*
 * Drives captcha handling on top of the GIS authenticator's state machine. createStates builds
 * four CG states, and initializeTransitionTable wires lookup to launch on CGCaptchaLaunchEvt,
 * launch to polling on CGCaptchaPollEvt, and polling back to gisInitialState on either captcha
 * result. onEvent routes each captcha event by its class to a handler, and the handlers report to
 * the connection manager through notifications. On success, the handler starts login again until
 * the success count passes maxRedirects.
 */
package com.sollevel.auth.cg;

import android.content.Context;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.GisCaptchaController;
import com.sollevel.auth.cg.states.CaptchaLaunchState;
import com.sollevel.auth.cg.states.CaptchaPollingState;
import com.sollevel.auth.cg.states.CgLookupState;
import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.lookup.CaptchaDoneState;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.jsonlog.logger.JsonLogger;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Captcha flow layered on the GIS authenticator. Lookup finds a captcha page, launch shows it, and
 * polling waits for the result. Success or failure then returns to gisInitialState.
 */
public class CgAuthenticator extends GisAuthenticator implements GisCaptchaController
{
	protected CaptchaPollingState pollingState;
	protected CaptchaLaunchState launchState;
	protected CaptchaDoneState captchaState;
	/**
	 * Raised by one on every captcha success, and this class never lowers it. With maxRedirects at
	 * 3, the first three successes call login again and the fourth reports 20001 instead.
	 */
	private int captchaRedirectCount = 0;
	private final int maxRedirects = 3;

	public CgAuthenticator(Context context)
	{
		super(context, "CGAuthenticator", "CGAuthenticator");
	}

	protected CgAuthenticator(Context context, String ownerName, String statemachineName)
	{
		super(context, ownerName, statemachineName);
	}

	/**
	 * Creates the CG states.  These objects are linked to 
	 * this object.
	 */
	@Override
	protected void createStates()
	{
		// super.createStates() runs first, so the lookupState assigned here is the one left in
		// place. initializeTransitionTable passes these fields to addTransition, so it relies on
		// them already being set.
		super.createStates();

		lookupState = new CgLookupState(this);
		launchState = new CaptchaLaunchState(this);
		pollingState = new CaptchaPollingState(this);
		captchaState = new CaptchaDoneState(this);
	}
	
	@Override
	public String getOwnerName()
	{
		return "CGAuthenticator";
	}
	
	/**
	 * Override this method if the subclass
	 * needs to add additional transitions
	 * or additional states.
	 */
	@Override
	protected void initializeTransitionTable()
	{
		super.initializeTransitionTable();

		addTransition(CGCaptchaLaunchEvt.class, lookupState, launchState);
		addTransition(CGCaptchaPollEvt.class, launchState, pollingState);
		// Success and failure both go back to gisInitialState; onCaptchaSuccess then starts a fresh
		// login from there.
		addTransition(CaptchaFailureEvt.class, pollingState, gisInitialState);
		addTransition(CaptchaSuccessEvt.class, pollingState, gisInitialState);

		// When this timeout fires, CaptchaPollingState.onTimeout reports failure code 20002, the
		// same code it uses when its poll count reaches 60.
		setStateTimeout(pollingState, 300);
	}

	//================================
	// Command handlers
	//================================

	protected boolean onCaptchaFailure(final CaptchaFailureEvt event)
	{
		CaptchaNotification.CaptchaState newState = CaptchaNotification.CaptchaState.CloseCaptcha;
		// Code 20003 maps to GatewayReject and 20002 maps to Timeout, and any other code closes
		// the captcha. The raw code is then also sent in a GisAuthNotification, so listeners
		// receive both the captcha state and the error.
		if (event.getErrorCode() == 20003)
			newState = CaptchaNotification.CaptchaState.GatewayReject;
		else if (event.getErrorCode() == 20002)
		{
			newState = CaptchaNotification.CaptchaState.Timeout;
		}
		notifyConnectionManager(new CaptchaNotification(newState));
		notifyConnectionManager(new GisAuthNotification(event.getErrorCode()));
		return true;
	}

	protected boolean onCaptchaLaunch(final CGCaptchaLaunchEvt event)
	{
		JsonLogger.logDiagInfoEx("CGAuthenticator", String.format("Captcha landing page: %s",event.getCaptchaURL()));

		// The landing URL travels inside the DisplayCaptcha notification, so the connection
		// manager receives the page to display along with the state change.
		CaptchaNotification notification = new CaptchaNotification(CaptchaNotification.CaptchaState.DisplayCaptcha);
		notification.setCaptchaUrl(event.getCaptchaURL());
		notifyConnectionManager(notification);

		return true;
	}

	protected boolean onCaptchaPoll(CGCaptchaPollEvt captchaPollEvt)
	{
		JsonLogger.logDiagInfoEx("CGAuthenticator", "Starting Captcha poll");
		return true;
	}

	protected boolean onCaptchaSuccess(CaptchaSuccessEvt captchaSuccess)
	{
		JsonLogger.logDiagInfoEx("CGAuthenticator", "Captcha page validation success");
		notifyConnectionManager(new CaptchaNotification(CaptchaNotification.CaptchaState.CaptchaSuccess));

		captchaRedirectCount += 1;

		if (captchaRedirectCount <= maxRedirects)
		{
			// Login is called on the superclass with a null argument, which starts another attempt
			// after the captcha was accepted.
			super.login(null);
		}
		else
		{
			JsonLogger.logDiagInfoEx("CGAuthenticator", "Exceeded captcha redirects");
			notifyConnectionManager(new GisAuthNotification(20001));
		}
		return true;
	}

	//============================
	// End Command handlers
	//============================


	//================
	// Event handling
	//================

	@Override
	protected boolean onEvent(StateMachineEvent event)
	{
		Class<?> eventClass = event.getClass();
		// Events are matched by exact class, so a subclass of any of these events is not caught
		// here and goes on to super.onEvent.
		if (eventClass.equals(CGCaptchaLaunchEvt.class))
		{
			return onCaptchaLaunch((CGCaptchaLaunchEvt)event);
		}
		else if (eventClass.equals(CGCaptchaPollEvt.class))
		{
			return onCaptchaPoll((CGCaptchaPollEvt)event);
		}
		else if (eventClass.equals(CaptchaSuccessEvt.class))
		{
			return onCaptchaSuccess((CaptchaSuccessEvt)event);
		}
		else if (eventClass.equals(CaptchaFailureEvt.class))
		{
			return onCaptchaFailure((CaptchaFailureEvt)event);
		} 
		
		return super.onEvent(event);
	}

	//====================
	// End Event handling
	//====================

	@Override
	public void resetCaptchaPollCounter()
	{
		// Locks on this authenticator while resetting the polling state's counter, so the reset is
		// serialized with other code synchronized on the same object.
		synchronized (this)
		{
			pollingState.resetCaptchaPollCounter();
			JsonLogger.i("CGAuthenticator", new Object[]{"CG captcha poll counter reset"});
		}
	}
}
