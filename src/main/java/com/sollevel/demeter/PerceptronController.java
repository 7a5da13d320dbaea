package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.network.NetworkCollection;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.BatteryMonitor;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StateMachineThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The perceptron controller accepts events from the Available Networks Controller and evaluates the Collection Algorithm
 * to decide whether this is a good time to start or stop collecting network activity. 
 */
class PerceptronController extends StateMachineThread {

	/**
	 * Set only when a non-null context reaches the constructor.
	 */
	private Context context;
	private NetworkSnapshot networkSnapshot;
	/**
	 * Last command broadcast; null means none has been sent yet.
	 */
	private RecordCommand responseState;
	/**
	 * Event code of the last non-empty network list processed; processNetworks compares it with
	 * the next one.
	 */
	private int lastEventCode;
	
	private class InputParams {	

		float batteryLevel;
		boolean charging;
		boolean stationary;
		double sessionDuration;
		
		public InputParams() {

			this.batteryLevel = 0;
			this.charging = false;
			this.stationary = false;
			this.sessionDuration = 0d;
		}
		
		public String toString () {
			
			return "battery: " + batteryLevel + 
				   " charging: " + charging +
				   " stationary: " + (stationary == true ? "true" : "false");    
		}
	}
	
	private class DemeterResponse {
		
		boolean collect;
		public double freq;
		
		public DemeterResponse() {
			
			this.collect = false;
			this.freq = 5d;
		}
		
		public String toString () {
			
			return "collect: " + collect + " freq: " + freq;
		}
	}
	
	/**
	 * Handles state machine event that gets posted in response to demeterEvent
	 */
	private class AvailableNetworksEvent extends StateMachineEvent2
	{
		private NetworkCollection networkList;
		private int noConnectReason; 
	
		AvailableNetworksEvent(NetworkCollection networks, int reason) 
		{
			super(AvailableNetworksEvent.class.getSimpleName());
			
			networkList = networks;
			noConnectReason = reason; 
		}
	}
	
	/**
	 * With a null context no subscription is made, so this controller never receives network
	 * lists.
	 */
	PerceptronController(Context context) {
		
		super("DemeterPerceptronController");
		
		this.networkSnapshot = new NetworkSnapshot(new ArrayList<WifiNetwork>());
		
		// start the state machine thread which has all the state machine initialization
		super.start();
		
		if (context != null) {
			
			this.context = context;
			createHandler();
		}
		
		super.setEventLoggingEnabled(false);
	}
	
	/**
	 * Maps an indicator in [0,1] linearly onto 300..86400: 0 gives 300, 0.5 gives 43,350, 1 gives
	 * 86,400.
	 */
	private double calculateBackoff(double backoffIndicator) {
		
		final double MAX_BACKOFF = 86400;
		final double MIN_BACKOFF = 300;
		
		return MIN_BACKOFF + (difference(MAX_BACKOFF, MIN_BACKOFF) * backoffIndicator);
	}
	
	private double difference(double a, double b) {
		return a - b;
	}
	
	/**
	 * The frequency chosen by decideResponse is always replaced by calculateFrequency; only the
	 * collect flag is kept from it.
	 */
	private DemeterResponse buildResponse(InputParams inputParams) {
		
		DemeterResponse outputParams = null;
		
		if (inputParams == null) {
			
			OmLogger.e("SMC.DemeterPerceptronController", "inputParams  cannot be null");
			
		} else {
			
			outputParams = decideResponse(inputParams.charging, inputParams.batteryLevel) ;
			outputParams.freq = calculateFrequency(inputParams);
		}
		
		return outputParams;
	}
	
	/**
	 * Used to disable collection when the battery level is too low
	 * and not plugged in
	 */
	private DemeterResponse decideResponse(boolean charging, float batteryPercent) {
		
		DemeterResponse r = new DemeterResponse();
		
		// if charging always collect
		if (charging) {
			
			r.collect = true;
			r.freq = 10.0 * 60.0;
		}
		// if not charging, determine collect or not based on battery level.
		else {
			
			if (batteryPercent >= 70) {
				
				r.collect = true;
				r.freq = 10.0 * 60.0; 			
			}
			else if (batteryPercent >= 50 && batteryPercent < 70) {
				
				r.collect = true;
				r.freq = 15.0 * 60.0;					
			}
			else if (batteryPercent >= 30 && batteryPercent < 50) {
	 
				r.collect = true;
				r.freq = 20.0 * 60.0; 
			}
			else {
				
				r.collect = false;
				r.freq = 0d;
			}
		}
		
		OmLogger.d("SMC.DemeterPerceptronController", 
				String.format("outputResponse  %s for batteryPercent = %.01f, charging = %b", r.toString(), batteryPercent, charging));		
		
		return r;
	}	
	
