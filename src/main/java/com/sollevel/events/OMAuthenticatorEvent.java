/*
 * Event wrapping one AuthNotification. The final field is returned unchanged by its getter.
 */
package com.sollevel.events;

import com.sollevel.auth.AuthNotification;

/**
 * Progress or result reported by an authenticator.
 */
public class OMAuthenticatorEvent extends OMEvent {

    private final AuthNotification authNotification;

    public OMAuthenticatorEvent(AuthNotification authNotification) {
        this.authNotification = authNotification;
    }

    public AuthNotification getAuthNotification() {
        return authNotification;
    }
}
