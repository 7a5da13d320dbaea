/*
 * Holds one activity-recognition reading from Google Play services: the DetectedActivity code is
 * turned into the app's ActivityType once in the constructor, and the confidence is kept as given.
 */
package com.sollevel.util;

import com.google.android.gms.location.DetectedActivity;
import com.sollevel.activation.ActivityType;

public class ActivityResult {
    private final ActivityType activityType;
    private final int confidence;
    /**
     * confidence is stored without any range check; the type mapping happens only here, so
     * getActivityType just returns the stored value.
     */
    public ActivityResult(int activity, int confidence) {
        this.activityType = toActivityType(activity);
        this.confidence = confidence;
    }

    private ActivityType toActivityType(int activity) {
        ActivityType activityType = null;
        // Each listed DetectedActivity code maps to the ActivityType of the same name; any other
        // code, like the explicit UNKNOWN case, yields ActivityType.UNKNOWN, so the result is
        // never null.
        switch(activity) {
            case DetectedActivity.IN_VEHICLE:
                activityType = ActivityType.IN_VEHICLE;
                break;

            case DetectedActivity.ON_BICYCLE:
                activityType = ActivityType.ON_BICYCLE;
                break;

            case DetectedActivity.ON_FOOT:
                activityType = ActivityType.ON_FOOT;
                break;

            case DetectedActivity.STILL:
                activityType = ActivityType.STILL;
                break;

            case DetectedActivity.TILTING:
                activityType = ActivityType.TILTING;
                break;

            case DetectedActivity.WALKING:
                activityType = ActivityType.WALKING;
                break;

            case DetectedActivity.RUNNING:
                activityType = ActivityType.RUNNING;
                break;

            case DetectedActivity.UNKNOWN:
                activityType = ActivityType.UNKNOWN;
                break;

            default:
                activityType = ActivityType.UNKNOWN;
                break;
        }
        return activityType;
    }
    public ActivityType getActivityType() {
        return activityType;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return "Activity -> " + activityType + " Confidence -> " + confidence;
    }
}
