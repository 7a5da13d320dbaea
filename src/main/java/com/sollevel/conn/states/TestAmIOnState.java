/*
 * Runs a connectivity check for one state of the connection state machine. On entry it reads the
 * network and a list of test URLs from the payload. It then sends asynchronous HTTP GETs, rotating
 * through those URLs and retrying with timeouts taken from policy. Each reply comes back through
 * TestAmIOnCallback and is acted on only while the connection manager still holds this state as
 * current. A 200 whose body contains the entry's configured response posts a WifiConnectedEvent,
 * whose code may be replaced using nearby login history. Other replies post a pre-auth or
 * walled-garden event, and retries that run out post an AmIOnFailureEvent.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.Network;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.ErrorDetail;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.database.LoginHistoryDatabaseManager;
import com.sollevel.conn.database.dao.LoginHistoryDao;
import com.sollevel.conn.database.history.LoginHistory;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.result.AmIOnResponse;
import com.sollevel.conn.result.AmIOnUrlResult;
import com.sollevel.conn.status.ConnectionCodes;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ConnectionRecord;
import com.sollevel.history.RecentConnectionHelper;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseListener;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.network.NetworkService;
import com.sollevel.osplugin.location.LocationUtils;
import com.sollevel.policy.AutoRedirectPolicy;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.policy.TimeoutPolicy;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppConstants;
import com.sollevel.util.StringUtil2;

import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;

import javax.net.SocketFactory;

/**
 * state that tries to contact the sniff server
 */
public class TestAmIOnState extends BaseConnectionState2
{
    /**
     * Test entries from the payload, set on each entry into the state and used in turn by
     * startNextTest.
     */
    private List<AmIOnEntry> urlList;
    /**
     * Entry of the request now in flight; the callback reads its user agent and expected response
     * text when the reply arrives.
     */
    private AmIOnEntry currentEntry;
    /**
     * Index of the next entry to use, kept in range by a modulo over the list size.
     */
    private int urlIndex;
    /**
     * Number of the current attempt, starting at 1; onSniffFailure raises it before each retry.
     */
    private int attemptCount;
    /**
     * Total attempts allowed when no per-retry timeouts remain: 3 unless the timeout policy gives
     * another value.
     */
    private int maxAttempts;
    /**
     * Trace group for the latest request; startHttpTest replaces it and postTraceResult fills it
     * in.
     */
    private GroupAccumulator traceAccumulator;
    private long startNanos;
    /**
     * Policy timeout for this SSID, or null when no policy applies.
     */
    private TimeoutPolicy.Timeout timeout;
    /**
     * Supplies one timeout for each policy-driven retry; null when there is no policy, so
     * onSniffFailure falls back to the attempt counter.
     */
    private Iterator<Integer> retryIterator;
    /**
     * Whether the HTTP client follows redirects itself; postTraceResult records the opposite value
     * as manualRedirect.
     */
    private Boolean autoRedirect = false;

    public TestAmIOnState(ConnectionManager manager)
    {
        super("TestAmIOnState", manager);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // The payload carries the network, connection mode and URL list that every later step
        // reads back through getPayload.
        AmIOnUrlResult payload = (AmIOnUrlResult) getPayload();
        if (payload == null)
        {
            // With no payload, no test is started and no event is posted, so the state stays here
            // until something else moves the machine on.
            ConnectionLog.e(ownerName, "received null payload in TestAmIOnState");
        }
        else
        {
            if (payload.isRetry())
            {
                // On a retry the connection info in the accumulator is refreshed before the new
                // run adds its own records.
                updateConnectionInfo(payload);
            }
            super.addLeafAccumulator(new LeafAccumulator("AmIOnStartMillis",
                    Long.toString(System.currentTimeMillis())));
            // Default timeout when no policy applies; startTest logs this value as seconds.
            int defaultTimeout = 20;

            // set the time out value (for internet test server) based on policy.
            WifiNetwork network = (WifiNetwork) payload.getNetwork();
            broadcastConnectionEvent(ConnectionStatus.CHECKING_CONNECTVITY, network);
            // All counters are reset before the first request, because the same state object can
            // be entered again.
            retryIterator = null;
            maxAttempts = 3;
            urlIndex = 0;
            attemptCount = 1;
            urlList = payload.getAmIOnUrlList();
            startNanos = System.nanoTime();

            timeout = CMPolicyManager.getInstance().getTimeout(network.ssid,
                                TimeoutPolicy.TimeoutType.AM_I_ON);

            if (timeout != null)
            {
                defaultTimeout = timeout.getDefaultTimeout();
                // Policy timeouts are raised to at least 20; for example, a policy default of 10
                // gives 20, while 45 stays 45.
                defaultTimeout = (defaultTimeout < 20) ? 20 : defaultTimeout;
                maxAttempts = timeout.getRetryAttempts();
                retryIterator = timeout.getRetryAttemptsIterator();
            }

            autoRedirect = CMPolicyManager.getInstance().isAutoRedirectEnabled(network.ssid,
                                    AutoRedirectPolicy.RedirectType.AM_I_ON);
            ConnectionLog.i(ownerName, "AutoRedirectEnabled = ", autoRedirect);
            // Only the first attempt goes through here; all later attempts come from
            // onSniffFailure.
            startTest(defaultTimeout);
        }
    }

