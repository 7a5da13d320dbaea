/*
 * Records a Wi-Fi adapter state change as the new and the previous WifiManager state codes, and is
 * Parcelable. writeToParcel writes the current state and then the previous one. The Parcel
 * constructor reads them in that order for CREATOR.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;
import com.sollevel.events.OMEvent;

/**
 * The Wi-Fi adapter state changed (WifiManager.WIFI_STATE_* values).
 */
public class OMWiFiStateChangeEvent extends OMEvent {

    public static final Parcelable.Creator<OMWiFiStateChangeEvent> CREATOR = new Parcelable.Creator<OMWiFiStateChangeEvent>() {
        public OMWiFiStateChangeEvent createFromParcel(Parcel source) {
            return new OMWiFiStateChangeEvent(source);
        }
        public OMWiFiStateChangeEvent[] newArray(int size) {
            return new OMWiFiStateChangeEvent[size];
        }
    };

    private final int currentWiFiState;
    private final int previousWiFiState;

    /**
     * Note the argument order: current comes first and previous second, the reverse of the order
     * in time.
     */
    public OMWiFiStateChangeEvent(int currentWiFiState, int previousWiFiState) {
        this.currentWiFiState = currentWiFiState;
        this.previousWiFiState = previousWiFiState;
    }

    public OMWiFiStateChangeEvent(Parcel source) {
        // Same order as writeToParcel.
        this.currentWiFiState = source.readInt();
        this.previousWiFiState = source.readInt();
    }

    public int getCurrentWiFiState() {
        return currentWiFiState;
    }

    public int getPreviousWiFiState() {
        return previousWiFiState;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both values are ints, so swapping these two writes would raise no error but would
        // exchange current and previous on the receiving side.
        dest.writeInt(currentWiFiState);
        dest.writeInt(previousWiFiState);
    }
}
