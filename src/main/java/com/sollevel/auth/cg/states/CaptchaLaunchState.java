/*
 * On entering the CG launch state, runs the inherited entry logic and then posts a
 * CGCaptchaPollEvt, which the authenticator's table turns into a move to polling. The event is
 * built from the launch payload's pre-login message and carries the same accumulator.
 */
package com.sollevel.auth.cg.states;

import com.sollevel.auth.cg.model.CGCaptchaLaunchHelper;
import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.statemachine.StateMachine;

public class CaptchaLaunchState extends com.sollevel.auth.gis.lookup.CaptchaLaunchState
{
	//======================
	// Constructors
	//======================

	public CaptchaLaunchState(StateMachine machine)
	{
		super("CGCaptchaLaunchState: ", machine);
	}
	//==========================
	// End Constructors
	//==========================

	// Called from onEnter
	protected void initiateCaptchaPolling()
	{
        // The payload must be a CGCaptchaLaunchHelper, and any other type makes this cast throw.
        PreLoginMessage loginMessage = ((CGCaptchaLaunchHelper) getPayload()).getCGMessage();
        CGCaptchaPollEvt captchaPollEvt = new CGCaptchaPollEvt(loginMessage);
        captchaPollEvt.setAccumulator(accumulator);
        super.postEvent(captchaPollEvt);
	}
	
	//=====================
	// State methods
	//=====================
	
	@Override
    public void onEnter()
	{
		super.onEnter();
		initiateCaptchaPolling();
	}
}
