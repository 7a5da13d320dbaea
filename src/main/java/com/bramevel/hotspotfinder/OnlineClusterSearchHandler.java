/*
 * Runs one online cluster search on its own thread and reports each stage to the response
 * callback. run() returns silently without a request or callback, and reports code 103 when
 * offline. Otherwise it announces INITIATING_ONLINE_SEARCH before fetching and parsing.
 * performOnlineSearch sends PROCESSING_RESPONSE on HTTP 200, parses the body with Gson as one
 * LSHotspotResponse, and ends with a final HOTSPOT_SEARCH_SUCCESS or HOTSPOT_SEARCH_FAILED status
 * and error code.
 */
package com.bramevel.hotspotfinder;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.LSHotspotResponse;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.util.ConnectionUtil;
import com.bramevel.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Response;
import okhttp3.ResponseBody;

class OnlineClusterSearchHandler extends OnlineSearchHandler {

	private final OnlineClusterRequest mClusterRequest;

	OnlineClusterSearchHandler(final Context context,
			final OnlineClusterRequest clusterRequest,
			final ILSHotspotResponseCallback callback) {

		super("iPass.LS.ClusterSearchHandler", context, callback);
		mClusterRequest = clusterRequest;
	}

	private void performOnlineSearch(final String request,
			final ILSHotspotResponseCallback callback) throws IOException {

		LSHotspotResponse lsHotspotResponse = null;
		EnumSearchStatus searchStatus;
		// Stays 0 on success; each failure branch below sets its own code.
		int error = 0;

		final Response response = performRequest(request);
		switch (response.code()) {
		case HttpURLConnection.HTTP_OK:
			callback.onHotspotResponse(
					EnumSearchStatus.PROCESSING_RESPONSE, null, 0);
			final ResponseBody responseBody = response.body();
			// string() reads the whole body and closes it, so this branch needs no explicit close;
			// a parse or read error gives 108 and a missing body gives 107.
			if (responseBody != null)
				try {
					final Gson gson = new Gson();
					lsHotspotResponse = gson.fromJson(
							responseBody.string(),
							LSHotspotResponse.class);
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
		// On 403 or any other code the body is closed unread; 403 gives 106 and every other
		// non-200 code gives 104.
		case HttpURLConnection.HTTP_FORBIDDEN:
			if (response.body() != null)
				response.body().close();
			searchStatus = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
			error = 106;
			break;
		default:
			if (response.body() != null)
				response.body().close();
			searchStatus = EnumSearchStatus.HOTSPOT_SEARCH_FAILED;
			error = 104;
			break;
		}

		callback.onHotspotResponse(searchStatus, lsHotspotResponse,
				error);
	}

	@Override
	public void run() {

		// Both checks return without any callback, so a missing request or callback produces no
		// status at all.
		if (mClusterRequest == null)
			return;

		if (mResponseCallback == null)
			return;

		if (!ConnectionUtil.isConnected(mContext))
			mResponseCallback.onHotspotResponse(
					EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null,
					103);
		else {
			mResponseCallback.onHotspotResponse(
					EnumSearchStatus.INITIATING_ONLINE_SEARCH, null, 0);

			// A request that cannot be sent or answered ends as failure 104, any other exception
			// as 107.
			try {
				final String requestString = mClusterRequest.getRequest();
				performOnlineSearch(requestString, mResponseCallback);
			} catch (final Exception e) {
				mResponseCallback.onHotspotResponse(
						EnumSearchStatus.HOTSPOT_SEARCH_FAILED, null,
						e instanceof IOException ? 104 : 107);
				e.printStackTrace();
			}
		}
	}
}
