package com.sollevel.auth.flt2;

import android.content.Context;
import android.content.Intent;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthRequest;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * Login at an in-flight Wi-Fi portal that speaks the smart-client (GIS) protocol: lookup, credentials POST,
 * result polling and logoff as in GisAuthenticator, its results reported as FLT2AuthNotifications. When the portal
 * asks for a captcha, the captcha page is offered to the user through the captcha launch broadcast, with what is
 * known about the app being in front of the user.
 */
public class Flt2Authenticator extends GisAuthenticator implements FLT2WebAuthenticator
{
    public static final String ACTION_LAUNCH_CAPTCHA = "com.renberen.LAUNCH_CAPTCHA";

    private boolean callerPresent;
    private boolean appInForeground;
    private boolean userConnection;
    private String ssid;
    private AuthServiceConfig.Api captchaRequestApi;
    private AuthServiceConfig.Api captchaValidateApi;

    public Flt2Authenticator(Context context)
    {
        super(context, "FLT2Authenticator", "FLT2Authenticator");
    }

    @Override
    public String getOwnerName()
    {
        return "FLT2Authenticator";
    }

    @Override
    public void setForegroundInfo(boolean callerPresent, boolean appInForeground, boolean userConnection)
    {
        this.callerPresent = callerPresent;
        this.appInForeground = appInForeground;
        this.userConnection = userConnection;
    }

    @Override
    public void login(AuthResult lookupResult)
    {
        if (lookupResult instanceof GisAuthRequest)
        {
            GisAuthRequest request = (GisAuthRequest) lookupResult;
            ssid = request.getNetworkName();
            captchaRequestApi = request.getCaptchaRequestApi();
            captchaValidateApi = request.getCaptchaValidateApi();
        }
        super.login(lookupResult);
    }

    /**
     * GIS results become FLT2 results; a captcha to display is offered to the user.
     */
    @Override
    public void notifyConnectionManager(AuthNotification notification)
    {
        if (notification instanceof GisAuthNotification)
        {
            GisAuthNotification gis = (GisAuthNotification) notification;
            super.notifyConnectionManager(new FLT2AuthNotification(gis.getResponseCode(), gis.getRedirectionUrl(),
                    gis.isPerformPostAuthAmIOn()));
            return;
        }
        if (notification instanceof CaptchaNotification
                && ((CaptchaNotification) notification).getCaptchaState() == CaptchaNotification.CaptchaState.DisplayCaptcha)
            launchCaptcha(((CaptchaNotification) notification).getCaptchaUrl());
        super.notifyConnectionManager(notification);
    }

    private void launchCaptcha(String captchaUrl)
    {
        String url = captchaUrl;
        if (url == null && captchaRequestApi != null)
            url = captchaRequestApi.url;
        ConnectionLog.i(getOwnerName(), new Object[] {"captcha for ", ssid, ": ", url, ", validated at ",
                captchaValidateApi != null ? captchaValidateApi.url : null});
        // the launch receiver only starts this app's own activities: the app's captcha browser shows the page
        Intent page = new Intent().setClassName(context, "com.fendaTro.OpenMobile.Ui.CaptchaBrowserActivity")
                .putExtra("com.fendaTro.OpenMobile.CAPTCHAURL", url).putExtra("com.fendaTro.OpenMobile.SSID", ssid)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent launch = new Intent(ACTION_LAUNCH_CAPTCHA);
        launch.setPackage(context.getPackageName());
        launch.putExtra("hasForegroundData", callerPresent);
        launch.putExtra("isForeground", appInForeground);
        launch.putExtra("inherited", userConnection);
        launch.putExtra("ssid", ssid);
        launch.putExtra(Intent.EXTRA_INTENT, page);
        context.sendBroadcast(launch);
    }
}