    @Override
    public void onExit()
    {
        super.onExit();
        // The end stamp pairs with AmIOnStartMillis from onEnter. It is added on every exit, even
        // when onEnter logged a null payload.
        super.addLeafAccumulator(new LeafAccumulator("AmIOnEndMillis",
                Long.toString(System.currentTimeMillis())));
    }

    /**
     * Re-applies the network, connection mode and session id from a retry payload to this state's
     * accumulator.
     */
    private void updateConnectionInfo(AmIOnUrlResult payload)
    {
        ConnectionAccumulatorHelper.getInstance(appContext).setConnectionInfo((WifiNetwork) payload.getNetwork(),
                payload.getConnectionMode(), appContext, getAccumulator(),
                connectionManager.getCurrentSessionId());
    }

    /**
     * When the device is dozing, no request is sent; a NetworkAccessSuspendedEvent that carries
     * the URL list is posted in its place.
     */
    private void startTest(int timeout)
    {
        if (super.isDozing())
        {
            postNetworkSuspended();
        }
        else
        {
            ConnectionLog.i(ownerName, String.format("starting AmIOn test: AmIOn test no:%d, timeout: %d seconds",
                    attemptCount, timeout));
            startNextTest(timeout);
        }
    }

    /**
     * Each request gets a new callback object. The trace group is created once the call has been
     * handed to the async client, and postTraceResult later writes into whatever group the field
     * then holds.
     */
    private void startHttpTest(String url, String userAgent, int timeout)
    {
        TestAmIOnCallback callback = new TestAmIOnCallback();
        callback.sendRequest(url, userAgent, timeout);
        traceAccumulator = new GroupAccumulator("AmIOnTrace");
        addTraceStartMillis(traceAccumulator, System.currentTimeMillis());
    }

    private void addTraceStartMillis(GroupAccumulator accumulator, long start)
    {
        accumulator.addLeafAccumulator(new LeafAccumulator("traceStartMillis",
                String.valueOf(start)));
    }


    /**
     * Records one request's outcome in the given trace group and attaches that group to the
     * state's accumulators. It does nothing when no group exists.
     */
    private void addTraceResult(String url, String userAgent,
                                String responseData, int responseCode,
                                boolean isProxy, boolean isManualRedirect,
                                long endTime, GroupAccumulator accumulator)
    {
        if (accumulator != null)
        {
            accumulator.addLeafAccumulator(new LeafAccumulator("URL", url));
            accumulator.addLeafAccumulator(new LeafAccumulator("UserAgent", userAgent));
            accumulator.addLeafAccumulator(new LeafAccumulator("ResponseData", responseData));
            accumulator.addLeafAccumulator(new LeafAccumulator("StatusCode",
                    String.valueOf(responseCode)));
            accumulator.addLeafAccumulator(new LeafAccumulator("ProxyUsed",
                    String.valueOf(isProxy)));
            accumulator.addLeafAccumulator(new LeafAccumulator("manualRedirect",
                    String.valueOf(isManualRedirect)));
            accumulator.addLeafAccumulator(new LeafAccumulator("traceEndMillis",
                    String.valueOf(endTime)));
            super.addAccumulator(accumulator);
        }
    }

