/*
 * Maps a job id to the JobIntentService class that handles it and enqueues the intent there: 10340
 * goes to NotificationService and 10341 to ClientProvisioning. Any other id is dropped silently,
 * without enqueuing or logging.
 */
package com.fendaTro.OpenMobile;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.sollevel.service.ClientProvisioning;

/**
 *         to dispatch incoming work request
 */
public class WorkDispatcher {
    public static void enqueueWork(Context context, int jobId, Intent intent) {
        Class<?> cls = null;

        switch (jobId) {
            case 10340:
                cls = NotificationService.class;
                break;
            case 10341:
                cls = ClientProvisioning.class;
                break;
            default:
        }
        if (cls != null) {
            // The jobId is passed through unchanged, so each class is always enqueued under the
            // same id.
            JobIntentService.enqueueWork(context, cls, jobId, intent);
        }
    }
}
