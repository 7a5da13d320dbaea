/*
 * Builds the query URL for a nearby hotspot search from the limit, type and format values set
 * here, plus the host, endpoint, key, customer id, coordinates and radius it inherits from
 * OnlineHotspotRequest.
 */
package com.bramevel.hotspotfinder;

import com.bramevel.util.Log;
import com.bramevel.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class NearbyOnlineRequest extends OnlineHotspotRequest {
	
	/***
	 * The TAG for logging
	 */
	private static final String TAG = "LS.NearbyOnlineRequest";
	
	/***
	 * The maximum number of results
	 */
	private static final String LIMIT = "limit";
	
	/***
	 * The site type of the hotspot.
	 */
	private static final String SITE_TYPE = "sitetype";
	
	/***
	 * The media type of the hotspot.
	 */
	private static final String MEDIA_TYPE = "mediatype";
	
	/***
	 * Specifies whether the keys should be pretty formatted in the response
	 */
	private static final String PRETTY = "pretty";

	/***
	 * The company id of the customer.
	 */
	private static final String CUSTOMER_ID = "cid";
	
	private int mLimit;
	private String mSiteType;
	private String mMediaType;
	/**
	 * Appended without URL encoding, unlike the other text values.
	 */
	private String mPretty;

	void setLimit(int limit) {
		mLimit = limit;
	}
	
	void setSiteType(String siteType) {
		mSiteType = siteType;
	}
	
	void setMediaType(String mediaType) {
		mMediaType = mediaType;
	}
	
	void setPretty(String pretty) {
		mPretty = pretty;
	}

	/**
	 * The fixed parameters come first, in the order api_key, lat, lng, miles, limit, and the four
	 * optional ones follow only when non-empty. Example: a radius of 30.0 and a limit of 5000 give
	 * ...&miles=30.0&limit=5000. A null mUrl or mEndPoint is appended as the text null.
	 */
	@Override
	String getRequest() {
		StringBuilder builder = new StringBuilder();
		try {
			builder.append(mUrl)
					.append(mEndPoint)
					.append("?")
					.append("api_key").append("=").append(URLEncoder.encode(mApiKey, "UTF-8"))
					.append("&")
					.append("lat").append("=").append(mLatitude)
					.append("&")
					.append("lng").append("=").append(mLongitude)
					.append("&")
					.append("miles").append("=").append(mRadius)
					.append("&")
					.append(LIMIT).append("=").append(mLimit);
			if (!StringUtil.isNullOrEmpty(mSiteType)) {
				builder.append("&").append(SITE_TYPE).append("=").append(URLEncoder.encode(mSiteType, "UTF-8"));
			}
			if (!StringUtil.isNullOrEmpty(mMediaType)) {
				builder.append("&").append(MEDIA_TYPE).append("=").append(URLEncoder.encode(mMediaType, "UTF-8"));
			}
			if (!StringUtil.isNullOrEmpty(mPretty)) {
				builder.append("&").append(PRETTY).append("=").append(mPretty);
			}
			if (!StringUtil.isNullOrEmpty(mCustomerId)) {
				builder.append("&").append(CUSTOMER_ID).append("=").append(URLEncoder.encode(mCustomerId, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is reported unsupported, the message is logged and the URL built up to that
			// point is returned.
			Log.e(TAG, e.getMessage());
		}
		return builder.toString();
	}
}
