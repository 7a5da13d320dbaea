/*
 * Handles the lookup response in the CG flow. A body that parses as CG info is checked here, and
 * any other body goes to the base LookupState handling. Only message type 200 with response code
 * 201 and a non-empty pre-login URL posts CGCaptchaLaunchEvt, which moves the authenticator to its
 * launch state. An empty URL fails with 17309, and any other message type fails with 20001.
 */
package com.sollevel.auth.cg.states;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.auth.gis.lookup.LookupState;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.jsonlog.logger.JsonLogger;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AppUtil;
import com.sollevel.util.StringUtil2;

public class CgLookupState extends LookupState
{
	//======================
	// Constructors
	//======================

	public CgLookupState(StateMachine machine)
	{
		super("CGLookupState", machine);
	}
	//==========================
	// End Constructors
	//==========================

	//======================
	// State change methods
	//======================

	protected void processCGMessage(PreLoginMessage message)
    {
        JsonLogger.i(ownerName, new Object[]{String.format("Parsed info: %s",message.toString())});

		super.addLeafAccumulator(new LeafAccumulator("GISMessage", message.toString()));
		// Both entries are recorded before any check, so the captcha URL is logged even when it is
		// null or empty and the lookup then fails.
		super.addLeafAccumulator(new LeafAccumulator("CaptchaURL", message.getPreLoginUrl()));

        int messageType = message.getMessageType();
        int responseCode = message.getResponseCode();
        switch(messageType)
        {
            case 200:		// Captcha Launch Page

                // For type 200, a response code other than 201 posts neither an event nor a
                // failure, and control falls through to the break.
                if(responseCode == 201)
				{
                    if (StringUtil2.isNullOrEmpty(message.getPreLoginUrl())) 
					{
						// This break leaves the switch, so no launch event is posted after the
						// failure.
						notifyLookupFailure(17309);
						break;
					}

                    // Parsing is complete and all the subsequent processing needs to be done from the LaunchState
                    CGCaptchaLaunchEvt captchaEvent = new CGCaptchaLaunchEvt(message);
                    captchaEvent.setAccumulator(accumulator);
                    super.postEvent(captchaEvent);
				}
				break;

            default:
                JsonLogger.e(ownerName, "encountered unhandled messageType= ", messageType, " and responseCode=",responseCode);
				notifyLookupFailure(20001);
                break;
        }
		
	}
	
	//======================
	// End State change methods
	//======================


	//================================
	// Authentication methods
	//================================

	/**
	 * 
	 * @param response HttpResponse object
	 */
	@Override
	protected void processHttpResponse(HttpResponse2 response)
	{
		//Report the AuthLookup response
		String data = response.getResponseBody();
		JsonLogger.i(ownerName, new Object[]{"AP/Gateway response: ", AppUtil.getLogFilteredString(data, 1)});

		// Add this response to the login info accumulator
		addGisResponseDataToLoginInfoAccumulator("lookup", response);

		GisUtil util = new GisUtil(ownerName);
		
		PreLoginMessage message = util.getCGInfo(data);
		// A null result means the body has no CG tags, and the base class then handles the
		// response as an ordinary lookup.
		if (message != null)
		{
			processCGMessage(message);
		}
		else
		{
			super.processHttpResponse(response);
		}
	}
}
