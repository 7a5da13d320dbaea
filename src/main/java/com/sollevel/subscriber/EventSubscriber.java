package com.sollevel.subscriber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.events.BroadcastEvent;
import com.sollevel.util.OmLogger;

/**
 * Receiver of one event type from EventCenter: turns the broadcast intent back into the event it
 * was built from and hands it to onEvent, on the thread the broadcast is delivered on.
 *
 * @param <T> the event class this subscriber is registered for
 */
public abstract class EventSubscriber<T> extends BroadcastReceiver {

    private static final String TAG = "OM.EventSubscriber";

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        Object event = intent.getParcelableExtra(BroadcastEvent.EXTRA_EVENT);
        if (event == null) {
            OmLogger.w(TAG, "no event in ", intent.getAction());
            return;
        }
        // EventCenter registers each subscriber for one event class (the intent action), so the
        // event is of the type this subscriber was registered for.
        onEvent((T) event);
    }

    public abstract void onEvent(T event);
}
