/*
 * Carries the status string from the ACA registration check and is Parcelable, so it can cross
 * process boundaries. writeToParcel writes that one string, and the Parcel constructor reads it
 * back when CREATOR rebuilds the event.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;
import com.sollevel.events.OMEvent;

/**
 * The ACA registration check returned a device status (REGISTERED, UN_REGISTERED, ...).
 */
public class ACADeviceRegistrationChangedEvent extends OMEvent {

    /**
     * Android finds this field by name when unparcelling, so it must stay public, static and named
     * CREATOR.
     */
    public static final Parcelable.Creator<ACADeviceRegistrationChangedEvent> CREATOR = new Parcelable.Creator<ACADeviceRegistrationChangedEvent>() {
        public ACADeviceRegistrationChangedEvent createFromParcel(Parcel source) {
            return new ACADeviceRegistrationChangedEvent(source);
        }
        public ACADeviceRegistrationChangedEvent[] newArray(int size) {
            return new ACADeviceRegistrationChangedEvent[size];
        }
    };

    private final String deviceStatus;

    public ACADeviceRegistrationChangedEvent(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public ACADeviceRegistrationChangedEvent(Parcel source) {
        this.deviceStatus = source.readString();
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This must stay in step with the Parcel constructor: any field added here has to be read
        // there in the same order.
        dest.writeString(deviceStatus);
    }
}
