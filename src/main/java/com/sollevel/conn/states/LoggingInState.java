/*
 * Runs the login step of a connection state machine. On entry it takes the network's next enabled
 * auth record and, when roaming before the alert has been shown, waits for an OMLoginEvent. It
 * then builds a request for that auth method and passes it to an authenticator from
 * AuthenticatorFactory. Results arrive through the on*AuthNotification callbacks, which map
 * response codes either to a success event or to handleLoginError. A failure may start an
 * asynchronous AmIOn connectivity test, whose callback reads lastErrorCode; otherwise
 * queueOrFailLogin fails over to another record and queues the code in pendingFailureCodes, or
 * posts a failure event. onEnter creates pendingFailureCodes, so it must run before any failure
 * handling, and onExit releases any pending login-event receiver.
 */
package com.sollevel.conn.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.accumulator.Accumulator;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthRecord;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis.FHISLoginRequest;
import com.sollevel.auth.fhis.db.Fhis2DbHelper;
import com.sollevel.auth.fhis.db.NetworkId;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.fhis2.FHISAuthResult;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt1.FLT1LoginRequest;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.flt2.FLT2WebAuthenticator;
import com.sollevel.auth.gis.AuthenticatorApi;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthRequest;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.auth.prp.PRPLoginInfo;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.LogOffUrlStore;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.conn.result.AmIOnResponse;
import com.sollevel.conn.result.AuthDetailResult;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.policy.TimeoutPolicy;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.StringUtil2;
import com.sollevel.visibility.AppVisibilityHelper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * This state is responsible for the login process.
 */
public class LoggingInState extends BaseConnectionState
{
    /**
     * Error code from the most recent handleLoginError call. AmIonTestCallback reads it when the
     * asynchronous test finishes, either to build the 9-prefixed success code or to resume
     * failover with it.
     */
    private int lastErrorCode;
    /**
     * Passed to AmIOnTester.testConnection as this state's identifier; the callback receives a
     * stateId argument but does not compare it.
     */
    private final int stateId = 11;

    /**
     * Receiver waiting for the OMLoginEvent while roaming; unsubscribed when the state exits.
     */
    private BroadcastReceiver loginEventReceiver;

    /**
     * Codes of failed attempts after which failover started another record. It is created empty in
     * onEnter, appended to by queueOrFailLogin, and attached to every success and failure event,
     * so the final event carries the earlier failures. It is null until onEnter has run.
     */
    private List<Integer> pendingFailureCodes;

    public LoggingInState(ConnectionManager connectionManager)
    {
        super("LoggingInState", connectionManager);
    }

    /**
     * Passes false for requiresPostAuthAmIon for every code, so the Ixvirio codes 18100 and 18001
     * trigger a connectivity test only when CMPolicyManager requires one for the SSID and code.
     */
    private void reportFailure(int error)
    {
        if (error == 18100)
            handleLoginError(error, false);
        else
            handleLoginError(error, false);
    }

    /**
     * Writes the code and status onto the newest entry of the "Authentication" group in the base
     * accumulator. It does nothing when the accumulator, the group or its list is missing or
     * empty. Any exception is logged and swallowed, so diagnostics never break the login flow.
     */
    private void updateAuthAccumulator(int code, String status)
    {
        try
        {
            if (super.getAccumulator() != null)
            {
                GroupAccumulator accumulator = super.getAccumulator();
                GroupAccumulator authAccumulator = accumulator.getAccumulator("Authentication");

                if (authAccumulator != null)
                {
                    GroupAccumulator lastEntry = null;
                    List<Accumulator> list = authAccumulator.getList();
                    // Only the last element, the most recently added entry, is updated. An element
                    // that is not a GroupAccumulator throws ClassCastException, which the catch
                    // below logs.
                    if (list != null && list.size() > 0)
                        lastEntry = (GroupAccumulator) list.get(list.size() - 1);

                    if (lastEntry != null)
                    {
                        lastEntry.updateValue("connectionStatusCode", String.valueOf(code));
                        lastEntry.updateValue("connectionStatus", String.valueOf(status));
                    }
                }
            }
        }
        catch (Exception e)
        {
            ConnectionLog.e(ownerName, e.getMessage());
        }
    }

    private void handleLoginError(int error, boolean requiresPostAuthAmIon)
    {
        // This must be stored before checkAmIonAfterFailure, because the test callback reads
        // lastErrorCode rather than receiving the code.
        lastErrorCode = error;
        AuthDetailResult payload = (AuthDetailResult) super.getPayload();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        // When the test started, nothing more happens here; AmIonTestCallback later decides
        // between success and queueOrFailLogin. Otherwise the decision is made now.
        if (!checkAmIonAfterFailure(network.getSSID(), error, requiresPostAuthAmIon))
            queueOrFailLogin(error);
    }

