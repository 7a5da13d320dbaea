/*
 * Pairs the request ids of the triggering fences with the transition direction; both are set only
 * in the constructor.
 */
package com.sollevel.osplugin.location.geofence;

import com.sollevel.events.OMEvent;

/**
 * Platform geofence transition (entered or exited fences) as a bus event.
 */
public class OMGeofenceEvent extends OMEvent {
    private final String[] geofenceIds;
    private final TransitionType transitionType;

    public OMGeofenceEvent(String[] geofenceIds, TransitionType transitionType) {
        this.geofenceIds = geofenceIds;
        this.transitionType = transitionType;
    }

    /**
     * Returns the array given to the constructor, not a copy.
     */
    public String[] getGeofenceIds() {
        return geofenceIds;
    }

    public TransitionType getTransitionType() {
        return transitionType;
    }
}
