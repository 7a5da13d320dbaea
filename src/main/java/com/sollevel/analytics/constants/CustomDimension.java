package com.sollevel.analytics.constants;

/**
 * The Analytics custom dimensions the app reports. index() is the dimension's index on the
 * Analytics property: the declaration order, starting at 1.
 */
public enum CustomDimension {
    User_Preferences,
    Connection_Params,
    Activation_Params,
    Client_ID,
    Profile_ID,
    Install_ID,
    Account_Params,
    Credential_State,
    Usage_Limit,
    IGNORE_BATTERY_OPTIMIZATIONS;

    public int index() {
        return ordinal() + 1;
    }
}