    /**
     * resolve a login history error code against the internal error code
     * for the access type of the network
     *
     * @return internal error code, -1 if no mapping applies
     */
    private int resolveErrorCode(WifiNetwork network, int errorCode)
    {
        // -1 means no mapping, and evaluateLoginOverride then leaves the local error code
        // unchanged.
        int resolvedErrorCode = -1;

        // Each access type maps certain history codes to one internal code. For example, a GIS
        // network whose history code is 14407 or 900123 resolves to 17408, while 12345 resolves to
        // -1. Access types not listed here always give -1.
        switch (network.getAccessType())
        {
            case GIS:
            case GC:
            case CG:
            case FLT2:
                if ((errorCode == 17050) ||
                        (errorCode == 14407) ||
                        (errorCode >= 900000))
                {
                    resolvedErrorCode = 17408;
                }
                break;

            case FLT1:
                if ((errorCode == 26050) ||
                        (errorCode == 26000) ||
                        (errorCode >= 900000))
                {
                    resolvedErrorCode = 26408;
                }
                break;

            case DS:
                // DS maps no open range: only 18050 gives 18408, and only 18100 or 18052 give
                // 18052.
                if ((errorCode == 18050))
                {
                    resolvedErrorCode = 18408;
                }
                else if ((errorCode == 18100) ||
                    (errorCode == 18052))
                {
                    resolvedErrorCode = 18052;
                }
                break;

            case FHIS2:
                if ((errorCode == 27050) ||
                    (errorCode == 27051) ||
                    (errorCode == 27056) ||
                    (errorCode >= 900000))
                {
                    resolvedErrorCode = 27408;
                }
                else if ((errorCode == 27100) ||
                        (errorCode == 27101) ||
                        (errorCode == 27515))
                {
                    resolvedErrorCode = 27052;
                }
                break;

            default:
                break;
        }
        return resolvedErrorCode;
    }

    /*
        if the response matches the configured pattern, look for a login history entry
        whose client or Themis location is within the vicinity; its error code then
        overrides the local error
     */
    LoginOverride evaluateLoginOverride(WifiNetwork wifiNetwork, HttpResponse2 response,
                                        LoginHistoryDao loginHistoryDao,
                                        String redirectUrl, Location clientLoc,
                                        double prevLocVicinity)
    {
        // Returns null when the code is not positive, when the access type is not one of the seven
        // listed below, or when the body does not contain the pattern. Otherwise it returns a
        // LoginOverride whose code may still be -1.
        int httpResponseCode = response.getResponseCode();
        String responseData = response.getResponseBody();
        int localError = -1;
        List<LoginHistory> loginHistoryList  = null;
        boolean prevAuthFailed = false;
        int demeterFlag = 0;

        LoginOverride override = null;

        if (httpResponseCode > 0)
        {
            AuthMethod authMethod = wifiNetwork.getAccessType();
            if ((authMethod == AuthMethod.DS) ||
                    (authMethod == AuthMethod.GIS) ||
                    (authMethod == AuthMethod.GC) ||
                    (authMethod == AuthMethod.CG) ||
                    (authMethod == AuthMethod.FLT2) ||
                    (authMethod == AuthMethod.FLT1) ||
                    (authMethod == AuthMethod.FHIS2))
            {

                // Expired history is deleted before the lookup. This happens for any listed access
                // type with a positive code, even when the body then fails to match.
                purgeExpiredEntries(loginHistoryDao);
                String accessProcedure = (NetworkUtil.getAccessProcedure(authMethod));
                loginHistoryList = loginHistoryDao.getLoginHistory(wifiNetwork.getSSID(), accessProcedure);

                // we have an valid internet response, we can proceed
                boolean isConnected = isResponseMatch(httpResponseCode, responseData, redirectUrl);
                if (isConnected)
                {
                    if ((loginHistoryList != null) && (loginHistoryList.size() > 0))
                    {
                        ConnectionLog.i(ownerName,"isConnected = true, loginHistory = ",
                                loginHistoryList);
                        ConnectionLog.i(ownerName, "clientLocation = ", clientLoc,
                                " themisLoc = ", wifiNetwork.getThemisLocation());

                        // True only when both locations are null. demeterFlag then starts at 1,
                        // and later becomes 3 on a client-location match or 2 on a
                        // network-location match.
                        boolean eitherLocUnavailable =
                                (((clientLoc == null) && (wifiNetwork.getThemisLocation() == null)) ?
                                        true : false);
                        demeterFlag = (eitherLocUnavailable ? 1 : 0);
                        LoginHistory validLoginHistory = null;
                        // login history errors
                        for (LoginHistory loginHistEntry : loginHistoryList)
                        {
                            // true, if there was any prev failures
                            prevAuthFailed = (prevAuthFailed ? prevAuthFailed : isFailureErrorCode(loginHistEntry));
                            // client vs history
                            if (LocationUtils.isWithinVicinity(clientLoc, loginHistEntry.getClocHash(),
                                    prevLocVicinity, 74000.0))
                            {
                                demeterFlag = 3;
                                validLoginHistory = loginHistEntry;
                                break;
                            }
                            // themis vs history
                            if (LocationUtils.isWithinVicinity(wifiNetwork.getThemisLocation(),
                                    loginHistEntry.getKlocHash(),
                                    prevLocVicinity, 74000.0))
                            {
                                demeterFlag = 2;
                                validLoginHistory = loginHistEntry;
                                break;
                            }
                        }
                        // A matched entry's code is mapped per access type. For example, an FLT1
                        // entry with 26050 yields 26408.
                        if (validLoginHistory != null)
                        {
                            // local error code, based on the access method
                            localError = resolveErrorCode(wifiNetwork, validLoginHistory.getErrorCode());
                        }
                        else
                        {
                            // client loc and themis loc are both unavailable and there were prev failures
                            if (eitherLocUnavailable && prevAuthFailed)
                            {
                                // local error code
                                localError = getLoginErrorCode(wifiNetwork);
                            }
                        }
                    }
                    // An override is built even when the history list is empty, carrying -1 and
                    // demeterFlag 0. That still tells the caller the response matched.
                    override = new LoginOverride(localError, demeterFlag);
                    ConnectionLog.i(ownerName,"LoginOverride = ", override);
                }
            }
        }
        return override;
    }

