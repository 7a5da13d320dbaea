/*
 * Polls the captcha result URL and turns each HTTP reply into a transition. processHttpResponse
 * parses the body into a captcha message, follows redirects for tagless replies up to a limit, and
 * passes parsed messages to handleGisMessage. A top-level 140 with code 50 or 100 resumes
 * authentication polling with the message attached. A captcha-level 140/50 resumes it without the
 * message, and 140/100 retries up to 15 times. Codes 102 and 255, too many redirects, and a
 * missing redirect URL all end in captcha failure. Everything else polls currentURL again, which
 * each reply may replace with its login-results URL.
 */
package com.sollevel.auth.gc.states;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.auth.gis.lookup.CaptchaPollingState;
import com.sollevel.auth.gis.message.CaptchaMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.model.AuthPollInfo;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AppUtil;
import com.sollevel.util.StringUtil2;

/**
 * Polls the captcha URL.
 *
 */
public class GCCaptchaPollingState extends CaptchaPollingState
{
	/**
	 * Counts captcha-level failures (140/100) since the last onEnter.
	 */
	protected int retryCount;
	/**
	 * The URL to poll next. It is seeded from an AuthPollInfo payload on entry and replaced by a
	 * reply's login-results URL or a redirect target.
	 */
	protected String currentURL;
	protected final int captchaSuccessCode = 50; // continue polling
	protected final int captchaFailureCode = 100; // continue polling

	public GCCaptchaPollingState(StateMachine owner)
	{
		super("GCCaptchaPollingState: ", owner);
	}

	@Override
	protected void continuePolling(String url)
	{
		super.continuePolling(url);
	}

	@Override
	public void onEnter()
	{
		// Get the poll URL
		if (getPayload() != null && getPayload() instanceof AuthPollInfo)
			currentURL = ((AuthPollInfo) getPayload()).getPollURL();

		// Continue with base class functionality
		super.onEnter();

		// Since we are already polling, no need to initiate polling.
		amIOnPollingActive = true;
		// Resetting on each entry gives every visit a fresh budget of captcha retries.
		retryCount = 0;
	}

	@Override
	public void onTimeout()
	{
		super.onTimeout();
		ConnectionLog.info(ownerName, baseName, "Captcha timeout");
		// A timeout ends captcha handling with failure 20002 instead of polling again.
		notifyCaptchaFailure(20002);
	}

