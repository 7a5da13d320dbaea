/*
 * Links Wi-Fi networks to places using Google Play services geofencing. initGeofencing connects
 * the GoogleApiClient once location permission exists. onConnected then subscribes to geofence,
 * POI and location events on EventCenter and asks for a forced location. When a Wi-Fi connects
 * while the device is inside known geofences, that Wi-Fi's weight is added to the stored data.
 * Otherwise the Wi-Fi is held in pendingWifi for up to 30 seconds, until a location event creates
 * a 50 m geofence for it and stores that geofence in GeofenceDatabase. A location more than 5 km
 * from the last queried point replaces the registered geofences with the stored ones in a 10 km
 * box. Entry and exit events maintain currentGeofenceIds and rebroadcast the Wi-Fi items of the
 * geofences involved.
 */
package com.sollevel.osplugin.location.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.jsonlog.SmcJsonLog;
import com.sollevel.permission.PermissionManager;
import com.sollevel.subscriber.EventSubscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeofenceHelper implements GoogleApiClient.ConnectionCallbacks, ResultCallback<Status> {
    private final Context context;
    private GoogleApiClient googleApiClient;

    private GeofenceDatabase database;
    private LocationSubscriber locationSubscriber;
    private PoiUpdateSubscriber poiSubscriber;
    private GeofenceEventSubscriber geofenceSubscriber;

    /**
     * Ids of the geofences the device is inside, as reported by entry and exit events. A non-empty
     * set lets a newly connected Wi-Fi be attached at once instead of waiting for a location.
     */
    private HashSet<String> currentGeofenceIds;
    /**
     * Wi-Fi waiting for a location fix. Event handlers set it and clear it, and the timeout task
     * clears it on the Timer thread.
     */
    private WifiPoiItem pendingWifi;
    private Timer timer;
    private final Object timerLock = new Object();
    /**
     * Geofences currently registered with Play services: the result of the latest nearby query
     * plus those created for pending Wi-Fi since then. The next refresh unregisters them all.
     */
    private List<GeofenceArea> activeGeofences;
    /**
     * Centre of the last database query, not of the last fix. Distance is measured from this
     * point.
     */
    private Location lastLocation;
    private boolean initiated;

    public GeofenceHelper(final Context context) {
        this.context = context;
        currentGeofenceIds = new HashSet<>();
        activeGeofences = new ArrayList<>();
        initiated = false;
        database = new GeofenceDatabase(context);
        timer = new Timer();
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Does nothing without location permission. Because initiated is set only after connect, a
     * later call can still start geofencing once permission has been granted.
     */
    public void initGeofencing() {
        if (PermissionManager.getInstance(context).hasLocationPermission()) {
            if(!initiated) {
                googleApiClient.connect();
                initiated = true;
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The unsubscribe-then-subscribe helpers keep repeated onConnected calls from stacking
        // subscribers. Subscribing before requesting a location means the answering location event
        // finds a handler.
        subscribeGeofenceEvents();
        subscribePoiEvents();
        subscribeLocationEvents();
        requestLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        SmcJsonLog.ConnectionLog.i("OM.GeoFenceHelper", "Connection suspended. Error Code : ", cause);
    }

    @Override
    public void onResult(Status status) {
        try {
            SmcJsonLog.ConnectionLog.i("OM.GeoFenceHelper", "Status : ", status.isSuccess(), " ,StatusCode : ", status.getStatusCode());
        } catch(Exception ex) {
            SmcJsonLog.ConnectionLog.e("OM.GeoFenceHelper", ex.getMessage());
        }
    }

    private void subscribeGeofenceEvents() {
        unsubscribeGeofenceEvents();
        geofenceSubscriber = new GeofenceEventSubscriber();
        EventCenter.getInstance().subscribe(OMGeofenceEvent.class, geofenceSubscriber);
    }

    private void unsubscribeGeofenceEvents() {
        if (geofenceSubscriber != null) {
            EventCenter.getInstance().unsubscribe(geofenceSubscriber);
        }
        geofenceSubscriber = null;
    }

    private void subscribeLocationEvents() {
        unsubscribeLocationEvents();
        locationSubscriber = new LocationSubscriber();
        EventCenter.getInstance().subscribe(OMLocationEvent.class, locationSubscriber);
    }

    private void unsubscribeLocationEvents() {
        if (locationSubscriber != null) {
            EventCenter.getInstance().unsubscribe(locationSubscriber);
        }
        locationSubscriber = null;
    }

    private void subscribePoiEvents() {
        unsubscribePoiEvents();
        poiSubscriber = new PoiUpdateSubscriber();
        EventCenter.getInstance().subscribe(OMPoiUpdateEvent.class, poiSubscriber);
    }

    private void unsubscribePoiEvents() {
        if (poiSubscriber != null) {
            EventCenter.getInstance().unsubscribe(poiSubscriber);
        }
        poiSubscriber = null;
    }

    /**
     * Skipped silently when permission is missing or the client is disconnected. The outcome of
     * the add is only logged, through onResult.
     */
    private void registerGeofences(GeofencingRequest request) {
        if (PermissionManager.getInstance(context).hasLocationPermission() && googleApiClient.isConnected()) {
            try {
                LocationServices.GeofencingApi.addGeofences(googleApiClient,
                        request,
                        createPendingIntent())
                        .setResultCallback(this);
            } catch (SecurityException exception) {
                SmcJsonLog.ConnectionLog.e("OM.GeoFenceHelper", "Security Exception!");
                SmcJsonLog.ConnectionLog.e("OM.GeoFenceHelper", exception.getMessage());
            } catch (Exception ex) {
                SmcJsonLog.ConnectionLog.e("OM.GeoFenceHelper", ex.getMessage());
            }
        }
    }

    /**
     * Same guards as registerGeofences, but no result callback is set, so a failed removal goes
     * unreported.
     */
    private void removeGeofences(List<String> geofenceIds) {
        if (PermissionManager.getInstance(context).hasLocationPermission() && googleApiClient.isConnected()) {
            try {
                LocationServices.GeofencingApi.removeGeofences(googleApiClient,
                        geofenceIds);
            } catch (SecurityException exception) {
                SmcJsonLog.ConnectionLog.e("OM.GeoFenceHelper", "Security Exception!");
                SmcJsonLog.ConnectionLog.e("OM.GeoFenceHelper", exception.getMessage());
            } catch (Exception ex) {
                SmcJsonLog.ConnectionLog.e("OM.GeoFenceHelper", ex.getMessage());
            }
        }
    }

    /**
     * The geofences never expire and report enter, exit and dwell. With a loitering delay of 0,
     * dwell does not wait after entry.
     */
    private Geofence createCircularGeofence(String id,
                                                double latitude, double longitude, float radius) {
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(
                        latitude,
                        longitude,
                        radius
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                        Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                .setLoiteringDelay(0)
                .build();
    }

    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(context, GeofenceReceiver.class);
        // A fixed request code of 0 together with FLAG_UPDATE_CURRENT means every registration
        // shares one PendingIntent to GeofenceReceiver.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private GeofencingRequest createRequest(Geofence geofence) {
        // INITIAL_TRIGGER_ENTER fires an entry right away for a geofence the device is already
        // inside. That is how currentGeofenceIds fills after a refresh or after a new geofence is
        // created.
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence)
                .build();
    }

    private GeofencingRequest buildBatchRequest(List<Geofence> geofences) {
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
    }

    /**
     * Nothing happens while disconnected, without permission, or for a null network. The weight
     * comes from GeoUtils.calculateWeight, based on whether the network is secured.
     */
    private void handleWifiConnected(WifiNetwork network) {
        if (googleApiClient.isConnected() && network != null && PermissionManager.getInstance(context).hasLocationPermission()) {
            pendingWifi = new WifiPoiItem();
            pendingWifi.setSsid(network.getSSID());
            pendingWifi.setSecure(network.isSecured());
            pendingWifi.incrementWeight(GeoUtils.calculateWeight(network.isSecured()));
            if (currentGeofenceIds.size() > 0) {
                String[] array = currentGeofenceIds.toArray(new String[currentGeofenceIds.size()]);
                if (database != null) {
                    // updateWifiWeight stops at the first stored id, so with several current
                    // geofences only one, chosen by HashSet iteration order, gets the weight. The
                    // following broadcast still covers the items of every current id.
                    database.updateWifiWeight(pendingWifi, array);
                    broadcastPoiGeofences(array, TransitionType.ENTRY);
                    pendingWifi = null;
                }
            } else {
                // The 30 s timeout starts before the forced location request, so a fix arriving
                // later than that finds pendingWifi cleared and creates no geofence.
                startPendingWifiTimeout();
                requestLocationUpdate();
            }
        }
    }

    private void requestLocationUpdate() {
        // setForceUpdate asks for a fresh fix rather than a cached one, so an OMLocationEvent
        // follows.
        OMLocationRequestEvent event = new OMLocationRequestEvent(0, 0, true);
        event.setForceUpdate(true);
        EventCenter.getInstance().broadcast(event);
    }

    private void registerPoiGeofences(List<GeofenceArea> geofences) {
        if (geofences != null) {
            List<Geofence> fences = new ArrayList<>();
            for (GeofenceArea geofenceArea : geofences) {
                fences.add(createCircularGeofence(
                        geofenceArea.getId(),
                        geofenceArea.getLatitude(),
                        geofenceArea.getLongitude(),
                        50.0f));
            }
            // An empty or null list registers nothing. Play services does not accept a request
            // with no geofences.
            if (fences.size() > 0) {
                registerGeofences(buildBatchRequest(fences));
            }
        }
    }

    private void removePoiGeofences(List<GeofenceArea> geofences) {
        List<String> geofenceIds = new ArrayList<>();
        for (GeofenceArea geofenceArea : geofences) {
            geofenceIds.add(geofenceArea.getId());
        }
        if (geofenceIds.size() > 0) {
            removeGeofences(geofenceIds);
        }
    }

    private void broadcastPoiGeofences(String[] geofenceIds, TransitionType type) {
        if (database != null) {
            List<WifiPoiItem> list = database.queryWifiPoiItems(geofenceIds);
            if (list != null) {
                HashSet<WifiPoiItem> set = new HashSet<>();
                set.addAll(list);
                // Broadcasts only when the ids yield at least one stored Wi-Fi item. Copying into
                // a set removes duplicates a second time before the event is built.
                if (set.size() > 0) {
                    OMPoiGeofenceEvent omPoiGeofenceEvent = new OMPoiGeofenceEvent(type, new ArrayList<>(set));
                    EventCenter.getInstance().broadcast(omPoiGeofenceEvent);
                }
            }
        }
    }

    // Drops the pending Wi-Fi if no location arrives within 30 seconds
    private void startPendingWifiTimeout() {
        // Cancelling first means each new pending Wi-Fi restarts the full 30 s window. cancelTimer
        // takes timerLock itself, so it runs before this block.
        cancelTimer();
        synchronized (timerLock) {
            // A cancelled Timer cannot schedule tasks again, so a new one is created on every
            // call.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pendingWifi = null;
                }
            }, 30000L);
        }
    }

    private void cancelTimer() {
        synchronized (timerLock) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    private class LocationSubscriber extends EventSubscriber<OMLocationEvent> {

        @Override
        public void onEvent(OMLocationEvent event) {
            try {
                // Any arriving location closes the timeout window. If parsing fails, the exception
                // is caught, and neither the refresh nor the pending Wi-Fi is handled.
                cancelTimer();

                double latitude = Double.parseDouble(event.getLat());
                double longitude = Double.parseDouble(event.getLong());

                // The refresh runs before the new geofence is created, so the new area is appended
                // to the refreshed activeGeofences and is not removed immediately.
                handleLocation(latitude, longitude);

                // Reads the field once into a local, so it cannot change between the null check
                // and its use.
                WifiPoiItem wifi = pendingWifi;
                if (wifi != null) {
                    //Create a geofence for the pending wifi
                    String id = Long.toString(System.currentTimeMillis());
                    Geofence geofence = createCircularGeofence(id, latitude, longitude, 50.0f);
                    SmcJsonLog.ConnectionLog.i("OM.GeoFenceHelper", "Creating a geofence for ", wifi.getSsid(), " with id : ", id);
                    GeofencingRequest request = createRequest(geofence);
                    registerGeofences(request);

                    //Store the geofence in db
                    GeofenceArea geofenceArea = new GeofenceArea(id, latitude, longitude);
                    geofenceArea.addWifiPoiItem(wifi);
                    if (database != null) {
                        database.insertGeofence(geofenceArea);
                        // Keeping the new area in activeGeofences lets the next 5 km refresh
                        // unregister it together with the queried ones.
                        activeGeofences.add(geofenceArea);
                        pendingWifi = null;
                    }
                }
            } catch (Exception ex) {
                SmcJsonLog.ConnectionLog.e("OM.GeoFenceHelper", ex.getMessage());
            }
        }

        private void handleLocation(double latitude, double longitude) {
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            // For example, the first fix always queries. A fix 4 km from lastLocation changes
            // nothing, while one 6 km away unregisters the active set, queries a 10 km box around
            // the new point and registers the result.
            if (lastLocation == null || lastLocation.distanceTo(location) > 5000f) {
                //Re-query only after moving more than 5 km from the last queried location
                lastLocation = location;
                logGeofenceChange(activeGeofences, false);
                removePoiGeofences(activeGeofences);
                if (database != null) {
                    List<GeofenceArea> list = database.queryGeofencesNear(latitude, longitude, 10 * 1000);
                    logGeofenceChange(list, true);
                    registerPoiGeofences(list);
                    activeGeofences = list;
                }
            }
        }

        private void logGeofenceChange(List<GeofenceArea> geofenceAreas, boolean creating) {
            // Empty lists are not logged, which keeps a first refresh with nothing active out of
            // the log.
            if (geofenceAreas.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (GeofenceArea geofenceArea : geofenceAreas) {
                    builder.append(geofenceArea.getId()).append(" ");
                }
                SmcJsonLog.ConnectionLog.i("OM.GeoFenceHelper", String.format("%s geofences : %s",
                        creating ? "Creating" : "Removing", builder.toString()));
            }
        }
    }

    private class GeofenceEventSubscriber extends EventSubscriber<OMGeofenceEvent> {

        @Override
        public void onEvent(OMGeofenceEvent event) {
            String[] geofenceIds = event.getGeofenceIds();
            TransitionType event_type = event.getTransitionType();

            // Entry adds the ids to currentGeofenceIds, and exit removes them. Any other
            // transition type is ignored. Each broadcast covers only the ids in this event, not
            // every current geofence.
            if (geofenceIds != null) {
                if (event_type == TransitionType.ENTRY) {
                    SmcJsonLog.ConnectionLog.i("OM.GeoFenceHelper", "Entered geofences : ", Arrays.toString(geofenceIds));
                    currentGeofenceIds.addAll(Arrays.asList(geofenceIds));
                    SmcJsonLog.ConnectionLog.i("OM.GeoFenceHelper", "Current geofences : ", currentGeofenceIds);
                    broadcastPoiGeofences(geofenceIds, TransitionType.ENTRY);
                } else if (event_type == TransitionType.EXIT) {
                    SmcJsonLog.ConnectionLog.i("OM.GeoFenceHelper", "Exited geofences : ", Arrays.toString(geofenceIds));
                    currentGeofenceIds.removeAll(Arrays.asList(geofenceIds));
                    SmcJsonLog.ConnectionLog.i("OM.GeoFenceHelper", "Current geofences : ", currentGeofenceIds);
                    broadcastPoiGeofences(geofenceIds, TransitionType.EXIT);
                }
            }
        }
    }

    private class PoiUpdateSubscriber extends EventSubscriber<OMPoiUpdateEvent> {

        @Override
        public void onEvent(OMPoiUpdateEvent event) {
            // A non-update event removes the Wi-Fi from all stored geofences. Only geofences left
            // with no Wi-Fi are dropped from the current set and unregistered.
            if (event.isUpdate()) {
                handleWifiConnected(event.getWiFiNetwork());
            } else {
                List<String> geofenceIds = database.removeWifiFromGeofences(event.getWifiPoiItem());
                currentGeofenceIds.removeAll(geofenceIds);
                removeGeofences(geofenceIds);
            }
        }
    }
}
