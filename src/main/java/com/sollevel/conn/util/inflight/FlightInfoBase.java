/*
 * Shared parent for flight detail holders; it keeps the authentication method string given at
 * construction.
 */
package com.sollevel.conn.util.inflight;

public abstract class FlightInfoBase {

    private final String authenticationMethod;

    FlightInfoBase(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public String getAuthenticationMethod() {
        return authenticationMethod;
    }
}
