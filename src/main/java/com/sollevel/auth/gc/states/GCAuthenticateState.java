/*
 * Handles the login step. On entry it resets the WebView cookie store and then runs the base login
 * entry. Each GIS reply is checked here first. A message of type 120 with response code 201 is
 * turned into captcha handling: an empty redirection URL is reported as auth failure 17309, and
 * any other URL leads to a launch event that carries the message and this state's accumulator.
 * Every other reply goes to the base processing.
 */
package com.sollevel.auth.gc.states;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.auth.gis.lookup.AuthenticateState;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.model.AuthenticateRequest;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.StringUtil2;

/**
 * GCAuthenticateState processes the login request.
 * 
 */
public class GCAuthenticateState extends AuthenticateState
{
	public GCAuthenticateState(StateMachine owner)
	{
		super("GCAuthenticateState", owner);
	}

	/**
	 * The cookie reset is done before the base entry logic runs, not after it.
	 */
	@Override
	public void onEnter()
	{
		// We had to clean up the cookies before logging in
		setupCookie();

		// Continue with base class functionality
		super.onEnter();
	}
	
	

	@Override
	protected void processGISInfo(GisMessage gisInfo)
	{
		String info = "processGISInfo started with GIS Message: " + gisInfo.toString();
		ConnectionLog.logDiagInfoEx(ownerName, info);
		
		int msgType = gisInfo.getMessageType();
		int respCode = gisInfo.getResponseCode();
		

		switch (msgType)
		{
			case 120:
			{
				// Only 120/201 is intercepted. Type 120 with any other code leaves the switch and
				// reaches the base method below.
				if (respCode == 201)
				{
					super.handleDelay(gisInfo.getDelay());
					super.addLeafAccumulator(new LeafAccumulator("GISMessage", gisInfo.toString()));
					super.addLeafAccumulator(new LeafAccumulator("CaptchaURL", gisInfo.getRedirectionURL()));
					// The delay and both accumulator entries are recorded before this check, so
					// the empty-URL failure path still keeps them.
					if (StringUtil2.isNullOrEmpty(gisInfo.getRedirectionURL()))
					{
						notifyAuthFailure(17309, false);
						return;
					}
					else
					{
						GCCaptchaLaunchEvt evt = new GCCaptchaLaunchEvt(gisInfo);
						evt.setAccumulator(accumulator);
						super.postEvent(evt);
						return;
					}
				}
			}
		}
		// For all other cases invoke the base method
		super.processGISInfo(gisInfo);
	}

	/**
	 * The payload must be an AuthenticateRequest; any other payload type throws ClassCastException
	 * on the cast.
	 */
	protected void setupCookie()
	{
		// Clears the cookies before logging in to the gateway.
		String gateway = ((AuthenticateRequest) getPayload()).getLoginURL();
		CookieSyncManager csm = CookieSyncManager.createInstance(appContext);
		csm.sync();
		CookieManager mgr = CookieManager.getInstance();
		mgr.setAcceptCookie(true);
		mgr.removeAllCookie();
		mgr.setCookie(gateway, mgr.getCookie(gateway));
	}
}
