/*
 * Stand-in for Google Maps for Android (play-services-maps; not served for the support library). A plain renderer:
 * it keeps the markers and the camera, projects with Web Mercator over the view size, and reports the camera moves
 * (started, move, idle) after each camera change, as the real map does. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Markers live in a plain list, and the camera jumps to each new position at once, followed by one
 * posted round of started, move and idle callbacks; the real map animates animateCamera over time
 * and calls onCameraMove repeatedly during the move.
 */
public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f);
    private boolean indoorEnabled = true;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraMoveListener moveListener;
    private OnCameraMoveCanceledListener moveCanceledListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public void clear() {
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * This stub only stores the flag and nothing here reads it, whereas the real map shows or
     * hides indoor floor plans.
     */
    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public Projection getProjection() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new Projection(camera.target, camera.zoom, width, height, metrics.density);
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** The camera takes the new place at once; the listeners hear of it on the main thread, idle last. */
    private void changeCamera(CameraUpdate update, final int reason) {
        float zoom = Math.max(2.0f, Math.min(21.0f, update.zoom));
        camera = new CameraPosition(update.target, zoom);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(reason);
                if (moveListener != null) moveListener.onCameraMove();
                if (idleListener != null) idleListener.onCameraIdle();
            }
        });
    }

    /** A tap on the map at a screen point: the topmost marker there (within 24 dp) or the map itself. */
    void tap(int x, int y) {
        Projection projection = getProjection();
        float slop = 24 * view.getResources().getDisplayMetrics().density;
        Marker hit = null;
        for (Marker m : markers) {
            android.graphics.Point p = projection.toScreenLocation(m.getPosition());
            if (Math.abs(p.x - x) <= slop && Math.abs(p.y - y) <= slop
                    && (hit == null || m.getZIndex() >= hit.getZIndex())) {
                hit = m;
            }
        }
        // The listener's return value is ignored, and nothing happens without a listener; the real
        // map moves the camera to the marker and opens its info window when the listener returns
        // false or is absent.
        if (hit != null) {
            if (markerClickListener != null) markerClickListener.onMarkerClick(hit);
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new android.graphics.Point(x, y)));
        }
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        moveCanceledListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}
