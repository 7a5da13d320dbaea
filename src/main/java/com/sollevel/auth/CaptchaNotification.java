package com.sollevel.auth;

/**
 * Notification of a change in the captcha flow of a hotspot login (captcha shown, solved, closed, rejected,
 * timed out). The response code is the ordinal of the state.
 */
public class CaptchaNotification extends AuthNotification
{
    public enum CaptchaState
    {
        DisplayCaptcha, CaptchaSuccess, CloseCaptcha, CloseCaptchaLoginFail, GatewayReject, Timeout
    }

    private final CaptchaState captchaState;
    private String captchaUrl;

    public CaptchaNotification(CaptchaState captchaState)
    {
        super(captchaState.ordinal());
        this.captchaState = captchaState;
    }

    public CaptchaState getCaptchaState()
    {
        return captchaState;
    }

    public String getCaptchaUrl()
    {
        return captchaUrl;
    }

    public void setCaptchaUrl(String captchaUrl)
    {
        this.captchaUrl = captchaUrl;
    }
}
