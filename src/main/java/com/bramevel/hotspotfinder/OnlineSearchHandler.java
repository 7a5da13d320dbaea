/*
 * Base for the online search handlers. It holds an OkHttp client with 20-second connect and read
 * timeouts and offers performRequest, a blocking GET of a full URL string. Subclasses call it from
 * run() and then read the status code and body.
 */
package com.bramevel.hotspotfinder;

import android.content.Context;

import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

abstract class OnlineSearchHandler extends HotspotSearchHandler {

	/**
	 * Each handler instance builds its own client, so the client is not shared between searches.
	 */
	private OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
	.connectTimeout(20L, TimeUnit.SECONDS)
	.readTimeout(20L, TimeUnit.SECONDS).build();

	OnlineSearchHandler(final String name, final Context context,
			final ILSHotspotResponseCallback responseCallback) {

		super(name, context, responseCallback);
	}

	/**
	 * Runs the request synchronously on the calling thread. An IOException from the call is logged
	 * and thrown on to the caller.
	 */
	Response performRequest(final String requestString) throws IOException {

		final Request.Builder builder = new Request.Builder().url(requestString);
		Response response = null;
		try {
			response = mOkHttpClient.newCall(builder.build()).execute();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}

		return response;
	}
}
