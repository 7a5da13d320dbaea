package com.sollevel.events;


/**
 * The credentials were checked.
 */
public class OMAuthCheckedEvent extends OMAccountEvent {

    private final boolean lateCredentialscheck;
    private final boolean credentialsChecked;

    /** CredentialsValidator passes true first for every answered check, and second for saved credentials checked late. */
    public OMAuthCheckedEvent(boolean credentialsChecked, boolean lateCredentialscheck) {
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
