package com.bramevel.hotspotfinder;

/**
 * An online search around a point; the point is set when the location fix arrives.
 */
abstract class OnlineHotspotRequest extends OnlineRequest {

	double mLatitude;
	double mLongitude;
	float mRadius;

	void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	void setRadius(float radius) {
		mRadius = radius;
	}
}
