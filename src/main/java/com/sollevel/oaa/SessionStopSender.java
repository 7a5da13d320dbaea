/*
 * Sends session-stop records to the OAA stop URL and keeps a copy in the shared record from
 * OAAPrefs until the server accepts or rejects it. A stop is sent only while the session has no
 * stored auth record, so it cannot go out ahead of an auth request still waiting for upload.
 * sendSessionStop stores and optionally sends new records, and retrySessionStop resends stored
 * ones. onResponse handles results for request code 101, removing the copy or retrying on an
 * unknown result.
 */
package com.sollevel.oaa;

import android.content.Context;

import com.google.gson.Gson;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.http2.HttpHeaders;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.data.SessionStopRequestParams;
import com.sollevel.oaa.http.HttpRequestSender;
import com.sollevel.oaa.storage.OAAPrefs;
import com.sollevel.oaa.storage.SessionJsonParser;
import com.sollevel.oaa.storage.SessionUtils;
import com.sollevel.util.AppConstants;

/**
 * Class to handle SessionStop for the Open Access
 */
public class SessionStopSender implements ResponseListener {

    /**
     * Sender built with this object as its ResponseListener, so stop results for request code 101
     * are handled in onResponse here.
     */
    private HttpRequestSender requestSender;
    private Context context;
    private static SessionStopSender instance;

    private SessionStopSender(Context context) {
        this.context = context;
        HttpHeaders headers = new HttpHeaders();
        headers.addHeader("authkey","YOUR_OAA_AUTH_KEY");
        requestSender = new HttpRequestSender(AppConstants.appName, headers, this);
    }

    /**
     * Saves the stop params under the session id together with the current dialer id and counter;
     * the size check and log run only after a successful write.
     */
    private void storeSessionStop(String sessionId, String paramBody) {
        ConnectionManager connectionManager = ConnectionManager.getInstance(context);
        String store = OAAPrefs.getRecord(context);
        SessionJsonParser parser = SessionJsonParser.getInstance();
        SessionStopRequestParams stop = new Gson().fromJson(paramBody, SessionStopRequestParams.class);
        String newJson = parser.addSessionStopRequestParams(store, sessionId, stop, connectionManager.getDialerId(), connectionManager.getDialerCounter());
        if(newJson != null)
        {
            if(OAAPrefs.setRecord(context, newJson))
            {
                SessionUtils.checkRecordSizeExceeded(context, newJson);
                ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[] {"Added stop record in preference : " + sessionId});
            }
        }
    }

    /**
     * Lazy singleton; the context from the first call is kept for all later calls.
     */
    public static SessionStopSender getInstance(Context context) {
        if(instance == null) {
            instance = new SessionStopSender(context);
        }

        return instance;
    }


    /**
     * Drops the stop part of the session's stored record, writing preferences only when the parser
     * returns new JSON.
     */
    void removeSessionStop(String sessionId) {
        String store = OAAPrefs.getRecord(context);
        SessionJsonParser parser = SessionJsonParser.getInstance();
        String newJson = parser.removeSessionStopRequestParams(store, sessionId);

        if(newJson != null)
        {
            if(OAAPrefs.setRecord(context, newJson))
            {
                ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[] {"Removed stop record in preference : " + sessionId});
            }
        }
    }


    void retrySessionStop(String data, String sessionId, int currentAttempt, int maxAttempts) {
        String store = OAAPrefs.getRecord(context);
        SessionJsonParser parser = SessionJsonParser.getInstance();

        // A stored auth record for the session blocks the send; the stop stays stored until the
        // auth part is gone.
        if(parser.hasSessionAuthRecord(store, sessionId) == false) {
            ConfigManager configManager = ConfigManager.getInstance(context);
            String url = configManager.getOaaSessionStopURL();
            requestSender.sendHttpRequestSync(sessionId, url, data, 101, currentAttempt, maxAttempts, 20);
        }
    }

    void sendSessionStop(String data, String sessionId, boolean deferredUpload) {
        // Storing comes before sending, so a send that fails or times out still leaves the record
        // for uploadFailedSessionRecords.
        this.storeSessionStop(sessionId, data);
        if(deferredUpload == false) {
            String store = OAAPrefs.getRecord(context);
            SessionJsonParser parser = SessionJsonParser.getInstance();
            if(parser.hasSessionAuthRecord(store, sessionId) == false) {
                ConfigManager configManager = ConfigManager.getInstance(context);
                String url = configManager.getOaaSessionStopURL();
                // Sent with attempts 0 and 0, so an unknown result triggers no retry, because 0 <
                // 0 is false.
                requestSender.sendHttpRequestSync(sessionId, url, data, 101, 0, 0, 20);
            }
        }
    }


    /**
     * onResponse(.)
     * call back for request manager to parse the status sent by the OAA server
     */
    @Override
    public void onResponse(String status, String msg, String sessionId, String paramBody, int requestCode, int currentAttempt, int maxAttempts) {
        // Only request code 101 is handled; timeout and any other status keep the stored record
        // unchanged.
        if(requestCode == 101) {
            switch(status) {
                case "reject": {
                    removeSessionStop(sessionId);
                    break;
                }
                // Accept and reject both end the record's life: the stored stop is removed.
                case "accept":
                    removeSessionStop(sessionId);
                    break;
                case "oaaUnknown": {
                    ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", new Object[] {msg});
                    int attempt = currentAttempt + 1;
                    // Retries with the next attempt number while attempts remain, e.g. current 1
                    // of max 3 resends as attempt 2; with current equal to max, the stored record
                    // is left for a later replay.
                    if(currentAttempt < maxAttempts) {
                        retrySessionStop(
                                paramBody,
                                sessionId, attempt,
                                maxAttempts);
                    }
                    break;
                }
                case "oaaTimeout":
                default:
                    break;
            }
        }
    }

}
