/*
 * Wraps the Play services ConnectionResult for a failed location service connection; it is set
 * once and never replaced.
 */
package com.sollevel.events;

import com.google.android.gms.common.ConnectionResult;

/**
 * The location service connection failed.
 */
public class OMLocationConnFailedEvent extends OMEvent {

    private final ConnectionResult connectionResult;

    public OMLocationConnFailedEvent(ConnectionResult connectionResult) {
        this.connectionResult = connectionResult;
    }
}