    /**
     * Try to handle the login error and return true if we're handling it.
     * @return true if we'll handle the error and attempt another login.
     */
    private boolean tryFailover(int code)
    {
        // Returns true when a new attempt was started, whether login ran directly or is deferred
        // until the roaming login event arrives. Returns false when failover is not allowed, when
        // no enabled record remains, or when a web method has an empty password and dynamic
        // passwords are not allowed. With false, queueOrFailLogin posts the failure.
        AuthDetailResult payload = (AuthDetailResult) super.getPayload();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        // Check whether we should look for the next auth record
        if(isFailoverAllowed(code))
        {
            // Invalid-credential codes keep the current network record
            if(!(code == 17100 || code == 17505))

            {
                // For any code except 17100 and 17505, the current network record is skipped
                // before the next enabled auth record is looked up. For those two
                // invalid-credential codes the lookup runs without skipping.
                network.skipCurrentNwRecord();
            }
            if (network.hasNextEnabledAuthRecord())
            {
                AuthRecord authRecord = network.getNextEnabledAuthRecord();
                Credentials creds = payload.getCredentials();

                // do we have a password?
                String password = creds.getPassword();
                boolean tryLogin = true;
                // Example: the next record is GIS, the stored password is "" and
                // canDoDynamicPasswordAuth is false. tryLogin becomes false, the method returns
                // false, and the caller posts a failure instead of trying again.
                if ((isWebAuthMethod(authRecord.getAuthMethod())) && (password.length() == 0))
                {
                    if (!UserPreferences.getInstance(appContext).canDoDynamicPasswordAuth())
                    {
                        ConnectionLog.i(ownerName, "Cannot failover as password is not populated..., aborting...");
                        tryLogin = false;
                    }
                }

                if (tryLogin)
                {
                    // LOGGING_IN is broadcast again so that listeners see the new attempt against
                    // the failover record.
                    broadcastConnectionEvent(ConnectionStatus.LOGGING_IN, network);
                    // increment the session id
                    connectionManager.incrementSessionId(authRecord);
                    // This is the same roaming gate as in loginWithNextRecord. While roaming,
                    // before the alert has been shown, login is deferred until OMLoginEvent
                    // arrives.
                    if (!network.isRoamingAlertShown() && CMPolicyManager.getInstance().isRoaming(network))
                        waitForLoginEvent(network);
                    else
                    {
                        AmIOnResponse amIOnResult = payload.getAmIOnResult();
                        login(amIOnResult.getHttpResponse(), amIOnResult.getConfigResponse(), payload.getConnectionMode(), authRecord);
                    }
                    // This also returns true when login is only deferred, so the caller queues the
                    // code as pending rather than failing.
                    return true;
                }
            }

        }
        return false; // We either don't support failover for that authentication type or we ran out of failover records
    }

    /**
     * Check if amion is required and start test.
     * @return true if amion was started
     */
    private boolean checkAmIonAfterFailure(String ssid, int errorCode, boolean requiresPostAuthAmIon)
    {
        // A test is required when the caller asks for one (FHIS2, PRP1, or a GIS/FLT2 notification
        // that sets the flag) or when policy requires it for this SSID and error code.
        boolean amIonRequired = false;
        if (requiresPostAuthAmIon || CMPolicyManager.getInstance().isAmIonRequired(ssid, errorCode))
            amIonRequired = true;
        ConnectionLog.i(ownerName, "AmIon required after Login failed = ", amIonRequired, ", ErrorCode = ", errorCode);
        if (amIonRequired)
            startAmIonTest();
        return amIonRequired;
    }

    private void startAmIonTest()
    {
        // A new tester is created for each test. Its result comes back through AmIonTestCallback,
        // which ignores results that arrive after this state is no longer active.
        AmIOnTester amIOnTester = new AmIOnTester();
        amIOnTester.registerCallback(new AmIonTestCallback());
        amIOnTester.testConnection(appContext, stateId, 10);
    }

    /**
     * Decides whether queueOrFailLogin may move to another record. For the six web methods the
     * code first goes through canHandleGISError, where a true result would block failover. Every
     * other method, such as DS, FHIS and FHIS2, allows failover. Callers reach this only after
     * canProceedForLogin has confirmed a current auth record.
     */
    private boolean isFailoverAllowed(int responseCode)
    {
        AuthDetailResult payload = (AuthDetailResult) super.getPayload();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        AuthRecord currentAuthRecord = network.getCurrentAuthRecord();
        AuthMethod authMethod = currentAuthRecord.getAuthMethod();

        boolean failoverAllowed = true;

        // The switch has no default branch, so methods not listed keep failoverAllowed true.
        switch (authMethod)
        {
            case GIS:
            case GC:
            case CG:
            case PRP1:
            case FLT2:
            case FLT1:
                // have individual error codes (with exception) been handled before this
                if (canHandleGISError(responseCode))
                    failoverAllowed = false;
                break;
        }

        return failoverAllowed;

    }
    /**
     * We'll queue this login failure in the event that failover also fails.
     * @param lastError
     */
    private void queueOrFailLogin(int lastError)
    {
        AuthDetailResult payload = (AuthDetailResult) super.getPayload();
        WifiNetwork net = (WifiNetwork) payload.getNetwork();

        boolean sendFailure = false;
        // When there is no current auth record, canProceedForLogin itself posts a 23006 failure.
        // sendFailure then stays false, so lastError is only added to the pending list.
        if (canProceedForLogin(payload))
        {
            // Attempt failover
            sendFailure = !tryFailover(lastError);
        }

        // lastError becomes the event's main code, and the pending list holds only the earlier
        // queued codes, which do not include this one.
        if (sendFailure)
            sendLoginFailedEvent(net, net.getCurrentAuthRecord().getAuthMethod(), payload.getConnectionMode(), lastError, pendingFailureCodes, isCredentialsFromApi(payload));
        else
            pendingFailureCodes.add(lastError); // add this to list of pending failure codes
    }

    private void requestTcAccept(String tcMsg)
    {
        // set the tc message and broadcast it
        AuthDetailResult payload = (AuthDetailResult) super.getPayload();
        WifiNetwork net = (WifiNetwork) payload.getNetwork();
        // The message is stored on the network before the broadcast so receivers can read it from
        // the network. 106 matches the Ixvirio T&C code.
        net.setTCMsg(tcMsg);
        super.broadcastConnectionEvent(ConnectionStatus.NEED_NETWORK_TC_ACCEPT, net, 106, tcMsg);
    }

