package com.bramevel.permission;

/**
 * Told whether the requested permissions were granted.
 */
public interface ILSPermissionResponseCallback {

	void onPermissionResponse(boolean isPermissionGranted);
}
