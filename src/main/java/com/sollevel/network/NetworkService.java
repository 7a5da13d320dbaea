/*
 * Keeps a live model of nearby Wi-Fi networks, the active connection and an MDS network, and
 * enriches each network with directory, FHIS, personal and Themis ranking data before broadcasting
 * the result as OMAvailableNetworksEvent. Most bus listeners only wrap their bus event into a
 * private state-machine event and post it, so scans, radio changes, RSSI, connection progress,
 * Themis responses and debug-mode changes are handled one at a time by onEvent on the service's
 * own thread. The handlers and the public lookups share networkCollection, omNetworkList and
 * filteredNetworks, and mostly change them under the instance lock. Themis listeners are
 * subscribed only while not suspended: at start, or after a successful provision following
 * onResumeState, and onSuspendState removes them. Profile, ACA, ranking and debug-mode changes
 * rebuild every list from the system's last scan results through NetworkRefresher.
 */
package com.sollevel.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.NetworkListStore;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.conn.mds.MdsNetworkInfo;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WifiConnectionInfo;
import com.sollevel.conn.wlan.WifiConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMMinThemisRankingChangedEvent;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.events.OMPreferredNetworkEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMWiFiNetworkExclusiveChangeEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.history.RecentConnectionHelper;
import com.sollevel.jsonlog.DiagnosticJsonLog;
import com.sollevel.listener.EventRegistry;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.themis.NetworkEntry;
import com.sollevel.themis.ThemisApResponse;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StateMachineThread;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A lazily created singleton that runs as a StateMachineThread. It also registers itself through
 * EventRegistry for provisioning results.
 */
public final class NetworkService extends StateMachineThread implements EventRegistry.ProvisionCallback
{
	/**
	 * Created only by getInstance while holding the class lock.
	 */
	private static NetworkService		instance;
	/**
	 * Set when the radio reports WIFI_STATE_DISABLED and cleared on any other radio state; while
	 * it is true, scan completions are dropped.
	 */
	private boolean wifiDisabled;
	/**
	 * True if the activated state reads 3 at construction or after onSuspendState. It blocks
	 * ThemisHandler creation in startService and onProvisionCallback.
	 */
	private boolean suspended;
	
	/**
	 * Makes ThemisHandler creation and Themis listener subscription happen once. onResumeState
	 * resets it so the next successful provision can create them again.
	 */
	private boolean themisInitialized;
	/**
	 * Null before initialisation and after suspension, so every use is guarded by a null check.
	 */
	private ThemisHandler themisManager;
	
	private Context					context;
	private boolean 				started;
	/**
	 * Holds the scanned WifiNetwork objects, the active network info and the MDS network.
	 */
	private NetworkCollection 		networkCollection;
	private EventRegistry eventRegistrar;
	
	
	/**
	 * Orders network lists before they are stored or broadcast.
	 */
	private NetworkSorter assessmentTracker;
	/**
	 * Networks built by getNetwork that isFilteredNetwork rejected. A hit here stops getNetwork
	 * from loading and classifying the same ssid/security pair again.
	 */
	private NetworkList filteredNetworks;
	
	/**
	 * OMNetwork wrappers for the same scan, holding per-BSSID data, frequencies and the Themis
	 * ranking status set through setThemisRankingStatus.
	 */
	private OMNetworkCollection omNetworkList;
	private boolean fhisDebugMode;
    private boolean dsDebugMode;

	/**
	 * Only ever combined by OR in updateNetworkList, so once true it stays true within this class.
	 */
	private boolean hasPreferredNetwork;
	/**
	 * Armed when FHIS debug mode turns off and consumed by the next getNetwork call that loads a
	 * directory record.
	 */
	private boolean clearCacheOnNextQuery;
	
	/**
	 * These four listeners are kept as fields so that releaseHandler and unregisterThemisListeners
	 * subscribe and unsubscribe the very same instances.
	 */
	private PreferenceListener preferenceListener;
	private AcaStateListener acaStateListener;
	private ThemisFindApListener findApListener;
	private ThemisRankingListener rankingListener;
	/**
	 * Null until a Wi-Fi RECEIVED_IP status picks an implementation, and addConnectionAccumulators
	 * is called only right after that choice.
	 */
	private FrequencyProvider frequencyProvider;
	
	private static final String dbg_tag = "OM.NetworkService";
	
	/**
	 * Reached only through getInstance. The listeners must exist before startService, because
	 * startService may pass them to releaseHandler.
	 */
	private NetworkService(Context context) 
	{
		super(dbg_tag);
		super.setEventLoggingEnabled(false);
		
		this.wifiDisabled = false;
		this.suspended = false;
		
		this.themisInitialized = false;
		
		this.context = context;
		this.started = false;
		this.networkCollection = new NetworkCollection(); 
		
		this.assessmentTracker =  new NetworkSorter();
		this.filteredNetworks =  new NetworkList();
		this.omNetworkList = new OMNetworkCollection();
		
		this.fhisDebugMode = ApplicationPrefs.getInstance(context).isFhisDebugModeON();
		this.dsDebugMode = ApplicationPrefs.getInstance(context).isDSDebugModeON();
		
		preferenceListener = new PreferenceListener();
		acaStateListener = new AcaStateListener();
		findApListener = new ThemisFindApListener();
		rankingListener = new ThemisRankingListener();
		
		// Starting suspended makes startService skip ThemisHandler creation and Themis listener
		// subscription.
		if (ApplicationPrefs.getInstance(this.context).getAppActivatedState() == 3)
			suspended = true;
		
		// Must run last: it starts the thread and subscribes listeners that read the fields set
		// above.
		startService();
	}
	
	/**
	 * Subscribes the listeners that stay registered for the life of the service; suspension does
	 * not remove them.
	 */
	private void createHandler() {
		EventCenter evtCenter = EventCenter.getInstance();
		evtCenter.subscribe(OMWiFiScanResultEvent.class, new ScanResultListener());
		evtCenter.subscribe(OMConnectionEvent.class, new ConnectionEventListener());
		evtCenter.subscribe(OMPreferredNetworkEvent.class, new PreferredNetworkListener());
		evtCenter.subscribe(OMRecentConnectionHistoryEvent.class, new RecentHistoryListener());
		evtCenter.subscribe(OMWiFiRssiEvent.class, new WifiRssiListener());
		evtCenter.subscribe(OMWiFiStateChangeEvent.class, new WifiStateListener());
		evtCenter.subscribe(OMWiFiNetworkExclusiveChangeEvent.class, new ExclusiveChangeListener());
		DiagnosticJsonLog.NetworkLog.i(dbg_tag, "registered for events - success");
	}
	