    /**
     * Returns true for the GIS family of auth methods.
     * @param authMethod
     * @return
     */
    private boolean isWebAuthMethod(AuthMethod authMethod)
    {
        // This covers the same six methods as the switch in isFailoverAllowed; DS, FHIS, FHIS2 and
        // any other method return false. Keep the two lists in step.
        if ((authMethod == AuthMethod.GIS) ||
                (authMethod == AuthMethod.GC) ||
                (authMethod == AuthMethod.CG) ||
                (authMethod == AuthMethod.PRP1) ||
                (authMethod == AuthMethod.FLT2) ||
                (authMethod == AuthMethod.FLT1))
            return true;
        return false;
    }

    /**
     * Returns the AmIOn list of the payload.
     * @return
     */
    private ArrayList<AmIOnEntry> getAmIonList()
    {
        AuthDetailResult payload = (AuthDetailResult) super.getPayload();
        return payload.getAmIonList();
    }

    /**
     * Add the auth method, directory ID and user agent of this authentication to the accumulator.
     */
    protected void addDiagnosticsAuthenticationTrace(WifiNetwork network)
    {
        ArrayList<AmIOnEntry> amionList = getAmIonList();
        String userAgent = "";
        // The user agent comes from the first AmIOn entry; with an empty list the trace records an
        // empty string.
        if (amionList.size() > 0)
            userAgent = amionList.get(0).getUserAgent();

        // onEnter adds one AuthTrace group per entry, holding the network's auth method, directory
        // ID and user agent.
        GroupAccumulator auth = new GroupAccumulator("AuthTrace");
        LeafAccumulator authMethod = new LeafAccumulator("AuthMethod", network.getAuthMethod());

        LeafAccumulator dirId = new LeafAccumulator("DirID", network.getDirID());
        LeafAccumulator uAgent = new LeafAccumulator("UserAgent", userAgent);

        auth.addLeafAccumulator(authMethod);
        auth.addLeafAccumulator(dirId);
        auth.addLeafAccumulator(uAgent);

        super.addAccumulator(auth);
    }

    /**
     * Performs side effects only for the false-positive codes and logs the invalid-credential
     * codes. Every path returns false, so isFailoverAllowed keeps failover enabled after these
     * effects.
     */
    protected boolean canHandleGISError(int code)
    {
        AuthDetailResult payload = (AuthDetailResult) super.getPayload();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        switch(code){
            case 17505:
            case 17100:
                ConnectionLog.i(ownerName, "auth failed due to invalid credentials");
                break;
            case 17105: // false positive receieved
            case 17103: // false positive received
                ConnectionLog.i(ownerName, "False postive network detected");
                // The BSSID is lowercased for the event when present; a null BSSID is passed as
                // null.
                String bssid = network.bssid != null ? network.bssid.toLowerCase() : null;
                EventCenter.getInstance().broadcast(new OMFalsePositiveEvent(network.ssid,bssid));
                // Integer.parseInt("0") is simply 0, so this matches the setConnectionStatus(0,
                // ...) calls used for 23006 and 23007.
                setConnectionStatus(Integer.parseInt("0"), code);
                // The network is marked as a false positive, and as needing a false-positive
                // record, before failover continues.
                network.setFalsePostiveNetwork(true);
                network.setSendFalsePositiveRecord(true);
                setPossibleFalsePositiveCode(20100, 20101);
                break;
        }
        return false;
    }

