package com.bramevel;

import com.bramevel.hotspotfinder.constants.EnumSearchStatus;

/**
 * Receives the steps and the result of a hotspot search. Called on the finder's worker threads.
 * error is 0 unless status is HOTSPOT_SEARCH_FAILED.
 */
public interface ILSHotspotResponseCallback {

	void onHotspotResponse(EnumSearchStatus status, LSHotspotResponse response, int error);
}
