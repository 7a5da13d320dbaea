package com.sollevel.auth.ixvirio;

import com.sollevel.auth.AuthController;

/**
 * An authentication controller whose hotspot may ask the user to accept its terms and conditions first.
 */
public interface Authenticator extends AuthController
{
    /**
     * The user accepted the hotspot's terms and conditions: record that and log in again.
     */
    void setNetworkTCAcceptance();
}