    /**
     * Retrieves credentials and sends a login request to the appropriate authenticator.
     * @param httpResponse
     * @param configURL
     * @param connectMode
     * @param authRecord
     */
    protected void login(HttpResponse2 httpResponse, String configURL, ConnectionSource connectMode, AuthRecord authRecord)
    {
        // Builds and sends the login request for one auth record. Preconditions: the payload and
        // its network are set, and the record's method has a case below. Failures found here go
        // through handleLoginError, which may fail over and call login again for the next record.
        AuthDetailResult payload = (AuthDetailResult) super.getPayload();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        ArrayList<AmIOnEntry> amionList = payload.getAmIonList();

        // The record's network record is installed first, because the FHIS2 branch reads
        // network.networkRecord and the PRP1 branch reads the current record's network record.
        network.setNetworkRecord(authRecord.getNwRecord());

        AuthMethod authMethod = authRecord.getAuthMethod();

        // We have an auth record, get the creds for login
        Credentials credentials = payload.getCredentials();
        // sid stays empty when the credentials come from the API, because the session id is only
        // updated for stored credentials.
        String sid = "";
        if (credentials != null)
        {
            boolean isCredentialsFromAPI = credentials.isCredentialsFromAPI();
            if (!isCredentialsFromAPI)
                sid = connectionManager.updateSessionId(authRecord);       // Update the session id for this AuthRecord

            // This map is filled by getAuthCreds, and only its "NAI" and "PASSWORD" entries are
            // read afterwards. The ISEEL key, version and algorithm from the payload are passed
            // along.
            HashMap<String, String> unPwdHash = new HashMap<String, String>();
            String iseelKey = payload.getISEELPublicKey();
            String iseelKeyVersion = payload.getISEELKeyVersion();
            String iseelAlgorithm = payload.getISEELAlgorithm();
            boolean isValidNAIAndPassword = connectionManager.getAuthCreds(authRecord, sid, credentials, unPwdHash,
                    iseelKey, iseelKeyVersion, iseelAlgorithm);
            String naiString = unPwdHash.get("NAI");
            // API credentials use their own password directly, but the NAI still comes from the
            // map.
            String passwd = isCredentialsFromAPI ? credentials.getPassword() : unPwdHash.get("PASSWORD");

            // some network profile mention that they doesn't require username and password
            boolean authCredRequired = network.requiresUsernamePassword();
            // The check applies only when the network requires a username and password. Example:
            // if requiresUsernamePassword is false, login proceeds even with an empty NAI and
            // password.
            if (authCredRequired && (!isValidNAIAndPassword || StringUtil2.isNullOrEmpty(passwd) || StringUtil2.isNullOrEmpty(naiString)))
            {
                // Error - can't proceed with this authentication
                ConnectionLog.e(ownerName, "UserName or Password is empty, cannot proceed with authentication");
                // The request is never sent. 23007 is recorded, and handleLoginError may start a
                // connectivity test or fail over.
                setConnectionStatus(0, 23007);
                handleLoginError(23007, false);
            }
            else
            {
                AuthController authenticator = AuthenticatorFactory.getAuthenticator(authMethod, appContext);
                if (authenticator == null)
                    ConnectionLog.e(ownerName, "Authenticator is null!! AuthMethod = ", authMethod);
                else
                {
                    // The accumulators are attached to the authenticator only when the
                    // authentication accumulator was created.
                    GroupAccumulator authAccumulator = super.createAuthenticationAccumulator(authRecord, naiString, sid);
                    GroupAccumulator loginAccumulator = super.createLoginAccumulator(authRecord, sid);
                    if (authAccumulator != null)
                    {
                        authenticator.setAccumulator(authAccumulator);
                        authenticator.setConnectionFlowAccumulator(loginAccumulator);
                    }

                    // This pairs with logLoginCompleted in the GIS and Ixvirio handlers, which log
                    // under the current session id.
                    logLoginStart(sid);

                    switch(authMethod)
                    {
                        case GIS:
                        case GC:
                        case CG:
                        case FLT2:
                            {
                                GisAuthRequest request = new GisAuthRequest(network.getSSID(), httpResponse, configURL, naiString, passwd, amionList);
                                request.setCaptchaRequestApi(payload.getCaptchaRequestApi());
                                request.setCaptchaValidateApi(payload.getCaptchaValidateApi());

                                // check is the user set the password or else use dynamic password
                                boolean setUserSetPassword = !isCredentialsFromAPI && authRecord.getNwPasswordMode() == WifiNetworkRecord.PasswordMode.DynPwd;
                                authenticator.setUserCreds(naiString, passwd, setUserSetPassword);

                                // Retries inside the authenticator are off for these methods. The
                                // DS branch below enables them for a single-record network.
                                authenticator.setAuthRetryEnabled(false);

                                authenticator.setSessionId(sid);

                                TimeoutPolicy.Timeout authTimeout = CMPolicyManager.getInstance().
                                    getTimeout(network.ssid, TimeoutPolicy.TimeoutType.AUTH_POST_CRED);
                                String[] tlsProtocols = CMPolicyManager.getInstance().getTLSProtocols(network.ssid);
                                boolean cgiApplyBasicAuthInHeader = ConfigManager.getInstance(appContext).allowedInSecureLogin(network.ssid);

                                // When policy gives no AUTH_POST_CRED timeout, setAuthTimeout is
                                // not called and the authenticator keeps its own value.
                                if (authTimeout != null)
                                    authenticator.setAuthTimeout(authTimeout.getDefaultTimeout());
                                authenticator.setTLSProtocols(tlsProtocols);
                                ConnectionLog.i(ownerName, "allowedInSecureLogin: ", cgiApplyBasicAuthInHeader);
                                authenticator.setAllowedInSecureLogin(cgiApplyBasicAuthInHeader);

                                if (authenticator instanceof FLT2WebAuthenticator)
                                {
                                    FLT2WebAuthenticator wcfAuth = (FLT2WebAuthenticator) authenticator;
                                    // Only the FLT2 authenticator receives caller presence,
                                    // foreground state, and whether this is a USER_CONN
                                    // connection.
                                    wcfAuth.setForegroundInfo(AppVisibilityHelper.isCallerPresent(), AppVisibilityHelper.isAppInForeground(),
                                            payload.getConnectionMode() == ConnectionSource.USER_CONN);
                                }

                                authenticator.login(request);
                                ConnectionLog.i(ownerName, String.format("initiated login for network=%s with method: %s", network.getSSID(), authMethod));
                                break;
                            }
                        case DS:
                            {
                                // Retry is only enabled when there is a single auth record
                                boolean onlyNw = network.getAuthRecords().size() == 1;
                                AuthResult result = new AuthResult(httpResponse, amionList);
                                // Ixvirio retries inside the authenticator only when this is
                                // the network's single auth record, because otherwise failover
                                // takes over.
                                authenticator.setAuthRetryEnabled(onlyNw);
                                authenticator.login(result);
                                ConnectionLog.i(ownerName, String.format("initiated login for network=%s with method: %s", network.getSSID(), authMethod));
                                break;
                            }
                        case FHIS:
                            {
                                NetworkId id = payload.getFhisLoginData();
                                // When the payload has no FHIS login data, an empty NetworkId is
                                // used. In both cases the SSID and BSSID are overwritten with the
                                // current network's values.
                                if (id == null)
                                    id = new NetworkId();

                                id.setSsid(network.getSSID());
                                id.setBssid(network.getBSSID());
                                FHISLoginRequest request = new FHISLoginRequest(id, amionList);
                                authenticator.login(request);
                                ConnectionLog.i(ownerName, String.format("initiated login for network=%s with method: %s", network.getSSID(), authMethod));
                                break;
                            }
                        case FHIS2:
                            {
                                FHISAuthResult result = new FHISAuthResult();
                                result.label = network.getSSID();
                                // The list stays empty when the network has no network record.
                                // Otherwise it holds the configs from Fhis2DbHelper for this SSID.
                                AbstractList conf = new LinkedList<>();
                                if (network.networkRecord != null)
                                {
                                    WifiNetworkRecord.Fhis2AuthConfig authConfig = network.networkRecord.getFHIS2AuthConfig();
                                    if (authConfig != null)
                                    {
                                        conf = Fhis2DbHelper.getInstance(appContext).getFHISConfig(network.getSSID(), authConfig.getBlobIds(), authConfig.useWildcard());
                                    }
                                    else
                                    {
                                        // Use wildcard by default if the config is not specified
                                        conf = Fhis2DbHelper.getInstance(appContext).getFHISConfig(network.getSSID(), null, true);
                                    }
                                }
                                result.configs.addAll(conf);

                                authenticator.login(result);
                                ConnectionLog.i(ownerName, String.format("Initiated login for network = %s with authMethod = %s", network.getSSID(), authMethod));
                                break;
                            }
                        case PRP1:
                            {
                                // Unlike the GIS branch, this flag ignores whether the credentials
                                // come from the API.
                                boolean setUserSetPassword = authRecord.getNwPasswordMode() == WifiNetworkRecord.PasswordMode.DynPwd;
                                authenticator.setUserCreds(naiString, passwd, setUserSetPassword);
                                // The PRP auth configs come from the network record of the current
                                // auth record.
                                PRPLoginInfo loginInfo = new PRPLoginInfo(network.getSSID(), network.getCurrentAuthRecord().getNwRecord().getPRPAuthConfigs());
                                loginInfo.config = payload.getFlightInfoApi();
                                authenticator.login(loginInfo);
                                break;
                            }
                        case FLT1:
                            {
                                // check to see if activate device url is set or not
                                AuthServiceConfig.Api api = payload.getInflightAuthApi();
                                // Without an activate-device URL, 26003 goes through
                                // handleLoginError and the break leaves the switch without sending
                                // a request.
                                if (api == null || StringUtil2.isNullOrEmpty(api.url))
                                {
                                    ConnectionLog.e(ownerName, "flt1 activate device url not found");
                                    handleLoginError(26003, false);
                                    break;
                                }
                                // The API that was just checked is fetched again, together with
                                // the auth check API.
                                FLT1LoginRequest request = new FLT1LoginRequest(payload.getInflightAuthApi(), payload.getInflightAuthCheckApi());
                                authenticator.setUserCreds(naiString, passwd, authRecord.getNwPasswordMode() == WifiNetworkRecord.PasswordMode.DynPwd);
                                authenticator.login(request);
                                break;
                            }
                        default:
                            ConnectionLog.e(ownerName, String.format("invalid login call for Network=%s with method: %s", network.getSSID(), authMethod));
                            break;
                    }
                }
            }
        }
        else
        {
            ConnectionLog.e(ownerName, "Creds are null!!");
        }
    }

