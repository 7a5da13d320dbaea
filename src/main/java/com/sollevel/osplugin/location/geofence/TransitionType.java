package com.sollevel.osplugin.location.geofence;

/**
 * Direction of a geofence transition.
 */
public enum TransitionType {
    ENTRY, EXIT
}
