package com.sollevel.util;

/**
 * Contains general application constants.
 */
public class AppConstants
{
    // Contains the application name
    public static String appName = "RoamlyLink";

    // User agent of the retried AmIOn check on the one captive portal that answers browsers only
    public static final String AP_BEZEQ_FREE_USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    // The threshold limit types supported by the app
    public enum LimitType{
        /**
         * Exactly two kinds exist; valueOf rejects any other name.
         */
        Time,
        Volume
    }

}