	/**
	 * For each scanned network whose SSID matches a Themis response prefix (ignoring case), it
	 * refreshes the directory record where needed, updates the Themis cache and attaches the
	 * response. Its ranking status in omNetworkList moves 2 then 50. A GIS or DS network with a
	 * qualifying recent history also loads its personal record and has status 100 set on the
	 * WifiNetwork itself. Any exception is logged and ends the loop, so later networks keep their
	 * old data.
	 */
	private void recharacterizeNetworks(Context context, ArrayList<ThemisApResponse> themisResponses) {
		
		DiagnosticJsonLog.NetworkLog.i(dbg_tag, "recharacterize networks on themis response");
		try
		{
			for(WifiNetwork network: networkCollection.getAllNetworks())
			{
				// Checked on every pass; once no handler exists, the remaining networks are left
				// untouched.
				if (themisManager == null) {
					break;
				}
				if ( network != null )
				{	
					ThemisApResponse  apResponse = findThemisResult(themisResponses, network.ssid);
					if (apResponse != null) {
						// Load directory record again on receiving themis response.
						if (network.isTempBlacklisted() || !network.isDirectoryInformationLoaded())
							loadDirectoryRecord(network);
						
						themisManager.updateCache(network, apResponse);
						// Ranking written here goes to the omNetworkList entry for the SSID. The
						// 100 at the end of this block is set on the WifiNetwork object instead.
						setThemisRankingStatus(network.ssid, 2);
						// The response's maxSegmentSize is stored as the network's Themis minimum
						// signal level.
						network.setThemisMinSignalLevel(apResponse.maxSegmentSize);
						network.setThemisNetworksResponse(context, apResponse);
						setThemisRankingStatus(network.ssid, 50);

						DiagnosticJsonLog.NetworkLog.i(dbg_tag,"updateNetworksFromThemisSuccesResponse : Setting themis ranking status = ",network.getThemisRankingStatus());
						if (hasRecentClientHistory(this.context, network))
						{
							// Load personal directory record for networks with a recent successful connection
							loadPersonalRecord(network);
							network.setThemisRankingStatus(100);
						}	
					}	
				}	
			}				
		}
		catch(Exception e)
		{
			DiagnosticJsonLog.NetworkLog.e(dbg_tag, "Exception:", e.getMessage());
		}
	}

	/**
	 * Null-tolerant. The current suspended flag is passed into the record load. The CM policy
	 * attached afterwards is what isFilteredNetwork reads for do-not-show.
	 */
	private void loadDirectoryRecord(WifiNetwork network) {
		if(network != null) {
			DiagnosticJsonLog.NetworkLog.i(dbg_tag, "loadDirectoryRecord for Network=", network.ssid);
			network.loadDirectoryRecord(this.context, this.suspended);
			network.setCmPolicy(ConfigManager.getInstance(context).getCMPolicy(network.ssid));
		}
	}

	/**
	 * Adds a linkSpeed leaf, which reads just "Mbps" when no connection info is available. A
	 * frequency leaf is added only when the provider gives something other than -1; for example
	 * 2437.0 becomes "2437.0MHz".
	 */
	private void addConnectionAccumulators(WifiNetwork network, GroupAccumulator accumulator) {
		WifiConnectionInfo info = ConnectionManager.getInstance(context).getWifiConnectionInfo();
		String sLinkSpeed = "";
		if (info != null) {
			sLinkSpeed = String.valueOf(info.getLinkSpeed());
		}
		LeafAccumulator laccumulator = new LeafAccumulator("linkSpeed", sLinkSpeed+"Mbps");
		accumulator.addLeafAccumulator(laccumulator);

		double dFreq = frequencyProvider.getFrequency(network);
		if (dFreq != -1) {
			laccumulator = new LeafAccumulator("frequency", String.valueOf(dFreq+"MHz"));
			accumulator.addLeafAccumulator(laccumulator);
		}
	}
	
	/**
	 * Broadcasts what getNetworkCollection returns, which is the collection's clone() rather than
	 * the live field.
	 */
	private void broadcastAvailableNetworks(OMAvailableNetworksEvent.EventType eventType) {
		OMAvailableNetworksEvent evtAN =  new OMAvailableNetworksEvent(getNetworkCollection(), eventType);
		EventCenter.getInstance().broadcast(evtAN);
	}
	
	/**
	 * Runs on the service thread. A Wi-Fi event updates the active network, and CONNECTED_WALLED
	 * re-runs Themis post-processing. An MDS event clears the MDS network on DISCONNECTED, and
	 * stores it on CONNECTED only when a Themis handler exists. Whatever the network type, the
	 * progress event is then re-broadcast on the main thread, followed by a ConnectionStatusUpdate
	 * list.
	 */
	private void handleConnectionProgress(ConnectionProgressEvent evtCon) {
		if (evtCon == null) {
			DiagnosticJsonLog.NetworkLog.e(dbg_tag, "encountered null connection progress event argument");
			return;
		}
		
		synchronized (this) {
			if (evtCon.network instanceof WifiNetwork) {
				updateNetworkStatus(evtCon);
				if (evtCon.status == ConnectionStatus.CONNECTED_WALLED && themisManager != null) {
					themisManager.postProcessNetworks(omNetworkList.getAllOMNetworks());
				}
			} else if (evtCon.network instanceof MdsNetworkInfo) {
				if (evtCon.status == ConnectionStatus.DISCONNECTED) {
					networkCollection.clearMdsNetwork();
					DiagnosticJsonLog.NetworkLog.i(dbg_tag,"DISCONNECTED - removed MDS network");
				} else if (evtCon.status == ConnectionStatus.CONNECTED && themisManager != null) {
					MdsNetworkInfo mdsNetwork = (MdsNetworkInfo)evtCon.network;
					networkCollection.setMdsNetwork(mdsNetwork);
					DiagnosticJsonLog.NetworkLog.i(dbg_tag,"CONNECTED - added MDS network");
					themisManager.postProcessNetworks(omNetworkList.getAllOMNetworks());
				}
			}
			broadcastConnectionProgress(evtCon);
			broadcastAvailableNetworks(OMAvailableNetworksEvent.EventType.ConnectionStatusUpdate);
		}
	}

	/**
	 * The mode flag was already updated by PreferenceListener; the event only triggers a full
	 * rebuild under the lock.
	 */
	private void handleDsDebugModeChange(DsDebugModeChangeEvent evt) {
		synchronized(this) {
			NetworkRefresher networkRefresher = new NetworkRefresher();
			networkRefresher.updateNetworksAfterProfileChange();
		}
	}

	private void handleFhisDebugModeChange(FhisDebugModeChangeEvent dcmEvent) {
		synchronized(this) {
			NetworkRefresher networkRefresher = new NetworkRefresher();
			networkRefresher.updateNetworksAfterProfileChange();
		}
	}

	/**
	 * Dropping scans while Wi-Fi is disabled stops a late scan result from refilling the list that
	 * handleWifiRadioState just emptied.
	 */
	private void handleScanComplete(ScanCompleteEvent scanEvt) {
		synchronized(this) {
			if (!wifiDisabled) {
				updateNetworkList(scanEvt.getScannedNetworks());
			}
		}		
	}

