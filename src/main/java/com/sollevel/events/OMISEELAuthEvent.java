/*
 * Records the network name, the ukey value and whether the ISEEL login succeeded, all set once in
 * the constructor.
 */
package com.sollevel.events;


/**
 * Result of an ISEEL login.
 */
public class OMISEELAuthEvent extends OMEvent {

    private final String networkName;
    private final String ukey;
    private final boolean loginSuccess;

    public OMISEELAuthEvent(String networkName, String ukey, boolean loginSuccess) {
        this.networkName = networkName;
        this.ukey = ukey;
        this.loginSuccess = loginSuccess;
    }
}
