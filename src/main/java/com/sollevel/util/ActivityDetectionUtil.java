/*
 * Decides from activity-recognition updates whether the device counts as moving, and announces the
 * result. init stores the context and subscribes a listener to OMActivityUpdateEvent. Each update
 * runs the detected and probable activities through the level and confidence checks, stores the
 * answer in the static moving flag and broadcasts a DeviceMovingEvent carrying it. All state is
 * static and shared by every caller. The start and stop methods forward to the platform
 * ActivityDetection and reset the flag only when that call reports success.
 */
package com.sollevel.util;

import android.content.Context;

import com.sollevel.activation.ActivityType;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.DeviceMovingEvent;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.osplugin.activity.ActivityDetection;
import com.sollevel.subscriber.EventSubscriber;

import java.util.List;

public class ActivityDetectionUtil {

    private static Context appContext;
    private static ActivityUpdateListener activityListener;
    private static ActivityResult detectedActivity = null;
    /**
     * Both confidence bars are inclusive, so a primary activity at exactly 50 or a second activity
     * at exactly 40 passes.
     */
    private static int minConfidence = 50;
    private static int minSecondaryConfidence = 40;
    private static boolean moving;
    /**
     * At 0, walking, running, cycling and driving all count as moving. At 1 walking drops out, at
     * 2 running drops out too, at 3 only IN_VEHICLE counts, and at 4 or above nothing does.
     */
    private static int movingConfigLevel = 1;

    private static boolean isAtLeast(int confidence, int minConfidence) {
        return confidence >= minConfidence;
    }

    // the lower the config level, the slower the activities that count as moving
    private static boolean isMovingActivity(ActivityType activity) {
        boolean result = false;
        if (activity != null) {
            switch (activity) {
                case WALKING:
                    result = (movingConfigLevel == 0) ? true : false;
                    break;
                case RUNNING:
                    result = (movingConfigLevel <= 1) ? true : false;
                    break;
                case ON_BICYCLE:
                    result = (movingConfigLevel <= 2) ? true : false;
                    break;
                case IN_VEHICLE:
                    result = (movingConfigLevel <= 3) ? true : false;
                    break;
            }
        }
        return result;
    }

    /**
     * The current activity decides first and must reach minConfidence. Only when it fails is the
     * entry at index 1 of the probable list consulted, against the lower minSecondaryConfidence.
     * Example at level 1: current WALKING at 80 fails on type, second RUNNING at 45 clears the 40
     * bar, so the result is moving. A null current activity yields false without looking at the
     * list.
     */
    private static boolean isMovingByActivities(ActivityResult currentActivity, List<ActivityResult> allProbableActivities) {
        boolean isMoving = false;
        if (currentActivity == null) {
            OmLogger.e("OM.ActivityDetectionUtil", "activity not available");
        } else {
            ActivityType activityType = currentActivity.getActivityType();
            int confidence = currentActivity.getConfidence();
            // high priority to current active activity; 
            isMoving = isMovingActivity(activityType) && isAtLeast(confidence, minConfidence);
            // refer to second activity with given confidence
            if (allProbableActivities != null && allProbableActivities.size() > 1) {
                ActivityResult secondActivity = allProbableActivities.get(1);
                OmLogger.d("OM.ActivityDetectionUtil", "second activity", secondActivity.getActivityType());
                if (!isMoving) {
                    isMoving = isMovingActivity(secondActivity.getActivityType()) && isAtLeast(secondActivity.getConfidence(), minSecondaryConfidence);
                }
            }
        }
        return isMoving;
    }

    public static void init(Context context) {
        appContext = context;
        activityListener = new ActivityUpdateListener();
        EventCenter.getInstance().subscribe(OMActivityUpdateEvent.class, activityListener);
    }

    public static boolean isMoving() {
        return moving;
    }

    public static void setMovingConfigFlag(int level) {
        movingConfigLevel = level;
    }

    public static void startDetection(Context context) {
        // The flag is reset only when the platform reports that detection actually started, so a
        // failed start keeps the last known value.
        if (ActivityDetection.getInstance(context).startDetection()) {
            moving = false;
        }
    }

    public static void stopDetection(Context context) {
        if (ActivityDetection.getInstance(context).stopDetection()) {
            moving = false;
        }
    }

    /**
     * Uses the context stored by init, so init must have run first. The listener is unsubscribed
     * only after detection has been stopped.
     */
    public static void uninitialize() {
        moving = false;
        stopDetection(appContext);
        EventCenter.getInstance().unsubscribe(activityListener);
    }

    private static class ActivityUpdateListener extends EventSubscriber<OMActivityUpdateEvent> {
        @Override
        public void onEvent(OMActivityUpdateEvent event) {
            detectedActivity = event.getDetectedActivity();
            List<ActivityResult> allProbableActivities = event.getProbableActivities();
            OmLogger.d("OM.ActivityDetectionUtil", "Activity received!", String.valueOf(detectedActivity));
            moving = isMovingByActivities(detectedActivity, allProbableActivities);
            OmLogger.i("OM.ActivityDetectionUtil", "moving:", moving);
            EventCenter.getInstance().broadcast(new DeviceMovingEvent(moving));
        }
    }
}
