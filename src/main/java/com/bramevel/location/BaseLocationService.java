package com.bramevel.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;

/**
 * Base for location backends: it holds the request settings, and subclasses supply retrieval and
 * update registration. The connection hooks default to a no-op that never reports connected.
 */
abstract class BaseLocationService {
    static enum EnumUpdateType {
        NONE, MONO, ALWAYS
    }
    ILocationUpdater mLocationUpdater;
    private LocationManager mLocationManager;
    private Context mContext;
    private String mProvider;
    /**
     * Stays NONE until setUpdateType runs; subclasses read it to decide whether to stop after the
     * first fix.
     */
    EnumUpdateType mUpdateType = EnumUpdateType.NONE;
    Location mLocation;
    float mSmallDisplacement = 100.0f;
    private int mPriority = 102;
    private static final int DEFAULT_FASTEST_INTERVAL = 1000 * 60;
    /**
     * In milliseconds: the fastest default is 60,000 (one minute) and the normal default is
     * 1,800,000 (30 minutes).
     */
    private static final int DEFAULT_INTERVAL = 1000 * 30 * 60;
    protected long mFastestInterval = DEFAULT_FASTEST_INTERVAL;
    protected long mInterval = DEFAULT_INTERVAL;
    /**
     * Wall-clock milliseconds of the last delivered fix; 0 means no fix has arrived yet.
     */
    long mLastLocationRetrievalMs = 0;
    static final int DEFAULT_DISPLACEMENT_IN_METRES = 100;

    BaseLocationService(Context context, ILocationUpdater locationUpdater) {
        mContext = context;
        mLocationUpdater = locationUpdater;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    protected boolean isConnected() {
        // Do nothing
        return false;
    }

    protected void connect() {
        // Do nothing
    }

    protected void disconnect() {
        // Do nothing
    }

    protected void getProvider(Location location) {
        // A null location records "unknown" instead of keeping the previous provider.
        if (location != null)
            mProvider = location.getProvider();
        else
            mProvider = "unknown";
    }

    long getLocationRetrievalTime() {
        return mLastLocationRetrievalMs;
    }

    public abstract Location getLastLocation();

    public abstract void registerUpdates(boolean requestSingularUpdate);

    public abstract void unregisterUpdates();

    private boolean isGPSProviderEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean isNetworkProviderEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isAnyProviderEnabled() {
        return isGPSProviderEnabled() || isNetworkProviderEnabled();
    }

    /**
     * Request UI to provide location enable dialog.
     * 
     * @param callback
     *            result callback to be supplied from where user initiating this request
     */
    abstract boolean requestLocationEnableDialog(ResultCallback<? super LocationSettingsResult> callback);

    void setUpdateType(boolean monoUpdate) {
        if (monoUpdate)
            this.mUpdateType = EnumUpdateType.MONO;
        else
            this.mUpdateType = EnumUpdateType.ALWAYS;
    }

    /**
     * @param fastestIntervalMs
     *            Fastest rate in milliseconds at which your app can handle location updates. Closely related to {@link #setInterval
     *            setInterval()}.
     */
    public void setFastestInterval(long fastestIntervalMs) {
        // Zero or negative input resets to the default instead of being rejected. setInterval and
        // setSmallDisplacement follow the same rule, for example 0 m becomes 100 m.
        if (fastestIntervalMs <= 0) {
            this.mFastestInterval = DEFAULT_FASTEST_INTERVAL;
        } else {
            this.mFastestInterval = fastestIntervalMs;
        }
    }

    /**
     * @param displacementIn_mt
     *            The minimum distance interval for notifications, in meters.
     */
    public void setSmallDisplacement(float displacementIn_mt) {
        if (displacementIn_mt <= 0) {
            this.mSmallDisplacement = DEFAULT_DISPLACEMENT_IN_METRES;
        } else {
            this.mSmallDisplacement = displacementIn_mt;
        }
    }

    /**
     * @param intervalMs
     *            interval in milliseconds at which your application would like to receive updated locations.
     */
    public void setInterval(long intervalMs) {
        if (intervalMs <= 0) {
            this.mInterval = DEFAULT_INTERVAL;
        } else {
            this.mInterval = intervalMs;
        }
    }

    /*
     * @param priority such as PRIORITY_BALANCED_POWER_ACCURACY or PRIORITY_HIGH_ACCURACY.
     */
    public void setPriority(int priority) {
        this.mPriority = priority;
    }
}
