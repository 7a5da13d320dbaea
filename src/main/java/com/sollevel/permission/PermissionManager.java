package com.sollevel.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.sollevel.osplugin.location.LocationSettingsRequester;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class does two things. It requests the native side to perform a permission request
 * and it stores callbacks so that it can route response from native side and invoke
 * corresponding callback
 */
public class PermissionManager implements PermissionHandler {

    /**
     * Created on the first getInstance call. The Context given then is kept for the life of the
     * instance, and later Contexts are ignored.
     */
    private static PermissionManager instance = null;

    private Context context;
    private PermissionRequestListener permissionListener;

    /**
     * Guards pendingRequests, which is changed both when requests are queued and when responses
     * arrive.
     */
    private static final Object lock = new Object();

    private List<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();

    /**
     * Set only after the automatic location request has gone out, so later listener changes do not
     * ask again.
     */
    private boolean locationRequested = false;

    private PermissionManager(Context context) {
        this.context = context;
    }


    /**
     * Request location permission from native side
     */
    private void requestLocationAndRegister() {
        requestLocationPermission(new PermissionResponseListener() {
            @Override
            public void onPermissionResponse(String permission, final int result) {
                // Only a fine location grant registers location settings. A denial leaves this
                // listener queued for a later response.
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        LocationSettingsRequester
                                .getInstance(context)
                                .register(true, false);
                    }
                }
            }
        });
    }


    /**
     * Asks only when fine location is not yet granted. If it is already granted, responseCallback
     * is never called.
     */
    private synchronized void requestLocationPermission(PermissionResponseListener responseCallback) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Code 100 is the only case onRequestPermissionsResult forwards.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, responseCallback,
                    100);
        }
    }


    private void requestPermissions(String[] permissions, PermissionResponseListener responseListener,
                                    int requestCode) {

        // Adds one pending entry per permission, all sharing the listener. A null listener queues
        // nothing, but the request is still sent.
        synchronized (lock) {
            for (String permission : permissions) {
                if (responseListener != null)
                    pendingRequests.add(new PendingRequest(permission, responseListener));
            }
        }

        PermissionRequest nativeRequest = new PermissionRequest();
        nativeRequest.setRequestCode(requestCode);
        nativeRequest.setPermissions(permissions);
        nativeRequest.setResponseCallback(responseListener);
        // With no request listener the request is dropped, yet the queued entries stay and will
        // match any later response.
        if (permissionListener != null)
            permissionListener.onPermissionRequest(nativeRequest, this);
    }


    /**
     * Gets instance of the class
     *
     * @param context
     * @return
     */
    public static PermissionManager getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionManager(context);
        }
        return instance;
    }


    // --------------------- Permission handling related  ----------------------//

    /**
     * Checks location permission is available or not
     *
     * @return
     */
    public boolean hasLocationPermission() {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks storage permission is available or not
     *
     * @return
     */
    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }


    public boolean hasTelephonyPermission() {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Response receivers, where results from native side is received. It simply passes the permission
     * result to all pending requests.
     *
     * @param permission
     * @param result
     */
    public void onPermissionResponse(String permission, final int result) {
        synchronized (lock) {
            Iterator<PendingRequest> iterator = pendingRequests.iterator();
            while (iterator.hasNext()) {
                PendingRequest pendingRequest = iterator.next();
                // Names are compared ignoring case. Every matching entry is notified, including
                // duplicates from repeated requests.
                if (pendingRequest.permission != null && pendingRequest.callback != null
                        && pendingRequest.permission.equalsIgnoreCase(permission)) {
                    pendingRequest.callback.onPermissionResponse(permission, result);
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        // Only a grant removes the entry. A denied listener stays queued and is
                        // called again on the next response for that permission.
                        iterator.remove();
                    }
                }
            }
        }
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                int index = 0;
                // permissions and grantResults are read as parallel arrays. An empty grantResults
                // forwards nothing.
                for (int result : grantResults) {
                    onPermissionResponse(permissions[index++], result);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Set permission request callback which will be invoked to perform permission check and request
     * on native side
     *
     * @param permissionRequestListener permission listener which will be invoked to request permission
     */
    public void setPermissionRequestCallback(PermissionRequestListener permissionRequestListener) {
        permissionListener = permissionRequestListener;

        // The first non-null listener starts the location flow. When permission is already held,
        // locationRequested stays false, so registration repeats each time a listener is set.
        if (permissionListener != null && !locationRequested) {
            if (!hasLocationPermission()) {
                requestLocationAndRegister();
                locationRequested = true;
            } else {
                LocationSettingsRequester
                        .getInstance(context)
                        .register(true, false);
            }
        }
    }


    /**
     * Removes permission request callback
     */
    public void removeRequestCallback() {
        // Pending callbacks are kept, so a response that arrives later is still routed to them.
        permissionListener = null;
    }


    /**
     * Simple class to internally keep track of permissions and its callback
     */
    private static class PendingRequest {
        private String permission;
        private PermissionResponseListener callback;

        PendingRequest(String permission, PermissionResponseListener callback) {
            this.permission = permission;
            this.callback = callback;
        }
    }
}
