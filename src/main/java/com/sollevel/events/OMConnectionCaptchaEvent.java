/*
 * Reports a captcha outcome for a network as a status string, the SSID and a time difference, all
 * fixed at construction; as an analytics base subclass it reaches the connection analytics
 * handler.
 */
package com.sollevel.events;


/**
 * Result of a captcha shown during a connection.
 */
public class OMConnectionCaptchaEvent extends OMConnectionAnalyticsBaseEvent {

    private final String captchaStatus;
    private final String ssid;
    private final long captchaDiffTime;

    public OMConnectionCaptchaEvent(String captchaStatus, String ssid, long captchaDiffTime) {
        this.captchaStatus = captchaStatus;
        this.ssid = ssid;
        this.captchaDiffTime = captchaDiffTime;
    }

    public String getCaptchaStatus() {
        return captchaStatus;
    }

    public String getSsid() {
        return ssid;
    }

    public long getCaptchaDiffTime() {
        return captchaDiffTime;
    }
}
