package com.sollevel.permission;

/**
 * This holds various permissions and corresponding Native request callback reference.
 * It's POJO for permission request.
 */
public class PermissionRequest {
    /**
     * Fields are only written through the setters; the filled object is passed whole to
     * PermissionRequestListener.onPermissionRequest.
     */
    private String[] permissions;
    private int requestCode;
    private PermissionResponseListener responseCallback;

    /**
     * Constructor
     */
    public PermissionRequest() {
    }


    /**
     * Set permission names to be requested
     *
     * @param permissions
     */
    public void setPermissions(String[] permissions) {
        // Keeps the caller's array reference, so later changes to that array show through this
        // request.
        this.permissions = permissions;
    }


    /**
     * Set request code for the request in case request response is taken care by the Activity direct
     *
     * @param requestCode
     */
    public void setRequestCode(int requestCode) {
        // PermissionManager only routes code 100 back in onRequestPermissionsResult.
        this.requestCode = requestCode;
    }


    /**
     * Set callback reference for the permission response
     *
     * @param responseCallback
     */
    public void setResponseCallback(PermissionResponseListener responseCallback) {
        this.responseCallback = responseCallback;
    }


    /**
     * Get permission names to be requested
     *
     * @return permissions
     */
    public String[] getPermissions() {
        return permissions;
    }


    /**
     * Get request code for the request
     *
     * @return requestCode
     */
    public int getRequestCode() {
        return requestCode;
    }


    /**
     * Get callback reference for the permission response
     *
     * @return responseCallback
     */
    public PermissionResponseListener getResponseCallback() {
        return responseCallback;
    }
}
