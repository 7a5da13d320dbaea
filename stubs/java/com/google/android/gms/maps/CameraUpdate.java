/*
 * Stand-in for Google Maps for Android (play-services-maps; not served for the support library). A plain renderer:
 * it keeps the markers and the camera, projects with Web Mercator over the view size, and reports the camera moves
 * (started, move, idle) after each camera change, as the real map does. Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: new target and zoom. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
