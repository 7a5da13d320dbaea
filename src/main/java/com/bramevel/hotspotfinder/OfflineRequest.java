package com.bramevel.hotspotfinder;

/**
 * A search answered from the local database by OfflineSearchHandler.
 */
abstract class OfflineRequest extends BaseHotspotRequest {
}