	/**
	 * The success path needs both code 200 and at least one scanned network. Any other code, or a
	 * 200 with no networks, goes to the failed-response path. Re-sorting and the AssessmentUpdate
	 * broadcast happen only when networks exist.
	 */
	private void handleThemisResponse(ThemisResponseEvent themisEvent) {
		if (themisEvent == null) {
			return;
		}		
	    if ((themisEvent.getResponseCode() == 200) && (networkCollection.size() > 0))
	    {
	    	DiagnosticJsonLog.NetworkLog.d(dbg_tag, "onThemisScanListResponse for networks Success");
			recharacterizeNetworks(this.context, themisEvent.getScanListResponse());
	    }
	    else
	    {
	    	updateNetworksFromThemisFailedResponse(themisEvent.getNetworkRequestList());
	    }

		if (networkCollection.size() > 0) {
			assessmentTracker.sort(networkCollection.getAllNetworks());				
			broadcastAvailableNetworks(OMAvailableNetworksEvent.EventType.AssessmentUpdate);
		}	
	}

	/**
	 * Disabled empties every list, including the active network, and broadcasts ScanCompleted so
	 * subscribers see an empty list. Enabling, enabled and unknown states all just clear the flag.
	 */
	private void handleWifiRadioState(WifiRadioEvent wre) {
		int wifiState = wre.getRadioState();	
		DiagnosticJsonLog.NetworkLog.i(dbg_tag, String.format("Wi-Fi status changed: %s", WifiConnectionManager.getHumanReadableWifiState(wifiState)));
		
		if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
			DiagnosticJsonLog.NetworkLog.i(dbg_tag, "WIFI disabled - removing all networks from list");
			clearNetworks();
			wifiDisabled = true;
			broadcastAvailableNetworks(OMAvailableNetworksEvent.EventType.ScanCompleted);
		} else {
			wifiDisabled = false;
		}
	}

	private void handleRssiChange(RssiChangeEvent sce) {
		networkCollection.setRank(sce.getRssi());
	}

	/**
	 * Rebuilds the collection from one scan. Results are grouped by SSID: the first result of an
	 * SSID becomes the network entry, and later results only add access points. For example, a
	 * scan of A/bssid1, A/bssid2 and B/bssid3, with A already known, updates A from bssid1, adds
	 * bssid2 as A's second access point and creates B. A null or empty scan keeps only the active
	 * network. ScanCompleted is broadcast in every case.
	 */
	private void updateNetworkList(List<ScanResult> scanList) 
	{
		DiagnosticJsonLog.NetworkLog.d(dbg_tag, "updating network list - start");
		DiagnosticJsonLog.NetworkLog.incrementCounter();

		if (scanList == null || scanList.size() == 0) {
			DiagnosticJsonLog.NetworkLog.v(dbg_tag, "received empty scan list");
			clearExceptActiveNetwork();
		}
		else {
			HashMap<String, WifiNetwork> newScans = new HashMap<String, WifiNetwork>();
			HashMap<String, WifiNetwork> updatedScans = new HashMap<String, WifiNetwork>();
			ArrayList<OMNetwork> newOMScans = new ArrayList<OMNetwork>();
			ArrayList<OMNetwork> updatedOMScans = new ArrayList<OMNetwork>();

			List<String> ssidList = new ArrayList<String>();
			List<WifiNetwork> wifiNetworksList = new ArrayList<WifiNetwork>();
			// Lookups of known networks use a copy taken before networkCollection is cleared and
			// refilled below.
			NetworkCollection tempCollection = networkCollection.copy();
			for (ScanResult result : scanList) 
			{
				// Results with a null or empty SSID are skipped entirely.
				if (!StringUtil2.isNullOrEmpty(result.SSID)) {
					WifiNetwork radioNetwork = new WifiNetwork();
					radioNetwork.updateFromScanResult(result);
					
					// The de-duplication key is the SSID string alone. A second result with the
					// same SSID but a different security mode therefore becomes an access point of
					// the first entry.
					if (!ssidList.contains(result.SSID)) {
						ssidList.add(result.SSID);

						// An existing network must match on both ssid and security; otherwise a
						// new entry is created even if the SSID was known.
						WifiNetwork existingNet = tempCollection.getNetwork(radioNetwork.ssid, radioNetwork.security);
						if (existingNet == null) {
							newScans.put(radioNetwork.getSSID(), radioNetwork);
							// A new network records its own BSSID, signal and frequency as its
							// first access point.
							radioNetwork.addAccessPoint(radioNetwork.bssid, radioNetwork.signalLevel, radioNetwork.frequency);
							newOMScans.add(new OMNetwork(radioNetwork));
							hasPreferredNetwork  = hasPreferredNetwork || radioNetwork.isPreferred();			
						} else {
							// The known object is reused, so its loaded directory and Themis data
							// survive; only the radio fields change.
							existingNet.setSignal(result.level);
							existingNet.setFrequency(result.frequency);
							existingNet.setBssid(result.BSSID);
							existingNet.addAccessPoint(existingNet.bssid, existingNet.signalLevel, existingNet.frequency);
							updatedScans.put(existingNet.getSSID(), existingNet);
							updatedOMScans.add(new OMNetwork(existingNet));
							hasPreferredNetwork  = hasPreferredNetwork || existingNet.isPreferred();
							radioNetwork = existingNet;
						}
						// Maps RSSI to one of 4 UI levels, 0 through 3.
						radioNetwork.setUISignalLevel(calculateSignalLevel(radioNetwork.signalLevel, 4));
					} else {
						WifiNetwork net = null;
						if (newScans.containsKey(radioNetwork.getSSID())) {
							net = newScans.get(radioNetwork.getSSID());
						} else {
							net = updatedScans.get(radioNetwork.getSSID());
						}
						if (net != null) {
							net.addAccessPoint(radioNetwork.bssid, radioNetwork.signalLevel, radioNetwork.frequency);
						}
						// omNetworkList has not been cleared yet at this point, so this finds the
						// previous scan's WifiNetwork for this ssid/bssid and refreshes its signal
						// and frequency.
						WifiNetwork wiFiNetwork = omNetworkList.getWiFiNetwork(radioNetwork.ssid, radioNetwork.bssid);
						if (wiFiNetwork != null) {
							wiFiNetwork.setSignal(result.level);
							wiFiNetwork.setFrequency(result.frequency);
							radioNetwork = wiFiNetwork;
						}
						wifiNetworksList.add(radioNetwork);
					}
				}
			}
			
			// Updated networks are placed before new ones, and then the sorter decides the final
			// order.
			ArrayList<WifiNetwork> tmpList = new ArrayList<WifiNetwork>();
			tmpList.addAll(updatedScans.values());
			tmpList.addAll(newScans.values());
			assessmentTracker.sort(tmpList);
			
			// The collection and the OM list are replaced together. Extra BSSIDs from the
			// duplicate results are attached last, after both wrapper lists are in.
			networkCollection.clearNetworks();
			networkCollection.addAll(tmpList);
			omNetworkList.clear();
			omNetworkList.addAll(updatedOMScans);
			omNetworkList.addAll(newOMScans);
			omNetworkList.attachWifiNetworks(wifiNetworksList);
			DiagnosticJsonLog.NetworkLog.i(dbg_tag, "Received", networkCollection.toString());
			if (themisManager != null) {
				themisManager.postProcessNetworks(omNetworkList.getAllOMNetworks());
			}
		}
		broadcastAvailableNetworks(OMAvailableNetworksEvent.EventType.ScanCompleted);
	}

	/**
	 * Only GIS and DS access types qualify. Client history for the SSID and its currently known
	 * BSSIDs is requested with the argument 1, and the method returns true as soon as a record's
	 * status code is in the fixed set below.
	 */
	private boolean hasRecentClientHistory(Context context, WifiNetwork wiFiNetwork) 
	{
		List<String> validBSSIDs = getAssociatedBSSIDs(wiFiNetwork.ssid);
		if (wiFiNetwork.getAccessType() != AuthMethod.GIS && wiFiNetwork.getAccessType() != AuthMethod.DS)
		{
			return false;
		}	

		for (com.sollevel.config.ConnectionRecord clientHistRecord : 
			RecentConnectionHelper.getInstance(context).getClientHistory(wiFiNetwork.getSSID(), validBSSIDs, 1)) 
    	{
    		int cscode = clientHistRecord.getConnectionStatusCode();
    		if (cscode == 17103 || 
    				cscode == 17105 ||
    				cscode == 17300 ||
    				cscode == 27515 ||
    				cscode == 18100)
    		{		
    			return true;    	
    		}
    	}
		return false;
	}

	/**
	 * Matches request names against the SSID ignoring case and skips null entries. A null list or
	 * name throws inside the try and yields false.
	 */
	private boolean containsThemisRequest(ArrayList<NetworkEntry> reqList, String networkName) {
		
		try
		{
			for(NetworkEntry networkEntry: reqList)
			{
				if ( networkEntry == null)
					continue;
				if (networkEntry.name.compareToIgnoreCase(networkName) == 0)
					return true;
			}
		}
		catch(Exception e)
		{
			if (e != null) { 
				DiagnosticJsonLog.NetworkLog.e(dbg_tag, "Exception:", e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Returns the first response whose prefix equals the SSID ignoring case, or null. A null list
	 * is caught and also yields null.
	 */
	private ThemisApResponse findThemisResult(ArrayList<ThemisApResponse> themisResponses, String networkName) {
		
		try
		{
			for(ThemisApResponse apResponse: themisResponses)
			{
				if ( apResponse == null)
					continue;
				if (apResponse.prefix.compareToIgnoreCase(networkName) == 0)
					return apResponse;
			}
		}
		catch(Exception e)
		{
			if (e != null) { 
				DiagnosticJsonLog.NetworkLog.e(dbg_tag, "Exception:", e.getMessage());
			}
		}
		return null;
	}

	// Subscribes the preference, ACA and Themis listeners.
	private void releaseHandler() {
		EventCenter evc = EventCenter.getInstance();
		evc.subscribe(OMPreferenceCheckedEvent.class, preferenceListener);
		evc.subscribe(OMAcaStateChangeEvent.class, acaStateListener);
		evc.subscribe(OMThemisFindAPResponseEvent.class, findApListener);
		evc.subscribe(OMMinThemisRankingChangedEvent.class, rankingListener);
	}

	/**
	 * Null-tolerant; loads the personal directory record onto the given network.
	 */
	private void loadPersonalRecord(WifiNetwork wiFiNetwork) {
		if (wiFiNetwork != null) {
			DiagnosticJsonLog.NetworkLog.i(dbg_tag, "loadPersonalDirectoryRecord for Network=", wiFiNetwork.ssid);
			wiFiNetwork.loadPersonalDirectoryRecord(this.context);
		}
	}

	/**
	 * The caller has already checked that the record is a WifiNetwork. The active network is
	 * recorded for every status, and DISCONNECTED then clears it. On RECEIVED_IP, a pre-Lollipop
	 * device reads the frequency from the scanned OM list, while later versions read it from the
	 * current connection info. The MDS network is dropped if MdsUtil reports no MDS connection.
	 */
	private void updateNetworkStatus(ConnectionProgressEvent event) 
	{
		WifiNetwork network = (WifiNetwork) event.network;
		ConnectionStatus status = event.status;
		GroupAccumulator accumulator = event.accumulator;
		DiagnosticJsonLog.NetworkLog.d(dbg_tag, String.format("Network=%s Status=%s", network.ssid, status.toString()));
		
		networkCollection.setActiveNetwork(event.connectionMode, (WifiNetwork) event.network, status, event.statusCode, event.extras);						
		if (status == ConnectionStatus.DISCONNECTED) {
			networkCollection.clearActiveNetwork();
		} else if (status == ConnectionStatus.RECEIVED_IP) {
			if (DeviceInfo.getAndroidSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
				frequencyProvider = new ScanFrequencyProvider();
			} else {
				frequencyProvider = new WifiInfoFrequencyProvider();
			}
			addConnectionAccumulators(network, accumulator);

			if (!MdsUtil.isMdsConnected(context)) {
				networkCollection.clearMdsNetwork();
			}
		}
	}

	/**
	 * The context passed on the first call is kept for the service's lifetime; contexts passed on
	 * later calls are ignored.
	 */
	public static synchronized NetworkService getInstance(Context context) 
	{
		if (instance == null)
			instance = new NetworkService(context);

		return instance;
	}
	
	/**
	 * Delegates to WifiManager; the result lies between 0 and numLevels - 1.
	 */
	public int calculateSignalLevel(int rssi, int numLevels)
	{
		return WifiManager.calculateSignalLevel(rssi, numLevels);
	}

	/**
	 * Does nothing while no Themis handler exists.
	 */
	public void deleteAllCachedData(){
		if (null!=themisManager){
			DiagnosticJsonLog.NetworkLog.i(dbg_tag, "Deleting Themis cached data");
			themisManager.deleteAllCachedData();
		}
	}
	
	/**
	 * This method performs a lookup of the network in the scanned network list
	 * If not found in the scanned networks, it will try to find it in the active network
	 * 
	 * @param ssid - ssid of the network to look up
	 * @param security - security  mode of the network to look up
	 * @return WiFiNetwork handle, if found, or null otherwise
	 */
	public WifiNetwork fetchNetwork(String ssid, String security) 
	{
		// The active-network fallback needs an exact, case-sensitive match on both ssid and
		// security. A clone is returned so callers do not hold the stored object. Any exception,
		// such as from a null ssid compared against an active network, is logged and yields null.
		synchronized (this) {
			try {
				WifiNetwork network = networkCollection.getNetwork(ssid, security);
				if (network == null) {
					//look for active network
					WifiNetwork activeNetwork = getActiveNetwork();
					if (activeNetwork != null) {
						if (ssid.compareTo(activeNetwork.ssid) == 0 && security.compareTo(activeNetwork.security) == 0) {
							return activeNetwork.clone();
						}
					}
				}
				else {
					return network.clone();
				}
			}catch(Exception e) {
				DiagnosticJsonLog.NetworkLog.e(dbg_tag, "error while fetching network: ", e.getMessage());
			}
			return null;
		}
	}
	
	/**
	 * From Android 9, a connection's SSID can read empty or "<unknown ssid>" without location
	 * permission. With ACCESS_FINE_LOCATION granted, the stored active network gets its SSID and
	 * BSSID from the current connection info and is re-assessed. Without the permission it is
	 * labelled "<unknown ssid>". Either way the stored object is changed in place.
	 */
	public WifiNetwork getActiveNetwork() {
		ActiveNetworkInfo activeNetInfo = networkCollection.getActiveNetworkInfo();

		if (activeNetInfo != null) {
			WifiNetwork net = activeNetInfo.getNetwork();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					&& net != null
					&& (StringUtil2.isNullOrEmpty(net.getSSID()) || net.getSSID().equals("<unknown ssid>"))) {
				if (PackageManager.PERMISSION_GRANTED ==
						ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
					ConnectionManager connectionManager = ConnectionManager.getInstance(context);
					WifiConnectionInfo wifiConnectionInfo = connectionManager.getWifiConnectionInfo();
					if (wifiConnectionInfo != null) {
						final String bssid = wifiConnectionInfo.getBssid();
						final String ssid = wifiConnectionInfo.getSSID();
						net.setBssid(bssid);
						net.setSsid(WifiNetwork.stripSsidQuotes(ssid));
						connectionManager.assessNetwork(net);
					}
				} else {
					net.setSsid("<unknown ssid>");
				}
			}
		}
		// Unlike fetchNetwork and getNetwork, this does not clone the result.
		return (activeNetInfo != null) ? activeNetInfo.getNetwork() : null;
	}	
	
	public ActiveNetworkInfo getActiveNetworkInfo() {
		return networkCollection.getActiveNetworkInfo();
	}
	
	public List<String> getAssociatedBSSIDs(String ssid) {
		return omNetworkList.getAssociatedBSSIDs(ssid);
	}

	public double getFrequencyValue(String ssid, String bssid) {
		return omNetworkList.getFrequencyValue(ssid, bssid);
	}

	public MdsNetworkInfo getMdsNetwork() {
		return networkCollection.getMdsNetwork();
	}
	
	/**
	 * Never returns null; it returns a clone of the known network or of a newly built one. An
	 * unknown ssid/security pair gets a bare WifiNetwork. Unless that pair was filtered before,
	 * the network is then loaded with FHIS data in FHIS debug mode or with its directory record
	 * otherwise, and stored in either the collection or the filtered list. A pair already in
	 * filteredNetworks returns a bare object with no records loaded.
	 */
	public WifiNetwork getNetwork(String ssid, String security)  
	{
		synchronized (this) {
			WifiNetwork network = networkCollection.getNetwork(ssid, security);
			
			if (network == null) 
			{
				DiagnosticJsonLog.NetworkLog.i(dbg_tag, "Creating ", ssid);
				network = new WifiNetwork(ssid, "", "", 0, 0, security);
						// Only if this network was not filtered earlier
						if (filteredNetworks.getNetwork(ssid, security) == null){
							if(fhisDebugMode){
								loadFhisRecord(network);
							}else{
								//clear the networks cache for the first time if the fhis debug mode turned OFF. 
								//This is because the cached networks are fhis networks as fhis debug mode is ON.
								if(clearCacheOnNextQuery) {
									DiagnosticJsonLog.NetworkLog.i(dbg_tag, "Clearing networks cache - Fhis debug mode event OFF");
									NetworkListStore.getInstance(context).clearCache();
									clearCacheOnNextQuery = false;
								}
								
								loadDirectoryRecord(network);
							}
							if (!isFilteredNetwork(network)) {
								networkCollection.add(network);
							} else {
								filteredNetworks.add(network);
								DiagnosticJsonLog.NetworkLog.i(dbg_tag, "***Filtered network:", network.ssid);
							}
							
						// fetch the latest updated object (in case active/detected network was added/updated)
							WifiNetwork matchNetwork = networkCollection.getNetwork(ssid, security); 
							if (matchNetwork != null) {
								network = matchNetwork;
							}
						}
				}
			return network.clone();
		}
	}
	
	/**
	 * Hands out clone() of the collection rather than the live field.
	 */
	public NetworkCollection getNetworkCollection() {
		return networkCollection.clone();
	}

	public OMNetwork getOMNetwork(String ssid) {
		return omNetworkList.getOMNetwork(ssid);
	}
	
	/**
	 * Runs on the service thread, so these handlers never overlap each other. Event types not
	 * listed are ignored.
	 */
	@Override
	protected void onEvent(StateMachineEvent2 event) {
		if (event instanceof ScanCompleteEvent) {
			handleScanComplete((ScanCompleteEvent)event);
		} else if (event instanceof WifiRadioEvent) {
			handleWifiRadioState((WifiRadioEvent)event);
		} else if (event instanceof RssiChangeEvent) {
			handleRssiChange((RssiChangeEvent)event);
		} else if (event instanceof ConnectionProgressEvent) {
			handleConnectionProgress((ConnectionProgressEvent)event);
		} else if (event instanceof FhisDebugModeChangeEvent) {
			handleFhisDebugModeChange((FhisDebugModeChangeEvent) event);
		} else if (event instanceof ThemisResponseEvent) {
			handleThemisResponse((ThemisResponseEvent)event);
		} else if (event instanceof DsDebugModeChangeEvent) {
			handleDsDebugModeChange((DsDebugModeChangeEvent) event);
		}
	}

	@Override
	/**
	 * A method that receives Provision state and result
	 * @param evtPro provision event
	 */
	public void onProvisionCallback(OMProvisionEvent evtPro) {
		ProvisionManager.ProvisionState operationState = evtPro.getOperationState();
		ProvisionManager.ProvisionResult operationResult = evtPro.getResult();
		// Received provision complete event which is success, update the networks
		// collection
		if (operationState == ProvisionManager.ProvisionState.PROVISION_COMPLETED && operationResult == ProvisionManager.ProvisionResult.SUCCESS) {
			DiagnosticJsonLog.NetworkLog.i(dbg_tag, "provision completed event received, will update network collection");
			NetworkRefresher networkRefresher = new NetworkRefresher();
			networkRefresher.updateNetworksAfterProfileChange();
			if (!themisInitialized &&  !suspended) {
				themisManager = new ThemisHandler(this.context);
				releaseHandler();					
				themisInitialized = true;
			}
		}
	}

	/**
	 * Clears the flags but creates no ThemisHandler; startService runs only once, so one is
	 * created on the next successful provision callback.
	 */
	public synchronized void onResumeState() {
		
	    this.themisInitialized = false;
		this.suspended = false;
		DiagnosticJsonLog.NetworkLog.d(dbg_tag, "Resumed NetworkService");
	}

	/**
	 * Releases the Themis handler and removes only the four Themis-related listeners; the bus
	 * listeners from createHandler stay subscribed.
	 */
	public synchronized void onSuspendState() {
		
		if (themisManager != null)
		{
			themisManager.uninitialize();
			themisManager = null;
		}
		unregisterThemisListeners();
		
		this.suspended = true;
		DiagnosticJsonLog.NetworkLog.d(dbg_tag, "Suspend NetworkService");
	}

	private void unregisterThemisListeners() {
		EventCenter evc = EventCenter.getInstance();
		evc.unsubscribe(preferenceListener);
		evc.unsubscribe(acaStateListener);
		evc.unsubscribe(findApListener);
		evc.unsubscribe(rankingListener);
	}

	/**
	 * loads the Fhis record for the given network.
	 * @param wiFiNetwork
	 */
	private void loadFhisRecord(WifiNetwork wiFiNetwork) {
		if (wiFiNetwork != null) {
			DiagnosticJsonLog.NetworkLog.i(dbg_tag, "loadFhisRecord for Network=", wiFiNetwork.ssid);
			wiFiNetwork.initFhisNetworkFields(this.context);
		}
	}

	/**
	 * Delivered with broadcastOnMainThread, whereas broadcastAvailableNetworks uses plain
	 * broadcast.
	 */
	private void broadcastConnectionProgress(ConnectionProgressEvent evt) {
		OMConnectionProgressEvent evtCon =  new OMConnectionProgressEvent(evt.status, evt.network, evt.connectionMode, evt.statusCode,
				evt.accumulator, evt.currentSessionId, evt.baseSessionId, evt.extras);
		EventCenter.getInstance().broadcastOnMainThread(evtCon);
	}
	
	/**
	 * Status is stored in omNetworkList, keyed by SSID.
	 */
	public void setThemisRankingStatus(String ssid, int status) 
	{
		omNetworkList.setThemisRankingStatus(ssid, status);
	}

	/**
	 * For each scanned network named in the request list, it loads the directory record if needed.
	 * Ranking is set to 100 when the network's Themis response is empty and to 50 otherwise. A GIS
	 * or DS network with a qualifying recent history also loads its personal record and gets 100
	 * on the WifiNetwork itself. An exception is logged and stops the loop.
	 */
	public void updateNetworksFromThemisFailedResponse(ArrayList<NetworkEntry> requestList) {

		DiagnosticJsonLog.NetworkLog.i(dbg_tag, "set networks on failed themis response");
		try
		{
			for(WifiNetwork network: networkCollection.getAllNetworks())
			{
				if ( network != null )
				{	
					if (containsThemisRequest(requestList, network.ssid))
					{
						if (!network.isDirectoryInformationLoaded()) {
							//Load the stored Directory record of failed networks also
							loadDirectoryRecord(network);
						}
						if (network.hasEmptyThemisNetworksResponse())
						{
							setThemisRankingStatus(network.ssid, 100);
						}
						else
						{
							setThemisRankingStatus(network.ssid, 50);
						}
							DiagnosticJsonLog.NetworkLog.i(dbg_tag,"updateNetworksFromThemisFailedResponse : Setting themis ranking status = ",network.getThemisRankingStatus());
						if (hasRecentClientHistory(this.context, network))
						{
							// Load personal directory record for networks with a recent successful connection
							loadPersonalRecord(network);
							network.setThemisRankingStatus(100);
						}	
					}
				}
			}
		}
		catch(Exception e)
		{
			DiagnosticJsonLog.NetworkLog.e(dbg_tag, "Exception:", e.getMessage());
		}
	}
	
	/**
	 * Does nothing while no Themis handler exists.
	 */
	public void updateThemisResponseFromCache ( WifiNetwork network )
	{
		if (themisManager != null)
		{
			themisManager.updateThemisResponseFromCache(network);
		}
	}
	/**
	 * Hands the RSSI to the service thread rather than changing the collection on the delivering
	 * thread.
	 */
	private class WifiRssiListener extends EventSubscriber<OMWiFiRssiEvent> {

		@Override
		public void onEvent(OMWiFiRssiEvent event) {
			RssiChangeEvent sce = new RssiChangeEvent(event.getRssi());
			NetworkService.this.postEvent(sce);
		}
		
	}
	
	/**
	 * Unlike most listeners, this changes state directly under the instance lock instead of
	 * posting. The SSID match ignores case. An active scan request is broadcast whether
	 * exclusivity was turned on or off.
	 */
	private class ExclusiveChangeListener extends EventSubscriber<OMWiFiNetworkExclusiveChangeEvent> {

		@Override
		public void onEvent(OMWiFiNetworkExclusiveChangeEvent event) {
			if (event != null) {
				String exSsid = event.getSsid();
				boolean exclusiveOn = event.isExclusiveOn();
				DiagnosticJsonLog.NetworkLog.d(dbg_tag, "exclusive ssid: ", exSsid, ", isExclusiveOn: ", exclusiveOn);
				synchronized (NetworkService.this) {
					WifiNetwork network = networkCollection.getNetworkCaseInsensitive(exSsid);
					if (network != null) {
						network.setExclusive(exclusiveOn);
					}
					if (!exclusiveOn) {
						// if non exclusive turn on:
						// we need to clear filtered network list and try scan again
						filteredNetworks.clear();
					}
				}
				EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0));
			}
		}
	}
	
	private class WifiStateListener extends EventSubscriber<OMWiFiStateChangeEvent> {

		@Override
		public void onEvent(OMWiFiStateChangeEvent event) {
			 WifiRadioEvent wre = new WifiRadioEvent(event.getCurrentWiFiState());
			 NetworkService.this.postEvent(wre);
		}
		
	}
	
	/**
	 * Packs the request list, response list and code into a private event, so handleThemisResponse
	 * runs on the service thread.
	 */
	private class ThemisFindApListener extends EventSubscriber<OMThemisFindAPResponseEvent> {

		@Override
		public void onEvent(OMThemisFindAPResponseEvent event) {
			
			
			//Get Themis ranking particulars and update respective networks
			if(event != null)
			{
				DiagnosticJsonLog.NetworkLog.i(dbg_tag, "OMThemisFindAPResponseEvent received ");

				ThemisResponseEvent themisFindApResponseEvent = new ThemisResponseEvent(event.getNetworkRequestList(),
																					event.getScanListResponse(),
																					event.getResponseCode());
				NetworkService.this.postEvent(themisFindApResponseEvent);
			}	
			
			return;
			
		}
		
	}
	
	/**
	 * The constructor overwrites all three fields, so the empty-list and -1 defaults never reach a
	 * handler.
	 */
	private class ThemisResponseEvent extends StateMachineEvent2	
	{
		ArrayList<ThemisApResponse> scanListResponse = new ArrayList<ThemisApResponse>();
		ArrayList<NetworkEntry> networkRequestList = new ArrayList<NetworkEntry>();
		int responseCode=-1;

		public ThemisResponseEvent(ArrayList<NetworkEntry> networkRequestList,
										ArrayList<ThemisApResponse> scanListResponse, int responseCode)
		{
			super("ThemisScanListResponseEvent");
			this.networkRequestList = networkRequestList;
			this.scanListResponse = scanListResponse;
			this.responseCode = responseCode;

		}

		public ArrayList<NetworkEntry> getNetworkRequestList() 
		{		
			return networkRequestList;
		}
		public int getResponseCode() 
		{		
			return responseCode;
		}
		public ArrayList<ThemisApResponse> getScanListResponse() 
		{
			return scanListResponse;
		}
	}
	
	/**
	 * Changes the matching network directly instead of posting, and matches the SSID ignoring
	 * case. An SSID not in the current scan is ignored.
	 */
	private class PreferredNetworkListener extends EventSubscriber<OMPreferredNetworkEvent> {

		@Override
		public void onEvent(OMPreferredNetworkEvent event) {
			if (event != null) {
				String prefSsid = event.getSsid();
				boolean isPref = event.isPreferred();
				DiagnosticJsonLog.NetworkLog.d(dbg_tag, "ssid:", prefSsid, ", isPreferred:", isPref);
				WifiNetwork network = networkCollection.getNetworkCaseInsensitive(prefSsid);
				if (network != null) {
					network.setPreferred(isPref);
				}
			}
		}
		
	}
	
	/**
	 * Any change to the minimum ranking triggers a full rebuild so every network is reassessed.
	 */
	private class ThemisRankingListener extends EventSubscriber<OMMinThemisRankingChangedEvent> {

		@Override
		public void onEvent(OMMinThemisRankingChangedEvent event) {
			
			DiagnosticJsonLog.NetworkLog.i(dbg_tag, "received minimum ranking changed event, updating networks.");
			NetworkRefresher networkRefresher = new NetworkRefresher();
			networkRefresher.updateNetworksAfterProfileChange();
		}
		
	}
	
	/**
	 * Only the three success-type states clear the stored network cache and rebuild; all other ACA
	 * states are ignored.
	 */
	private class AcaStateListener extends EventSubscriber<OMAcaStateChangeEvent> {

		@Override
		public void onEvent(OMAcaStateChangeEvent event) {
			if (event != null) {
				//Clear cached networks on successful ACA
				com.sollevel.aca.OMAcaStateChangeEvent.AcaState acaChange = event.getAcaState();
				if ( (acaChange == OMAcaStateChangeEvent.AcaState.aca_success)  ||
						(acaChange == OMAcaStateChangeEvent.AcaState.reverted_to_manual_assigned) ||
						(acaChange == OMAcaStateChangeEvent.AcaState.aca_reissue_success)) {
					
					DiagnosticJsonLog.NetworkLog.i(dbg_tag, "received OMAcaStateChangeEvent AcaStateType = ", acaChange, " , update networks");
					NetworkListStore.getInstance(context).clearCache();
					NetworkRefresher networkRefresher = new NetworkRefresher();
					networkRefresher.updateNetworksAfterProfileChange();
				}
			}
		}
		
	}
	/**
	 * Looks the network up by SSID only. OnLoginSuccess is called only when the record's status
	 * code is one of the four listed.
	 */
	private class RecentHistoryListener extends EventSubscriber<OMRecentConnectionHistoryEvent> {

		@Override
		public void onEvent(OMRecentConnectionHistoryEvent evHist) {
			if (evHist != null) {
				DiagnosticJsonLog.NetworkLog.i(dbg_tag, "received recent history event");
				WifiNetwork net = networkCollection.getNetwork(evHist.getConnectionRecord().getSsid());
				if (null !=net) {
					int cscode = evHist.getConnectionRecord().getConnectionStatusCode();
					if ( cscode == 18050 ||
							     cscode == 17050 || 
								 cscode == 22000 ||
								 cscode == 26050) {
						net.OnLoginSuccess();
					}
				}
			}
		}
	}
	
	/**
	 * Copies all eight fields into a private event so connection handling runs on the service
	 * thread.
	 */
	private class ConnectionEventListener extends EventSubscriber<OMConnectionEvent> {

		@Override
		public void onEvent(OMConnectionEvent evtCon) {
			ConnectionProgressEvent evtProgress = new ConnectionProgressEvent(evtCon.getStatus(), evtCon.getNetwork(), 
										evtCon.getConnectionMode(), evtCon.getStatusCode(), evtCon.getAccumulator(), evtCon.getCurrentSessionId(), evtCon.getBaseSessionId(), evtCon.getExtras());
			NetworkService.this.postEvent(evtProgress);
		}
		
	}
	private class DsDebugModeChangeEvent extends StateMachineEvent2	
	{
		public DsDebugModeChangeEvent()	{
			super("DSDebugModeChangeEvent");
		}
	}

	private class FhisDebugModeChangeEvent extends StateMachineEvent2	{
		public FhisDebugModeChangeEvent()	{
			super("FhisDebugModeChangeEvent");
		}
	}

	/**
	 * FHIS debug mode posts a rebuild on every event, even if the value did not change. DS debug
	 * mode posts only when the value actually changes.
	 */
	private class PreferenceListener extends EventSubscriber<OMPreferenceCheckedEvent> 
	{
		@Override
		public void onEvent(OMPreferenceCheckedEvent event) {
			if(event.getPreferenceType().equals(OMPreferenceCheckedEvent.PreferenceType.FHIS_DEBUG_MODE)) {
				//Refresh networks instantly on FHIS debug mode change
				//get status of FHIS debug mode
				fhisDebugMode = event.isEnabled();
				if (!fhisDebugMode)
				{	//Clear the cached networks on the next query when fhis debug mode turns OFF.
					clearCacheOnNextQuery = true;
				}
				FhisDebugModeChangeEvent evtDcm =new FhisDebugModeChangeEvent();
				NetworkService.this.postEvent(evtDcm);
			} else if(event.getPreferenceType().equals(OMPreferenceCheckedEvent.PreferenceType.DS_DEBUG_MODE)) {
				boolean curDsDebugMode = event.isEnabled();

				if (dsDebugMode != curDsDebugMode) {
					dsDebugMode = curDsDebugMode;
					DsDebugModeChangeEvent evtDcm = new DsDebugModeChangeEvent();
					NetworkService.this.postEvent(evtDcm);
				}
			}
		}
	}
	
	/**
	 * Rebuilds the lists from WifiUtil's last scan results while holding the service lock, so the
	 * three lists are never seen half-refreshed. updateNetworkList broadcasts ScanCompleted, and
	 * ProvisionCompleted follows. The wifiDisabled flag is not consulted here.
	 */
	private class NetworkRefresher {
		void updateNetworksAfterProfileChange() {
			DiagnosticJsonLog.NetworkLog.i(dbg_tag, "updating networks after profile/DB update");

			synchronized(NetworkService.this) {
				//reset all values for networks before updating profiles
				networkCollection.clearNetworks();
				filteredNetworks.clear();
				omNetworkList.clear();

				WifiUtil wifiUtil = WifiUtil.getsInstance(context);
				List<ScanResult> scanResults = wifiUtil.getScanResult();
				updateNetworkList(scanResults);
				//need to update and broadcast active network if has profile update
				ActiveNetworkInfo infoActiveNetwork = networkCollection.getActiveNetworkInfo();
				if (infoActiveNetwork != null) {
					updateActiveNetworkInfo(infoActiveNetwork);
				}
				broadcastAvailableNetworks(OMAvailableNetworksEvent.EventType.ProvisionCompleted);
			}

			DiagnosticJsonLog.NetworkLog.i(dbg_tag, "networks updated after profile/DB update");
		}

		/**
		 * The rebuilt collection is searched by SSID alone, while the filtered list is searched by
		 * ssid and security. If neither has the network, the old object is kept. In every case the
		 * old connection status is carried over, so the rebuild does not reset it.
		 */
		private void updateActiveNetworkInfo(ActiveNetworkInfo infoActiveNetwork) {
			//need to load the active network again, because might have updated profile
			WifiNetwork activeNetwork = infoActiveNetwork.getNetwork();
			WifiNetwork updatedActiveNet = networkCollection.getNetwork(activeNetwork.ssid);
			if (updatedActiveNet == null) {
				DiagnosticJsonLog.NetworkLog.i(dbg_tag, "network not found in scanned collection, looking in filtered list");
				updatedActiveNet = filteredNetworks.getNetwork(activeNetwork.ssid, activeNetwork.security);

			if (updatedActiveNet == null) {
					DiagnosticJsonLog.NetworkLog.e(dbg_tag, "network not found in filtered collection, will use older active network");
					updatedActiveNet = activeNetwork;
				}
			}
			// The rebuilt networks come bare from the scan: load the active one's (updated) directory record.
			if (!updatedActiveNet.isDirectoryInformationLoaded()) {
				loadDirectoryRecord(updatedActiveNet);
			}
			//preserve connection status of older active network info
			updatedActiveNet.setConnectionStatus(activeNetwork.getConnectionStatus());
			infoActiveNetwork.setNetwork(updatedActiveNet);
			DiagnosticJsonLog.NetworkLog.i(dbg_tag, "updated active network information with new configuration");
		}
	}

	/**
	 * Guarded by started, so it runs once. The thread starts first so that events posted by the
	 * listeners subscribed next have a consumer. Provisioning registration comes last.
	 */
	private void startService() {
		if (!started) {
			this.start();

			if (!themisInitialized && !suspended) {
				themisManager = new ThemisHandler(this.context);
				releaseHandler();
				themisInitialized = true;
			}
			createHandler();
			started = true;

			eventRegistrar = new EventRegistry();
			eventRegistrar.register(this);
		}
	}

	/**
	 * An immutable snapshot of an OMConnectionEvent. Its network may be a WifiNetwork or an
	 * MdsNetworkInfo, and handleConnectionProgress branches on which one it is.
	 */
	private class ConnectionProgressEvent extends StateMachineEvent2
	{
		private final ConnectionStatus status;
		private final ConnectionRecord network;
		private final ConnectionSource connectionMode;
		private final int statusCode;
		private final GroupAccumulator accumulator;
		private final String currentSessionId;
		private final String baseSessionId;
		private final Object extras;

		public ConnectionProgressEvent(ConnectionStatus status, ConnectionRecord network, ConnectionSource connectionMode, 
									int statusCode, GroupAccumulator accumulator, String currentSessionId, String baseSessionId, Object extras)
		{
			super("ConnectionEvent");
			this.status = status;
			this.network = network;
			this.connectionMode = connectionMode;
			this.statusCode = statusCode;
			this.accumulator = accumulator;
			this.currentSessionId = currentSessionId;
			this.baseSessionId = baseSessionId;
			this.extras = extras;
		}
	}
	
	private class RssiChangeEvent extends StateMachineEvent2
	{
		private final int rssi;
		
		public RssiChangeEvent(int rssi)
		{
			super("WiFiRssiChangeEvent");
			this.rssi = rssi;
		}

		public int getRssi() {
			return rssi;
		}
	}
	
	private class WifiRadioEvent extends StateMachineEvent2
	{
		private final int radioState;
		
		public WifiRadioEvent(int radioState)
		{
			super("WiFiRadioEvent");
			this.radioState = radioState;
		}
		
		public int getRadioState() {
			return radioState;
		}
	}

	/**
	 * May carry a null or empty list; updateNetworkList treats both as an empty scan.
	 */
	private class ScanCompleteEvent extends StateMachineEvent2
	{
		private final List<ScanResult> scannedNetworks;
		
		public ScanCompleteEvent(List<ScanResult> scannedNetworks)
		{
			super("ScanCompleteEvent");
			this.scannedNetworks = scannedNetworks;
		}

		public List<ScanResult> getScannedNetworks() {
			return scannedNetworks;
		}
	}
	
	private class ScanResultListener extends EventSubscriber<OMWiFiScanResultEvent>
	{

		@Override
		public void onEvent(OMWiFiScanResultEvent scanEvent)
		{
			List<ScanResult> scannedNetworks = scanEvent.getNetworkScanList();
			ScanCompleteEvent sce = new ScanCompleteEvent(scannedNetworks);
			NetworkService.this.postEvent(sce);
		}
	}
	
	private boolean isFilteredNetwork(WifiNetwork network) {
		//A missing network or one marked do-not-show is filtered, as is an 802.1X network
		//that does not come from the directory or is exclusive.
		boolean filter = true;
		if (network != null && (network.getCmPolicy() == null || !network.getCmPolicy().getDoNoShow())) {
			if (network.networkRecord != null && network.networkRecord.is8021X()
					&& (network.networkRecord.getSource() != WifiNetworkRecord.NetworkSource.DIRECTORY || network.isExclusive())) {
				DiagnosticJsonLog.NetworkLog.d(dbg_tag, String.format("Filtered network: %s(%s-%s)", network.ssid, network.security, network.bssid));
			} else {
				filter = false;
			}
		}
		
		return filter;
	}

	/**
	 * Also drops the active network. Used when the radio is disabled and, before Android M, on an
	 * empty scan.
	 */
	private void clearNetworks() {
		networkCollection.clearActiveNetwork();
		networkCollection.clearNetworks();
		omNetworkList.clear();
		filteredNetworks.clear();
	}

	/**
	 * From Android M, an empty scan keeps the active network, as returned by getActiveNetwork, in
	 * all three lists. Earlier versions clear everything.
	 */
	private void clearExceptActiveNetwork() {
		if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
			WifiNetwork network = getActiveNetwork();
			networkCollection.retainOnly(network);
			omNetworkList.setOnly(network);
			filteredNetworks.clearExcept(network);
		} else {
			clearNetworks();
		}
	}

	/**
	 * Returns -1 when no frequency is known; addConnectionAccumulators skips the frequency leaf in
	 * that case.
	 */
	private interface FrequencyProvider {
		double getFrequency(WifiNetwork wifiNetwork);
	}

	/**
	 * Uses the current connection's frequency, or -1 when there is no connection info.
	 */
	private class WifiInfoFrequencyProvider implements FrequencyProvider {

		@Override
		public double getFrequency(WifiNetwork wifiNetwork) {
			WifiConnectionInfo info = ConnectionManager.getInstance(context).getWifiConnectionInfo();
			return info != null ? info.getFrequency() : -1;
		}
	}

	/**
	 * Uses the frequency stored in omNetworkList for the network's SSID and BSSID.
	 */
	private class ScanFrequencyProvider implements FrequencyProvider {

		@Override
		public double getFrequency(WifiNetwork wifiNetwork) {
			return getFrequencyValue(wifiNetwork.getSSID(), wifiNetwork.getBSSID());
		}
	}
}
