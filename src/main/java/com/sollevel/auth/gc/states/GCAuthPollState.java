package com.sollevel.auth.gc.states;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.gc.model.GCPayload;
import com.sollevel.auth.gis.events.CloseCaptchaEvent;
import com.sollevel.auth.gis.lookup.AuthenticateState;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;

/**
 * This class is strictly for handling the case where we resume to authpoll state, after
 * getting the captcha failure or success !!!
 *
 */

public class GCAuthPollState extends AuthenticateState
{
	public GCAuthPollState(StateMachine owner)
	{
		super("GCAuthPollState: ", owner);
	}

	// continue polling
	private void resumePolling()
	{
		// pollResultReceived is set before polling resumes at the payload's poll URL.
		pollResultReceived = true;
		loginResultsUrl = ((GCPayload) getPayload()).getPollURL();
		super.continuePolling(loginResultsUrl);
	}

	@Override
	public void onEnter()
	{
		super.reset();
		//Get the GISMessage and pass if to the base state.
		GisMessage message = null;
		// Only a GCPayload can carry a GIS message; without one the state resumes polling instead.
		if ( getPayload() != null && getPayload() instanceof GCPayload)
		{
			message = ((GCPayload) getPayload()).getGISMessage();
		}
		if (message != null )
		{
			ConnectionLog.info(ownerName, new Object[]
					{ baseName, "Processing GISMessage from CaptchaPoll state" });
			super.processGISInfo(message);
		}
		else
			resumePolling();
	}

	@Override
	public void onTimeout()
	{
		super.onTimeout();
		ConnectionLog.error(ownerName, baseName, "GIS authentication timeout occurred!");
		handleAuthFailure(17504);
	}

	// Closes the captcha view before handling the failure.
	@Override
	protected void handleAuthFailure(int errorId) {
		// onTimeout also goes through this override, so the captcha view is closed on timeouts as
		// well as on other failures.
		super.postEvent(new CloseCaptchaEvent(CaptchaNotification.CaptchaState.CloseCaptchaLoginFail));
		super.handleAuthFailure(errorId);
	}
}
