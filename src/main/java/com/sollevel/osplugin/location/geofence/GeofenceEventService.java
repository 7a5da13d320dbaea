/*
 * Unpacks a geofencing intent on the IntentService worker thread and routes it to one of three
 * abstract callbacks: onError for a failed event, otherwise onEnteredGeofences or
 * onExitedGeofences by transition type.
 */
package com.sollevel.osplugin.location.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Service the geofence PendingIntent starts: reads the Play Services geofencing event from the
 * intent and hands the ids of the entered or exited fences (or the error) to the subclass.
 */
public abstract class GeofenceEventService extends IntentService {

    public GeofenceEventService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one that carries no geofencing event, is dropped without any callback.
        GeofencingEvent event = (intent != null) ? GeofencingEvent.fromIntent(intent) : null;
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            onError(event.getErrorCode());
            return;
        }
        List<Geofence> fences = event.getTriggeringGeofences();
        // ids stays null when the event lists no triggering fences, so subclass callbacks must
        // accept a null array.
        String[] ids = null;
        if (fences != null) {
            ids = new String[fences.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = fences.get(i).getRequestId();
            }
        }
        // Transitions other than enter and exit, such as dwell, get no callback.
        int transition = event.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            onEnteredGeofences(ids);
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            onExitedGeofences(ids);
        }
    }

    protected abstract void onEnteredGeofences(String[] geofences);

    protected abstract void onExitedGeofences(String[] geofences);

    protected abstract void onError(int errorCode);
}
