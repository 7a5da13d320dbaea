/*
 * Builds the GET URL for a cluster search over a bounding box. It takes the base URL, end point,
 * API key and optional customer ID held by OnlineRequest, plus the four corner values set through
 * the setters, which stay 0.0 if never set.
 */
package com.bramevel.hotspotfinder;

import com.bramevel.util.Log;
import com.bramevel.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class OnlineClusterRequest extends OnlineRequest {

	private static final String NORTH_EAST_LAT = "nelat";
	private static final String NORTH_EAST_LNG = "nelng";
	private static final String SOUTH_WEST_LAT = "swlat";
	private static final String SOUTH_WEST_LNG = "swlng";
	private static final String CUSTOMER_ID = "cid";
	private double mNorthEastLat;
	private double mNorthEastLong;
	private double mSouthWestLat;
	private double mSouthWestLong;
	private static final String TAG = "LS.OnlineClusterRequest";

	@Override
	String getRequest() {

		final StringBuilder request = new StringBuilder();
		try {
			// Only the API key and customer ID are URL-encoded; coordinates use Java's default
			// double text, so 12.5 becomes "nelat=12.5".
			request.append(mUrl + mEndPoint + "?" + "api_key" + "=" + URLEncoder.encode(mApiKey, "UTF-8") + "&")
			.append(NORTH_EAST_LAT + "=" + mNorthEastLat + "&")
			.append(NORTH_EAST_LNG + "=" + mNorthEastLong + "&")
			.append(SOUTH_WEST_LAT + "=" + mSouthWestLat + "&")
			.append(SOUTH_WEST_LNG + "=" + mSouthWestLong);

			// The cid parameter is left out when the customer ID is null or empty.
			if (!StringUtil.isNullOrEmpty(mCustomerId))
				request.append("&" + CUSTOMER_ID + "="
						+ URLEncoder.encode(mCustomerId, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 encoding fails, the part of the URL already built is returned.
			Log.e(TAG, e.getMessage());
		}
		return request.toString();
	}

	void setNorthEastLat(final double nelat) {
		mNorthEastLat = nelat;
	}

	void setNorthEastLong(final double nelng) {
		mNorthEastLong = nelng;
	}

	void setSouthWestLat(final double swlat) {
		mSouthWestLat = swlat;
	}

	void setSouthWestLong(final double swlng) {
		mSouthWestLong = swlng;
	}
}
