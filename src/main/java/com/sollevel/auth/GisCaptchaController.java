package com.sollevel.auth;

import com.sollevel.auth.gis.AuthenticatorApi;

/**
 * Extends the authenticator API with a way to reset the captcha poll counter.
 */
public interface GisCaptchaController extends AuthenticatorApi {

    /**
     * Resets the captcha poll counter.
     */
    void resetCaptchaPollCounter();

}
