/*
 * Sends a logoff request to the hotspot gateway and reports completion by posting a LogoffDoneEvt.
 * onEnter reads the LogoffPayload, sendLogoffRequest issues the HTTP request with the payload's
 * TLS protocols, and a 200 or 302 reply flows through extractWisprTags into handleGisMessage. Each
 * path posts exactly one LogoffDoneEvt, whether the payload or URL is missing, the request fails,
 * the status is unexpected, the GIS tags are absent or the response code is unknown. The owning
 * state machine therefore moves on in every case, and success shows only in the log and the
 * accumulated data.
 */
package com.sollevel.auth.gis.lookup;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.model.LogoffPayload;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AppConstants;
import com.sollevel.util.AppUtil;
import com.sollevel.util.StringUtil2;

/**
 * State for sending the 'LOG OFF' trigger to the hotspot gateway.
 *
 */

public class  LogoffState extends GisBaseState
{

    public LogoffState(StateMachine owner)
    {
        super("LoggingOutState: ", owner);
    }

    /**
     * Attaches this state's accumulator, so the collected logout traces travel with the event to
     * the state machine.
     */
    private void notifyLogoffDone()
    {
        LogoffDoneEvt logoffDoneEvt = new LogoffDoneEvt();
        logoffDoneEvt.setAccumulator(accumulator);
        super.postEvent(logoffDoneEvt);
    }

    /**
     * Handles the GIS message received. This is implemented as a switch(response_code)
     * @param gisMessage GIS message received
     *
     */
    private void handleGisMessage(GisMessage gisMessage)
    {

        // The whole message is recorded before branching, so the accumulated data shows it even
        // when the code is unknown.
        super.addLeafAccumulator(new LeafAccumulator("GISMessage", gisMessage.toString()));
        ConnectionLog.i(ownerName, new Object[]{baseName, String.format("received: %s", gisMessage.toString())});

        int responseCode = gisMessage.getResponseCode();

        switch(responseCode)
        {
            // 150 is the only code treated as logout success; it differs from the default branch
            // only in what is logged.
            case 150:
            {
                ConnectionLog.i(ownerName, new Object[]{baseName, "Logout success"});
                notifyLogoffDone();
                break;
            }

            default:
            {
                // got an expected WISPr attribute but it doesn't match any of the know responses
                ConnectionLog.i(ownerName, new Object[]{baseName, String.format("got GIS response code: %d", responseCode)});
                ConnectionLog.logDiagInfoEx(ownerName, baseName, String.format("GIS logout failed. unkown error %d", responseCode));
                // A failure still posts the same done event, so an unrecognised gateway reply
                // never leaves this state waiting.
                notifyLogoffDone();
            }
        }
    }

    /**
     * Extract GIS tags from the HTTP response
     * @param httpResponse received from the captive portal
     */
    private void extractWisprTags(HttpResponse2 httpResponse)
    {
        String httpResponseStr = httpResponse.getResponseBody();

        ConnectionLog.i(ownerName, new Object[]{baseName, "AP/Gateway response: ", AppUtil.getLogFilteredString(httpResponseStr, 1)});

        GisUtil gisUtilObj = new GisUtil(ownerName);
        // Null means no GIS tags were found in the body.
        GisMessage gisMessage = gisUtilObj.getGISInfo(httpResponseStr);

        if (gisMessage == null)
        {
            ConnectionLog.i(ownerName, new Object[]{baseName, "Protocol error. GIS logout tags not found"});
            notifyLogoffDone();
        }
        else
        {
            handleGisMessage(gisMessage);
        }
    }

    /**
     * Creates {@link HttpClientFactory} instance and sends the Logout URL. Whatever the outcome,
     * a LogoffDoneEvt is posted once the response has been handled.
     */
    private void sendLogoffRequest(String postURL, String[] protocols)
    {
        // A null or empty URL skips the request, and the state reports done straight away.
        if(!StringUtil2.isNullOrEmpty(postURL))
        {
            super.addLeafAccumulator(new LeafAccumulator("LogoutURL", postURL));

            HttpClientFactory httpFactory = new HttpClientFactory();
            OMHttpClient apacheInstance = httpFactory.getApacheInstance(AppConstants.appName, protocols);
            // Four-second connect and read timeouts bound how long an unresponsive gateway can
            // hold up the logoff.
            apacheInstance.setConnectTimeout(4000);
            apacheInstance.setReadTimeout(4000);

            apacheInstance.sendHttpRequest(postURL, 0, null, new ResponseHandler()
            {
                public void onSuccess(HttpResponse2 response)
                {
                    int responseCode = response.getResponseCode();
                    ConnectionLog.i(ownerName, new Object[]{baseName, "HTTP code returned(logoff state): ", responseCode});

                    // Only 200 and 302 are parsed for GIS tags; any other status is recorded as an
                    // error trace with the body as its detail.
                    switch (responseCode)
                    {
                        case 200:
                        case 302:
                        {
                            extractWisprTags(response);
                            break;
                        }

                        default:
                        {
                            ConnectionLog.e(ownerName, baseName, String.format("GIS logout failure: HTTP code = %d", responseCode));
                            addErrorTrace(String.valueOf(response.getResponseCode()),response.getResponseBody());
                            notifyLogoffDone();
                        }
                    }
                }

                // Transport failures are traced with the throwable's message and end the state the
                // same way a success does.
                public void onError(HttpResponse2 response)
                {
                    ConnectionLog.e(ownerName, baseName, String.format("Http error. Code = %d", response.getResponseCode()));
                    addErrorTrace(String.valueOf(response.getResponseCode()),response.getThrowable().getMessage());
                    notifyLogoffDone();
                }
            });
        }
        else
        {
            ConnectionLog.e(ownerName, baseName, "No GIS logout URL, sending GIS LogOff Success");
            notifyLogoffDone();
        }
    }

    @Override
    public void onEnter()
    {
        // The payload is cast directly, so anything other than a LogoffPayload or null would throw
        // here; null is handled below.
        LogoffPayload logoffPayload = (LogoffPayload)super.getPayload();
        if(logoffPayload == null){
            ConnectionLog.e(ownerName, baseName, "logout payload is null, posting logut success");
            notifyLogoffDone();
        }else{
            String logoffUrl = logoffPayload.getLogoutUrl();
            // The TLS protocol list is passed unchanged to the HTTP client factory when the
            // request is built.
            String[] tlsProtocols = logoffPayload.getTLSProtocols();
            sendLogoffRequest(logoffUrl, tlsProtocols);
        }
        }
}
