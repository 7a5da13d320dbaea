package com.sollevel.util;

/**
 * User agents of the AmIOn checks. DEFAULT is the one of the built-in check (the app name, as the
 * default AmIOn list of the connection states uses).
 */
public final class AmIOnType {

    public static final String DEFAULT = AppConstants.appName;

    private AmIOnType() {
    }
}
