package com.sollevel.auth.gis.lookup;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.model.AuthPollInfo;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppConstants;
import com.sollevel.util.StringUtil2;

/**
 * Base state for captcha-style polling. Subclasses get every 200 or 302 poll response in
 * processHttpResponse() and call continuePolling() to poll again. Any other outcome ends polling
 * with a CaptchaFailureEvt.
 */
public abstract class CaptchaPollingState extends GisBaseState
{

    /**
     * Counts captcha requests handed to the HTTP client. Cleared on onEnter() and by
     * resetCaptchaPollCounter(), never by the amIOn path.
     */
    private int captchaPollCount;

    /**
     * used to check if amIOn is due at any given point in this state's life
     */
    private long startTime;

    /**
     * AmIOn check is executed periodically until the check returns a positive value. Its value comes
     * from AuthPollInfo object at onEnter().
     */
    private AmIOnEntry amIOnEntry;
    /**
     * Counter for the number of times amIOn is polled. This count is used to see if amIOn is to be
     * executed again at a given time or not.
     */
    private int amIOnPollCount = 0;
    /**
     * If this flag is set, amIOn polling will occur periodically.
     */
    protected boolean amIOnPollingActive = false;
    /**
     * This counter provides the number of times GIS redirects to other URLs so far. This is used to
     * track the behavior of GIS
     */
    protected int gisRedirectCount = 0;

    public CaptchaPollingState(String name,StateMachine owner) {
        super(name, owner);
    }
    
