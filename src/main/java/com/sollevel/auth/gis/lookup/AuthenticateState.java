/*
 * Runs one credential login against a GIS login URL as a state machine state. On entry it resets
 * its fields, checks the AuthenticateRequest payload, posts form-encoded credentials and then
 * follows the HTTP replies. Each 200 or 302 body is parsed into a GisMessage, and message types
 * 120, 140 and 100 go to handleGisResponse. That method posts a success or failure event, repeats
 * the login once on code 100, or polls a results URL on code 201; replies without GIS tags are
 * followed as redirects up to six times. Once the login post is under way, handleAuthFailure only
 * saves the code in pendingErrorCode for onTimeout to report, and the exited flag stops repeat
 * polling after onExit or onTimeout.
 */
package com.sollevel.auth.gis.lookup;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.flt2.model.Flt2AuthPayload;
import com.sollevel.auth.gc.model.GCPayload;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.model.AuthenticateRequest;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AppConstants;
import com.sollevel.util.AppUtil;
import com.sollevel.util.ElapsedTimer;
import com.sollevel.util.StringUtil2;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthenticateState extends GisBaseState {
    /**
     * Set true by handleAuthPending just before it starts polling a results URL; reset clears it
     * on each entry.
     */
    protected boolean pollResultReceived;
    /**
     * Results URL from the latest pending reply that carried one, reused when a later pending
     * reply has none; reset sets it to an empty string, which continuePolling treats as no URL.
     */
    protected String loginResultsUrl;
    /**
     * Counts replies without GIS tags since entry; the seventh one fails the login with 17502.
     */
    private int redirectCount;
    /**
     * Allows at most one repeat of the login after a code-100 reply; reset on each entry.
     */
    private AuthRetryTracker retryTimer = new AuthRetryTracker();
    /**
     * Set just before the login post; while true, handleAuthFailure saves codes instead of posting
     * them, and onTimeout asks for post-auth actions on its failure event.
     */
    private boolean waitingForStateTimeout = false;
    /**
     * -1 means no code is saved, in which case onTimeout reports 17504.
     */
    private int pendingErrorCode = -1;
    /**
     * Set by onExit and onTimeout; the poll callbacks check it so a failed poll is not repeated
     * once the state has been left.
     */
    private boolean exited;
    /**
     * Copied from the request in startLogin and passed to both HTTP clients this state builds, for
     * the login post and for every poll.
     */
    private String[] tlsProtocols;

    public AuthenticateState(StateMachine parent) {
        this("AuthenticateState: ", parent);
    }

    public AuthenticateState(String name, StateMachine parent) {
        super(name, parent);
    }

    /**
     * Returns the URL-encoded form body with Password first and UserName last, and records a
     * masked copy in the accumulator. A null or empty password or username logs an error and
     * returns an empty string, which the caller posts as is; the password is checked first, so
     * when both are empty only its error is logged. Example: username " bob " and password "a b"
     * give "Password=a+b&FNAME=0&button=Login&OriginatingServer=...&UserName=bob".
     */
    private String buildLoginPostData(String originatingServer, String username, String password) {
        StringBuilder postData = new StringBuilder();

        if (password == null || password.length() == 0) {
            ConnectionLog.error(ownerName, baseName, "Password is empty!!");
        } else if (username == null || username.length() == 0) {
            ConnectionLog.error(ownerName, baseName, "Username is empty!!");
        } else {
            // Only the username is trimmed; the password is encoded exactly as given.
            String encodedUserName = URLEncoder.encode(username.trim());
            String encodedPassword = URLEncoder.encode(password);

            // note that password is at the beginning of this string.
            postData.append("Password=")
                    .append(encodedPassword)
                    .append("&FNAME=0")
                    .append("&button=Login")
                    .append("&OriginatingServer=")
                    .append(URLEncoder.encode(originatingServer))
                    .append("&UserName=")
                    .append(encodedUserName);

            // Now create a version of the post data with the encoded password masked out
            // Create a string with an appropriate number of asterisks to mask out the password
            String maskedPassword =  (password.length() > 10) ? "****" : "***";
            // The masked body is recorded with the username turned back to plain text by
            // addMaskedPostData.
            addMaskedPostData(username, encodedUserName, postData.toString().replace(encodedPassword,maskedPassword ));

        }

        return postData.toString();
    }

    /**
     * Checks the request in a fixed order before posting: payload type (17001), dynamic password
     * without a valid client id (23011), empty login URL (17300), and a non-https URL when
     * insecure login is not allowed (17503). handleGisResponse also calls it for the single
     * code-100 retry. On that path waitingForStateTimeout is already true, so these failures are
     * saved rather than posted.
     */
    private void startLogin() {
        boolean usesDynamicPassword;

        if(getPayload() == null || !(getPayload() instanceof AuthenticateRequest)) {
            ConnectionLog.error(ownerName, baseName, "GIS failure, unexpected information during authentication.");
            handleAuthFailure(17001);
        } else {
            AuthenticateRequest authRequest = (AuthenticateRequest) getPayload();
            usesDynamicPassword = authRequest.hasDynPassword();
            // a dynamic password needs a valid dialer id
            if(usesDynamicPassword && ApplicationPrefs.getInstance(appContext).getValidClientId() == null) {
                ConnectionLog.error(ownerName, baseName, "Network can do dynamic password, but client has invalid dialer id");
                handleAuthFailure(23011);
                return;
            }

            // check first that loginUrl is not null/empty
            if (StringUtil2.isNullOrEmpty(authRequest.getLoginURL())) {
                ConnectionLog.logDiagInfoEx(ownerName, baseName, "LoginUrl is null/empty, so aborting login attempt");
                super.addLeafAccumulator(new LeafAccumulator("LoginURL", "empty"));
                handleAuthFailure(17300);
                return;
            }

            // The trimmed URL is used for both the scheme check and the post, so surrounding
            // spaces neither hide an https prefix nor reach the HTTP client.
            String loginUrl = authRequest.getLoginURL().trim();

            tlsProtocols = authRequest.getTLSProtocols();

            // check if the protocol is https.
            // A non-https login url is only used if insecure login is allowed.
            boolean isHttps = loginUrl.toLowerCase(Locale.US).startsWith("https://");
            boolean allowInSecureAccess = authRequest.getAllowedInSecureLogin();

            if (!isHttps && !allowInSecureAccess) {
                ConnectionLog.logDiagInfoEx(ownerName, baseName, "Non-https protocol being used, aborting login attempt");
                handleAuthFailure(17503);
                return;
            }

            String userName = authRequest.getUsername();
            String password = authRequest.getPassword();
            String originatingServer = authRequest.getOriginatingServer();

            // Whether a code-100 reply may repeat the login is read from the request on every run,
            // including the retry.
            retryTimer.setRetryEnabled(authRequest.getAuthRetry());

            ConnectionLog.info(ownerName, baseName, "Logging in with NAI = ", AppUtil.obfuscateUsername(userName, 2, true, appContext));

            // from now on failures are saved and reported when the state times out
            waitingForStateTimeout = true;

            sendLoginRequest(originatingServer, loginUrl, userName, password, authRequest.hasDynPassword());
            // Starts the stopwatch only on the first attempt; on the retry attemptCount is already
            // 1, so the timer is left alone.
            retryTimer.startTimer();
        }
    }

    /**
     * Decides whether a code-100 reply may repeat the login. This is allowed only when retry is
     * enabled, no retry has happened yet and the stopwatch shows no more than 3 seconds since the
     * first post.
     */
    private class AuthRetryTracker {
        int attemptCount;
        ElapsedTimer stopwatch = new ElapsedTimer();

        private boolean retryEnabled = true;

        void startTimer() {
            if (attemptCount < 1)
                stopwatch.start();
        }

        void setRetryEnabled(boolean enabled) {
            retryEnabled = enabled;
        }

        /**
         * Once retry is enabled, the first call uses up the single attempt: attemptCount becomes 1
         * even when too much time has passed, so every later call returns false at once. Example:
         * a failure 2 s after the first post gives true, a failure at 5 s gives false, and any
         * call after either gives false.
         */
        boolean shouldRetry ( ) {

            boolean shouldRetry = true;
            if (!retryEnabled || attemptCount >= 1)
                return false;

            stopwatch.stop();
            // if we have retried once do not retry.
            if (++attemptCount == 1) {
                // if it is already more than 3 seconds since we started trying, lets not retry
                long elapsedTime = stopwatch.getElapsedTimeSecs();
                if (elapsedTime > 3)
                    shouldRetry = false;
            } else
                shouldRetry = false;

            return shouldRetry;
        }

        /**
         * Called from the outer reset on each entry; the new ElapsedTimer replaces the old one, so
         * no earlier start carries over into this login.
         */
        public void reset() {
            attemptCount = 0;
            stopwatch = null;
            stopwatch = new ElapsedTimer();
        }
    }
    /**
     * Maps a GIS response code to an outcome. 50 posts success, 201 goes to polling, and 100
     * either retries or posts a failure directly. Every other code goes through handleAuthFailure,
     * which may defer it until the timeout.
     */
    private void handleGisResponse(GisMessage gisMessage) {
        boolean hasDynamicPassword = false;


        int responseCode = gisMessage.getResponseCode();

        switch (responseCode) {
            case 0:
                logLoginEnd("GIS login failed. Unexpected responseCode:0");
                handleAuthFailure(17304);
                break;
            case 50:
                logLoginEnd("Login Success");
                notifyAuthSuccess(gisMessage);
                break;
            case 102:
                logLoginEnd("GIS login failed. Error Code: 102. Error Desc: Authentication server error/timeout.");
                handleAuthFailure(17102);
                break;
            case 100:
                logLoginEnd("GIS Login Failed. Error Desc: Invalid credentials.");
                // The retry runs all of startLogin again, checks and a new post included.
                // redirectCount is not reset, so redirects from both attempts count toward the
                // limit of six.
                if (retryTimer.shouldRetry()) {
                    ConnectionLog.info(ownerName, baseName, "authentication failed within 3 seconds, retrying..");
                    super.addLeafAccumulator(new LeafAccumulator("DiagMessage", "authentication failed within 3 seconds, retrying authentication"));
                    startLogin();
                } else {
                    // The dynamic-password flag is read from whichever of the three payload types
                    // this state holds; with any other payload it stays false and 17100 is
                    // reported.
                    if(getPayload() instanceof AuthenticateRequest) {
                        AuthenticateRequest authRequest = (AuthenticateRequest) getPayload();
                        hasDynamicPassword = authRequest.hasDynPassword();
                    }
                    else if(getPayload() instanceof GCPayload) {
                        hasDynamicPassword = ((GCPayload)getPayload()).hasDynPassword();
                    }
                    else if(getPayload() instanceof Flt2AuthPayload) {
                        hasDynamicPassword = ((Flt2AuthPayload)getPayload()).hasDynPassword();
                    }
                    // Posted directly rather than through handleAuthFailure, so it is never
                    // deferred to the timeout, and true sets setPerformPostAuthAmIOn on the event.
                    notifyAuthFailure(hasDynamicPassword ? 17505 : 17100, true);
                }
                break;
            case 105:
                logLoginEnd("GIS login failed. Error Code: 105. Error Desc: Network Administrator Error: No authentication server enabled.");
                handleAuthFailure(17105);
                break;
            case 201: // auth is pending
                handleAuthPending(gisMessage);
                break;
            case 255:
                logLoginEnd("gis gateway error");
                handleAuthFailure(17255);
                break;
            // Any code not listed, negative ones included, is reported as 17001.
            default:
                ConnectionLog.logDiagInfoEx(ownerName, baseName, "unknown response code", responseCode);
                handleAuthFailure(17001);
                break;
        }

    }

    private void logLoginEnd(String logMsg) {
        ConnectionLog.logDiagInfoEx(ownerName, baseName, logMsg);
        ConnectionLog.logDiagInfoEx(ownerName, baseName, "***************************** LOGIN END *****************************\n");
    }

    /**
     * Records the login URL, builds the body and sends it with request type 1 and that body,
     * whereas polling uses type 0 and no body. Replies with 200 or 302 go to processHttpResponse.
     * Other HTTP statuses and client errors end in a failure code.
     */
    private void sendLoginRequest(String originatingServer,
                                  String loginURL,
                                  String userName,
                                  String password,
                                  boolean usesDynamicPassword) {
        super.addLeafAccumulator(new LeafAccumulator("LoginURL", loginURL));
        final String postData = buildLoginPostData(originatingServer, userName, password);

        // for beta customers with a dynamic password, log the post data
        // with the password masked out
            if(usesDynamicPassword && ConfigManager.getInstance(appContext).isBetaCustomer()) {
                String loggedPostData = (password == null || password.length() == 0)
                        ? postData : postData.replace(URLEncoder.encode(password), "***");
                ConnectionLog.info(ownerName, baseName, "Login PostData: ", loggedPostData);
            }

            HttpClientFactory clientFactory = new HttpClientFactory();
            OMHttpClient client = clientFactory.getApacheInstance(AppConstants.appName, tlsProtocols);

            // don't set timeouts
            client.setConnectTimeout(0);
            client.setReadTimeout(0);

            client.sendHttpRequest(loginURL, 1, postData, new ResponseHandler() {
                @Override
                public void onError(HttpResponse2 httpResponse) {
                    int responseCode = httpResponse.getResponseCode();
                    ConnectionLog.error(ownerName, baseName, String.format("Http error. Code = %d", responseCode));
                    addGisResponseDataToLoginInfoAccumulator("auth", httpResponse);
                    addErrorTrace(String.valueOf(responseCode), httpResponse.getThrowable().getMessage());
                    // http client errors are less than zero, http response codes are greater than 0
                    switch (responseCode) {
                        case -3:
                            handleAuthFailure(17506);
                            break;
                        // Unlike the other cases this bypasses handleAuthFailure, so 23420 is
                        // posted even while waitingForStateTimeout is set, and no post-auth
                        // actions are requested.
                        case -4:
                            notifyAuthFailure(23420, false);
                            break;
                        default:
                            handleAuthFailure(17507); // generic error
                            break;
                    }
                }

                @Override
                public void onSuccess(HttpResponse2 httpResponse) {
                    int responseCode = httpResponse.getResponseCode();
                    ConnectionLog.info(ownerName, baseName, "HTTP code returned(post user data): ", responseCode);
                    addGisResponseDataToLoginInfoAccumulator("auth", httpResponse);
                    switch (responseCode) {
                        // Both statuses are parsed; a 302 without GIS tags is followed through
                        // getRedirectURL in processHttpResponse.
                        case 200:
                        case 302:
                            processHttpResponse(httpResponse);
                            break;
                        default:
                            ConnectionLog.error(ownerName, baseName, String.format("GIS failure: HTTP code = %d", responseCode));
                            addErrorTrace(String.valueOf(httpResponse.getResponseCode()), httpResponse.getResponseBody());
                            handleAuthFailure(17507);
                            break;
                    }

                }
            });
    }

    /**
     * Handles a pending authentication: waits for the given delay and then polls for the result.
     *
     * @param gisMessage the auth pending GIS message
     */
    private void handleAuthPending(GisMessage gisMessage) {

        // The delay is in seconds and only positive values sleep, blocking the calling thread,
        // e.g. 5 gives 5000 ms. An interrupt cuts the wait short and is only logged, and polling
        // still goes ahead.
        int sleepSeconds = gisMessage.getDelay();
        if (sleepSeconds > 0) {
            ConnectionLog.info(ownerName, baseName, "auth pending sleep value:", sleepSeconds);
            long sleepTimeInMillis = sleepSeconds * 1000;
            try {
                Thread.sleep(sleepTimeInMillis);
            } catch (InterruptedException e) {
                ConnectionLog.logDiagInfoEx(ownerName, baseName, "processAuthResponse Auth pending sleep interrupted");
            }
        }

        // A URL in this reply replaces any earlier one, so later pending replies without a URL
        // poll this one again.
        if (gisMessage.getLoginResultsURL() != null) {
            ConnectionLog.logDiagInfoEx(ownerName, baseName, "processAuthResponse: Auth poll reply");
            loginResultsUrl = gisMessage.getLoginResultsURL();
            pollResultReceived = true;
            continuePolling(loginResultsUrl);
        } else {
            // After reset this field holds an empty string rather than null. This branch is
            // therefore taken even before any URL has arrived, and continuePolling then reports
            // 17301 through handleAuthFailure.
            if (loginResultsUrl != null) {
                ConnectionLog.logDiagInfoEx(ownerName, baseName, "processAuthResponse: LoginResultsURL is null using URL from first Captcha poll for GIS Authentication result.");
                pollResultReceived = true;
                continuePolling(loginResultsUrl);
            } else {
                ConnectionLog.logDiagInfoEx(ownerName, baseName, "processAuthResponse: LoginResultsURL not found");
                // wait for the state timeout and report the saved error code then
                ConnectionLog.info(ownerName, baseName, "Waiting for state timeout");
                waitingForStateTimeout = true;
                pendingErrorCode = 17301;
            }
        }
    }

    /**
     * Turns the encoded username in the masked body back into plain text and records the result as
     * PostData. Pattern.quote and Matcher.quoteReplacement make characters such as '+', '.' or '$'
     * match and copy literally, e.g. "a+b" is restored to "a b". Every occurrence is replaced, not
     * only the UserName field. Any exception is logged and no entry is added.
     */
    private void addMaskedPostData(String username, String encodedUserName, String postData) {
        try {
            // put the plain username back in place of its encoded form
              String toBeReplaced = Pattern.quote(encodedUserName);
            String replacement = Matcher.quoteReplacement(username);

            String actualResult  =  postData.replaceAll(toBeReplaced, replacement);
            super.addLeafAccumulator(new LeafAccumulator("PostData",actualResult));

        } catch (Exception e) {
            ConnectionLog.error(ownerName, baseName, e.getMessage());
        }
    }

    private void handleAuthNotification(GisMessage gisMessage) {
        ConnectionLog.info(ownerName, baseName, "processing auth notification");
        handleGisResponse(gisMessage);
    }

    private void handleAuthPolling(GisMessage gisMessage) {
        ConnectionLog.info(ownerName, baseName, "processing auth polling");
        handleGisResponse(gisMessage);
    }

    /**
     * Type 100 after the credentials are posted is logged and recorded as a DiagMessage, then
     * handled by response code just like types 120 and 140.
     */
    private void handleUnexpectedMessage(GisMessage gisMessage) {
        String str = String.format("Unexpected GIS messageType:%d responseCode:%d after posting credentials",
                                      gisMessage.getMessageType(),
                                      gisMessage.getResponseCode());
        ConnectionLog.info(ownerName, baseName, str);
        super.addLeafAccumulator(new LeafAccumulator("DiagMessage", str));
        handleGisResponse(gisMessage);
    }

    /**
     * Every poll, redirect and results URL passes through here. An empty URL fails with 17301;
     * otherwise the URL is recorded as AuthPollURL, one entry per attempt, and fetched with
     * postHttpRequest.
     */
    protected void continuePolling(String url) {
        if (StringUtil2.isNullOrEmpty(url)) {
            ConnectionLog.logDiagInfoEx(ownerName, baseName, "Error!!! No polling url.");
            handleAuthFailure(17301);
            return;
        }
        ConnectionLog.logDiagInfoEx(ownerName, baseName, "Polling url: ", url);
        super.addLeafAccumulator(new LeafAccumulator("AuthPollURL", url));

        postHttpRequest(url, AppConstants.appName);
    }

    // while waiting for the state timeout, keep the error code for later; otherwise report it now
    protected void handleAuthFailure(int errorCode) {
        // Deferral applies only after the login post is under way, so the first run of the
        // startLogin checks fails at once. Each later failure overwrites the saved code, so the
        // last one before the timeout is reported.
        if (waitingForStateTimeout) {
            ConnectionLog.info(ownerName, baseName, "Will wait for state timeout. Saving ", errorCode, " and waiting for timeout");
            // save it for later
            pendingErrorCode = errorCode;

        }
        else {
            notifyAuthFailure(errorCode, false);
        }
    }

    /**
     * Records the code with result "0", then posts an AuthFailureEvt carrying this state's
     * accumulator; doPostGisActions becomes the event's setPerformPostAuthAmIOn flag.
     */
    protected void notifyAuthFailure(int errorCode, boolean doPostGisActions) {
        ConnectionLog.info(ownerName, baseName, "Notifying authFailure with ", errorCode);
        addAuthenticationResult(errorCode, "0");
        AuthFailureEvt authFail = new AuthFailureEvt(errorCode);
        authFail.setPerformPostAuthAmIOn(doPostGisActions);
        authFail.setAccumulator(this.accumulator);
        super.postEvent(authFail);
    }

    /**
     * Success is always recorded as code 17050 with result "1"; the event carries the message's
     * logoff URL and its redirection URL.
     */
    protected void notifyAuthSuccess(GisMessage gisMessage) {
        String logoffURL = gisMessage.getLogoffURL();
        String capture = gisMessage.getRedirectionURL();

        addAuthenticationResult(17050,"1");
        AuthSuccessEvt authSucceeded = new AuthSuccessEvt(logoffURL, 17050, capture);
        authSucceeded.setAccumulator(this.accumulator);
        super.postEvent(authSucceeded);
    }

    /**
     * Fields are reset before startLogin, so the retry count, redirect count, saved code and
     * exited flag from an earlier visit do not carry into this login.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        reset();
        startLogin();
    }

    @Override
    public void onExit() {
        // Only marks the state as left; the poll callbacks read the flag to stop repeating.
        super.onExit();
        exited = true;
    }

    /**
     * On state timeout, notify auth failure with the saved error code or a timeout error.
     */
    @Override
    public void onTimeout() {
        super.onTimeout();
        ConnectionLog.error(ownerName, baseName, "GIS authentication timeout occurred!");
        ConnectionLog.info(ownerName, baseName, "Waiting for timeout after Auth error = ", waitingForStateTimeout, ", ErrorCode = ", pendingErrorCode);
        // if waitingForStateTimeout, either use the pending error code, or notify a generic timeout error.
        notifyAuthFailure(waitingForStateTimeout && pendingErrorCode != -1 ? pendingErrorCode : 17504, waitingForStateTimeout);
        // Marked exited so that a poll failure arriving later does not start another poll.
        exited = true;
    }

    /**
     * Fetches a poll or redirect URL with request type 0 and no body, without the zero timeouts
     * the login post sets. Replies with 200 or 302 are parsed again by processHttpResponse, so
     * polling goes on until a GIS message or a failure ends it.
     */
    protected void postHttpRequest(final String url, String appName) {
        ConnectionLog.logDiagInfoEx(ownerName, baseName, String.format("Performing HTTP request to %s", url));

        HttpClientFactory clientFactory = new HttpClientFactory();
        OMHttpClient client = clientFactory.getApacheInstance(appName, tlsProtocols);

        client.sendHttpRequest(url, 0, null, new ResponseHandler() {
            @Override
            public void onError(HttpResponse2 httpResponse) {
                int responseCode = httpResponse.getResponseCode();
                ConnectionLog.error(ownerName, baseName, String.format("Http error. Code = %d", responseCode));
                addGisResponseDataToLoginInfoAccumulator("authpoll", httpResponse);
                addErrorTrace(String.valueOf(responseCode), httpResponse.getThrowable().getMessage());
                switch(responseCode) { // http client errors are less than zero, http response codes are greater than 0
                    case -3:
                    case -2:
                    // Keeps retrying these codes without limit until the state exits or times out.
                    // Retries poll the same url that failed.
                    case -1:
                        // keep polling on -1, -2, -3 http codes
                        if (!exited) {
                            handleDelay(4, 4);
                            ConnectionLog.info(ownerName, baseName, "Continuing polling");
                            continuePolling(url);
                        }
                        break;
                    // During polling -4 is deferred through handleAuthFailure, unlike after the
                    // login post, where it is posted at once.
                    case -4:
                        handleAuthFailure(23420);
                        break;
                    default:
                        handleAuthFailure(17001);
                        break;
                }
            }

            @Override
            public void onSuccess(HttpResponse2 httpResponse) {
                int responseCode = httpResponse.getResponseCode();
                ConnectionLog.info(ownerName, baseName, "HTTP code returned(continue auth polling): ", responseCode);
                addGisResponseDataToLoginInfoAccumulator("authpoll", httpResponse);
                switch (responseCode) {
                    case 200:
                    case 302:
                        processHttpResponse(httpResponse);
                        break;
                    default:
                        ConnectionLog.error(ownerName, baseName, String.format("GIS failure: HTTP code = %d", responseCode));
                        addErrorTrace(String.valueOf(httpResponse.getResponseCode()), httpResponse.getResponseBody());
                        // A negative code here fails with 17001. Any other status, such as 404 or
                        // 500, is polled again on the same URL without limit until the state
                        // exits.
                        if (responseCode < 0) {
                            handleAuthFailure(17001);
                        } else {
                            if (!exited) {
                                handleDelay(4, 4);
                                ConnectionLog.info(ownerName, baseName, "continuing polling");
                                continuePolling(url);
                            }
                        }
                        break;
                }

            }
        });
    }

    /**
     * Records the whole message, then dispatches on its type. Types 120, 140 and 100 all end in
     * handleGisResponse; any other type is traced as a GIS error and fails with 17001.
     */
    protected void processGISInfo(GisMessage gisMessage) {
        int messageType, responseCode;
        super.addLeafAccumulator(new LeafAccumulator("GISMessage", gisMessage.toString()));
        ConnectionLog.info(ownerName, baseName, "received: ", gisMessage.toString());

        messageType = gisMessage.getMessageType();
        responseCode = gisMessage.getResponseCode();
        ConnectionLog.info(ownerName, baseName, String.format("got GIS response code: %d", responseCode));

        switch (messageType) {
            case 120:
                handleAuthNotification(gisMessage);
                break;
            case 140:
                handleAuthPolling(gisMessage);
                break;
            case 100:
                handleUnexpectedMessage(gisMessage);
                break;
            default:
                String msg = String.format("Unknown GIS messageType:%d responseCode:%d", messageType, responseCode);
                addErrorTrace("GIS Error", msg);
                logLoginEnd(String.format("GIS login failed, unhandled messageType:%d responseCode:%d", messageType, responseCode));
                handleAuthFailure(17001);
                break;
        }

    }

    /**
     * Shared by the login post and every poll. The body is parsed with GisUtil, and when it holds
     * no GIS message a redirect or meta refresh URL from the response is followed and counted.
     */
    protected void processHttpResponse(HttpResponse2 httpResponse) {
        // check AP/Gateway response after posting user credentials
        String getGisInfoHttpData = httpResponse.getResponseBody();

        GisUtil gisUtil;
        GisMessage gisMessage;

        ConnectionLog.info(ownerName, baseName, "AP/Gateway response: ", AppUtil.getLogFilteredString(getGisInfoHttpData, 1));

        gisUtil = new GisUtil(ownerName);
        gisMessage = gisUtil.getGISInfo(getGisInfoHttpData);

        if (gisMessage == null) {
            // no GIS tags, try to get a redirect or meta refresh
            addLoginPollTrace(httpResponse, getGisInfoHttpData, redirectCount);
            redirectCount++;
            // Example: the first six replies without tags raise the count from 1 to 6 and are
            // followed; the seventh makes it 7 and fails with 17502.
            if (redirectCount > 6) {
                ConnectionLog.logDiagInfo(ownerName, baseName, "GIS failure, redirect count exceeded after posting user data!!!");
                handleAuthFailure(17502);
            } else {
                ConnectionLog.error(ownerName, "GIS protocol error. GIS tags not found after posting credentials, will look for redirect/metarefresh");
                String refreshURL = gisUtil.getRedirectURL(httpResponse);
                if (StringUtil2.isNullOrEmpty(refreshURL)) {
                    ConnectionLog.info(ownerName, baseName,"Protocol error, no redirect/metarefresh URL found after posting user data");
                    handleAuthFailure(17001);
                } else {
                    ConnectionLog.info(ownerName, baseName, "got redirect URL: " + refreshURL);
                    continuePolling(refreshURL);
                }
            }
        } else { // otherwise process login gis tag
            processGISInfo(gisMessage);
        }
    }

    /**
     * Returns the tracking fields to their starting values before each login; the code-100 retry
     * does not call it, so those values carry over into the second attempt.
     */
    protected  void reset() {
        retryTimer.reset();
        redirectCount = 0;
        loginResultsUrl= "";
        pollResultReceived = false;
        waitingForStateTimeout = false;
        pendingErrorCode = -1;
        exited = false;
    }

}
