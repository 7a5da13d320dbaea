package com.sollevel.permission;

/**
 * Interface to defines methods related to requesting permission on android
 * side and to make callback for permission response
 */
public interface PermissionRequestListener {
    /**
     * Request required permissions
     *
     * @param permissionRequest  permission request which contains permissions, requestCode, permissionResponse
     * @param permissionHandler  handler object to handler response of permission request
     */
    void onPermissionRequest(PermissionRequest permissionRequest, PermissionHandler permissionHandler);
}
