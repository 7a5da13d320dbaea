package com.sollevel.events.wifi;

import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.activation.ConnectionState;
import com.sollevel.activation.LinkState;
import com.sollevel.events.OMEvent;

/**
 * Overrides the OMEvent
 */
public class OMWiFiNetworkChangedEvent extends OMEvent {

    /**
	 * Override the createFromParcel and newArray methods of Creator interface
	 * for the OMWiFiNetworkChangedEvent class
	 */
    public static final Parcelable.Creator<OMWiFiNetworkChangedEvent> CREATOR =
        new Parcelable.Creator<OMWiFiNetworkChangedEvent>() {
        
		/**
		 * createFromParcel() - Get an instance of the OMWiFiNetworkChangedEvent
		 * Object and return it
		 */
        public OMWiFiNetworkChangedEvent createFromParcel(Parcel source) {
            // Reads fields in the order writeToParcel writes them.
            return new OMWiFiNetworkChangedEvent(source);
        }
        
		/**
		 * newArray - create a new array of OMWiFiNetworkChangedEvent
		 * of the given size
		 */
        public OMWiFiNetworkChangedEvent[] newArray(int size) {
            return new OMWiFiNetworkChangedEvent[size];
        }
    };

    /**
     * Only bssid and the two states travel through a Parcel; networkInfo does not.
     */
    private String bssid = null;
    private ConnectionState wifiState = null;
    private LinkState detailedState = null;
    private NetworkInfo networkInfo = null;
    
    public OMWiFiNetworkChangedEvent(Parcel source) {
        this.bssid = source.readString();
        // Enums travel as ordinals, so reordering ConnectionState or LinkState constants changes
        // what a parceled value means on the reading side.
        int state = source.readInt();
        this.wifiState = state >= 0 ? ConnectionState.values()[state] : null;
        int detail = source.readInt();
        this.detailedState = detail >= 0 ? LinkState.values()[detail] : null;
    }
    
    /**
     * This is the only constructor that sets networkInfo. An unparceled instance always returns
     * null from getNetworkInfo().
     */
    public OMWiFiNetworkChangedEvent(String bssid, ConnectionState wifiState, LinkState detailedState, NetworkInfo networkInfo) {
    	this.bssid = bssid;
    	this.wifiState = wifiState;
    	this.detailedState = detailedState;
    	this.networkInfo = networkInfo;
    }
    
    public String getBssid() {
    	return this.bssid;
    }
    
    public LinkState getDetailedState() {
    	return this.detailedState;
    }
    
    public NetworkInfo getNetworkInfo() {
    	return this.networkInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor: bssid, then wifiState, then
        // detailedState.
        dest.writeString(bssid);

        // same order as read by the Parcel constructor
        dest.writeInt(wifiState != null ? wifiState.ordinal() : -1);

        dest.writeInt(detailedState != null ? detailedState.ordinal() : -1);

    }
}
