/*
 * Carries a list of Android ScanResult objects and is Parcelable. The list goes out through
 * writeTypedList and comes back through createTypedArrayList with ScanResult.CREATOR. The rebuilt
 * event therefore holds a new ArrayList of new ScanResult objects, not the sender's instances.
 */
package com.sollevel.events.wifi;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import com.sollevel.events.OMEvent;
import java.util.List;

/**
 * New Wi-Fi scan results.
 */
public class OMWiFiScanResultEvent extends OMEvent {

    public static final Parcelable.Creator<OMWiFiScanResultEvent> CREATOR = new Parcelable.Creator<OMWiFiScanResultEvent>() {
        public OMWiFiScanResultEvent createFromParcel(Parcel source) {
            return new OMWiFiScanResultEvent(source);
        }
        public OMWiFiScanResultEvent[] newArray(int size) {
            return new OMWiFiScanResultEvent[size];
        }
    };

    private final List<ScanResult> networkScanList;

    public OMWiFiScanResultEvent(List<ScanResult> networkScanList) {
        this.networkScanList = networkScanList;
    }

    public OMWiFiScanResultEvent(Parcel source) {
        // A null list written by writeTypedList comes back as null here, so getNetworkScanList may
        // return null on either side.
        this.networkScanList = source.createTypedArrayList(ScanResult.CREATOR);
    }

    public List<ScanResult> getNetworkScanList() {
        return networkScanList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(networkScanList);
    }
}
