/*
 * States the SDK can report: enabled, or missing the usage or phone-state permission.
 */
package com.fendatro.smartconnect;

public enum  SmartConnectStatus
{
    ENABLED,
    USAGE_PERMISSION_REQUIRED,
    PHONE_STATE_PERMISSION_REQUIRED;
}
