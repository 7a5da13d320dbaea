package com.sollevel.auth;

import com.sollevel.accumulator.GroupAccumulator;

/**
 * Interface implemented by authentication controllers.
 */

public interface AuthController
{

    /**
     * Provides a sessionId associated with the user's authentication session.
     * 
     * @param sessionId the sessionId to save in authentication state data
     */
    public abstract void setSessionId(String sessionId);

    /**
     * Sets the user credentials used for login.
     * 
     * @param logonData the logon data
     * @param getUrl  url
     * @param rememberMe the remember me option for the credentials.
     */
    public abstract void setUserCreds(String logonData, String getUrl, boolean rememberMe);

    /**
     * Login to authentication server.
     * 
     * @param authResult result of the preceding step
     */
    public abstract void login(AuthResult authResult);
    
    
    /**
     * logoff from authentication server.
     * 
     * @param reason logoff reason
     */
    public abstract void logoff(String reason);

    /**
     * Sets the accumulator.
     * 
     * @param accumulator the accumulator
     */
    public abstract void setAccumulator(GroupAccumulator accumulator);

    /**
     * Initialise the current auth controller.
     */
    public abstract void initialize();

    /**
     * Shutdown/release resources used by the auth controller.
     */
    public abstract void uninitialize();
    
    /**
     * Sets whether the controller is allowed in secure login.
     */
    public abstract void setAllowedInSecureLogin(boolean allow);

    /**
     * Whether authentication should retry after receiving error from authentication server.
     * 
     * @param authRetryEnabled true if we should retry login on error. Otherwise false.
     */
    public abstract void setAuthRetryEnabled(boolean authRetryEnabled);

    /**
     * Sets the authentication timeout, in seconds, as the parameter name states.
     */
    public abstract void setAuthTimeout(int timeoutSeconds);

    /**
     * Sets an accumulator for the connection flow. This is a separate setter from setAccumulator.
     */
    public abstract void setConnectionFlowAccumulator(GroupAccumulator accumulator);

    /**
     * Sets the accepted SSL/TLS protocol names.
     * @param tlsVersionNames protocol names
     */
    public abstract void setTLSProtocols(String tlsVersionNames[]);


}
