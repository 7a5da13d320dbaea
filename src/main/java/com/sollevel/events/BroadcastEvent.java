package com.sollevel.events;

import android.content.Intent;
import android.os.Parcelable;

/**
 * An event that EventCenter sends as a local broadcast. The intent's action is the event's class
 * name, which is the action EventCenter.subscribe filters on; the event itself travels as an extra.
 */
public abstract class BroadcastEvent {

    /**
     * The extra under which getIntent stores the event and EventSubscriber.onReceive reads it.
     */
    public static final String EXTRA_EVENT = "com.sollevel.events.EXTRA_EVENT";

    public Intent getIntent() {
        Intent intent = new Intent(getClass().getName());
        intent.putExtra(EXTRA_EVENT, (Parcelable) this);
        return intent;
    }
}
