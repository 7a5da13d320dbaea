/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics, not served).
 * Only the members the app calls. It keeps the opt-out flag and the dispatch period, and holds the hits of its
 * trackers: a hit is queued when sent and counted as dispatched by dispatchLocalHits (nothing leaves the device).
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private boolean appOptOut;
    private int localDispatchPeriod = 1800;
    private final List<Map<String, String>> queuedHits = new ArrayList<>();
    private final List<Map<String, String>> dispatchedHits = new ArrayList<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public synchronized boolean getAppOptOut() {
        return appOptOut;
    }

    /** While opted out, hits sent are dropped. */
    public synchronized void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public synchronized void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public synchronized int getLocalDispatchPeriod() {
        return localDispatchPeriod;
    }

    public synchronized void dispatchLocalHits() {
        dispatchedHits.addAll(queuedHits);
        queuedHits.clear();
    }

    synchronized void queue(Map<String, String> hit) {
        if (!appOptOut) {
            queuedHits.add(hit);
        }
    }

    /** The hits sent and not yet dispatched, oldest first. */
    public synchronized List<Map<String, String>> getQueuedHits() {
        return Collections.unmodifiableList(new ArrayList<>(queuedHits));
    }

    public synchronized List<Map<String, String>> getDispatchedHits() {
        return Collections.unmodifiableList(new ArrayList<>(dispatchedHits));
    }
}
