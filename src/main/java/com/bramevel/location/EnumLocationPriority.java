package com.bramevel.location;

import com.google.android.gms.location.LocationRequest;

/**
 * Location request priorities, with the value LocationRequest takes.
 */
enum EnumLocationPriority {
	PRIORITY_HIGH_ACCURACY(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private final int mPriority;

	EnumLocationPriority(int priority) {
		mPriority = priority;
	}

	int priority() {
		return mPriority;
	}
}