	/**
	 * Merges the networks from the most recent wifiscan with earlier sets of networks
	 * and builds a list of networks for the request.
	 */
	private List<WifiNetwork> mergeNetworks(RecordCommand command, List<WifiNetwork> networks, int noConnectReason)
	{
		List<WifiNetwork> networksToReturn = null;

		// get the pre-existing networkMap 
		HashMap<String, WifiNetwork> networkMap = networkSnapshot.getNetworkMap();
		
		// if we are appending to the list of networks for a given start/stop event
		if (command == RecordCommand.MERGE || command == RecordCommand.STOP) 
		{
			for (WifiNetwork network : networks) 
			{

				// tag the network with the no-connect reason
				if (noConnectReason > 0)
					network.setNoConnectReason(noConnectReason);
					
				// For an SSID already present only the access points are merged; the existing
				// entry keeps its own no-connect reason.
				if (networkMap.containsKey(network.getSSID())) 
				{
					WifiNetwork n = networkMap.get(network.getSSID());
					if (n != null) 
					{
						n.addAccessPoints(network.getAccessPointList());
					}
				} 
				else 
				{
					networkMap.put(network.getSSID(), network);
				}
			}
		}
		else 
		{
			// store the no-connect reason in the current list
			if (noConnectReason > 0)
			{
				for (WifiNetwork network : networks)
				{
					network.setNoConnectReason(noConnectReason);
					// store the new values in the network map as well
					networkMap.put(network.getSSID(), network);
				}
					
			}
			// resetting the snapshot
			this.networkSnapshot = new NetworkSnapshot(networks);
			networkMap = networkSnapshot.getNetworkMap();
		}
		
		// build a list out of the merged map
		networksToReturn = new ArrayList<WifiNetwork>();
		for (WifiNetwork net : networkMap.values()) 
		{
			networksToReturn.add(net.clone());
		}		
		
		return networksToReturn;
	}
	
	private void createHandler() {
		
		EventCenter.getInstance().subscribe(OMNetworksProcessedEvent.class, new NetworksProcessedListener());
	}
	
	/**
	 * Does the overlap check between the two scan lists and also create an inputParams event
	 * with rest of the neccessary parameters and calls state change
	 * @param currentNetworks
	 * @param eventcode
	 */
	private void processNetworks(NetworkSnapshot currentNetworks, int eventcode) 
	{
		// An empty scan list is ignored entirely, leaving lastEventCode and the snapshot
		// unchanged.
		if (currentNetworks == null || currentNetworks.getNetworkMap() == null || !currentNetworks.getNetworkMap().isEmpty()) {
										
			InputParams batteryState = new InputParams();		
			String dhSessionId = ConnectionManager.getInstance(context).getCurrentSessionId();
			String sessionId = ConnectionManager.getInstance(context).getBaseSessionId();
			
			boolean overlap = false;
			
			// Fraction of the new scan's APs already in the previous snapshot; the other direction
			// is the fraction of previous APs still present.
			double prevNetworkOverlap = 1.0;
			if (networkSnapshot != null) {
				prevNetworkOverlap = networkSnapshot.overlap(currentNetworks);
			}

			double currentNetworkOverlap = 1.0;
			if (currentNetworks != null) {
				currentNetworkOverlap = currentNetworks.overlap(networkSnapshot);
			}
			com.sollevel.util.BatteryState batState = BatteryMonitor.getCurrentBatteryStatus();
			batteryState.batteryLevel = batState.getBatteryPercent();
			batteryState.charging =batState.isCharging();
			batteryState.stationary = !ActivityDetectionUtil.isMoving();
			
			// compare the overlap. don't change the state unless there is substantial difference in the scan lists
			if (lastEventCode == eventcode && ((prevNetworkOverlap > 0.9) || (currentNetworkOverlap > 0.7))) { 
				overlap = true;
			}
			
			DemeterResponse outputParams = buildResponse(batteryState);	
			if (outputParams != null) {	
				broadcastStateChange(overlap, outputParams.collect, outputParams.freq, new ArrayList<WifiNetwork>(
						currentNetworks.getNetworkMap().values()), dhSessionId, sessionId,eventcode);
			}
			
			// Updated even when no response was built.
			lastEventCode = eventcode;
		}
	
	}
	
