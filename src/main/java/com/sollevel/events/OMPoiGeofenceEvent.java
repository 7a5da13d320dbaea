/*
 * Reports one geofence transition type for a list of points of interest, so one event can cover
 * several places at once; the list is kept and returned as the same object the sender passed.
 */
package com.sollevel.events;

import com.sollevel.osplugin.location.geofence.TransitionType;
import com.sollevel.osplugin.location.geofence.WifiPoiItem;
import java.util.List;

/**
 * Geofences of points of interest were entered or left.
 */
public class OMPoiGeofenceEvent extends OMEvent {

    private final TransitionType transitionType;
    private final List<WifiPoiItem> poiItems;

    public OMPoiGeofenceEvent(TransitionType transitionType, List<WifiPoiItem> poiItems) {
        this.transitionType = transitionType;
        this.poiItems = poiItems;
    }

    public TransitionType getTransitionType() {
        return transitionType;
    }

    public List<WifiPoiItem> getPoiItems() {
        return poiItems;
    }
}
