/*
 * Event carrying six launch values: launch type, client, profile and install ids, whether the app
 * was activated, and the previous launch value. Each field is final, and every getter returns
 * exactly what the constructor received, with no checks, so the strings may be null.
 */
package com.sollevel.events;


/**
 * The app was launched.
 */
public class OMAppLaunchedEvent extends OMEvent {

    private final String launchType;
    private final String clientId;
    private final boolean appActivatedState;
    private final String profileId;
    private final String installId;
    /**
     * Passed through as a plain long; its unit and meaning are set by whoever creates the event.
     */
    private final long lastLaunch;

    public OMAppLaunchedEvent(String launchType, String clientId, boolean appActivatedState, String profileId, String installId, long lastLaunch) {
        this.launchType = launchType;
        this.clientId = clientId;
        this.appActivatedState = appActivatedState;
        this.profileId = profileId;
        this.installId = installId;
        this.lastLaunch = lastLaunch;
    }

    public String getLaunchType() {
        return launchType;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isAppActivatedState() {
        return appActivatedState;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getInstallId() {
        return installId;
    }

    public long getLastLaunch() {
        return lastLaunch;
    }
}
