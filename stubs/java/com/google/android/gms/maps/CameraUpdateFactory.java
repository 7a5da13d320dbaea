/*
 * Stand-in for Google Maps for Android (play-services-maps; not served for the support library). A plain renderer:
 * it keeps the markers and the camera, projects with Web Mercator over the view size, and reports the camera moves
 * (started, move, idle) after each camera change, as the real map does. Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
