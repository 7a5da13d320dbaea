/*
 * Keeps at most one provision subscriber on EventCenter and forwards each OMProvisionEvent to its
 * callback. register replaces any earlier subscriber and unregister removes it; both are
 * synchronized so the held field and the EventCenter subscription stay in step.
 */
package com.sollevel.listener;

import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.subscriber.EventSubscriber;

/**
 * Subscribes one ProvisionCallback to the OMProvisionEvent broadcasts of EventCenter and forwards
 * each event to it, until unregister.
 */
public class EventRegistry {

    public interface ProvisionCallback {
        void onProvisionCallback(OMProvisionEvent event);
    }

    private ProvisionSubscriber subscriber;

    public synchronized void register(ProvisionCallback callback) {
        // Dropping the old subscriber first keeps a second register from leaving the earlier
        // callback subscribed; a null callback therefore just unregisters.
        unregister();
        if (callback == null) {
            return;
        }
        subscriber = new ProvisionSubscriber(callback);
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, subscriber);
    }

    public synchronized void unregister() {
        if (subscriber != null) {
            EventCenter.getInstance().unsubscribe(subscriber);
            subscriber = null;
        }
    }

    private static class ProvisionSubscriber extends EventSubscriber<OMProvisionEvent> {
        private final ProvisionCallback callback;

        ProvisionSubscriber(ProvisionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onEvent(OMProvisionEvent event) {
            callback.onProvisionCallback(event);
        }
    }
}
