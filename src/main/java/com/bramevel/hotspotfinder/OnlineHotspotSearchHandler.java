/*
 * Runs one online hotspot search on its own thread in the same sequence as the cluster search. It
 * returns silently without a request or callback, reports code 103 when offline, then sends
 * INITIATING_ONLINE_SEARCH, PROCESSING_RESPONSE on HTTP 200, and one final status. Here the body
 * is a JSON array of hotspots, which is wrapped in a new LSHotspotResponse before delivery.
 */
package com.bramevel.hotspotfinder;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.LSHotspot;
import com.bramevel.LSHotspotResponse;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.util.ConnectionUtil;
import com.bramevel.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Response;
import okhttp3.ResponseBody;

class OnlineHotspotSearchHandler extends OnlineSearchHandler {

	private final OnlineHotspotRequest mHotspotRequest;

	OnlineHotspotSearchHandler(final Context context,
			final OnlineHotspotRequest hotspotRequest,
			final ILSHotspotResponseCallback callback) {

		super("iPass.LS.HotspotSearchHandler", context, callback);
		mHotspotRequest = hotspotRequest;
	}

	private void performOnlineSearch(final String request,
			final ILSHotspotResponseCallback callback) throws IOException {

		// Stays null on every failure, so a failure delivers a null response.
		LSHotspot[] lsHotspots = null;
		EnumSearchStatus searchStatus;
		int error = 0;
		final Response response = performRequest(request);
		switch (response.code()) {
		case HttpURLConnection.HTTP_OK:
			callback.onHotspotResponse(
					EnumSearchStatus.PROCESSING_RESPONSE, null, 0);
			final ResponseBody responseBody = response.body();
			// A parse or read failure gives 108 and a missing body gives 107; 403 gives 106 and
			// any other non-200 code gives 104.
			if (responseBody != null)
				try {
					final Gson gson = new Gson();
					lsHotspots = gson.fromJson(responseBody.string(),
							LSHotspot[].class);
					searchStatus = EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS;
				} catch (JsonSyntaxException | IOException e) {
					searchStatus = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
					Log.e(TAG, e.getMessage());
					error = 108;
				}
			else {
				searchStatus = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
				error = 107;
			}
			break;
		case HttpURLConnection.HTTP_FORBIDDEN:
			searchStatus = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
			error = 106;
			break;
		default:
			searchStatus = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
			error = 104;
			break;
		}
		// The body is closed after the switch for every status code, rather than in each branch.
		final ResponseBody body = response.body();
		if (body != null)
			body.close();

		LSHotspotResponse hotspotResponse = null;
		// If parsing yields null, the status can still be success while the delivered response is
		// null.
		if (lsHotspots != null) {
			hotspotResponse = new LSHotspotResponse();
			hotspotResponse.setHotspots(lsHotspots);
		}

		callback.onHotspotResponse(searchStatus, hotspotResponse,
				error);
	}

	@Override
	public void run() {

		if (mHotspotRequest == null)
			return;

		if (mResponseCallback == null)
			return;

		if (!ConnectionUtil.isConnected(mContext))
			mResponseCallback.onHotspotResponse(
					EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null,
					103);
		else {
			// Unlike the cluster handler, the INITIATING_ONLINE_SEARCH call sits inside the try,
			// so an exception thrown by the callback itself is also reported as a failure.
			try {
				mResponseCallback
						.onHotspotResponse(
								EnumSearchStatus.INITIATING_ONLINE_SEARCH,
								null, 0);
				final String requestString = mHotspotRequest.getRequest();
				performOnlineSearch(requestString, mResponseCallback);
			} catch (final Exception e) {
				// I/O failures are reported as a failed online search
				mResponseCallback.onHotspotResponse(
						EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null,
						e instanceof IOException ? 104 : 107);
				e.printStackTrace();
			}
		}
	}
}
