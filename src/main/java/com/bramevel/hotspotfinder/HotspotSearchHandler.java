package com.bramevel.hotspotfinder;

import android.content.Context;
import android.os.HandlerThread;

import com.bramevel.ILSHotspotResponseCallback;

/**
 * Thread that runs one search and reports to its callback. Like the offline handlers, subclasses
 * replace run(), so the work runs once on this thread without a Looper.
 */
abstract class HotspotSearchHandler extends HandlerThread {

	final String TAG;
	final Context mContext;
	final ILSHotspotResponseCallback mResponseCallback;

	HotspotSearchHandler(final String name, final Context context,
			final ILSHotspotResponseCallback responseCallback) {
		super(name);
		TAG = name;
		mContext = context;
		mResponseCallback = responseCallback;
	}
}
