/*
 * Reports Wi-Fi sessions to an OAA server: an auth request when a session begins and a
 * session-stop record when it ends. Both are built from the attempted network's hex-encoded SSID,
 * its BSSID without colons, its auth method, a UTC timestamp and a NAI generated through
 * ConnectionManager. Auth results come back through onResponse: accept or reject drop the stored
 * copy, while an unknown or timeout result saves the request, with its password cleared, into the
 * record held by OAAPrefs. A start time and reset traffic counters are recorded for live requests
 * so buildSessionStopParams can compute duration and byte counts, and stop records go through
 * SessionStopSender. uploadFailedSessionRecords replays stored auth and stop records on a
 * background thread while Wi-Fi stays connected.
 */
package com.sollevel.oaa;

import android.content.Context;

import com.google.gson.Gson;
import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.auth.AuthRecord;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.demeter.WifiTrafficCounter;
import com.sollevel.http2.HttpHeaders;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.OAAResponse;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;
import com.sollevel.oaa.http.HttpRequestSender;
import com.sollevel.oaa.storage.OAAPrefs;
import com.sollevel.oaa.storage.SessionJsonParser;
import com.sollevel.oaa.storage.SessionUtils;
import com.sollevel.util.AppConstants;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StringUtil2;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * This class generates json parameters for authentication and session stop and uploads them
 * to the OAA server.
 */

public class OpenAccessAuthenticator implements ResponseListener {

    /**
     * Application context used for every singleton lookup and preference read below; only the
     * private constructor sets it.
     */
    private Context context;
    /**
     * Sender for auth requests, built with this object as its ResponseListener, so its results for
     * request code 100 are handled in onResponse.
     */
    private HttpRequestSender requestSender;
    private static OpenAccessAuthenticator instance;
    /**
     * Value of -1 passed as both attempt counts for replayed uploads; onResponse compares
     * maxAttempts with it to skip recording a new session start for a replayed request.
     */
    private int unsetAttempt = -1;

    // Wi-Fi session traffic counter
    private final WifiTrafficCounter sessionUsage;

    // Stop sender object
    private final SessionStopSender stopSender;

    /**
     * Private constructor
     */
    private OpenAccessAuthenticator(Context context) {
        this.context = context;
        HttpHeaders headers = new HttpHeaders();
        // The header set carrying the authkey entry is handed to the sender when it is built.
        headers.addHeader("authkey","YOUR_OAA_AUTH_KEY");
        requestSender = new HttpRequestSender(AppConstants.appName, headers, this);
        // Shared traffic counter from DemeterManager; recordSessionStart resets it and
        // buildSessionStopParams reads its receive and transmit totals, so both must use this same
        // instance.
        this.sessionUsage = DemeterManager.getInstance(this.context).getSessionUsageInstance();
        this.stopSender = SessionStopSender.getInstance(context);
    }

    /**
     * Package-private constructor that leaves context and sender unset and both final fields null;
     * of the methods here, only createSessionStopParams and createAuthParams use none of them.
     */
    OpenAccessAuthenticator() {
        this.sessionUsage = null;
        this.stopSender = null;
    }

    /*
    * Method that does the sync http request for auth
    */
    private HttpResponse2 sendAuthRequest(String paramBody, String sessionId, int currentAttempt, int maxAttempts){

        ConfigManager configManager = ConfigManager.getInstance(context);
        String url = configManager.getOaaAuthRequestURL();

        // Request code 100 matches the code onResponse checks for auth results; the response is
        // also returned so the replay loop can read the status itself.
        return requestSender.sendHttpRequestSync(sessionId, url, paramBody, 100, currentAttempt, maxAttempts, 20);
    }

