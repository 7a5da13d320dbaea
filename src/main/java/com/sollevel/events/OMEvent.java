package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of every event posted on the EventCenter bus. Local broadcasts hand the same object to the
 * receivers, so subclasses only write a Parcel when they need to cross a process.
 */
public abstract class OMEvent extends BroadcastEvent implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
