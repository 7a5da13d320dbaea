package com.sollevel.auth.gis;

import com.sollevel.auth.AuthController;

/**
 * An authentication controller that logs in at a hotspot gateway and learns its logoff URL from the reply.
 */
public interface AuthenticatorApi extends AuthController
{
    /**
     * @return the logoff URL the gateway sent with its last successful login reply, or null
     */
    String getLogOffURL();
}
