/*
 * Receives the geofence transitions delivered through GeofenceHelper's PendingIntent and
 * rebroadcasts them on EventCenter as OMGeofenceEvent, where GeofenceEventSubscriber tracks the
 * current geofences.
 */
package com.sollevel.osplugin.location.geofence;

import com.sollevel.bus.EventCenter;

public class GeofenceReceiver extends GeofenceEventService {
    public GeofenceReceiver() {
        super("GeofenceReceiver");
    }

    @Override
    protected void onEnteredGeofences(String[] geofences) {
        if (geofences != null) {
            broadcastGeofenceEvent(geofences, TransitionType.ENTRY);
        }
    }

    @Override
    protected void onExitedGeofences(String[] geofences) {
        if (geofences != null) {
            broadcastGeofenceEvent(geofences, TransitionType.EXIT);
        }
    }

    /**
     * Error codes are discarded, so a failed delivery produces no event.
     */
    @Override
    protected void onError(int errorCode) {
    }

    private void broadcastGeofenceEvent(String[] geofenceIds,
                                        TransitionType transitionType) {
        OMGeofenceEvent event = new OMGeofenceEvent(geofenceIds, transitionType);
        EventCenter.getInstance().broadcast(event);
    }

}
