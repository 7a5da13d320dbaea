package com.bramevel.hotspotfinder;

/**
 * Common type of every request the finder queues and dispatches, online or offline.
 */
abstract class BaseHotspotRequest {
}
