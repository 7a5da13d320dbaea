/*
 * Stand-in for Google Maps for Android (play-services-maps; not served for the support library). A plain renderer:
 * it keeps the markers and the camera, projects with Web Mercator over the view size, and reports the camera moves
 * (started, move, idle) after each camera change, as the real map does. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Web Mercator projection of the camera over a view of width x height pixels (256 px tiles times density). */
public final class Projection {
    private final LatLng target;
    private final float zoom;
    private final int width;
    private final int height;
    private final float density;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    private double worldSize() {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    private double worldX(double lng) {
        return (lng + 180.0) / 360.0 * worldSize();
    }

    private double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize();
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude) - worldX(target.longitude) + width / 2.0;
        double y = worldY(location.latitude) - worldY(target.latitude) + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = worldX(target.longitude) + point.x - width / 2.0;
        double wy = worldY(target.latitude) + point.y - height / 2.0;
        double lng = wx / worldSize() * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * wy / worldSize();
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northEast = fromScreenLocation(new Point(width, 0));
        LatLng southWest = fromScreenLocation(new Point(0, height));
        return new VisibleRegion(new LatLngBounds(southWest, northEast));
    }
}
