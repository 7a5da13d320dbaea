/*
 * Asks for active Wi-Fi scanning at a given interval and is Parcelable. The interval travels as a
 * single long: writeToParcel writes it, and the Parcel constructor that CREATOR calls reads it
 * back.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;
import com.sollevel.events.OMEvent;

/**
 * Asks for active Wi-Fi scanning at the given interval (0 for the default).
 */
public class OMActiveWiFiScanRequestEvent extends OMEvent {

    public static final Parcelable.Creator<OMActiveWiFiScanRequestEvent> CREATOR = new Parcelable.Creator<OMActiveWiFiScanRequestEvent>() {
        public OMActiveWiFiScanRequestEvent createFromParcel(Parcel source) {
            return new OMActiveWiFiScanRequestEvent(source);
        }
        public OMActiveWiFiScanRequestEvent[] newArray(int size) {
            return new OMActiveWiFiScanRequestEvent[size];
        }
    };

    private final long interval;

    public OMActiveWiFiScanRequestEvent(long interval) {
        this.interval = interval;
    }

    public OMActiveWiFiScanRequestEvent(Parcel source) {
        this.interval = source.readLong();
    }

    public long getInterval() {
        return interval;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This writes exactly one long to match the single readLong in the Parcel constructor.
        // Changing one side without the other misaligns every later read.
        dest.writeLong(interval);
    }
}
