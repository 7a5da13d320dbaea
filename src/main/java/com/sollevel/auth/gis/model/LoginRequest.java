/*
 * Holds state-machine data for a login step, built from either an earlier HTTP response or a start
 * URL, with the other left null. Both constructors also set the AmIOn response text, the TLS
 * protocol list and the insecure-login flag, and only getters expose them.
 */
package com.sollevel.auth.gis.model;

import com.sollevel.http2.HttpResponse2;
import com.sollevel.statemachine.StateMachineData;

public class LoginRequest extends StateMachineData {
    // AP/gateway response data
    private HttpResponse2 httpResponseData;
    private final String amIOnResponse;
    private String[] tlsProtocols;
    private final boolean allowedInSecureLogin;
    private String startUrl;

    /**
     * Use when the AP/gateway response is already in hand; getStartUrl then returns null.
     */
    public LoginRequest(HttpResponse2 httpResponseData, String amIOnResponse, String[] tlsProtocolList, boolean allowedInSecureLogin) {
        this.httpResponseData = httpResponseData;
        this.amIOnResponse = amIOnResponse;
        tlsProtocols = tlsProtocolList;
        this.allowedInSecureLogin = allowedInSecureLogin;
    }

    /**
     * Use when only the start URL is known; getHttpResonseData then returns null.
     */
    public LoginRequest(String startUrl, String amIOnResponse, String[] tlsProtocolList, boolean allowedInSecureLogin) {
        this.startUrl = startUrl;
        this.amIOnResponse = amIOnResponse;
        tlsProtocols = tlsProtocolList;
        this.allowedInSecureLogin = allowedInSecureLogin;
    }

    public boolean getAllowedInSecureLogin() {
        return allowedInSecureLogin;
    }

    public String getAmIOnresponse() {
        return amIOnResponse;
    }

    public HttpResponse2 getHttpResonseData() {
        return httpResponseData;
    }

    // gis start url
    public String getStartUrl() {
        return startUrl;
    }

    /**
     * Returns the stored array itself, so callers share it with this object.
     */
    public String[] getTLSProtocols() {
        return tlsProtocols;
    }
}
