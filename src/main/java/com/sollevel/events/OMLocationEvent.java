/*
 * Holds one location fix exactly as it was passed in: coordinates as strings, the provider name,
 * two timestamps, and the accuracy, altitude, bearing and speed readings, with no conversion or
 * validation.
 */
package com.sollevel.events;


/**
 * A location fix.
 */
public class OMLocationEvent extends OMEvent {

    /**
     * Latitude and longitude are strings, so a receiver must parse them before doing any
     * arithmetic.
     */
    private final String lat;
    private final String lon;
    private final String provider;
    /**
     * Stored independently of elapsedRealTime; the class never derives one value from the other.
     */
    private final long lastLocationTime;
    private final float accuracy;
    private final long elapsedRealTime;
    private final double altitude;
    private final float bearing;
    private final float speed;

    public OMLocationEvent(String lat, String lon, String provider, long lastLocationTime, float accuracy, long elapsedRealTime, double altitude, float bearing, float speed) {
        this.lat = lat;
        this.lon = lon;
        this.provider = provider;
        this.lastLocationTime = lastLocationTime;
        this.accuracy = accuracy;
        this.elapsedRealTime = elapsedRealTime;
        this.altitude = altitude;
        this.bearing = bearing;
        this.speed = speed;
    }

    public String getLat() {
        return lat;
    }

    /**
     * Returns lon, the longitude text, not a numeric long value.
     */
    public String getLong() {
        return lon;
    }

    public String getProvider() {
        return provider;
    }

    public long getLastLocationTime() {
        return lastLocationTime;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public long getElapsedRealTime() {
        return elapsedRealTime;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getBearing() {
        return bearing;
    }

    public float getSpeed() {
        return speed;
    }
}
