package com.bramevel.hotspotfinder;

/**
 * Offline text search over the saved hotspots.
 */
class OfflineQueryRequest extends OfflineRequest {

	private final String mQuery;

	OfflineQueryRequest(String query) {
		mQuery = query;
	}

	String getQuery() {
		return mQuery;
	}
}