    /*
    * Builds the auth request json for the given network and session
    * @return {Request} String json object
    */
    private String buildAuthRequestJson(WifiNetwork wifiLastAttempted, String sessionId) {
        // SSID goes out as UTF-8 hex and the BSSID with colons stripped, e.g. "aa:bb:cc:dd:ee:ff"
        // becomes "aabbccddeeff".
        String ssid = StringUtil2.stringToUTF8Hex(wifiLastAttempted.getSSID());
        String bssid = wifiLastAttempted.getBSSID().replace(":", "");
        String authMethod = wifiLastAttempted.getCurrentAuthRecord().getAuthMethod().toString();
        long currentTime = System.currentTimeMillis();
        // Each call makes its own formatter set to UTC, so the timestamp does not depend on the
        // device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currTime = sdf.format(currentTime);

        ConnectionManager connectionManager = ConnectionManager.getInstance(context);

        String userName = "";
        String password = "";

        // Generate credentials.
        Credentials credentials = connectionManager.getCredentials(wifiLastAttempted);
        AuthRecord authRecord = wifiLastAttempted.getCurrentAuthRecord();
        String isPK = connectionManager.getISEELPublicKey();
        String isKeyVer = connectionManager.getISEELKeyVersion();
        String isAlgo = connectionManager.getISEELAlgorithm();

        HashMap authCredentials = new HashMap<String, String>(); // Output.
        // Configure the auth record for NAI based credential generation
        authRecord.setRequiresNAI(true);
        authRecord.setNetworkUSIDEnabled(true);
        authRecord.setAuthMethod(ConfigManager.getInstance(context).getAuthFormat(""));

        // getAuthCreds fills authCredentials as an output map; its NAI entry becomes the user
        // name, and its PASSWORD entry the password for dynamic password users. A missing entry
        // casts to null.
        connectionManager.getAuthCreds(authRecord, sessionId, credentials, authCredentials, isPK, isKeyVer, isAlgo);
        userName = (String) authCredentials.get("NAI");

        // Without dynamic password support, the password stored in user preferences is sent
        // instead of the generated one.
        if(UserPreferences.getInstance(context).canDoDynamicPasswordAuth()) {
            password = (String) authCredentials.get("PASSWORD");
        } else {
            password = UserPreferences.getInstance(context).getPassword();
        }

        return createAuthParams(sessionId, ssid, bssid, authMethod, currTime, userName, password);
    }


    /*
    * Computes password for the session
    * @param {Request} SessionData object
    */
    private String computePassword(SessionData pwdSession) {
        // Regenerates the password for a replayed auth request, because storeAuthRequest saves
        // requests with the password cleared; dialer id and counter come from the stored session
        // data, not from the current connection.
        UserPreferences prefs = UserPreferences.getInstance(context);
        String acaSecret = prefs.getAcaSecret();
        String acaUserToken = prefs.getAcaUserAuthToken();
        AcaDynamicPasswordJni.ClientPlatform platform = AcaDynamicPasswordJni.ClientPlatform.eANDROID;
        String dialerId = pwdSession.getDialerId();
        String prefix = SessionUtils.getPrefixFromSessionId(pwdSession.getSessionId());
        String dialerCount = pwdSession.getDialerCounter();

        // Dynamic password users whose session id prefix is "1M" get an OTP, other dynamic
        // password users a dynamic password, and everyone else the stored password; e.g. prefix
        // "1M" leads to getOTPPassword, an empty prefix to getDynamicPassword.
        return (UserPreferences.getInstance(context).canDoDynamicPasswordAuth()
                ? !StringUtil2.isNullOrEmpty(prefix) && prefix.equals("1M")
                ? (new AcaDynamicPasswordJni()).getOTPPassword(acaUserToken, acaSecret, platform.getValue(), dialerCount, dialerId)
                : (new AcaDynamicPasswordJni()).getDynamicPassword(acaUserToken, acaSecret, platform.getValue(), dialerCount, dialerId)
                : UserPreferences.getInstance(context).getPassword());
    }

