/*
 * Handles the state that requests a Wi-Fi network transport and starts the internet check once
 * that transport is usable. onEnter subscribes to transport available and lost events, notifies
 * the manager of the connection switch, and requests the Wi-Fi transport. When the transport is
 * available, either at once or via the listener, a PreAmIonEvent carrying the AmIOn check list is
 * posted. The transportAvailable flag keeps one availability from posting twice, a lost event
 * clears it, and onExit unsubscribes both listeners.
 */
package com.sollevel.conn.states;

import android.net.Network;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.NetworkTransport;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.NetworkHandle;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.result.ConnectionTransitionEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppConstants;
import com.sollevel.util.AppInfo;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;

public class WifiTransportRequestState extends BaseConnectionState2
{
	private NetworkTransportHelper networkTransportHelper;
	private TransportAvailableListener transportAvailableListener;
	private TransportLostListener transportLostListener;
	/**
	 * Network taken from the entry payload and used by the available listener for its
	 * WIFI_TRANSPORT_AVAILABLE broadcast.
	 */
	private WifiNetwork wifiNetwork;
    /**
     * True once a PreAmIonEvent has been posted for the current availability; reset on entry and
     * on transport loss, and checked by both onEnter and the available listener.
     */
    private boolean transportAvailable;
	
	public WifiTransportRequestState(ConnectionManager cm)
	{
	    super("WifiTransportRequestState", cm);
	}
	
	private void registerTransportListeners(){
		transportAvailableListener = new TransportAvailableListener();
		transportLostListener = new TransportLostListener();
		EventCenter.getInstance().subscribe(OMTransportAvailableEvent.class, transportAvailableListener);
		EventCenter.getInstance().subscribe(OMTransportLostEvent.class, transportLostListener);	
	}
	
	private void unregisterTransportListeners(){
		EventCenter.getInstance().unsubscribe(transportAvailableListener);
		EventCenter.getInstance().unsubscribe(transportLostListener);
		transportAvailableListener = null;
		transportLostListener = null;
	}
	
    private void sendPreAmIonEvent()
    {
        // Reads the entry payload again; with a null payload it logs and posts nothing.
        ConnectionTransitionEvent transitionEvent = (ConnectionTransitionEvent)getPayload();
        if(transitionEvent == null)   {
            ConnectionLog.error(super.ownerName, "received null payload - failure to start internet check");
            return;
        }
        WifiNetwork wifiNetwork = (WifiNetwork)transitionEvent.getNetwork();
        PreAmIonEvent evt = new PreAmIonEvent(transitionEvent.getConnectionMode(), wifiNetwork);
        ConfigManager cfgManager = ConfigManager.getInstance(super.appContext);
        ArrayList<AmIOnEntry> amionList = cfgManager.getAmIOnList();
        // A null configured list falls back to one default entry built from the configured URL; an
        // empty list is passed through as it is.
        if(amionList == null)   {
            ConnectionLog.error(super.ownerName, "no AmIOn entry configured, getting default config");
            amionList = createDefaultAmIOnList();
        }
        if(amionList != null)   {
            evt.setAmIOnConfig(amionList);
        }
        // The event takes this state's accumulator so the check adds to the same record.
        evt.setAccumulator(super.getAccumulator());
        super.postEvent(evt);
    }

    /**
     * The default list holds exactly one entry: the configured AmIOn URL, the expected response
     * from AppInfo and the app name.
     */
    private ArrayList<AmIOnEntry> createDefaultAmIOnList()  {
        ArrayList<AmIOnEntry> list = new ArrayList<>();
        ConfigManager cfgManager = ConfigManager.getInstance(super.appContext);
        String amionUrl = cfgManager.getAmIOnUrl();
        list.add(new AmIOnEntry(amionUrl, AppInfo.getAmIOnResponse(), AppConstants.appName));
        return list;
    } 

    @Override
    public void onEnter()
    {
        super.onEnter();
        // Cleared on each entry so an availability from a previous visit does not suppress the
        // event.
        transportAvailable = false;
        ConnectionTransitionEvent transitionEvent = (ConnectionTransitionEvent)getPayload();
        if(transitionEvent == null)   {
            ConnectionLog.error(super.ownerName, "received null payload in WifiTransportRequestState");
            return;
        }

    	// Subscribed before requestNetwork is called, so availability or loss reported after the
    	// request reaches this state.
    	registerTransportListeners();
    	wifiNetwork = (WifiNetwork)transitionEvent.getNetwork();
    	connectionManager.notifyConnectionSwitch();
    	
    	// get the helper used to request the Wi-Fi network transport
    	networkTransportHelper = getNetworkTransportHelper();
    	if(networkTransportHelper != null){
    		// An AVAILABLE answer posts the PreAmIonEvent directly; unlike the listener path, this
    		// path broadcasts no WIFI_TRANSPORT_AVAILABLE status. Any other answer waits for the
    		// listener.
    		NetworkTransportHelper.NetworkRequestState state = networkTransportHelper.requestNetwork(NetworkTransport.TRANSPORT_NETWORK_WIFI);
    		//start the internet check right away if network is already available.
    		if(state == NetworkTransportHelper.NetworkRequestState.AVAILABLE) {
    			if(!transportAvailable) {
    				// The flag is set before posting so a listener event for the same transport is
    				// ignored.
    				transportAvailable = true;
    				sendPreAmIonEvent();
    			}
    		} else {
    			ConnectionLog.info(super.ownerName, new Object[] {"Request network transport to Wi-Fi"});
    		}
    	}

    }
    
    @Override
    public void onExit()    {
        super.onExit();
        unregisterTransportListeners();
    }
    private class TransportAvailableListener extends EventSubscriber<OMTransportAvailableEvent>
    {

		@Override
		public void onEvent(OMTransportAvailableEvent event) {
			// Ignores the event once a PreAmIonEvent has been posted for the current availability.
			if(event != null && !transportAvailable) {
				NetworkHandle handle = event.getTransportNetwork();
			    // A null handle is logged and leaves the flag false, so a later available event
			    // can still start the check.
			    if(handle != null){
			        Network transportNetwork = handle.getNetwork();
			        ConnectionLog.info(ownerName, new Object[] {"onAvailable:", transportNetwork});
			        broadcastConnectionEvent(ConnectionStatus.WIFI_TRANSPORT_AVAILABLE, wifiNetwork);
			        sendPreAmIonEvent();
                    transportAvailable = true;
			    } else {
			    	ConnectionLog.error(ownerName, "invalid active transport");
			    }
			}
		}	
    }
    
    private class TransportLostListener extends EventSubscriber<OMTransportLostEvent>
    {

		@Override
		public void onEvent(OMTransportLostEvent event) {
			if(event != null) {
				// Clearing the flag lets the next available event post a fresh PreAmIonEvent while
				// the state is still active.
				transportAvailable = false;
				NetworkHandle handle = event.getTransportNetwork();
			    if(handle != null){
			        Network network = handle.getNetwork();
			        ConnectionLog.info(ownerName, new Object[] {"onLost:", network});
			    }
			}
		}	
    }

}
