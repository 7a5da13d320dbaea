package com.sollevel.events;


/**
 * The credentials were checked.
 */
public class OMAuthCheckedEvent extends OMAccountEvent {

    private final boolean lateCredentialscheck;
    private final boolean credentialsChecked;

    public OMAuthCheckedEvent(boolean lateCredentialscheck, boolean credentialsChecked) {
        this.lateCredentialscheck = lateCredentialscheck;
        this.credentialsChecked = credentialsChecked;
    }

    public boolean isLateCredentialscheck() {
        return lateCredentialscheck;
    }

    public boolean isCredentialsChecked() {
        return credentialsChecked;
    }
}