    /**
     * check if history entry has failure code
     */
    private boolean isFailureErrorCode(LoginHistory loginHistEntry)
    {
        // True for exactly six codes, which are the failure codes resolveErrorCode maps to the
        // x408 values. For example, an entry with 27056 counts as a failure, while 27100 does not.
        boolean boolRet = (((loginHistEntry.getErrorCode() == 18050) ||
                    (loginHistEntry.getErrorCode() == 17050) ||
                    (loginHistEntry.getErrorCode() == 26050) ||
                    (loginHistEntry.getErrorCode() == 27050) ||
                    (loginHistEntry.getErrorCode() == 27051) ||
                    (loginHistEntry.getErrorCode() == 27056)) ?
                true : false);
        return boolRet;
    }

    /**
     * login error code, based on ACCESS METHOD
     */
    private int getLoginErrorCode(WifiNetwork wifiNetwork)
    {
        int localError;
        localError = -1;
        // login error code, based on ACCESS METHOD
        AuthMethod authMethod = wifiNetwork.getAccessType();
        // Like resolveErrorCode, but the target code is chosen from the access type alone,
        // whatever code the history holds; other access types give -1.
        switch (authMethod)
        {
            case GIS:
            case GC:
            case CG:
            case FLT2:
                localError = 17408;
                break;
            case FLT1:
                localError = 26408;
                break;
            case DS:
                localError = 18408;
                break;
            case FHIS2:
                localError = 27408;
                break;
            default:
                break;
        }
        return localError;
    }

    /**
     * purge expired entries
     */
    private void purgeExpiredEntries(LoginHistoryDao loginHistoryDao)
    {
        // Passes the current wall-clock time, so the DAO decides which entries count as expired.
        loginHistoryDao.deleteExpiredEntries(System.currentTimeMillis());
    }

    /**
     * add Http response to Accumulator as xml request/response data
     * as "amion"
     */
    private void recordResponse(HttpResponse2 response)
    {
        // Stored under the connectionFlow group with the body wrapped in CDATA. If that group is
        // absent from the accumulator, the record is dropped.
        GroupAccumulator group = new GroupAccumulator("amion");
        group.addLeafAccumulator(new LeafAccumulator("requestURL",
                response.getURL()));
        group.addLeafAccumulator(new LeafAccumulator("httpResponseCode",
                response.getResponseCode()));
        group.addLeafAccumulator(new LeafAccumulator("response",
                StringUtil2.encloseWithinCData(response.getResponseBody())));

        GroupAccumulator connectionFlowAccumulator = getAccumulator().getAccumulator("connectionFlow");
        if (connectionFlowAccumulator != null)
        {
            connectionFlowAccumulator.addAccumulator(group);
        }
    }

