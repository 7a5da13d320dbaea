package com.sollevel.auth.flt2.model;

import com.sollevel.auth.gis.model.AuthPollInfo;
import com.sollevel.inflight.AuthServiceConfig;

/**
 * Authentication poll data of an in-flight (FLT2) portal login: the poll URL, whether the password is a dynamic
 * one (a rejected dynamic password is reported as 17505), and the portal's captcha APIs.
 */
public class Flt2AuthPayload extends AuthPollInfo
{
    private final boolean dynPassword;
    private final AuthServiceConfig.Api captchaRequestApi;
    private final AuthServiceConfig.Api captchaValidateApi;

    public Flt2AuthPayload(String pollURL, boolean dynPassword, AuthServiceConfig.Api captchaRequestApi,
                           AuthServiceConfig.Api captchaValidateApi)
    {
        super(pollURL);
        this.dynPassword = dynPassword;
        this.captchaRequestApi = captchaRequestApi;
        this.captchaValidateApi = captchaValidateApi;
    }

    public boolean hasDynPassword()
    {
        return dynPassword;
    }

    public AuthServiceConfig.Api getCaptchaRequestApi()
    {
        return captchaRequestApi;
    }

    public AuthServiceConfig.Api getCaptchaValidateApi()
    {
        return captchaValidateApi;
    }
}
