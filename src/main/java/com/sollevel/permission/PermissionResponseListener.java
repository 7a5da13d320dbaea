package com.sollevel.permission;

/**
 * Interface to handle response from android permission request
 */
public interface PermissionResponseListener {

    /**
     * Giving permission request result
     *
     * @param permission  permission name
     * @param result  result of requested permission
     */
    void onPermissionResponse(String permission, final int result);
}