    /**
     * checks the response data against the configured response and
     * raises a WifiConnectedEvent if the amion test succeeded,
     * otherwise handles the captive portal
     *
     * @param response the response object
     */
    private void checkResponseData(HttpResponse2 response, LoginOverride loginOverride)
    {
        // 14407 remains the result unless an override or one of the branches below replaces it.
        int localError = 14407;
        String responseData = response.getResponseBody();

        if ((responseData != null) && (currentEntry != null))
        {
            // A plain substring test, so the configured response can appear anywhere in the body.
            if (responseData.contains(currentEntry.getResponse()))
            {
                ConnectionLog.i(ownerName, "found configured response data, AmIOn is true");
                AmIOnUrlResult amIOnUrlResult = (AmIOnUrlResult) super.getPayload();
                // connection mode
                ConnectionSource connMode = amIOnUrlResult.getConnectionMode();
                // network candidate
                WifiNetwork network = (WifiNetwork) amIOnUrlResult.getNetwork();
                // access method
                AuthMethod authMethod = network.getAccessType();

                // A history-based code from evaluateLoginOverride takes priority over every check
                // that follows.
                if ((loginOverride != null) && (loginOverride.overrideErrorCode != -1))
                {
                    // set the returned error code, coming from evaluateLoginOverride
                    localError = loginOverride.overrideErrorCode;
                }
                else
                {
                    if ((network.supportsEap()) && (network.isIpassIdentifiedNetwork()))
                    {
                        // check if profile provisioning was successful
                        // for identified EAP networks
                        boolean isProvSuccess = isProvisionSuccess(appContext, network);
                        // For an identified EAP network: if the mode is not OS_CONN or
                        // UNINITIALIZED, the code is 21050; if it is, 21050 is still used when
                        // client history shows an earlier 21050, and 14407 otherwise.
                        localError = ((((connMode != ConnectionSource.OS_CONN) &&
                                (connMode != ConnectionSource.UNINITIALIZED)) ||
                                (isProvSuccess)) ?
                                21050 :
                                14407);
                    }
                    else if ((!network.isIpassIdentifiedNetwork()) &&
                            (connMode != ConnectionSource.OS_CONN) &&
                            (connMode != ConnectionSource.UNINITIALIZED))
                    {
                        localError = 23000;
                    }
                }

                ConnectionCodes statusCodes = new ConnectionCodes();
                if (loginOverride != null)
                {
                    // The inherit source is demeterFlag: 0 none, 1 no location, 2 network-location
                    // match, 3 client-location match.
                    statusCodes.setInheritSource(loginOverride.demeterFlag);
                }
                else
                {
                    statusCodes.setInheritSource(0);
                }
                // The process is bound to the network and the manager is told the check passed
                // before the event goes out. Listeners therefore see a state that is already
                // updated.
                NetworkTransportHelper.getInstance(appContext).bindProcessToNetwork();

                connectionManager.evaluate(true);

                WifiConnectedEvent event;
                event = new WifiConnectedEvent(localError, connMode, authMethod, network,
                        ErrorDetail.AM_I_ON, statusCodes);
                event.setAccumulator(accumulator);
                super.postEvent(event);
            }
            else
            {
                ConnectionLog.e(ownerName, "response data does not contain configured response data, AmIOn is false");
                handleCaptivePortal(response);
            }
        }
        else
        {
            ConnectionLog.e(ownerName, "failed to determine connectivity as AmIOn config is missing/invalid");
            handleCaptivePortal(response);
        }
    }

    /**
     * check if the response code is 200 and the response data contains the configured pattern
     */
    private boolean isResponseMatch(int httpResponseCode, String responseData, String redirectUrl)
    {
        // Requires status 200 and non-empty body and pattern. A null or empty value on either side
        // gives false instead of a trivial substring match.
        boolean isConnected = false;
        if (httpResponseCode == 200)
        {
            if (!StringUtil2.isNullOrEmpty(responseData) &&
                    (!StringUtil2.isNullOrEmpty(redirectUrl)))
            {
                // partial match of the configured pattern
                isConnected = responseData.contains(redirectUrl);
            }
        }
        return isConnected;
    }


    /**
     * Determine if connecting using the EAP profile was successful
     * according to the client history
     *
     * @param context  Context to fetch the client history
     * @param network  Network candidate to fetch history for
     * @return true if profile provision is success otherwise false
     */
    private boolean isProvisionSuccess(Context context, WifiNetwork network)
    {
        Boolean provStat = false;

        // get associated bssid
        List<String> assocBssidList = NetworkService.getInstance(appContext).getAssociatedBSSIDs(network.getSSID());

        RecentConnectionHelper recentConnectHelper = RecentConnectionHelper.getInstance(context);
        List<ConnectionRecord> connectionRecords =
                recentConnectHelper.getClientHistory(network.getSSID(), assocBssidList,
                        0);

        for (ConnectionRecord conRec : connectionRecords)
        {
            // Any single record with status 21050 counts as a successful provisioning.
            if (conRec.getConnectionStatusCode() == 21050)
            {
                provStat = true;
                break;
            }
        }

        return provStat;
    }