	/**
	 * Receives the networks from the controller and processes them
	 * when the network list is not null.
	 * @param event
	 */
	private void dispatchEvent(AvailableNetworksEvent event)
	{
		// Serializes processing of network lists on this controller instance.
		synchronized(this) {
			// if the returning list has some networks
			if (event.networkList != null)
			{	
				ArrayList<WifiNetwork> networks = event.networkList.getAllNetworks();

				NetworkSnapshot currentNetworks = new NetworkSnapshot(networks);

				processNetworks(currentNetworks, event.noConnectReason);
			}
		}
	}

	/**
	 * Broadcasts a {@link OMDemeterPerceptronEvent} based on the collectFlag, and state.
	 * 
	 * @param refreshData a boolean indicating whether the new scan overlaps the previous one enough to merge instead of restart
	 * @param collectFlag a boolean indicating whether we are turning on our off demeter report collection.
	 * @param frequency double value indicating the frequency of location updates
	 */
	private void broadcastStateChange(boolean refreshData, boolean collectFlag, double frequency, List<WifiNetwork> networks, String dhSessionId, String sessionId, int noConnectReason) 
	{
		RecordCommand command = null;
		if (collectFlag)
		{
			if (responseState == null || responseState == RecordCommand.STOP) 
				command = RecordCommand.START;
			else
				command = refreshData ? RecordCommand.MERGE : RecordCommand.RESTART;
		} 
		else 
		{
			if (responseState != null && responseState != RecordCommand.STOP) // prevents sending multiple stop commands
				command = RecordCommand.STOP;
		}
		List<WifiNetwork> networksToSend = networks;
		
		// if a command is being sent merge the current networks.
		// no networks are merged when no command is sent
		if (command != null && networkSnapshot != null) 
		{
			networksToSend = mergeNetworks(command, networks, noConnectReason);
		}
		
		if (command != null)
		{
			// blast the event
			EventCenter.getInstance().broadcast(new OMDemeterPerceptronEvent(command, networksToSend, 
				 frequency, dhSessionId, sessionId, noConnectReason));

			responseState = command;
		}	
	}
	
	/**
	 * Divides by 1200 with a minimum of 0; a battery level of 60 normalizes to 0.05.
	 */
	private double normalize(double d) {
		
		final double max = 20.0 * 60.0;
		final double min = 0;
		
		return (d - min) / difference(max, min);
	}
	
	/**
	 * Sum of the normalized battery level and the backoff; battery 60 with sessionDuration 0 gives
	 * 0.05 + 300 = 300.05.
	 */
	private double calculateFrequency(InputParams inputParams) {
		
		double sum;
		
		if (inputParams == null) {
			
			OmLogger.e("SMC.DemeterPerceptronController", "inputParams cannot be null");
			return 0d;
		
		} else {
						
			sum = normalize(inputParams.batteryLevel);
			sum += calculateBackoff(inputParams.sessionDuration);

			// if stationary wait longer
			if (inputParams.stationary)
				sum *= 1;  // TODO add a Stationary Coefficient here?
			
			OmLogger.v("SMC.DemeterPerceptronController", "calculateFrequency, SUM:", sum,  "inputParams:", inputParams.toString());
		}
		
		return sum;
	}
	
	/**
	 * Posts each processed network list to the state machine thread.
	 */
	private class NetworksProcessedListener extends EventSubscriber<OMNetworksProcessedEvent> 
	{
		@Override
		public void onEvent(OMNetworksProcessedEvent event) 
		{
			if (event != null)
			{
				NetworkCollection networks = event.getNetworkList();
				// A null network list is still posted; dispatchEvent drops it.
				postEvent(new AvailableNetworksEvent(networks, event.getNoConnectReason()));
			}
		}	
	}

	@Override
	protected void onEvent(StateMachineEvent2 event)
	{
		// Only AvailableNetworksEvent is handled; other events are ignored.
		if (event != null && event instanceof AvailableNetworksEvent)
			dispatchEvent((AvailableNetworksEvent) event);
	}
}
