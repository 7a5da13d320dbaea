/*
 * Handles each HTTP response received while polling for a captcha result. A body without CG tags
 * is treated as a redirect and followed while the redirect count stays at six or below. A parsed
 * message is classified by message type and response code: 50 posts success, 201 means pending and
 * may poll the results URL again, and every other code reports a failure. startPolling copies the
 * retry limit and results URL from the PreLoginConfig before polling begins, and the pending
 * branch reads both of them.
 */
package com.sollevel.auth.cg.states;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.cg.model.PreLoginConfig;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.model.AuthPollInfo;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.jsonlog.logger.JsonLogger;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AppUtil;
import com.sollevel.util.StringUtil2;

public class CaptchaPollingState extends com.sollevel.auth.gis.lookup.CaptchaPollingState
{	
	int retryLimit;
	String resultsUrl;

	/**
	 * Counts response code 50 on this state object. The first three post CaptchaSuccessEvt; the
	 * fourth and later ones report 20001.
	 */
	int captchaSuccessCount = 0;
	
	/**
	 * CaptchaPollingState constructor
	 * @param machine
	 */
	public CaptchaPollingState(StateMachine machine)
    {
        super("CGCaptchaPollingState: ", machine);
    }

	//=================
	// Utility methods
	//=================
	
	void processCaptchaInfo(PreLoginMessage captchaInfo)
	{
		JsonLogger.logDiagInfoEx(ownerName, baseName,"processCaptchaInfo: " + captchaInfo.toString());

		super.addLeafAccumulator(new LeafAccumulator("GISMessage", captchaInfo.toString()));

		int messageCategory = captchaInfo.getMessageType();
		int responseCode = captchaInfo.getResponseCode();
		// Only message type 201 is understood. Any other type fails with 20001, whatever its
		// response code.
		switch (messageCategory)
		{
			case 201:  //messageType
			{
				switch(responseCode)
				{
					case 50:
						captchaSuccessCount++;
						if (captchaSuccessCount <= 3)
						{
							CaptchaSuccessEvt success = new CaptchaSuccessEvt();
		                    success.setAccumulator(accumulator);
		                    super.postEvent(success);
						}
						else
						{
							JsonLogger.logDiagInfoEx(ownerName, baseName,"Exceeded captcha redirects");
							super.addLeafAccumulator(new LeafAccumulator("DiagMessage", "Exceeded captcha redirects, maybe due to malfunctioned gateway response"));
							notifyCaptchaFailure(20001);
						}
						break;

					// Code 100 is a failed login and fails with 20001.
					case 100:
						JsonLogger.logDiagInfoEx(ownerName, baseName,"Captcha!!! Login Failed");
						notifyCaptchaFailure(20001);
						break;

					case 102:
						JsonLogger.logDiagInfoEx(ownerName, baseName,"Captcha Failed: received SERVER_TIMEOUT (201) as response code");
						notifyCaptchaFailure(17102);
						break;
					
					case 105:
						JsonLogger.logDiagInfoEx(ownerName, baseName,"Captcha Failed: Server Disabled response code (105)");
						notifyCaptchaFailure(17105);
						break;
					
					case 201:
						handleDelay(captchaInfo.getDelay(), 4);
						JsonLogger.logDiagInfoEx(ownerName, baseName,"Captcha Authentication: Pending");
						JsonLogger.logDiagInfoEx(ownerName, baseName,"Retry Count = " + captchaInfo.getPreLoginRetryCount());

						// The gateway's own retry count is compared with the configured limit. For
						// example, with a limit of 5 and a count of 5, the attempt fails with
						// 20003. If the limit is 0, the PreLoginConfig fallback, any count fails
						// on the first pending reply.
						if (captchaInfo.getPreLoginRetryCount() >= retryLimit)
						{
							JsonLogger.logDiagInfoEx(ownerName, baseName,"Exceeded captcha max retry limit");
							if (super.getCaptchaPollCount() == 1)
							{
								JsonLogger.logDiagInfoEx(ownerName, baseName,"gateway has rejected the login attempt");
							}

							super.addLeafAccumulator(new LeafAccumulator("DiagMessage", "Exceeded captcha max retry limit"));
							notifyCaptchaFailure(20003);
						}
						else if (super.getCaptchaPollCount() >= 60)
						{
							JsonLogger.logDiagInfoEx(ownerName, baseName,"Captcha timed-out");
							super.addLeafAccumulator(new LeafAccumulator("DiagMessage", "Captcha timed-out"));
							notifyCaptchaFailure(20002);
						}
						else 
						{
							// With a poll count of zero, nothing is sent and no failure is
							// reported, so this reply ends without another request.
							if (super.getCaptchaPollCount() != 0)  // Do not issue poll if count is zero
							{
								super.continuePolling(resultsUrl);
							}
						}
						break;

					default:
						JsonLogger.logDiagInfoEx(ownerName, baseName,"Captcha Failed: unhandled reponseCode",responseCode);
						notifyCaptchaFailure(20001);
						break;
				}
				break;
			}
			default:
				JsonLogger.logDiagInfoEx(ownerName, baseName,"Captcha Failed: unhandled messageType= ",messageCategory," reponseCode=",responseCode);
				notifyCaptchaFailure(20001);
				break;
		}
	}

	//=====================
	// State methods
	//=====================

	@Override
    public void onTimeout()
	{
		super.onTimeout();
		JsonLogger.i(ownerName, new Object[]{baseName, "Timeout during captcha polling state"});
		notifyCaptchaFailure(20002);
	}

	//================================
	// Captcha methods
	//================================

	@Override
	protected void processHttpResponse(HttpResponse2 response)
	{
		String data = response.getResponseBody();
		JsonLogger.i(ownerName, new Object[]{baseName, "AP/Gateway response: ", AppUtil.getLogFilteredString(data, 1)});
		
		GisUtil util = new GisUtil(ownerName);
		PreLoginMessage captchaInfo = util.getCGInfo(data);

		if (captchaInfo == null)
		{
			// gisRedirectCount is inherited and is not reset here. Six tagless responses are
			// followed as redirects, and the seventh fails with 17502.
			gisRedirectCount++;
			if (gisRedirectCount > 6)
			{
				JsonLogger.logDiagInfo(ownerName, baseName, "GIS failure, redirect count exceeded while polling for Captcha result!!!");
				notifyCaptchaFailure(17502);
			}
			else
			{
				JsonLogger.i(ownerName, new Object[]{baseName, "Captcha tags not found, looking for redirect/metarefresh URL"});
				String redirectUrl = util.getRedirectURL(response);

				// A response with neither CG tags nor a redirect or meta-refresh target has
				// nowhere to go, so polling stops with 17302.
				if (StringUtil2.isNullOrEmpty(redirectUrl))
				{
					// Strange, redirect not found!!!
					JsonLogger.i(ownerName, new Object[]{baseName, "Protocol error, no redirect or metarefresh URL found"});
					notifyCaptchaFailure(17302);
				}
				else
				{
					super.continuePolling(redirectUrl);
				}
			}
		}
		else
		{
			processCaptchaInfo(captchaInfo);
		}
	}

	@Override
	protected void startPolling(AuthPollInfo info)
	{
		// The cast requires the caller to pass a PreLoginConfig. The two fields are filled before
		// super.startPolling, so they are set before polling begins.
		PreLoginConfig captchaInfo = (PreLoginConfig) info;
		retryLimit = captchaInfo.getPreLoginRetryLimit();
		resultsUrl = captchaInfo.getPreLoginResultsURL();
		super.startPolling(info);
	}
}
