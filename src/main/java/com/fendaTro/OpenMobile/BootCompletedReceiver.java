/*
 * Restarts the notification schedule after boot. When a boot-completed event arrives, it enqueues
 * NotificationService work using the context captured at construction.
 */
package com.fendaTro.OpenMobile;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMBootCompletedEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.OmLogger;

public class BootCompletedReceiver extends EventSubscriber<OMBootCompletedEvent> {
    private static String TAG = "OM.BootCompletedReceiver";
    private Context context;

    public BootCompletedReceiver(Context context)
    {
        super();
        this.context = context;
    }

    @Override
    public void onEvent(OMBootCompletedEvent event)
    {
        // Resume Notification schedule
        try
        {
            Intent serviceIntent = new Intent(context, NotificationService.class);

            // The same job id 10340 is passed on every boot event.
            WorkDispatcher.enqueueWork(context, 10340, serviceIntent);

            OmLogger.i(TAG, "enqueued Notification service ");

        }
        catch (SecurityException se)
        {
            // A SecurityException from enqueueing is only logged, and the work is not retried.
            OmLogger.i(TAG, se.getMessage());
        }
    }
}
