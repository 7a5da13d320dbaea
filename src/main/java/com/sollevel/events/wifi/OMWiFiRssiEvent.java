/*
 * Carries one signal-strength reading, as an int, for the current Wi-Fi network and is Parcelable.
 * writeToParcel writes that int, and the Parcel constructor reads it back for CREATOR.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;
import com.sollevel.events.OMEvent;

/**
 * The signal strength of the current Wi-Fi network changed.
 */
public class OMWiFiRssiEvent extends OMEvent {

    public static final Parcelable.Creator<OMWiFiRssiEvent> CREATOR = new Parcelable.Creator<OMWiFiRssiEvent>() {
        public OMWiFiRssiEvent createFromParcel(Parcel source) {
            return new OMWiFiRssiEvent(source);
        }
        public OMWiFiRssiEvent[] newArray(int size) {
            return new OMWiFiRssiEvent[size];
        }
    };

    private final int rssi;

    public OMWiFiRssiEvent(int rssi) {
        this.rssi = rssi;
    }

    public OMWiFiRssiEvent(Parcel source) {
        this.rssi = source.readInt();
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This pairs with readInt in the Parcel constructor, so both sides must keep the same type
        // and order.
        dest.writeInt(rssi);
    }
}
