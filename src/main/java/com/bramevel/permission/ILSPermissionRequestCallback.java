package com.bramevel.permission;

/**
 * Asked to request the given runtime permissions from the user; the answer goes to the response
 * callback.
 */
public interface ILSPermissionRequestCallback {

	void onPermissionRequest(String[] permissions, ILSPermissionResponseCallback responseCallback);
}