    /**
     * Drops the auth part of the session's stored record; preferences are rewritten only when the
     * parser returns new JSON, and the log entry appears only when that write succeeds.
     */
    private void removeAuthRecord(String sessionId) {
        String store = OAAPrefs.getRecord(context);
        SessionJsonParser parser = SessionJsonParser.getInstance();
        String newJson = parser.removeAuthRequestParams(store, sessionId);

        if(newJson != null)
        {
            if(OAAPrefs.setRecord(context, newJson))
            {
                ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[] {"Removed auth record in preference : " + sessionId});
            }
        }
    }

    /*
    * @param {Request} sessionId string
    * @param {Request} SessionStopRequestParams object
    * @param {Request} currentAttempt as int
    * @param {Request} maxAttempts as int
    */
    private void sendSessionStopWithRetry(String sessionId, SessionStopRequestParams sessionStopObj, int currentAttempt, int maxAttempts) {
        // Serialises the stop params for SessionStopSender, which sends only while the session has
        // no stored auth record.
        String jsonParams = new Gson().toJson(sessionStopObj);
        stopSender.retrySessionStop(jsonParams, sessionId, currentAttempt, maxAttempts);
    }

    /**
     * Path for a new stop record: SessionStopSender stores it first, then sends it unless the
     * upload is deferred.
     */
    private void sendSessionStop(String sessionId, SessionStopRequestParams sessionStopObj, boolean deferredUpload) {
        String jsonParams = new Gson().toJson(sessionStopObj);
        stopSender.sendSessionStop(jsonParams, sessionId, deferredUpload);
    }

    /*
    * Stores the auth request in preferences so it can be uploaded later
    * @param {Request} as string json object
    */
    private void storeAuthRequest(String sessionId, String paramBody) {
        //clear out password if we are going to store it
        AuthRequestParams authReq = new Gson().fromJson(paramBody, AuthRequestParams.class);
        // Password is nulled before saving; uploadFailedSessionRecords later fills it back in
        // through computePassword, using the dialer id and counter saved here with the record.
        authReq.setPassword(null);
        ConnectionManager connectionManager = ConnectionManager.getInstance(context);
        String store = OAAPrefs.getRecord(context);
        SessionJsonParser parser = SessionJsonParser.getInstance();
        String newJson = parser.addAuthRequestParams(store, sessionId, authReq, connectionManager.getDialerId(), connectionManager.getDialerCounter());
        if(newJson != null)
        {
            if(OAAPrefs.setRecord(context, newJson))
            {
                // Only after a successful write is the combined record size checked through
                // SessionUtils.
                SessionUtils.checkRecordSizeExceeded(context, newJson);
                ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[] { "Added auth record in preference : " + sessionId});
            }
        }
    }

    /**
     * Generates the session stop json object
     */
    private SessionStopRequestParams buildSessionStopParams(WifiNetwork wifiLastAttempted, String sessionId) {
        String ssid = StringUtil2.stringToUTF8Hex(wifiLastAttempted.getSSID());
        String bssid = wifiLastAttempted.getBSSID().replace(":", "");
        String authMethod = wifiLastAttempted.getCurrentAuthRecord().getAuthMethod().toString();

        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currTime = sdf.format(currentTime);

        SessionJsonParser parser = SessionJsonParser.getInstance();
        // The start time is read and then removed from the session start data, so this session's
        // start entry is consumed here.
        long startTime = parser.getStartTime(OAAPrefs.getSessionStartData(context), sessionId);
        String newJson = parser.removeStartTime(OAAPrefs.getSessionStartData(context), sessionId);
        OAAPrefs.setSessionStartData(context, newJson);
        long duration = 0L;

        // Duration stays 0 unless a positive start time exists; otherwise it is in whole seconds,
        // e.g. start 10,000 ms and now 75,500 ms give 65 seconds.
        if(startTime > 0 ) {
            duration = (currentTime - startTime) / 1000; // Convert millis to seconds.
        }

        ConnectionManager connectionManager = ConnectionManager.getInstance(context);

        // Generate credentials.
        Credentials credentials = connectionManager.getCredentials(wifiLastAttempted);
        AuthRecord authRecord = wifiLastAttempted.getCurrentAuthRecord();
        String isPK = connectionManager.getISEELPublicKey();
        String isKeyVer = connectionManager.getISEELKeyVersion();
        String isAlgo = connectionManager.getISEELAlgorithm();

        HashMap authCredentials = new HashMap<String, String>(); // Output.
        // Configure the auth record for NAI based credential generation
        authRecord.setRequiresNAI(true);
        authRecord.setNetworkUSIDEnabled(true);
        authRecord.setAuthMethod(ConfigManager.getInstance(context).getAuthFormat(""));

        // NAI is generated the same way as for the auth request, including the same changes to the
        // auth record.
        connectionManager.getAuthCreds(authRecord, sessionId, credentials, authCredentials, isPK, isKeyVer, isAlgo);
        String nai = (String) authCredentials.get("NAI");

        // Byte counts are the counter's session totals since recordSessionStart reset it.
        SessionStopRequestParams stopObj = createSessionStopParams(sessionId, ssid, bssid, authMethod, currTime, duration, nai,
                sessionUsage.getWifiSessionRx(), sessionUsage.getWifiSessionTx());

        return stopObj;
    }

    /**
     * Records session start time.
     */
    private void recordSessionStart(String sessionId) {
        // Resets the Wi-Fi counter and takes a fresh reading, then stores the current time in
        // milliseconds under the session id; buildSessionStopParams reads both later.
        sessionUsage.resetWiFiCounter();
        sessionUsage.updateWifiTrafficCounter();
        OAAPrefs.setSessionStartData(context, SessionJsonParser.getInstance().addStartTime(OAAPrefs.getSessionStartData(context), sessionId, System.currentTimeMillis()));
    }

    /**
     * Synchronized lazy singleton; the context from the first call is kept for all later calls.
     */
    public static synchronized OpenAccessAuthenticator getInstance(Context context) {
        if (instance == null) {
            instance = new OpenAccessAuthenticator(context);
        }

        return instance;
    }

    /*
    * Returns session stop params object
    * @param required fields
    * @return SessionStopParams object
    */
    SessionStopRequestParams createSessionStopParams(String sessionId, String ssid, String bssid, String authMethod, String currTime, 
            long duration, String nai, long rxBytes, long txBytes) {
        // Needs no context, sender or counter, so it also works on an instance made by the
        // package-private constructor; the log gets the params' log string.
        SessionStopRequestParams sessionStopParams = new SessionStopRequestParams(sessionId, ssid, bssid, rxBytes,
                txBytes, duration, authMethod, currTime, nai);
        ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[] { "Generated session stop parameters"});
        ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[] { "Session stop parameters", sessionStopParams.getLogString()});
        return sessionStopParams;
    }

    /*
    * Returns auth params json string
    * @param required fields
    * @return auth params json string
    */
    String createAuthParams(String sessionId, String ssid, String bssid, String authMethod, String currentTime, String nai, String password) {
        AuthRequestParams requestParams = new AuthRequestParams(sessionId, ssid, bssid, authMethod, currentTime, nai, password);
        ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[] { "Generated auth parameter"});
        ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[] { "Auth Request Params", requestParams.getLogString()});
        // Returns the JSON that is sent, and that storeAuthRequest parses back into
        // AuthRequestParams if the result is unknown or timeout.
        return new Gson().toJson(requestParams);
    }

    public void collectSessionStopRecord(WifiNetwork lastAttemptedNetwork, String sessionId, boolean deferredUpload) {
        // Send the session stop only if the session is started.
        if (SessionJsonParser.getInstance().getStartTime(OAAPrefs.getSessionStartData(context), sessionId) != -1) {
            SessionStopRequestParams sessionStopParams = buildSessionStopParams(lastAttemptedNetwork, sessionId);
            sendSessionStop(sessionId, sessionStopParams, deferredUpload);
        }
    }

    /*
    * Method that does parse the response from sendAuthRequest
    * @param {Request} string as status
    * @param String request string
    */
    @Override
    public void onResponse(String status, String msg, String sessionId, String paramBody, int requestCode, int currentAttempt, int maxAttempts) {
        // Only request code 100 is handled; a status outside the four cases, or a different code,
        // changes nothing.
        if(requestCode == 100) {
            switch(status) {
                // On reject, both the stored auth request and any stored stop record for the
                // session are dropped, and no start time is recorded.
                case "reject":
                    removeAuthRecord(sessionId);
                    stopSender.removeSessionStop(sessionId);
                    break;
                // On accept the stored auth copy is removed; a start time is recorded only for
                // live requests, because replays pass maxAttempts -1, equal to unsetAttempt.
                case "accept":
                    removeAuthRecord(sessionId);
                    if(maxAttempts != unsetAttempt) {
                        recordSessionStart(sessionId);
                    }
                    break;
                // Unknown or timeout: the session still counts as started, and the request is
                // saved so uploadFailedSessionRecords can send it later.
                case "oaaUnknown":
                case "oaaTimeout":
                    ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[] {msg});
                    if(maxAttempts != unsetAttempt) {
                        recordSessionStart(sessionId);
                    }
                    storeAuthRequest(sessionId, paramBody);
                    break;
            }
        }
    }

    /**
     * Live auth path: sends once with attempts 0 and 1, so maxAttempts 1 differs from unsetAttempt
     * and onResponse records a start time on accept, unknown or timeout.
     */
    public void performAuthRequest(WifiNetwork wifiLastAttempted, String sessionId) {
        String paramBody = buildAuthRequestJson(wifiLastAttempted, sessionId);

        ConfigManager configManager = ConfigManager.getInstance(context);
        String url = configManager.getOaaAuthRequestURL();
        requestSender.sendHttpRequestSync(sessionId, url, paramBody, 100, 0, 1, 20);
    }

    /**
     * The replay runs on a NamedThread and this method returns at once; synchronized covers only
     * starting the thread, not the upload.
     */
    public synchronized void uploadFailedSessionRecords() {
        new NamedThread(new Runnable() {
            @Override
            public void run() {
                try{
                    SessionJsonParser parser = SessionJsonParser.getInstance();
                    // Pending ids come from the stored record, while each session's data is
                    // re-read from preferences inside the loop.
                    Iterator<String> itr = parser.getPendingSessionIds(OAAPrefs.getRecord(context));

                    if(itr != null) {
                        ConnectionManager connectionManager = ConnectionManager.getInstance(context);
                        while (itr.hasNext()) {
                            String sessionId = itr.next();
                            SessionData data = parser.getSessionData(OAAPrefs.getRecord(context), sessionId);
                            // The whole loop stops as soon as the connection manager is
                            // uninitialised or Wi-Fi is down; remaining sessions keep their stored
                            // records.
                            if ((connectionManager.isInitialized() != true) || (connectionManager.isWifiConnected() != true)) {
                                ConnectionLog.e("SMC.OAA.OpenAccessAuthenticator", "WiFi is not available canceling the upload");
                                break;
                            }
                            String status = null;
                            if (data != null) {
                                AuthRequestParams authParams = data.getAuthRequestParams();
                                if (authParams != null) {
                                    authParams.setPassword(computePassword(data));
                                    ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[]{"Call failed auth request", sessionId});
                                    ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[]{"Auth Request Params", authParams.getLogString()});
                                    // Replays with attempts -1 and -1, so onResponse records no
                                    // new session start for this session.
                                    HttpResponse2 httpResponse = sendAuthRequest(new Gson().toJson(authParams), sessionId, unsetAttempt, unsetAttempt);
                                    // Status comes from the body only for HTTP 200; any other code
                                    // or a null response counts as "oaaFailure", which holds back
                                    // the stop upload below.
                                    if((httpResponse != null) && (httpResponse.getResponseCode() == 200)) {
                                        String responseData = httpResponse.getResponseBody();
                                        OAAResponse response = new Gson().fromJson(responseData, OAAResponse.class);
                                        status = response.getStatus();
                                    } else {
                                        status = "oaaFailure";
                                    }
                                }
                                // A null status means no auth request was stored, so the stop
                                // record may go out; after reject, unknown, timeout or failure it
                                // stays stored.
                                if (status == null || status.contentEquals("accept")) {
                                    SessionStopRequestParams stopParams = data.getSessionStopRequestParams();
                                    if (stopParams != null) {
                                        ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[]{"Call failed session stop request", sessionId});
                                        ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[]{"Session stop parameters", stopParams.getLogString()});
                                        // With attempts of -1, SessionStopSender makes no further
                                        // retry on an unknown result, since -1 < -1 is false.
                                        sendSessionStopWithRetry(sessionId, stopParams, unsetAttempt, unsetAttempt);
                                    }
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                    // Any exception ends the whole replay and is only logged; records not yet
                    // handled stay as stored.
                    ConnectionLog.e("SMC.OAA.OpenAccessAuthenticator", "Failed to upload session : "+ e.getMessage());
                }
            }
        }).start();
    }
}