    private void handleTcMessage(String tcMsg)
    {
        ConnectionLog.i(ownerName, "TC Message=", tcMsg);
        // Ixvirio code 106 ends up here; the user's T&C acceptance is requested instead of
        // completing login.
        requestTcAccept(tcMsg);
    }

    @Override
    protected void onCaptchaNotification(CaptchaNotification captchaNotification)
    {
        // Maps each captcha state to a ConnectionStatus broadcast for the current network. It
        // posts no success or failure event, so the login result still comes from the method's
        // auth notification.
        ConnectionLog.i(ownerName, "got CaptchaNotification, capthca state: " + captchaNotification.getCaptchaState());
        AuthDetailResult payload = (AuthDetailResult) super.getPayload();
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        CaptchaNotification.CaptchaState capthcaState = captchaNotification.getCaptchaState();
        switch (capthcaState)
        {
            case CloseCaptchaLoginFail:
                // done
                broadcastConnectionEvent(ConnectionStatus.CAPTCHA_CLOSE_LOGIN_FAILED, network);
                break;
            case DisplayCaptcha:
                // set the url and broadcast that a captcha is pending
                String url = captchaNotification.getCaptchaUrl();
                // The URL is stored on the network before CAPTCHA_PENDING is broadcast, so
                // receivers can read it from the network. A null URL leaves any earlier value in
                // place.
                if (url != null)
                    network.setCaptchaURL(url);
                broadcastConnectionEvent(ConnectionStatus.CAPTCHA_PENDING, network);
                break;

            case CaptchaSuccess:
                // done
                broadcastConnectionEvent(ConnectionStatus.CAPTCHA_SUCCESS, network);
                break;

            case GatewayReject:
                // gateway rejected our request
                broadcastConnectionEvent(ConnectionStatus.CAPTCHA_GATEWAY_REJECTED, network);
                break;

            case Timeout:
                // timeout waiting for captcha
                broadcastConnectionEvent(ConnectionStatus.CAPTCHA_TIMEOUT, network);
                break;

            default:
                // Any state not listed, including future ones, is reported as CAPTCHA_FAILED.
                broadcastConnectionEvent(ConnectionStatus.CAPTCHA_FAILED, network);
                break;
        }


    }

