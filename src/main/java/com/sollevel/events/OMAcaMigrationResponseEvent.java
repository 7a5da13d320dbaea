/*
 * Event that carries an AcaMigrationResponse. The field is final and the getter returns the same
 * object the constructor received, unchecked and possibly null.
 */
package com.sollevel.events;

import com.sollevel.aca.AcaMigrationManager.AcaMigrationResponse;

/**
 * Result of an ACA migration request.
 */
public class OMAcaMigrationResponseEvent extends OMEvent {

    private final AcaMigrationResponse acaMigrationResponse;

    public OMAcaMigrationResponseEvent(AcaMigrationResponse acaMigrationResponse) {
        this.acaMigrationResponse = acaMigrationResponse;
    }

    public AcaMigrationResponse getAcaMigrationResponse() {
        return acaMigrationResponse;
    }
}
