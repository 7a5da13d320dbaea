package com.bramevel.hotspotfinder;

/**
 * A request sent to the hotspot server: host and endpoint are joined as given, the API key and
 * customer id go into the query by the subclass's getRequest.
 */
abstract class OnlineRequest extends BaseHotspotRequest {

	String mUrl;
	String mEndPoint;
	String mApiKey;
	String mCustomerId;

	void setUrl(String url) {
		mUrl = url;
	}

	void setEndPoint(String endPoint) {
		mEndPoint = endPoint;
	}

	void setApiKey(String apiKey) {
		mApiKey = apiKey;
	}

	void setCustomerId(String customerId) {
		mCustomerId = customerId;
	}

	/**
	 * The full request URL.
	 */
	abstract String getRequest();
}