    @Override
    public void onEnter()
    {
        // The order matters: the pending list must exist before any failure path adds to it.
        // canProceedForLogin needs a current auth record already present and otherwise posts a
        // 23006 failure itself, so the else branch only logs.
        super.onEnter();
        pendingFailureCodes = new ArrayList<Integer>();
        AuthDetailResult payload = (AuthDetailResult) super.getPayload();
        if (payload == null)
        {
            ConnectionLog.e(ownerName, "received null LoginPayload, will not initiate login");
        }
        else if (!canProceedForLogin(payload))
        {
            ConnectionLog.e(ownerName, "cannot proceed to login");
        }
        else
        {
            // Broadcast that we're trying to log in
            WifiNetwork network = (WifiNetwork) payload.getNetwork();
            broadcastConnectionEvent(ConnectionStatus.LOGGING_IN, network);
            // The diagnostics trace is added before login starts, so it is in the accumulator that
            // the success or failure event carries.
            addDiagnosticsAuthenticationTrace(network);
            loginWithNextRecord(payload);
        }
    }

    @Override
    public void onExit()
    {
        // A receiver still waiting is unsubscribed, so a later OMLoginEvent cannot start a login
        // after this state has exited.
        super.onExit();
        if (loginEventReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(loginEventReceiver);
            loginEventReceiver = null;
        }
    }

    /**
     * Logs in with the next enabled auth record, or posts a login failure if there is none.
     */
    private void loginWithNextRecord(AuthDetailResult payload)
    {
        // Picks the next enabled auth record and either logs in now or, while roaming before the
        // alert, waits for OMLoginEvent. With no record left it posts 23006 with AuthMethod.Other.
        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        if (network.hasNextEnabledAuthRecord())
        {
            AuthRecord currAuthRecord = network.getNextEnabledAuthRecord();
            // The user-probe flag is set for every attempt, so a probe flag from an earlier record
            // does not carry over.
            if (currAuthRecord.isThemisUserProbe())
                network.setUserProbeEnabled(true);
            else
                network.setUserProbeEnabled(false);

            if (!network.isRoamingAlertShown() && CMPolicyManager.getInstance().isRoaming(network))
                waitForLoginEvent(network);
            else
            {
                AmIOnResponse amIOnResult = payload.getAmIOnResult();
                login(amIOnResult.getHttpResponse(), amIOnResult.getConfigResponse(), payload.getConnectionMode(), currAuthRecord);
            }
        }
        else
        {
            // no authentication records
            ConnectionLog.i(ownerName, "Cannot login as there are no authentication records for authentication");
            boolean isCredentialsFromAPI = isCredentialsFromApi(payload);
            // This overload passes a timeout of 0 and uses the field pendingFailureCodes.
            sendLoginFailedEvent((WifiNetwork) payload.getNetwork(), AuthMethod.Other, payload.getConnectionMode(), 23006, 0,isCredentialsFromAPI);
        }
    }

