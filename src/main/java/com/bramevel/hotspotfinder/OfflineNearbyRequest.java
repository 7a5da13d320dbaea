/*
 * Holds the arguments of one offline nearby search; every field is final and set only by the
 * constructor, and the class has getters only, so a queued request stays as it was built.
 */
package com.bramevel.hotspotfinder;

import com.bramevel.hotspotfinder.constants.EnumMediaType;
import com.bramevel.hotspotfinder.constants.EnumSiteType;

/**
 * Offline search around a point: radius in km, optional type filters, result limit.
 */
class OfflineNearbyRequest extends OfflineRequest {

	private final double mLatitude;
	private final double mLongitude;
	private final int mRadius;
	private final EnumMediaType mMediaType;
	private final EnumSiteType mSiteType;
	private final int mLimit;

	/**
	 * Takes mediaType before siteType, the reverse of ILSHotspotFinder's order, so callers
	 * forwarding those arguments must swap them.
	 */
	OfflineNearbyRequest(double latitude, double longitude, int radius, EnumMediaType mediaType,
			EnumSiteType siteType, int limit) {
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
		mMediaType = mediaType;
		mSiteType = siteType;
		mLimit = limit;
	}

	double getLatitude() {
		return mLatitude;
	}

	double getLongitude() {
		return mLongitude;
	}

	int getRadius() {
		return mRadius;
	}

	EnumMediaType getMediaType() {
		return mMediaType;
	}

	EnumSiteType getSiteType() {
		return mSiteType;
	}

	int getLimit() {
		return mLimit;
	}
}
