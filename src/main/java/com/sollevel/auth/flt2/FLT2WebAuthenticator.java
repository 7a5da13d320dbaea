package com.sollevel.auth.flt2;

import com.sollevel.auth.AuthController;

/**
 * An in-flight portal authenticator that may have to put a page in front of the user (a captcha); it is told
 * beforehand whether the user can see the app.
 */
public interface FLT2WebAuthenticator extends AuthController
{
    /**
     * @param callerPresent  an app using the SDK is present
     * @param appInForeground the app is in the foreground
     * @param userConnection the user started this connection
     */
    void setForegroundInfo(boolean callerPresent, boolean appInForeground, boolean userConnection);
}
