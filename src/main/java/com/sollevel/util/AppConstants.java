package com.sollevel.util;

/**
 * Contains general application constants.
 */
public class AppConstants
{
    // Contains the application name
    public static String appName = "RoamlyLink";

    // The threshold limit types supported by the app
    public enum LimitType{
        /**
         * Exactly two kinds exist; valueOf rejects any other name.
         */
        Time,
        Volume
    }

}
