package com.bramevel.ui.activity;

/**
 * What the Places lookups of the map screen share: the record of the last basic or detail reply,
 * and the Google API key the hotspot server gave (HotspotSearchAPIKeyHandler), used in the Places
 * URLs.
 */
class HotspotDataStore {

    static HotspotGPRecord mHotspotGPRecord;

    static String mGoogleAPIKey;

    private HotspotDataStore() {
    }
}