    /**
     * Network.getSocketFactory exists from API level 21, so the method is marked for that level.
     */
    @TargetApi(21)
    private SocketFactory getSocketFactory()
    {
        SocketFactory socketFactory = null;
        NetworkTransportHelper networkTransportHelper = NetworkTransportHelper.getInstance(appContext);
        Network network = networkTransportHelper.getTransportNetwork();
        // Returns null when no transport network is known, and the client builder receives that
        // null.
        if (network != null)
        {
            socketFactory = network.getSocketFactory();
        }
        return socketFactory;
    }

    private void retryTest(int timeout)
    {
        // Retry timeouts from the policy iterator are raised to at least 20 in the same way as the
        // first one; for example, 5 becomes 20.
        timeout = (timeout < 20) ? 20 : timeout;
        AmIOnUrlResult amIOnUrlResult = (AmIOnUrlResult) getPayload();
        WifiNetwork network;
        String ssid = null;
        if ((amIOnUrlResult != null) && ((network = (WifiNetwork) amIOnUrlResult.getNetwork()) != null))
        {
            ssid = network.getSSID();
        }

        // For one named SSID, the retry goes to a fixed URL with a dedicated user agent and skips
        // startTest. As a result there is no doze check, no URL rotation, and currentEntry still
        // refers to the previous entry.
        if ((!StringUtil2.isNullOrEmpty(ssid)) && (ssid.equals("Bezeq Free")))
        {
            ConnectionLog.i(ownerName, "retry amion for", ssid, "using", "https://pwcaptive.bezeq.co.il/");

            startHttpTest("https://pwcaptive.bezeq.co.il/", AppConstants.AP_BEZEQ_FREE_USER_AGENT, timeout);
        }
        else
        {
            startTest(timeout);
        }
    }

    private void startNextTest(int timeout)
    {
        // An empty list ends the test at once with a non-timeout failure event.
        if (urlList.size() > 0)
        {
            AmIOnEntry entry = urlList.get(urlIndex);
            // Round-robin rotation: with two entries, attempts 1, 2 and 3 use indexes 0, 1 and 0.
            urlIndex = (urlIndex + 1) % urlList.size();
            currentEntry = entry;
            ConnectionLog.i(ownerName, String.format("starting connectivity test url: %s", entry.getUrl()));
        }
        else
        {
            ConnectionLog.e(ownerName, "AmIOn entry configured is empty/null");
            postFailure(false);
            return;
        }

        startHttpTest(currentEntry.getUrl(), currentEntry.getUserAgent(), timeout);
    }


    /**
     * Also called with a null response after a timeout on FLT1 networks; in that case the null is
     * carried inside the pre-auth event.
     */
    private void handleCaptivePortal(HttpResponse2 response)
    {
        // Like the success path, it binds the process and reports a failed evaluation before
        // choosing the event.
        NetworkTransportHelper.getInstance(appContext).bindProcessToNetwork();

        AmIOnUrlResult payload = (AmIOnUrlResult) super.getPayload();
        ConnectionSource connMode = payload.getConnectionMode();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        boolean authRequired = network.supportsAuthentication();
        boolean autoConnect = connectionManager.isAutoConnecEnabled();

        connectionManager.evaluate(false);

        // raise pre-auth if Auth is supported and the connection is not an OS connection or AutoConnect is enabled
        if (authRequired && (connMode != ConnectionSource.OS_CONN || autoConnect))
        {
            postPreAuthEvent(response);
        }
        else
        {
            ConnectionLog.i(ownerName, "Posting walled garden, Auth required: ", authRequired,
                    " AutoConnect: ", autoConnect, " ConnectionMode : ", connMode);
            WalledGardenEvent event = new WalledGardenEvent(connMode, network);
            event.setAccumulator(accumulator);
            event.setBehindCaptivePortal(true);
            super.postEvent(event);
        }
    }

