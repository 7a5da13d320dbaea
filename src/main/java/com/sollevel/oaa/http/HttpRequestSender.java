package com.sollevel.oaa.http;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.http2.HttpHeaders;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.IpassHttpClient;
import com.sollevel.oaa.ResponseListener;
import com.sollevel.oaa.data.OAAResponse;

/**
 * Sends an provided HTTP request to the URL provided. Based on the response will callback the
 * provided response listener.
 */
public class HttpRequestSender {

    private static final String CONNECTION_TAG = "SMC.OAA";

    private ResponseListener listener;
    private String sessionId, url;
    private int requestId, dialerCounter, sessionStartTime;
    private HttpHeaders httpHeaders;
    private String dialerId;

    /**
     * Initialize with OAA request and the response listener
     * @param url request
     * @param listener response listener
     */
    public HttpRequestSender(String url, HttpHeaders headers, ResponseListener listener) {
        this.httpHeaders = headers;
        this.url = url;
        this.listener = listener;
    }

    /**
     * Parse the response to check the error found, else route callback for the correct response.
     *
     * @param responseCode http response code
     * @param responseBody contains the content of response
     */
    private void deliverResponse(int responseCode, String responseBody, String sessionId, String dialerId,
                                 int requestId ,int dialerCounter, int sessionStartTime) {

        String status = null, message = null;
        OAAResponse response = null;
        try {
            response = (new Gson()).fromJson(responseBody, OAAResponse.class);
        } catch (JsonParseException e) {
            ConnectionLog.e(CONNECTION_TAG, "Response body is not valid JSON", sessionId);
        }
        if (response != null) {
            status = response.getStatus();
            message = response.getMessage();
        }

        if (responseCode == 500) {
            status = "oaaUnknown";
            ConnectionLog.e(CONNECTION_TAG, "Server error", sessionId);
        } else if (responseCode == -1) {
            status = "oaaTimeout";
            ConnectionLog.e(CONNECTION_TAG, "Timeout on session ID", sessionId);
        }

        if (listener != null) {
            listener.onResponse(status, message, sessionId, dialerId, requestId, dialerCounter, sessionStartTime);
        }

    }

    /**
     * @param response given response object
     */
    private void handleResponse(HttpResponse2 response) {

        int responseCode = response.getResponseCode();
        switch (responseCode) {
            case 200:
            case 500:
            case -1:
                deliverResponse(responseCode, response.getResponseBody(), sessionId, dialerId, requestId,
                        dialerCounter, sessionStartTime);
                break;
            case 401:
                ConnectionLog.e(CONNECTION_TAG, "API key not available in the request");
                break;
            default:
                ConnectionLog.e(CONNECTION_TAG, "Failed due to error:", response);
        }
    }

    /**
     * Sends a synchronous JSON POST request and passes the result to the response listener.
     *
     * @return HttpResponse2
     */
    public HttpResponse2 sendHttpRequestSync(String sessionId, String url, String dialerId, int requestId,
                                             int dialerCounter, int sessionStartTime, int connectionTimeout) {
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.dialerCounter = dialerCounter;
        this.sessionStartTime = sessionStartTime;
        this.dialerId = dialerId;

        HttpResponse2 response = new IpassHttpClient.IpassHttpClientBuilder()
                    .setConnectionTimeout(connectionTimeout)
                    .setLogRequest(false)
                    .setLogResponse(false)
                    .createUnsafeIpassHttpClient()
                    .postSync(requestId, url, dialerId, "application/json",
                            this.url, httpHeaders);
        ConnectionLog.i(CONNECTION_TAG, "Response from HTTP", response.getResponseBody());
        handleResponse(response);
        return response;
    }
}
