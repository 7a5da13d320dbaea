/*
 * Starts from an AuthDetailResult payload built from the source, the network and the AmIOn
 * response. The sender then fills in credentials, API endpoints, key material and network identity
 * data through setters. Each setter reads the payload through getPayload and casts it, so each one
 * depends on the constructor's AuthDetailResult still being in place. This class enforces no order
 * among these calls, and it requires none of them before the event is used.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.auth.fhis.db.NetworkId;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.result.AmIOnResponse;
import com.sollevel.conn.result.AuthDetailResult;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * Event to notify that the WISPR login process should be started
 */
public class LoginEvent extends ConnectivityEvent {

    public LoginEvent(ConnectionSource connSrc, WifiNetwork wifiNetwork, AmIOnResponse amIOnResponse) {
        super("LoginEvent");
        this.payload = new AuthDetailResult(connSrc, wifiNetwork, amIOnResponse);
    }

    /**
     * If the payload has been replaced by a type other than AuthDetailResult, this cast throws
     * ClassCastException, as the casts in every setter below do.
     */
    public void setCredentials(Credentials creds)
    {
        ((AuthDetailResult)super.getPayload()).setCredentials(creds);
    }

    /**
     * Sets two payload fields in one call: the auth device API comes from inflightAuthUrl and the
     * auth check API from inflightAuthCheckUrl. The two are always updated together.
     */
    public void setInflightAuthUrl(AuthServiceConfig.Api inflightAuthUrl, AuthServiceConfig.Api inflightAuthCheckUrl)
    {
        ((AuthDetailResult)super.getPayload()).setAuthDeviceApi(inflightAuthUrl);
        ((AuthDetailResult)super.getPayload()).setInflightAuthCheckApi(inflightAuthCheckUrl);
    }

    public void setFlightInfoApi(AuthServiceConfig.Api flightInfoApi)
    {
        ((AuthDetailResult)super.getPayload()).setFlightInfoApi(flightInfoApi);
    }

    /**
     * The public key, key version and algorithm are stored by three separate calls, so a sender
     * can set any subset of them.
     */
    public void setISEELPublicKey(String publicKey)
    {
        ((AuthDetailResult)super.getPayload()).setISEELPublicKey(publicKey);
    }

    public void setISEELKeyVersion(String keyVersion)
    {
        ((AuthDetailResult)super.getPayload()).setISEELKeyVersion(keyVersion);
    }

    public void setISEELAlgorithm(String algorithm)
    {
        ((AuthDetailResult)super.getPayload()).setISEELAlgorithm(algorithm);
    }

    /**
     * The value is stored through setFhisLoginInfo, so the payload's name for this field differs
     * from this setter's name.
     */
    public void setFhisData(NetworkId fhisData)
    {
        ((AuthDetailResult)super.getPayload()).setFhisLoginInfo(fhisData);
    }

    /**
     * Stores the captcha request API and the captcha validation API as a pair, in the same way as
     * the inflight auth setter above.
     */
    public void setInflightCaptchaUrl(AuthServiceConfig.Api captchaRequestApi, AuthServiceConfig.Api captchReqValidateApi)
    {
        ((AuthDetailResult)super.getPayload()).setCaptchaRequestApi(captchaRequestApi);
        ((AuthDetailResult)super.getPayload()).setCaptchaValidateApi(captchReqValidateApi);
    }

    public void setAmIOnList(ArrayList<AmIOnEntry> amIOnList) {
        ((AuthDetailResult)super.getPayload()).setAmIonList(amIOnList);
    }
}