    private void postPreAuthEvent(HttpResponse2 response)
    {
        AmIOnUrlResult payload = (AmIOnUrlResult) super.getPayload();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        ConnectionSource connMode = payload.getConnectionMode();
        ConnectionLog.i(ownerName, "Raising PreAuthEvent for Network=", network);
        // Hands the URL and expected response of the current entry, with the raw response, to
        // pre-auth handling.
        AmIOnResponse amIOnResponse = new AmIOnResponse(currentEntry.getUrl(), currentEntry.getResponse(), response);
        PreAuthEvent event = new PreAuthEvent(network, connMode, amIOnResponse);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    private boolean isCurrentState()
    {
        // Identity check on the state object. Replies that arrive after the machine has moved on
        // fail it and are only logged.
        return (connectionManager.getCurrentState() == this);
    }

    private void onAmIOnTimeout()
    {
        ConnectionLog.i(ownerName, "AmIOn timeout for attempt=", attemptCount);

        AmIOnUrlResult payload = (AmIOnUrlResult) getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        AuthMethod authMethod = wifiNetwork.getAccessType();

        // On FLT1 networks a timeout is handled as a captive portal and is not retried; other
        // access types go through the retry logic.
        if (authMethod == AuthMethod.FLT1)
        {
            ConnectionLog.i(ownerName, "posting auth for", authMethod);
            handleCaptivePortal(null);
        }
        else
        {
            onSniffFailure(true);
        }
    }

    /**
     * raises an event when the test to see if this device can reach the sniff server
     * fails i.e. HTTP 200 is not returned by sniff server
     */
    private void postFailure(boolean isTimeout)
    {
        AmIOnUrlResult payload = (AmIOnUrlResult) super.getPayload();
        ConnectionSource connMode = payload.getConnectionMode();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        // The manager hears about the failed evaluation before the failure event is posted.
        connectionManager.evaluate(false);
        AmIOnFailureEvent event = new AmIOnFailureEvent(isTimeout, connMode, network);
        event.setAccumulator(accumulator);
        event.setIsTimedOut(isTimeout);
        super.postEvent(event);
    }

    private void postNetworkSuspended()
    {
        ConnectionLog.i(ownerName, "posting network suspended event");
        AmIOnUrlResult payload = (AmIOnUrlResult) super.getPayload();
        // The URL list is passed on unchanged, so the event carries the same entries that this
        // state would have tried.
        List<AmIOnEntry> amIOnUrlList = payload.getAmIOnUrlList();
        ConnectionSource connMode = payload.getConnectionMode();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();

        NetworkAccessSuspendedEvent event = new NetworkAccessSuspendedEvent(amIOnUrlList, connMode, network);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    /**
     * The result of evaluateLoginOverride: a replacement error code (-1 for none) and the kind of
     * location match used.
     */
    static class LoginOverride
    {
        // overridden local error code
        int overrideErrorCode = -1;
        // location match of the login history (client or themis location)
        int demeterFlag = 0;

        LoginOverride(int erroCode, int demeterFlag)
        {
            this.overrideErrorCode = erroCode;
            this.demeterFlag = demeterFlag;
        }

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder("LoginOverrideData{");
            sb.append(", mOverrideErrorCode=").append(overrideErrorCode);
            sb.append(", mDemeterFlag=").append(demeterFlag);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * class to test if this device can contact the sniff server
     */
    private class TestAmIOnCallback implements ResponseListener
    {
        private void postTraceResult(int responseCode, String responseData, String url)
        {

            // The user agent comes from currentEntry, not from the request sent. manualRedirect is
            // true when the client was told not to follow redirects.
            addTraceResult(url, currentEntry.getUserAgent(), responseData,
                    responseCode, false, !autoRedirect.booleanValue(), System.currentTimeMillis(),
                    traceAccumulator);
        }

        private void handleFailure(HttpResponse2 response)
        {
            // Failures for a state that is no longer current are logged but neither retried nor
            // reported.
            if (!isCurrentState())
            {
                ConnectionLog.e(ownerName, "Will not process response as this is not the current state");
            }
            else
            {
                Throwable throwable = response.getThrowable();
                String errorMsg = (throwable != null) ? throwable.getMessage() : "";
                ConnectionLog.e(ownerName, "TestAmIOnCallback : onFailure - ", errorMsg);
                // Timeouts add no trace result; other errors record status -1 and an empty body
                // before a retry or failure is chosen.
                if (isTimeoutError(throwable))
                {
                    onAmIOnTimeout();
                }
                else
                {
                    postTraceResult(-1, "", response.getURL());
                    onSniffFailure(false);
                }
            }
        }

        private void sendRequest(String url, String userAgent, int timeout)
        {
            // Connection and read timeouts take the same value. The reply comes back
            // asynchronously to this callback's onResponse.
            HttpClientFactory.getIpassHttpClientBuilder()
                    .setSocketFactory(getSocketFactory())
                    .setConnectionTimeout(timeout)
                    .setReadTimeout(timeout)
                    .setFollowRedirects(autoRedirect)
                    .setCloseConnectionPool(true)
                    .createUnsafeIpassHttpClient()
                    .getAsync(url, userAgent, this);
        }

        private boolean isAttemptsExhausted() {
            // True once the current attempt number has reached the limit; for example, attempt 3
            // of 3.
            return ((attemptCount >= maxAttempts) ? true : false);
        }

        private boolean isTimeoutError(Throwable throwable) {
            boolean isTimeout = false;
            if (throwable != null) {
                // A timeout is either a SocketTimeoutException or any error whose lowercased
                // message contains one of four spellings. For example, "Read Timed Out" matches.
                if (throwable instanceof SocketTimeoutException)
                {
                    isTimeout = true;
                }
                else
                {
                    if (throwable.getMessage() != null)
                    {
                        String errorMsg = throwable.getMessage().toLowerCase();
                        isTimeout = ((errorMsg.contains("timed out") ||
                                errorMsg.contains("time out") ||
                                errorMsg.contains("timedout") ||
                                errorMsg.contains("timeout")) ? true : false);
                    }
                }
            }
            return isTimeout;
        }

        private void handleResponse(HttpResponse2 response) {

            int responseCode = response.getResponseCode();
            String responseData = response.getResponseBody();
            // This method handles only requests the client marks as successful; a positive non-200
            // code such as 302 still arrives here.
            if (isCurrentState())
            {
                ConnectionLog.i(ownerName, String.format("AmIOn test returned Http status code: %d",
                        responseCode));
                postTraceResult(responseCode, responseData, response.getURL());

                AmIOnUrlResult payload = (AmIOnUrlResult) getPayload();
                WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
                AuthMethod authMethod = wifiNetwork.getAccessType();

                String redirectUrl = null;
                if (currentEntry != null)
                {
                    redirectUrl = currentEntry.getResponse();
                }
                Location clientLoc = connectionManager.getLocation();
                LoginHistoryDao loginHistoryDao = LoginHistoryDatabaseManager.getInstance(appContext).
                        getDb().getLoginHistoryDao();

                // The override is worked out before the status is checked. History is therefore
                // purged for any positive code, though only a 200 response uses the result.
                LoginOverride loginOverride = evaluateLoginOverride(wifiNetwork, response,
                        loginHistoryDao, redirectUrl, clientLoc, payload.getNonPortalVicinity());

                if (responseCode == 200)
                {
                    checkResponseData(response, loginOverride);
                }
                else if ((responseCode <= 0) && !authMethod.equals(AuthMethod.FLT1))
                {
                    ConnectionLog.e(ownerName, "amion failed, http status code: " + responseCode);
                    onSniffFailure(false);
                }
                else
                {
                    handleCaptivePortal(response);
                }
            }
            else
            {
                // results arriving after this state was left are ignored
                ConnectionLog.i(ownerName, "ignoring delayed AmIOn test responses");
                ConnectionLog.i(ownerName, "HttpStatusCode: ", responseCode);
                ConnectionLog.i(ownerName, "ResponseData: ", responseData);
            }
        }

        /**
         * callback method called with the http server response
         */
        @Override
        public void onResponse(HttpResponse2 response)
        {
            // The response is recorded for every reply, even one that arrives after this state was
            // left.
            recordResponse(response);
            if (response.isSuccess())
            {
                handleResponse(response);
            }
            else
            {
                handleFailure(response);
            }
        }
    }

    /**
     * if AmIOn test failed to contact the sniff server check if it should be retried
     *
     * @param isTimeout false indicates an error while trying to contact the sniff server
     *                  true indicates a timeout while trying to contact the sniff server
     */
    private void onSniffFailure(boolean isTimeout)
    {
        // Each policy timeout allows one more attempt, and maxAttempts is not checked while any
        // remain. Once they are used up, the attempt counter decides.
        if (retryIterator != null && retryIterator.hasNext())
        {
            int currentTimeout = retryIterator.next().intValue();
            ConnectionLog.i(ownerName, "Unable to contact sniff server, retrying");
            attemptCount++;
            retryTest(currentTimeout);
        }
        else
        {
            attemptCount++;
            // Without a policy, maxAttempts is 3. Failures on attempts 1 and 2 raise the count to
            // 2 and 3 and trigger a retry; a failure on attempt 3 raises it to 4 and posts the
            // failure, so three requests are made in all.
            if (attemptCount > maxAttempts)
            {
                ConnectionLog.i(ownerName, "am-i-on max attempts exceeded, internet test failed");
                postFailure(isTimeout);
            }
            else
            {
                ConnectionLog.i(ownerName, "unable to contact sniff server, retrying");
                // Fallback retries always use the 20-second minimum.
                retryTest(20);
            }
        }
    }
}
