package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.activation.SupplicantState2;
import com.sollevel.events.OMEvent;

public final class OMWiFiSupplicantStateEvent extends OMEvent implements Parcelable {

    /**
     * Override the createFromParcel and newArray methods of Creator interface
     * for the OMWiFiSupplicantStateEvent class
     */

    public static final Parcelable.Creator<OMWiFiSupplicantStateEvent> CREATOR =
            new Parcelable.Creator<OMWiFiSupplicantStateEvent>() {

        /**
         * createFromParcel() - Get an instance of the OMWiFiSupplicantStateEvent
         * Object and return it
         */
        public OMWiFiSupplicantStateEvent createFromParcel(Parcel source) {
            // Reads the fields in the order writeToParcel writes them.
            return new OMWiFiSupplicantStateEvent(source);
        }

        /**
         * newArray - create a new array of OMWiFiSupplicantStateEvent
         * of the given size
         */
        public OMWiFiSupplicantStateEvent[] newArray(int size) {
            return new OMWiFiSupplicantStateEvent[size];
        }
    };
    private SupplicantState2 supplicantState;
    private int errorCode = 0;

    public OMWiFiSupplicantStateEvent(Parcel source) {

        // The state travels as its ordinal, so the SupplicantState2 constant order must stay the
        // same on both sides.
        int state = source.readInt();
        this.supplicantState = state >= 0 ? SupplicantState2.values()[state] : null;
        this.errorCode = source.readInt();
    }

    public OMWiFiSupplicantStateEvent(int errorCode, SupplicantState2 state) {
        this.supplicantState = state;
        this.errorCode = errorCode;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation
     */
    public int describeContents() {
        return 0;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public SupplicantState2 getSupplicantState() {
        return supplicantState;
    }

    /**
     * Field order is the state ordinal, then errorCode. Changing it requires the same change in
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        // same order as read by the Parcel constructor
        p.writeInt(supplicantState != null ? supplicantState.ordinal() : -1);
        p.writeInt(errorCode);
    }
}