    /*
     * Waits for an OMLoginEvent after broadcasting an OMPreLoginEvent, then logs in
     * with the current auth record.
     */
    private void waitForLoginEvent(final WifiNetwork network)
    {
        // The receiver unsubscribes itself on the first event, so only one login runs per wait.
        // The login is run through execute instead of inside onReceive, and it uses the network's
        // current auth record at that moment.
        loginEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                EventCenter.getInstance().unsubscribe(this); // unsubscribe
                execute(new Runnable(){
                    public void run() {
                        AuthDetailResult result = (AuthDetailResult) LoggingInState.this.getPayload();
                        AmIOnResponse amIOnResult = result.getAmIOnResult();
                        login(amIOnResult.getHttpResponse(), amIOnResult.getConfigResponse(),result.getConnectionMode(), network.getCurrentAuthRecord());
                    }
                });
            }
        };
        // Subscribing before the pre-login broadcast means a listener that answers at once cannot
        // be missed.
        EventCenter.getInstance().subscribe(OMLoginEvent.class, loginEventReceiver);

        EventCenter.getInstance().broadcastOnMainThread(new OMPreLoginEvent(network, connectionManager.getConnectMode()));
    }

    @Override
    protected void onGisAuthNotification(GisAuthNotification gisAuthResult)
    {
        if (gisAuthResult == null)
        {
            ConnectionLog.e(ownerName, "received null gis auth notification during login");
            return;
        }

        int gisCode = gisAuthResult.getResponseCode();
        ConnectionLog.i(ownerName, String.format("received GIS response code=%d", gisCode));
        // Completion is logged for every GIS code, whether it means success or failure.
        logLoginCompleted(connectionManager.getCurrentSessionId());

        boolean requiresPostAuthAmIon = gisAuthResult.isPerformPostAuthAmIOn();

        // Codes above 900000, such as 917100 from toPrefixedCode(17100), count as success and
        // store the log-off URL.
        if (gisCode > 900000)
        {
            storeLogOffUrl();
            sendLoginSuccessEvent(gisCode);
            return;
        }

        switch(gisCode){
            case 14407:
            case 17050:
                storeLogOffUrl();
                sendLoginSuccessEvent(gisCode);
                break;
            case 17100:
                // For 17100 an ISEEL auth event may be broadcast first. The normal error handling
                // still runs afterwards, so a connectivity test or failover can start as well.
                retryWithIseel(gisAuthResult);
                handleLoginError(gisCode, requiresPostAuthAmIon);
                break;
            default:
                handleLoginError(gisCode, requiresPostAuthAmIon);
                break;
        }
    }

    private void retryWithIseel(GisAuthNotification gisAuthResult) {
        AuthDetailResult result = (AuthDetailResult) LoggingInState.this.getPayload();
        WifiNetwork network = (WifiNetwork) result.getNetwork();
        if(network != null){
            AuthRecord currAuthRecord = network.getCurrentAuthRecord();
            // The event is broadcast only when the current record supports ISEEL; it carries the
            // NAI and password from the notification and false.
            if(currAuthRecord != null && currAuthRecord.canDoISEELAuth(appContext)){
                broadcastISeelAuthEvent(gisAuthResult.getNAIString(), gisAuthResult.getPassword(), false);
            }
        }
    }

    /**
     * Handle any received Ixvirio auth notifications
     */
    @Override
    protected void onDSAuthNotification(DSAuthNotification dsAuthResult)
    {
        if (dsAuthResult == null)
        {
            ConnectionLog.e(ownerName, "received null Ixvirio auth notification during login");
            return;
        }
        int dscode = dsAuthResult.getResponseCode();
        ConnectionLog.i(ownerName, String.format("received Ixvirio code=%d", dscode));
        // Code 106 does not end the attempt, so the completion log is skipped for it.
        if (dscode != 106)
        {
            // requires user acceptance, so it's not completed
            logLoginCompleted(connectionManager.getCurrentSessionId());
        }

        switch(dscode){
            case 50:
            case 51:
            case 52:
            case 53:
                // Codes 50 to 53 mean connected and are posted as success with code 18050.
                onAmIonConnected();
                break;
            case 100:
                reportFailure(18100);
                break;
            case 106:
                handleTcMessage(dsAuthResult.getTCMsg());
                break;
            // Ixvirio 151 is reported as 18254; 100 becomes 18100, and unlisted codes become
            // 18001.
            case 151:
                handleLoginError(18254, false);
                break;
            case 18101:
                // 18101 is passed through unchanged, without mapping.
                handleLoginError(18101, false);
                break;
            default:
                    reportFailure(18001);
                    break;
        }
    }

    @Override
    protected void onFHISAuthNotification(FHISAuthNotification notification)
    {
        if (notification == null)
        {
            ConnectionLog.e(ownerName, "received null FHIS auth notification during login");
            return;
        }

        int code = notification.getResponseCode();
        ConnectionLog.i(ownerName, String.format("received FHIS code=%d", code));

        switch(code){
            // All four codes are success and are reported as 22000.
            case 22000:
            case 22100:
            case 22200:
            case 22300:
                sendLoginSuccessEvent(22000);
                break;
            default:
                handleLoginError(code, false);
                break;
        }
    }

    @Override
    protected void onFHIS2AuthNotification(FHIS2AuthNotification notification)
    {
        if (notification == null)
        {
            ConnectionLog.e(ownerName, "Received null FHIS2AuthNotification");
            return;
        }

        int responseCode = notification.getResponseCode();
        ConnectionLog.i(ownerName, String.format("Received %d FHIS2 responseCode", responseCode));

        switch(responseCode)
        {
            // The three success codes are passed through as they are. Any other code forces a
            // post-failure connectivity test.
            case 27050:
            case 27051:
            case 27056:
                sendLoginSuccessEvent(responseCode);
                break;
            default:
                handleLoginError(responseCode, true);
                break;
        }
    }

    @Override
    protected void onPRP1AuthNotification(PRPAuthNotification notification) {
        if (notification == null)
        {
            ConnectionLog.e(ownerName, "Received null PRPAuthNotification");
            return;
        }

        int responseCode = notification.getResponseCode();
        ConnectionLog.i(ownerName, String.format("Received %d PRP1 responseCode", responseCode));

        switch(responseCode){
            case 28050:
            case 28051:
            case 28052:
                sendLoginSuccessEvent(responseCode);
                break;
            default:
                // Use connectivity check by default
                handleLoginError(responseCode, true);
                break;
        }
    }

    @Override
    protected void onFLT1AuthNotification(FLT1AuthNotification notification)
    {
        if (notification == null)
        {
            ConnectionLog.e(ownerName, "received null FLT1 auth notification");
            return;
        }

        int responseCode = notification.getResponseCode();
        ConnectionLog.i(ownerName, "received FLT1 code:", responseCode);

        switch(responseCode)
        {
            case 26000:
            case 26050:
                sendLoginSuccessEvent(responseCode);
                break;
            default:
                // FLT1 failures do not force a test; only policy can require one.
                handleLoginError(responseCode, false);
                break;
        }
    }

    @Override
    protected void onFLT2AuthNotification(FLT2AuthNotification notification)
    {
        if (notification == null)
        {
            ConnectionLog.e(ownerName, "Received null FLT2AuthNotification");
            return;
        }

        int responseCode = notification.getResponseCode();
        ConnectionLog.i(ownerName, String.format("Received %d FLT2 responseCode", responseCode));

        switch(responseCode)
        {
            case 17050:
                ConnectionLog.i(ownerName, String.format("RedirectionUrl = %s", notification.getRedirectionUrl()));
                storeLogOffUrl();
                sendLoginSuccessEvent(responseCode);
                break;
            default:
                // Whether a test is forced comes from the notification itself.
                handleLoginError(responseCode, notification.performPostAuthAmIOn());
                break;
        }
    }

    /**
     * Saves the log-off URL for this SSID in LogOffUrlStore. It acts only when the factory returns
     * a GisAuthenticator for the current record's method; other methods leave the store unchanged.
     * The store is loaded before adding, so existing entries are kept.
     */
    private void storeLogOffUrl()
    {
        AuthDetailResult payload = (AuthDetailResult) super.getPayload();
        WifiNetwork net = (WifiNetwork) payload.getNetwork();
        AuthRecord authRecord = net.getCurrentAuthRecord();
        AuthController authController = AuthenticatorFactory.getAuthenticator(authRecord.getAuthMethod(), appContext);
        if (authController instanceof GisAuthenticator)
        {
            AuthenticatorApi gis = (AuthenticatorApi) authController;
            String logoutUrl = gis.getLogOffURL();
            if (!StringUtil2.isNullOrEmpty(logoutUrl))
            {
                LogOffUrlStore logoffStore = new LogOffUrlStore();
                logoffStore.load(appContext);
                logoffStore.add(net.ssid, logoutUrl);
                ConnectionLog.i(ownerName, "stored logout url to the store successfully");
            }
            else
            {
                ConnectionLog.e(ownerName, "logout URL is null/empty");
            }
        }
    }

    private boolean isCredentialsFromApi(AuthDetailResult payload)
    {
        Credentials credentials = payload.getCredentials();
        // Null credentials count as not coming from the API.
        return (credentials != null) ? credentials.isCredentialsFromAPI() : false;
    }
    /**
     ** Check if the network has a current auth record to proceed for logon
     * @param payload
     * @return True if there is a current auth record; otherwise a login failure is posted
     */
    private boolean canProceedForLogin(AuthDetailResult payload)
    {
        // This has a side effect: without a current auth record it sets status 23006 and posts a
        // failure event, so callers must not post another failure for the same case.
        ConnectionLog.i(ownerName, "canProceedForLogin enter");
        boolean result = false;
        WifiNetwork network = (WifiNetwork) payload.getNetwork();

        if (network.getCurrentAuthRecord() != null)
        {
            result = true;
        }
        else
        {
            boolean isCredentialsFromAPI = isCredentialsFromApi(payload);
            setConnectionStatus(Integer.parseInt("0"), 23006);
            sendLoginFailedEvent(network, AuthMethod.Other, payload.getConnectionMode(), 23006, 0, isCredentialsFromAPI);
        }
        return result;
    }
    private void onAmIonConnected()
    {
        // Ixvirio codes 50 to 53 become success code 18050.
        sendLoginSuccessEvent(18050);
    }

    private int toPrefixedCode(int code)
    {
        // Example: 17100 becomes "917100" and then 917100, which onGisAuthNotification treats as
        // success because it is above 900000. A code whose 9-prefixed form exceeds
        // Integer.MAX_VALUE, or a negative code, makes parseInt throw NumberFormatException.
        String prefix = "9";
        prefix += String.valueOf(code);
        return Integer.parseInt(prefix);
    }

    protected void sendLoginFailedEvent(WifiNetwork net, AuthMethod authMethod, ConnectionSource connectionSource, int code, int timeout, boolean isCredentialsFromAPI)
    {
        // This variant attaches the field pendingFailureCodes and posts through postEvent with a
        // timeout.
        LoginFailedEvent failedEvent = new LoginFailedEvent(code, authMethod, connectionSource, net, pendingFailureCodes, isCredentialsFromAPI);
        failedEvent.setAccumulator(accumulator);
        super.postEvent(failedEvent, timeout);
    }

    protected void sendLoginFailedEvent(WifiNetwork net, AuthMethod authMethod, ConnectionSource connectionSource, int code, List<Integer> pendingErrorCodes, boolean isCredentialsFromAPI)
    {
        // This variant posts immediately, with the pending list the caller passes in.
        LoginFailedEvent failedEvent = new LoginFailedEvent(code, authMethod, connectionSource, net, pendingErrorCodes, isCredentialsFromAPI);
        failedEvent.setAccumulator(accumulator);
        super.postEvent(failedEvent);
    }

    protected void sendLoginSuccessEvent(int connectivityStatus)
    {
        AuthDetailResult payload = (AuthDetailResult) super.getPayload();
        WifiNetwork net = (WifiNetwork) payload.getNetwork();

        // The user-probe success flag mirrors whether the winning record is a user probe. The
        // event also reads this record's auth method, so a current auth record is required here.
        AuthRecord authRecord = net.getCurrentAuthRecord();
        if (authRecord != null && authRecord.isThemisUserProbe())
            net.setUserProbSuccess(true);
        else
            net.setUserProbSuccess(false);

        boolean isCredentialsFromAPI = isCredentialsFromApi(payload);
        LoginSuccessEvent successEvent = new LoginSuccessEvent(connectivityStatus, authRecord.getAuthMethod(),
                payload.getConnectionMode(), net, pendingFailureCodes, isCredentialsFromAPI);
        successEvent.setAccumulator(accumulator);
        super.postEvent(successEvent);
    }

    private void logLoginStart(String sessionId)
    {
        ConnectionLog.logDiagInfoEx(ownerName, "login start with session ID: ", sessionId);
    }

    private void logLoginCompleted(String sessionId)
    {
        ConnectionLog.logDiagInfoEx(ownerName, "login completed for session ID: ", sessionId);
    }

    /**
     * Class that handles amIon callback after login failure.
     */
    private class AmIonTestCallback implements AmIOnTester.AmIOnCallback
    {
        @Override
        public void onTestAmIOnCallback(AmIOnTester.AmIOnState result, int stateId) {

            // Results arriving after the state is no longer active are ignored, so a late test
            // cannot post events for a finished login.
            if (isActive())
            {
                if (result == AmIOnTester.AmIOnState.CONNECTED)
                {
                    ConnectionLog.i(ownerName, "Post login fail connectivity amIon result: CONNECTED");
                    // Example: lastErrorCode 17100 becomes 917100. That code is written into the
                    // last authentication entry with status "1" and posted as success.
                    int modifiedCode = toPrefixedCode(lastErrorCode);
                    // Update the error of the authAccumulator
                    updateAuthAccumulator(modifiedCode, "1");
                    sendLoginSuccessEvent(modifiedCode);
                }
                else
                {
                    ConnectionLog.i(ownerName, "Post login fail connectivity amIon result: Not connected, proceeding with LoginFailure");
                    // The stored error resumes normal handling: failover to the next record, or a
                    // failure event when none remains.
                    queueOrFailLogin(lastErrorCode);
                }
            }
        }
    }
}