    /**
     * resets captchaPollCount, gisRedirectCount, amIOnPollingActive and amIOnPollCount, and sets
     * startTime to the current time.
     */
    private void reset(){
        captchaPollCount  = 0;
        gisRedirectCount  = 0;
        amIOnPollingActive = false;
        amIOnPollCount = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * Set Authentication Result and send AuthSuccessEvt event.
     *
     * @param code_extended  this code is set as the connection status code
     */
    private void sleepSeconds(int code_extended){
        // Status "1" marks success; notifyCaptchaFailure() writes "0" for the same field.
        ConnectionLog.i(ownerName, new Object[]{"Auth success with ", code_extended});
        super.addAuthenticationResult(code_extended,"1");

        //Create AuthSuccessEvt
        AuthSuccessEvt authSuccessEvt = new AuthSuccessEvt(null,code_extended,null);
        authSuccessEvt.setAccumulator(accumulator);
        //Send AuthSuccessEvt
        super.postEvent(authSuccessEvt);
    }

    /**
     * Blocks the calling thread for 4 seconds, then polls the captcha URL directly. The amIOn
     * due-check is skipped here, so one amIOn attempt is always followed by a captcha poll.
     */
    private void pollAfterDelay(final String pollUrl) {
        // do the sleep before calling poll
        handleDelay(4);
        //now poll with the captcha url
        pollCaptchaUrl(pollUrl);
    }

    /**
     * Any result other than a body containing the expected text returns to captcha polling after a
     * 4 second wait. That includes empty results and errors.
     */
    private void pollAmIOn(final String pollUrl) {
        ConnectionLog.i(ownerName, new Object[]{"Checking AmIOn"});

        handleDelay(4);

        HttpClientFactory httpFactory = new HttpClientFactory();
        OMHttpClient apacheInstance = httpFactory.getApacheInstance(amIOnEntry.getUserAgent());

        apacheInstance.sendHttpRequest(amIOnEntry.getUrl(), 0, null, new ResponseHandler()
        {
            public void onSuccess(HttpResponse2 response)
            {
                // got an HTTP response and possibly the correct results
                if (StringUtil2.isNullOrEmpty(amIOnEntry.getResponse()) ||
                        StringUtil2.isNullOrEmpty(response.getResponseBody()))
                {
                    ConnectionLog.i(ownerName, new Object[]{"Periodic amIOn has not provided proper results. Continuing polling"});
                    pollAfterDelay(pollUrl); // return to polling
                    return;
                }
                if (response.getResponseBody().contains(amIOnEntry.getResponse()))
                {
                    // positive auth from polling amIOn url
                    ConnectionLog.i(ownerName, new Object[]{"Periodic AmIOn successful! Aborting auth"});
                    // Extended form of 20004 is 920004.
                    sleepSeconds(toExtendedCode(20004));
                }
                else
                {
                    // not a positive auth from polling amIOn url
                    ConnectionLog.i(ownerName, new Object[]{"Periodic amIOn has not provided proper results. Continuing polling"});
                    pollAfterDelay(pollUrl); // return to polling
                }
            }

            public void onError(HttpResponse2 response)
            {
                // the URL failed
                ConnectionLog.i(ownerName, new Object[]{"Periodic amIOn has not provided proper results. Continuing polling"});
                pollAfterDelay(pollUrl); // return to polling
            }
        });
    }

    /**
     * Checks if amIOn is due or not. Compares the minutes elapsed since startTime to the amIOnPollCount
     * @return  true if amIOn is due
     */
    private boolean isAmIOnDue () {
        // Whole minutes since onEnter() must exceed the number of checks already run. For example,
        // 150000 ms is 2 minutes: with amIOnPollCount 1 a check is due, and after it runs the next
        // one waits until minute 3. If polling is switched on late, for instance at minute 5 with
        // a count of 0, the next 5 polls are all amIOn checks.
        boolean interval_expired = (int) ((System.currentTimeMillis() - startTime) / 60000L) > amIOnPollCount;

        // A null amIOnEntry or inactive polling means the check is never due, whatever the elapsed
        // time.
        return (amIOnEntry != null) && amIOnPollingActive && interval_expired;
    }

    /**
     * Creates {@link HttpClientFactory} instance and sends the Captcha URL. The response is handed to
     * processHttpResponse() or reported as a captcha failure.
     *
     * @param captchaUrl, the challenge URL used during Captcha url
     */
    private void pollCaptchaUrl(final String captchaUrl)
    {
        // No request is sent and captchaPollCount is not incremented; polling ends with 17303.
        if(StringUtil2.isNullOrEmpty(captchaUrl))
        {
            ConnectionLog.logDiagInfoEx(ownerName, "Error!!! No captcha polling url");
            notifyCaptchaFailure(17303);
        }
        else
        {
            ConnectionLog.logDiagInfoEx(ownerName, "Captcha polling url: ",captchaUrl);
            String  grCount = String.valueOf(gisRedirectCount);
            super.addLeafAccumulator(new LeafAccumulator("GISRedirectCount",grCount));
            super.addLeafAccumulator(new LeafAccumulator("CapthcaPollURL", captchaUrl));

            HttpClientFactory httpFactory = new HttpClientFactory();
            // Captcha polls use the app name as user agent, while amIOn uses the entry's own user
            // agent.
            OMHttpClient apacheInstance = httpFactory.getApacheInstance(AppConstants.appName);

            apacheInstance.sendHttpRequest(captchaUrl,0, null, new ResponseHandler()
            {
                @Override
                public void onSuccess(HttpResponse2 response) {
                    int responseCode = response.getResponseCode();
                    ConnectionLog.i(ownerName, new Object[]{"HTTP code returned(captcha polling): ", responseCode});

                    switch (responseCode)
                    {
                        case 200:
                        case 302:
                        {
                            processHttpResponse(response);
                            break;
                        }

                        default:
                        {
                            ConnectionLog.e(ownerName, String.format("GIS failure: HTTP code = %d", responseCode));
                            addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
                            // Codes 400 to 600 inclusive map to 17510. Every other unexpected
                            // code, such as 201 or 301, maps to 17001.
                            if (responseCode >= 400 && responseCode <= 600){
                                notifyCaptchaFailure(17510);
                            }else{
                                notifyCaptchaFailure(17001);
                            }
                        }
                    }
                }


                @Override
                public void onError(HttpResponse2 response) {
                    int responseCode = response.getResponseCode();
                    ConnectionLog.e(ownerName, String.format("Captcha polling error: URL=%s HttpStatusCode=%d", captchaUrl, responseCode));
                    addErrorTrace(String.valueOf(response.getResponseCode()),response.getThrowable().getMessage());

                    int errorCode = 0;
                    switch (responseCode) {
                        // Client error -4 gets its own failure code; every other error code maps
                        // to 17402.
                        case -4:
                            errorCode = 23420;

                            break;

                        default:
                            errorCode = 17402;
                            break;
                    }
                    notifyCaptchaFailure(errorCode);
                }
            });

            // Counted once the request has been handed off, whatever its outcome.
            captchaPollCount++;

            ConnectionLog.i(ownerName, new Object[] { String.format("Captcha polling URL=%s PollCount=%d", captchaUrl, captchaPollCount) });
        }
    }

    /**
     * Polling state can continuously poll for multiple URLs until a decision on success or error is
     * reached. If an amIOn check is due, it is run instead of the captcha poll.
     * @param pollURL
     */
    protected void continuePolling(final String pollURL) {
        // intercept the polling. if amIOn is due to be run at this point, then execute the method.
        // otherwise run the poll captcha url
        if(isAmIOnDue()) {
            // Incremented before the check runs, so isAmIOnDue() stays false until another minute
            // has elapsed.
            amIOnPollCount++;
            // run amIOn check
            pollAmIOn(pollURL);
        } else {
            pollCaptchaUrl(pollURL);
        }
    }

    /**
     * override this method based on the handling for each captcha based protocol.
     *
     * @param response - HttpClientResponse object that contains the code as well as response data(if any)
     */
    protected abstract void processHttpResponse(final HttpResponse2 response);
    
    /**
     * get the captcha poll count
     */
    protected final int getCaptchaPollCount() {
        return captchaPollCount;
    }
	
	/**
	 * Records the code with status "0", then posts the failure event carrying the same
	 * accumulator.
	 */
	protected void notifyCaptchaFailure(int code)
	{
		addAuthenticationResult(code, "0");
        CaptchaFailureEvt captchaFailureEvt = new CaptchaFailureEvt(code);
        captchaFailureEvt.setAccumulator(accumulator);
		super.postEvent(captchaFailureEvt);
	}

    @Override
    public void onEnter() {
        super.onEnter();

        // Must run before startPolling() so the amIOn minute timer starts at entry and old
        // counters do not carry over.
        reset();
        // The payload must be a non-null AuthPollInfo, or entry fails before any poll is sent.
        AuthPollInfo authPollInfo = (AuthPollInfo) super.getPayload();
        amIOnEntry = authPollInfo.getAmIOnEntry();

        startPolling(authPollInfo);
    }

    /**
     * Only the captcha counter is cleared; the redirect count, amIOn count and start time are
     * kept.
     */
    public void resetCaptchaPollCounter() {
        captchaPollCount = 0;
    }

    protected void startPolling(AuthPollInfo authPollInfo) {
        continuePolling(authPollInfo.getPollURL());
    }
}
