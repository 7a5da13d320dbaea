package com.sollevel.events;

import com.sollevel.util.ActivityResult;
import java.util.List;

/**
 * Activity recognition result: the most probable activity, all probable ones, the detection
 * time and the detection time converted from elapsed real time to wall-clock milliseconds.
 */
public class OMActivityUpdateEvent extends OMEvent {

    private final ActivityResult detectedActivity;
    private final List<ActivityResult> probableActivities;
    private final long detectionTime;
    private final long elapsedRealTimeMillis;

    public OMActivityUpdateEvent(ActivityResult detectedActivity, List<ActivityResult> probableActivities, long detectionTime, long elapsedRealTimeMillis) {
        this.detectedActivity = detectedActivity;
        this.probableActivities = probableActivities;
        this.detectionTime = detectionTime;
        this.elapsedRealTimeMillis = elapsedRealTimeMillis;
    }

    public ActivityResult getDetectedActivity() {
        return detectedActivity;
    }

    public List<ActivityResult> getProbableActivities() {
        return probableActivities;
    }

    public long getDetectionTime() {
        return detectionTime;
    }

    public long getElapsedRealTimeMillis() {
        return elapsedRealTimeMillis;
    }
}
