/*
 * Event holding the Activity it concerns and a flag that is true for a start and false for a stop;
 * it keeps a reference to that Activity.
 */
package com.sollevel.events;

import android.app.Activity;

/**
 * An activity started or stopped.
 */
public class OMActivityEvent extends OMEvent {

    private final Activity activity;
    private final boolean start;

    public OMActivityEvent(Activity activity, boolean start) {
        this.activity = activity;
        this.start = start;
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean isStart() {
        return start;
    }
}
