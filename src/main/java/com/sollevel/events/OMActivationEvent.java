/*
 * Event carrying three activation facts: the mode, whether it succeeded, and whether it was an
 * update rather than a first activation. It derives from OMConnectionAnalyticsBaseEvent rather
 * than directly from OMEvent. All fields are final and set once.
 */
package com.sollevel.events;

import com.sollevel.activation.ActivationMode;

/**
 * Activation finished (successfully or not), as a first activation or an update.
 */
public class OMActivationEvent extends OMConnectionAnalyticsBaseEvent {

    private final ActivationMode activationMode;
    private final boolean success;
    private final boolean update;

    public OMActivationEvent(ActivationMode activationMode, boolean success, boolean update) {
        this.activationMode = activationMode;
        this.success = success;
        this.update = update;
    }

    public ActivationMode getActivationMode() {
        return activationMode;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isUpdate() {
        return update;
    }
}