	private void handleGisMessage(CaptchaMessage gisMessage)
	{
		ConnectionLog.info(ownerName, baseName, gisMessage.toString());

		// Add the GIS message into accumulator
		super.addLeafAccumulator(new LeafAccumulator("GISMessage", gisMessage.toString()));
		boolean bCaptchaSuccess = false;
		boolean bResumePollAuthState = false;

		int mesgType = gisMessage.getMessageType();
		int respCode = gisMessage.getResponseCode();
		int captchaMesgType = gisMessage.getCaptchaMessageType();
		int captchaRespCode = gisMessage.getCaptchaResponseCode();

		// The top-level type and code take priority. When they match, the captcha-level fields are
		// ignored and no delay is applied.
		if( (mesgType == 140) &&
				(respCode == 50 ||
						respCode == 100))
		{
			// Set the URL...
			if (gisMessage.getLoginResultsURL() != null)
				currentURL = gisMessage.getLoginResultsURL();

			// This path puts gisMessage on the success event, unlike the captcha-level success
			// path below.
			bResumePollAuthState = true;
		}
		else
		{
			switch (captchaMesgType)
			{
				case 140:
				{
					switch (captchaRespCode)
					{
						case 50:
						{
							bCaptchaSuccess = true;
							ConnectionLog.logDiagInfoEx(ownerName, baseName, "Captcha validation successful, will proceed with authentication polling.");
						}
						break;

						case 100:
						{
							retryCount ++;
							ConnectionLog.logDiagInfoEx(ownerName, baseName, "Captcha Failed. Retry Count = " + retryCount);
							// Example: after the 15th failure retryCount is 15 and polling
							// continues. The 16th failure makes it 16 and ends with 20003.
							if (retryCount > 15)
							{
								ConnectionLog.logDiagInfoEx(ownerName, "Max number of captcha attempts exceeded");
								super.notifyCaptchaFailure(20003);
								return;
							}
						}
						break;

						case 102:
						{
							ConnectionLog.error(ownerName,
									baseName,
									String.format("Capthca failed with response code: %d",
											captchaRespCode));
							super.notifyCaptchaFailure(17102);
							return;
						}

						case 255:
						{
							ConnectionLog.error(ownerName, baseName,
									String.format("Capthca failed with response code: %d",
											captchaRespCode));
							super.notifyCaptchaFailure(17255);
							return;
						}

						// Unknown codes are only logged. The message still gets the delay below
						// and another poll.
						default:
						{
							// any different response code...
							ConnectionLog.info(ownerName, baseName,
									String.format("captcha polling: got captchaResponseCode=%d",
											captchaRespCode));
						}
						break;
					}
				}
				break;

				default:
				{
					ConnectionLog.info(ownerName, baseName,
							String.format(
									"captcha polling: got captchaMessageType=%d captchaResponseCode=%d",
									captchaMesgType, captchaRespCode));
				}
				break;
			}

			// Handle the delay and the poll URL
			handleDelay(gisMessage.getDelay(), 4);
			if (gisMessage.getLoginResultsURL() != null)
				currentURL = gisMessage.getLoginResultsURL();
		}

		// Failures have already returned above. What remains is resume with the message, resume
		// without it, or poll currentURL again.
		if(bResumePollAuthState)
		{
			GCCaptchaSuccessEvt evt = new GCCaptchaSuccessEvt(currentURL);
			evt.setAccumulator(accumulator);
			evt.setGISMessage(gisMessage);
			super.postEvent(evt);
		}
		else if (bCaptchaSuccess)
		{
			GCCaptchaSuccessEvt evt = new GCCaptchaSuccessEvt(currentURL);
			evt.setAccumulator(accumulator);
			super.postEvent(evt);
		}
		else
			continuePolling(currentURL);
	}

	/**
	 * Processes HTTP body for server responses during Captcha polling.
	 *
	 * @param response - Received HTTPResponse.
	 */
	@Override
	protected void processHttpResponse(HttpResponse2 response)
	{
		String body = response.getResponseBody();
		ConnectionLog.info(ownerName, baseName, "AP/Gateway response: ",
				AppUtil.getLogFilteredString(body, 1));
		GisUtil util = new GisUtil(ownerName);
		CaptchaMessage message = util.getGCInfo(body);
		// A null message means the body had no GIS or captcha tags, so the reply is treated as a
		// redirect.
		if (message == null)
		{
			gisRedirectCount ++;
			// Tagless replies are tolerated while the count stays at 6 or below. The one that
			// brings it to 7 fails with 17502.
			if (gisRedirectCount > 6)
			{
				String info = "GIS failure, redirect count exceeded while polling for Captcha result!!!";
				ConnectionLog.logDiagInfo(ownerName, baseName, info);
				notifyCaptchaFailure(17502);
			}
			else
			{
				ConnectionLog.info(ownerName, baseName,
						"GIS/Captcha lookup tags not found, looking for redirect URL");
				// Looks like we don't have either the AP or the gateway
				// lookup tabs... So we must have been redirected again!!!
				String newUrl = util.getRedirectURL(response);
				if (StringUtil2.isNullOrEmpty(newUrl))
				{
					ConnectionLog.logDiagInfoEx(ownerName, baseName, "Protocol error, no redirect or metarefresh URL found");
					notifyCaptchaFailure(17302);
				}
				else
				{
					// The redirect target becomes the URL for all later polls, not just the next
					// one.
					currentURL = newUrl;
					continuePolling(currentURL);
				}
			}
		}
		else
		{
			handleGisMessage(message);
		}
	}

}
