/*
 * Stand-in for Google Maps for Android (play-services-maps; not served for the support library). A plain renderer:
 * it keeps the markers and the camera, projects with Web Mercator over the view size, and reports the camera moves
 * (started, move, idle) after each camera change, as the real map does. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the map; remove() takes it off the map that holds it. */
public final class Marker {
    private final List<Marker> owner;
    private final LatLng position;
    private final String title;
    private final float zIndex;
    private BitmapDescriptor icon;
    private Object tag;
    private boolean visible = true;

    /** Made by GoogleMap.addMarker, which passes its marker list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("Marker position must be set");
        }
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.zIndex = options.zIndex;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public float getZIndex() {
        return zIndex;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        visible = false;
        owner.remove(this);
    }
}
