/*
 * Carries a login request's payload. Only the AmIOn answer is fixed by the constructor. Every
 * other field stays null until its setter runs: the credentials, the AmIOn list, the three ISEEL
 * key strings, the FHIS network id and five AuthServiceConfig.Api entries. Getters and setters
 * pair one-to-one over the fields and do no checks, so a getter returns exactly the reference last
 * passed to its setter.
 */
package com.sollevel.conn.result;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.auth.fhis.db.NetworkId;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.LoginRequestPayload;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * Payload of a login request: the portal's AmIOn answer, plus what ConnectionManager attaches
 * before the login (credentials, AmIOn list, ISEEL key data, FHIS network id, inflight APIs).
 */
public class AuthDetailResult extends ConnectionResult2 implements LoginRequestPayload
{
    private final AmIOnResponse amIOnResult;
    /**
     * Also reached through LoginRequestPayload, so interface users read and write this same field.
     */
    private Credentials credentials;
    /**
     * Typed as ArrayList rather than List, so setAmIonList accepts only an ArrayList.
     */
    private ArrayList<AmIOnEntry> amIonList;
    /**
     * The three ISEEL strings are stored independently, so any of them may still be null while the
     * others are set.
     */
    private String iseelPublicKey;
    private String iseelKeyVersion;
    private String iseelAlgorithm;
    private NetworkId fhisLoginData;
    private AuthServiceConfig.Api inflightAuthApi;
    private AuthServiceConfig.Api inflightAuthCheckApi;
    private AuthServiceConfig.Api flightInfoApi;
    private AuthServiceConfig.Api captchaRequestApi;
    /**
     * The two captcha Api fields are independent of each other; either can be null while the other
     * is set.
     */
    private AuthServiceConfig.Api captchaValidateApi;

    public AuthDetailResult(ConnectionSource source, WifiNetwork network, AmIOnResponse amIOnResponse)
    {
        super(source, network);
        // amIOnResult is final, so the AmIOn answer cannot be replaced after construction, unlike
        // every other field.
        this.amIOnResult = amIOnResponse;
    }

    public AmIOnResponse getAmIOnResult()
    {
        return amIOnResult;
    }

    @Override
    public Credentials getCredentials()
    {
        return credentials;
    }

    @Override
    public void setCredentials(Credentials credentials)
    {
        this.credentials = credentials;
    }

    public ArrayList<AmIOnEntry> getAmIonList()
    {
        return amIonList;
    }

    public void setAmIonList(ArrayList<AmIOnEntry> amIonList)
    {
        this.amIonList = amIonList;
    }

    /**
     * The accessors spell ISEEL in capitals while the fields use iseel.
     */
    public String getISEELPublicKey()
    {
        return iseelPublicKey;
    }

    public void setISEELPublicKey(String publicKey)
    {
        this.iseelPublicKey = publicKey;
    }

    public String getISEELKeyVersion()
    {
        return iseelKeyVersion;
    }

    public void setISEELKeyVersion(String keyVersion)
    {
        this.iseelKeyVersion = keyVersion;
    }

    public String getISEELAlgorithm()
    {
        return iseelAlgorithm;
    }

    public void setISEELAlgorithm(String algorithm)
    {
        this.iseelAlgorithm = algorithm;
    }

    public NetworkId getFhisLoginData()
    {
        return fhisLoginData;
    }

    /**
     * Stores into fhisLoginData, which getFhisLoginData returns; the setter's name differs from
     * the getter's.
     */
    public void setFhisLoginInfo(NetworkId fhisLoginData)
    {
        this.fhisLoginData = fhisLoginData;
    }

    /**
     * The device activation API (FLT1), set through setAuthDeviceApi.
     */
    public AuthServiceConfig.Api getInflightAuthApi()
    {
        return inflightAuthApi;
    }

    public void setAuthDeviceApi(AuthServiceConfig.Api api)
    {
        this.inflightAuthApi = api;
    }

    public AuthServiceConfig.Api getInflightAuthCheckApi()
    {
        return inflightAuthCheckApi;
    }

    public void setInflightAuthCheckApi(AuthServiceConfig.Api api)
    {
        this.inflightAuthCheckApi = api;
    }

    public AuthServiceConfig.Api getFlightInfoApi()
    {
        return flightInfoApi;
    }

    public void setFlightInfoApi(AuthServiceConfig.Api api)
    {
        this.flightInfoApi = api;
    }

    public AuthServiceConfig.Api getCaptchaRequestApi()
    {
        return captchaRequestApi;
    }

    public void setCaptchaRequestApi(AuthServiceConfig.Api api)
    {
        this.captchaRequestApi = api;
    }

    public AuthServiceConfig.Api getCaptchaValidateApi()
    {
        return captchaValidateApi;
    }

    public void setCaptchaValidateApi(AuthServiceConfig.Api api)
    {
        this.captchaValidateApi = api;
    }
}
