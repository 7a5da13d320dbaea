/*
 * Acts as the app-facing facade over a lower-level Wi-Fi connection manager and network service,
 * turning their bus events into listener callbacks and passing connect, disconnect, key and scan
 * requests down to them. Bus subscribers wrap each incoming event in a private state-machine event
 * and post it to this object's own thread, where onEvent routes it to a handler that updates the
 * cached connection state, network list or Wi-Fi radio state. Each handler then fans the result
 * out by posting a runnable to every registered listener's Handler, or to the main looper when
 * none was given. Auto-connect and the environment monitor start only after a successful
 * provisioning callback while not suspended. The suspend and resume calls stop and resume the
 * underlying services.
 */
package com.fendatro.smartconnect.autoconnect;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.fendatro.smartconnect.SmartConnectConfig.SpeedTestMode;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.nettest.LatencyTestStats;
import com.fendatro.smartconnect.nettest.SpeedTestStats;
import com.fendatro.smartconnect.controller.NetworkQualityController;
import com.sollevel.AppResources;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ConnectionManager.SwitchMode;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.conn.mds.MdsNetworkInfo;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.status.ConnectionCodes;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.history.WifiNetworkHelper;
import com.sollevel.history.WifiNetworkHelper.NetworkSummary;
import com.sollevel.network.ActiveNetworkInfo;
import com.sollevel.network.NetworkCollection;
import com.sollevel.network.NetworkService;
import com.sollevel.osplugin.location.LocationUtils;
import com.sollevel.permission.PermissionManager;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;
import com.sollevel.listener.EventRegistry;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StateMachineThread;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class is the interface available to all features of SmartConnect for
 * accessing various network services.
 *
 * The data exposed by this manager includes:
 * <ul>
 * <li>Network state : A list of currently available networks and the active network</li>
 * <li>Connection state : the state of the active data interface</li>
 * <li>Wi-Fi state : The state of the Wi-Fi radio and signal strength</li>
 * </ul>
 *
 * All services are grouped into the following categories
 *
 * <ul>
 * <li>Scanning : Services for scanning for networks</li>
 * <li>Connectivity : Services to connect, disconnect and configure underlying data interfaces</li>
 * </ul>
 */
public class ConnectionManager extends StateMachineThread implements
        ConnectionService, EventRegistry.ProvisionCallback {
    private final static String TAG = "SMCConnectionManager";
    /**
     * Lazily created singleton, assigned only by getInstance.
     */
    private static ConnectionManager instance = null;
    private Context context = null;
    /**
     * Fallback Handler for listeners registered without one, so their callbacks run on the
     * application's main thread.
     */
    private Handler mainHandler = null;

    // Processor for auto connect
    private NetworkProcessor autoConnector;

    /**
     * Used here only to register this object for provisioning callbacks, which drive
     * onProvisionCallback.
     */
    private EventRegistry eventRegistry = null;
    private NetworkService networkManager;

    /**
     * Null until onProvisionCallback succeeds, and set back to null by onSuspendState.
     * initiateConnection and the speed-test subscriber both read it.
     */
    private EnvironmentMonitor qoeHandler;

    /**
     * Subscribers are built eagerly so that subscribeEvents can hand these same instances to the
     * event center from the constructor.
     */
    private ConnectionProgressSubscriber connectionProgressSubscriber = new ConnectionProgressSubscriber();
    private AvailableNetworksSubscriber availableNetworksSubscriber = new AvailableNetworksSubscriber();
    private WifiStateSubscriber wifiStateSubscriber = new WifiStateSubscriber();
    private WifiRssiSubscriber wifiRssiSubscriber = new WifiRssiSubscriber();

    // Current connection state, error code, connection mode and extras
    private int connectionState = -1;
    /**
     * The error code is rewritten only when a status maps to a state other than -1, while
     * connectionMode and connectionExtras change on every update that handleConnectionUpdate
     * accepts.
     */
    private int connectionErrorCode = -1;
    private int connectionMode = -1;
    private Object connectionExtras = null;

    // Current list of networks available
    private NetworkState networks = new NetworkState();

    // Current active network
    private Network2 activeNetwork = null;

    // Current WiFi radio state
    private int wifiState = -1;

    // Current list of pending networks
    private NetworkState pendingNetworks = null;

    private final Object lock = new Object();

    // Connection listeners to notify of changes to connection state
    private final LinkedHashMap<ConnectionListener, Handler> connectionListeners =
            new LinkedHashMap<ConnectionListener,Handler>();

    /**
     * Each listener map keeps registration order and maps a listener to the Handler its callbacks
     * are posted on, where null means mainHandler. The map object itself is the lock held while
     * registering, removing or iterating.
     */
    private final LinkedHashMap<ConnectionStatusListener, Handler> connectionStatusListeners =
            new LinkedHashMap<ConnectionStatusListener,Handler>();

    // Network listeners to notify of changes to network state
    private final LinkedHashMap<NetworksListener, Handler> networksListeners =
            new LinkedHashMap<NetworksListener,Handler>();

    // Wi-Fi state listeners to notify of changes to the state of the Wi-Fi radio
    private final LinkedHashMap<WifiStateListener, Handler> wifiStateListeners =
            new LinkedHashMap<WifiStateListener,Handler>();

    // RSSI value listeners to notify of changes to the signal strength of the
    // network we are connected to
    private final LinkedHashMap<SignalLevelListener, Handler> signalLevelListeners =
            new LinkedHashMap<SignalLevelListener,Handler>();

    /**
     * Receives both latency-only and full speed-test results through the two notifyQualityUpdate
     * overloads.
     */
    private final LinkedHashMap<ConnectionQualityListener,Handler> qualityListeners =
                                      new LinkedHashMap<ConnectionQualityListener,Handler>(); 

    //Connection Manager
    private com.sollevel.conn.ConnectionManager wifiConnector;
    
    /**
     * Set at construction when the stored activation state is 3 and by onSuspendState, and cleared
     * by onResumeState. While it is set, provisioning callbacks do not start auto-connect.
     */
    private boolean suspended = false;

    /**
     * Source of the last connection request made through this class. It starts UNINITIALIZED and
     * is set by initiateConnection and connect.
     */
    private ConnectionSource connectionRequestSource = ConnectionSource.UNINITIALIZED;
    
    

    //Network Quality Measurement
    private NetworkQualityController controller;

    /**
     * Private, so getInstance is the only way to create the manager. The state machine thread is
     * started before the subscribers are registered at the end, so events they post have a running
     * loop to land on and find the fields assigned above already set.
     */
    private ConnectionManager(Context context)
    {
        super("SMCConnectionManager");
        super.start();
        this.setEventLoggingEnabled(false);
        this.context = context;
        mainHandler = new Handler(this.context.getMainLooper());

        // get the instance of Connection Manager
        wifiConnector = com.sollevel.conn.ConnectionManager.getInstance(context);
        networkManager = NetworkService.getInstance(context);
        // An activation state of 3 starts the manager suspended, so onProvisionCallback ignores
        // provisioning until onResumeState clears the flag.
        if (ApplicationPrefs.getInstance(context).getAppActivatedState() == 3) {
            suspended = true;
        }

        // The auto-connect processor is built here, but only onProvisionCallback starts it.
        this.autoConnector = new NetworkProcessor(context, this);

        // create event registry
        eventRegistry = new EventRegistry();
        // register for provisioning callbacks
        eventRegistry.register(this);

        // subscribe to speed test results and connection events
        EventCenter.getInstance().subscribe(OMSpeedTestCompleteEvent.class, new SpeedTestSubscriber());
        subscribeEvents();
    }

    /**
     * Returns a copy made by the concrete type's own clone, so callers never receive the cached
     * object itself. A null input, or a Network2 that is neither WifiNetwork nor MobileNetwork,
     * yields null.
     */
    private Network2 cloneNetwork(Network2 network) {
        Network2 n = null;
        if (network != null) {
            if (network instanceof WifiNetwork) {
                n = ((WifiNetwork) network).clone();
            } else if (network instanceof MobileNetwork) {
                n = ((MobileNetwork) network).clone();
            }
        }
        return n;
    }

    /**
     * Posts one callback per status listener to that listener's Handler or mainHandler, so
     * delivery is asynchronous and happens on the listener's chosen thread rather than the state
     * machine thread. The map lock covers only the posting loop, so registering or removing a
     * listener waits for the loop but never for the callbacks. Every listener receives the same
     * network object.
     */
    private void notifyConnectionStatus(final int connectionState, final int errorCode, final Network2 network, final int connectionMode, final int qoeActionCode, final Object extras)
    {
        OmLogger.i(TAG, "Connection status update : ConnectionState = ", connectionState,
                " ConnectionStatusCode = ", errorCode, " CurrentNetwork = ", (network == null ? "" : network.toString()),
                " ConnectionMode = ", connectionMode);
        synchronized(connectionStatusListeners)
        {
            for (final ConnectionStatusListener listener: connectionStatusListeners.keySet()) {
                Handler h = connectionStatusListeners.get(listener);
                h = (h == null) ? mainHandler : h;
                h.post(new Runnable() {
                    public void run() {
                        listener.onConnectionStatusChanged(connectionState, errorCode, network,
                                connectionMode, qoeActionCode, extras);
                    }
                });
            }
        }
    }

    /**
     * Runs on the state machine thread for each available-networks event and rebuilds the cached
     * NetworkState in order: reset, active network, cold network list, then a location error code.
     * Listeners get a clone, so a later rebuild does not change a state object already handed out.
     */
    synchronized private void dispatchEvent(AvailableNetworksEvent event)
    {
        networks.reset();

        // set the active network, if any
        ActiveNetworkInfo activeNetworkInfo = event.networkList.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            com.sollevel.conn.wlan.WifiNetwork nw = activeNetworkInfo.getNetwork();
            // The lower-level network is wrapped in the app-level WifiNetwork. An info object with
            // no network leaves no active network.
            WifiNetwork activeNetwork = (nw != null) ? new WifiNetwork(nw) : null;
            networks.setActiveNetwork(activeNetwork);
        } else {
            networks.setActiveNetwork(null);
        }

        // clone the cold networks
        ArrayList<com.sollevel.conn.wlan.WifiNetwork> coldNetworks = event.networkList.getColdNetworks();
        ArrayList<WifiNetwork> cloneNetworks = new ArrayList<WifiNetwork>();
        if (coldNetworks != null) {
            // Null entries in the cold list are dropped rather than wrapped.
            for (com.sollevel.conn.wlan.WifiNetwork nw: coldNetworks) {
                if (nw != null) {
                    cloneNetworks.add(new WifiNetwork(nw));
                }
            }
        }
        networks.setNetworkList(cloneNetworks);

        // From API 23, scan results depend on location, so the state records why results may be
        // missing: 1 when the location permission is absent, otherwise 2 when no location provider
        // is on. The permission check wins when both apply. On older releases, or when both are in
        // place, no error code is set here.
        if (DeviceInfo.getAndroidSdkVersion() >= 23) {
            if (!PermissionManager.getInstance(context).hasLocationPermission()) {
                // location permission is missing
                networks.setErrorCode(1);
            } else if (!LocationUtils.isAnyProviderEnabled(context)) {
                // no location provider is enabled
                networks.setErrorCode(2);
            }
        }

        // The update type is mapped to the integer event code that listeners receive with the
        // state.
        notifyNetworksAvailable(networks.clone(), ConnectionCodeMapper.toEventCode(event.updateType));
    }

    /**
     * Unpacks a posted connection event and always asks for status listeners to be notified.
     */
    private void handleConnectionEvent(ConnectionEvent event)
    {
        handleConnectionUpdate(event.network, event.status, event.connectionMode,
                event.statusCode, event.extras, true);
    }

    /**
     * Central update for connection progress, used for bus events with notify true and by
     * refreshConnectionState with notify false. It replaces activeNetwork with a fresh app-level
     * wrapper, maps the status to a state code, and updates the cached mode, extras, error code
     * and state. It then informs status listeners and, for connected or disconnected states,
     * connection listeners. The notify flag gates only the status listeners; connection listeners
     * are told whenever the cached state is connected or disconnected, refreshes included.
     */
    synchronized private void handleConnectionUpdate(ConnectionRecord network,
                                                       ConnectionStatus status,
                                                       ConnectionSource connectionSource,
                                                       int statusCode,
                                                       Object extras,
                                                       boolean notify) {
        // A null record is logged and ignored, leaving every cached value unchanged.
        if (network == null) {
            OmLogger.e(TAG, "Network is null!");
            return;
        }
        // The record type picks the wrapper. A record of any other type leaves the previous
        // activeNetwork in place.
        if (network instanceof MdsNetworkInfo) {
            activeNetwork = new MobileNetwork((MdsNetworkInfo)network);
        }else if(network instanceof com.sollevel.conn.wlan.WifiNetwork) {
            activeNetwork = new WifiNetwork((com.sollevel.conn.wlan.WifiNetwork)network);
            WifiNetwork wifiNetwork = (WifiNetwork)activeNetwork;
            //if android Sdk version is greater or equals to 28(Pie)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                //if ssid is unknown or null , get the assigned SSID, BSSID from wifiConnectionInfo
                if ((StringUtil2.isNullOrEmpty(wifiNetwork.getSsid())) || (wifiNetwork.getSsid().equals("<unknown ssid>"))) {
                    //if android location permission is granted
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // With fine location granted, the live connection info is read, and its
                        // BSSID and quote-stripped SSID are written into both the app-level
                        // wrapper and the lower-level record, so assessNetwork sees the corrected
                        // identity. If the info is null, neither copy changes.
                        com.sollevel.conn.ConnectionManager conn = com.sollevel.conn.ConnectionManager.getInstance(context);
                        com.sollevel.conn.wlan.WifiConnectionInfo connInfo = conn.getWifiConnectionInfo();
                        if (connInfo != null) {
                            String unknownBssid = connInfo.getBssid();
                            String unknownSsid = connInfo.getSSID();
                            wifiNetwork.setBssid(unknownBssid);
                            wifiNetwork.setSsid(com.sollevel.conn.wlan.WifiNetwork.stripSsidQuotes(unknownSsid)); //replace with assigned SSID
                            ((com.sollevel.conn.wlan.WifiNetwork)network).setSsid(com.sollevel.conn.wlan.WifiNetwork.stripSsidQuotes(unknownSsid));
                            ((com.sollevel.conn.wlan.WifiNetwork)network).setBssid(unknownBssid);
                            conn.assessNetwork((com.sollevel.conn.wlan.WifiNetwork)network);
                        }
                    } else {
                        //permission hasn't been granted yet
                        wifiNetwork.setSsid("<unknown ssid>");
                    }
                }
            }
        }

        // A status with no state mapping yields -1. Mode and extras are still updated, but the
        // error code, state and status notification are skipped. For example, a status mapped to
        // -1 keeps connectionState at its earlier value, and the connected/disconnected check
        // below then tests that earlier value.
        int state = ConnectionCodeMapper.toStateCode(status);
        connectionMode = ConnectionCodeMapper.toConnectionSource(connectionSource);
        connectionExtras = extras;
        // Listeners receive this clone, which is taken before activeNetwork may be cleared at the
        // end, so a disconnect notification still names the network that was lost.
        Network2 net =  cloneNetwork(activeNetwork);

        // Stays 0 unless the extras are ConnectionCodes carrying a QoE action code.
        int qoeActionCode = 0; //default action code

        if (state != -1) {
            // The error code is derived from the new state, the raw status code and the extras,
            // and is assigned before the state itself.
            connectionErrorCode = ConnectionCodeMapper.toErrorCode(state, statusCode, extras);
            connectionState = state;

            // for state 111, update the last seen time of the network copy
            if (connectionState == 111
                    && net instanceof WifiNetwork) {
                ((WifiNetwork)net).setLastSeenTime(System.currentTimeMillis());
            }

            //extract the QoE action code from the extras object
            if ((connectionExtras != null) && connectionExtras instanceof ConnectionCodes) {
                qoeActionCode = ((ConnectionCodes)connectionExtras).getQoeActionCode();
            }

            // Notify when some connection progress has been made
            if (notify) {
                notifyConnectionStatus(connectionState, connectionErrorCode, net,
                        connectionMode, qoeActionCode, connectionExtras);
            }
        }
        // This check runs even when notify is false or the state was -1, using whatever
        // connectionState now holds.
        if (ConnectionCodeMapper.isConnected(connectionState) || ConnectionCodeMapper.isDisconnected(connectionState)) {
            notifyConnection(ConnectionCodeMapper.isConnected(connectionState), net);
        }

        // Cleared last, after both notifications have already used the clone.
        if (status == ConnectionStatus.DISCONNECTED) {
            activeNetwork = null;
        }
    }

    /**
     * Converts the raw RSSI to a signal level through the Wi-Fi connector, then posts that level,
     * not the RSSI, to every signal-level listener. No value is cached, so a listener added later
     * learns the level only at the next RSSI event.
     */
    private void handleRssiEvent(RssiEvent event)
    {
        final int rssi = event.rssi;
        final int signalLevel = wifiConnector.getSignalLevel(rssi);

        synchronized(signalLevelListeners) {
            for (final SignalLevelListener listener: signalLevelListeners.keySet()) {
                Handler h = signalLevelListeners.get(listener);
                h = (h == null) ? mainHandler: h;
                h.post(new Runnable() {
                    public void run() {
                        listener.onSignalLevelChanged(signalLevel);
                    }
                });
            }
        }
    }

    /**
     * Caches the new radio state and fans it out to Wi-Fi state listeners on their Handlers or the
     * main thread.
     */
    private void handleWifiStateEvent(WifiStateEvent event)
    {
        // The state is stored before posting; the posted runnables get the value captured here.
        wifiState = event.currentState;
        final int currentWifiState = wifiState;
        OmLogger.i(TAG, String.format("Wifi State Change update : " +
                "CurrentWifiState = %s",
                ConnectionCodeMapper.wifiStateName(wifiState)));
        synchronized(wifiStateListeners) {
            for (final WifiStateListener listener: wifiStateListeners.keySet()) {
               Handler h = wifiStateListeners.get(listener);
               h = (h == null) ? mainHandler: h;
               h.post(new Runnable() {
                   public void run() {
                       listener.onWiFiRadioStateChanged(currentWifiState);
                   }
               });
            }
        }
    }

    /**
     * Every listener is given the same NetworkState instance, the clone made by dispatchEvent,
     * together with the mapped event code.
     */
    private void notifyNetworksAvailable(final NetworkState networkState, final int eventCode)
    {
        synchronized(networksListeners) {
            for (final NetworksListener listener: networksListeners.keySet()) {
                Handler h = networksListeners.get(listener);
                h = (h == null) ? mainHandler : h;
                h.post(new Runnable() {
                    public void run() {
                        listener.onNetworksAvailable(networkState, eventCode);
                    }
                });
            }
        }
    }

    /**
     * Latency-only results come through this overload. Both overloads post to every quality
     * listener on its Handler or the main thread.
     */
    void notifyQualityUpdate(final LatencyTestStats stats){
                                 
        synchronized(qualityListeners) {
            for (final ConnectionQualityListener listener: qualityListeners.keySet()) {
                Handler h = qualityListeners.get(listener);
                h = (h == null) ? mainHandler : h;
                h.post(new Runnable() {
                    public void run() {
                        listener.onConnectionQualityUpdate(stats);
                    }
                });
            }
        }
    }
    
    /**
     * Full speed-test results. The SpeedTestStats argument selects the matching listener overload.
     */
    void notifyQualityUpdate(final SpeedTestStats stats){
        synchronized(qualityListeners) {
            for (final ConnectionQualityListener listener: qualityListeners.keySet()) {
                Handler h = qualityListeners.get(listener);
                h = (h == null) ? mainHandler : h;
                h.post(new Runnable() {
                    public void run() {
                        listener.onConnectionQualityUpdate(stats);
                    }
                });
            }
        }
    }

    /**
     * Reports only a connected or disconnected flag. handleConnectionUpdate calls it only for
     * those two kinds of state.
     */
    private void notifyConnection(final boolean state, final Network2 network)
    {
        OmLogger.i(TAG, String.format("Connection Available = %s, Network = %s",
                state, network == null ? "" : network.toString()));
        synchronized(connectionListeners){
            for (final ConnectionListener listener: connectionListeners.keySet()) {
                Handler h = connectionListeners.get(listener);
                h = (h == null) ? mainHandler : h;
                h.post(new Runnable() {
                    public void run() {
                        listener.onConnection(state,network);
                    }
                });
            }
        }

    }

    /**
     * Rebuilds the cached connection state from the current system view without notifying status
     * listeners. An active Wi-Fi connection takes precedence. Otherwise a connected mobile data
     * session is recorded as CONNECTED with an UNINITIALIZED source and status code -1. If neither
     * applies, the cache is left as it was. getConnectionState and onProvisionCallback call it on
     * the caller's thread.
     */
    private void refreshConnectionState() {
        if (wifiConnector.isWifiActive()) {
            NetworkService service = NetworkService.getInstance(context);
            ActiveNetworkInfo in = service.getActiveNetworkInfo();
            if (in != null && in.getNetwork() != null) {
                handleConnectionUpdate(in.getNetwork(), in.getNetwork().getConnectionStatus(),
                        in.getConnectionMode(), in.getStatusCode(), in.getExtras(), false);
            }
        } else if (MdsUtil.isMdsConnected(context)) {
            NetworkService service = NetworkService.getInstance(context);
            MdsNetworkInfo ni = service.getMdsNetwork();
            if (ni != null) {
                handleConnectionUpdate(ni, ConnectionStatus.CONNECTED, ConnectionSource.UNINITIALIZED, -1, null, false);
            }
        }
    }

    /**
     * Routes the four bus event types to their subscribers, each of which reposts to this object's
     * state machine thread.
     */
    private void subscribeEvents()
    {
        EventCenter eventCenter = EventCenter.getInstance();

        // connection managers events
        eventCenter.subscribe(OMConnectionProgressEvent.class, connectionProgressSubscriber);
        eventCenter.subscribe(OMAvailableNetworksEvent.class, availableNetworksSubscriber);

        eventCenter.subscribe(OMWiFiStateChangeEvent.class, wifiStateSubscriber);
        eventCenter.subscribe(OMWiFiRssiEvent.class, wifiRssiSubscriber);
    }
    
    /**
     * For each stored hidden-network summary, maps its security label to a Wi-Fi encryption
     * string, looks the network up by SSID and that encryption, and saves it through the Wi-Fi
     * connector. A null list saves nothing. onProvisionCallback calls it when the save_nb_networks
     * resource flag is true.
     */
    private void saveNonBroadcastNetworks() {
        WifiNetworkHelper networkHelper = WifiNetworkHelper.getInstance(context);
        List<NetworkSummary> allNetworkList = networkHelper.getNonBroadcastNetworks();
        if(allNetworkList!=null) {
            int nb_networkCount = allNetworkList.size();
		    for (int i = 0; i < nb_networkCount; ++i) {
		            NetworkSummary nw = allNetworkList.get(i);
					 
		            String nbn_auth = nw.getSecurity();
		            String nbn_enc = com.sollevel.conn.wlan.WifiNetwork.ipass2AndroidWifiEncryption(nbn_auth);
		            String nbn_ssid = nw.getSSID();
		 
		            com.sollevel.conn.wlan.WifiNetwork network = networkManager
                        .getNetwork(nbn_ssid,nbn_enc);
		            wifiConnector.saveNetwork(network);
		 
		    }
        }
    }

    /******************************** PUBLIC API **********************************/
    public static ConnectionManager getInstance(Context appContext)
    {
        // Creates the singleton on the first call with the given context. Later calls return that
        // instance and ignore their argument.
        if (instance == null) {
            instance = new ConnectionManager(appContext);
        }
        return instance;
    }

    /**
     * Returns the source recorded by the last initiateConnection or connect call.
     */
    ConnectionSource getConnectionRequestSource() {return connectionRequestSource;}

    /**
     * Wraps the auto-connect processor's last network list and a reason code in a
     * processed-networks event on the bus. In this class, -1 is sent when an attempt goes ahead or
     * is already under way, 3 when the active interface is busy, and 14 when already connected.
     */
    void broadcastNoConnectReason(final int reasonStatusCode){
        OmLogger.i(TAG, String.format("NoConnectReasonConstant status %d", reasonStatusCode));
        OMNetworksProcessedEvent event = new OMNetworksProcessedEvent(
                                             autoConnector.getLastNetworkList(),
                                             reasonStatusCode);
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Gate for automatic connections. If the environment monitor reports the active interface in
     * use, the network is tagged with reason 3, that reason is broadcast, and false is returned
     * without changing connectionRequestSource. Otherwise the source is recorded, -1 is broadcast,
     * and the connector's result is returned. It dereferences qoeHandler, which
     * onProvisionCallback creates and onSuspendState clears.
     */
    synchronized boolean initiateConnection(ConnectionSource connectionSource, com.sollevel.conn.wlan.WifiNetwork network) {
    	boolean result = false;
    	
    	if (!qoeHandler.checkActiveInterfaceFreeOrNot()){
    		OmLogger.i(TAG, "Active interface in use, will not auto-connect now");
                network.setNoConnectReason(3);
                broadcastNoConnectReason(3);	
    	} else {
        connectionRequestSource = connectionSource;
    	broadcastNoConnectReason(-1);
        OmLogger.i(TAG, String.format("InitiateConnection to network %s", network.getSSID()));
        result = wifiConnector.initiateConnection(connectionSource, network);    		
    	}
        return result;
    }

    /**
     * True while Wi-Fi is active or the connector is in its pre-connect phase.
     */
    boolean isConnecting() {
        return (wifiConnector.isWifiActive() || wifiConnector.isPreConnectPhase());
    }

    /**
     * Starts a connection only when the device is neither connected nor connecting. When
     * connected, it broadcasts 14 and returns false. When connecting, it broadcasts -1 and returns
     * false. Otherwise it defers to initiateConnection, which can still refuse with reason 3. The
     * connected check comes first, so a connected device reports 14 even if it also counts as
     * connecting.
     */
    synchronized boolean connectIfIdle(ConnectionSource connectionSource, com.sollevel.conn.wlan.WifiNetwork network) {
        boolean ret = false;
        if (this.isConnected()) {
           OmLogger.d(TAG, "Already connected, connection to this network can't be initiated");
           broadcastNoConnectReason(14);
           return ret; 
        }

        if (this.isConnecting()) {
            OmLogger.d(TAG, "In connecting phase, connection to this network can't be initiated");
            broadcastNoConnectReason(-1);
        } else {
            ret = this.initiateConnection(connectionSource, network);
        }
        return ret;
    }

    boolean isConnected() {
        return wifiConnector.isWifiConnected();
    }

    @Override
    public boolean canRetryConnection() {
        return wifiConnector.canRetryConnection();
    }

    /**
     * User-initiated connect. It looks up the lower-level network by SSID and security, copies any
     * credential onto it, and records USER_CONN. It then clears the no-connect reason, suspends
     * auto-connect so it does not compete, turns off managed QoE for this network, and starts the
     * connection. Unlike initiateConnection, it does not check whether the active interface is
     * free. A null network returns false before any state changes.
     */
    @Override
    synchronized public boolean connect(WifiNetwork network) {
        boolean ret = false;
        if (network == null) {
            OmLogger.e(TAG, "Cannot connect to null network!");
            return ret;
        }
        OmLogger.i(TAG, "Connect called for " + network.toString());
        com.sollevel.conn.wlan.WifiNetwork wifiNetwork = networkManager.getNetwork(
                network.getSsid(), network.getSecurity());
        if (network.getCredential() != null) {
            wifiNetwork.setSMCCredential(network.getCredential());
        }
        connectionRequestSource = ConnectionSource.USER_CONN;
        broadcastNoConnectReason(-1);

        // suspend auto connect while the user connects
        if(autoConnector != null){
            autoConnector.suspendAutoConnect(true);
        }
        //Disable QoE flag for managed connection , user initiated
        wifiNetwork.setManagedQoEFlag(false);
        ret = wifiConnector.initiateConnection(ConnectionSource.USER_CONN, wifiNetwork);
        return ret;
    }

    /**
     * Removes the stored key for the SSID and security pair. A null input, or an empty SSID or
     * security, returns false without calling the connector.
     */
    @Override
    synchronized public boolean deleteNetworkKey(WifiNetwork network) {
        boolean ret = false;
        if (network == null) {
            OmLogger.e(TAG, "Cannot delete null network!");
            return ret;
        }
        OmLogger.i(TAG, String.format("Delete network key called for : " +
                "Ssid = %s , Security = %s", network.getSsid(), network.getSecurity()));
        if (StringUtil2.isNullOrEmpty(network.getSsid()) ||
                StringUtil2.isNullOrEmpty(network.getSecurity())) {
            return ret;
        }

        com.sollevel.conn.wlan.WifiNetwork wifiNetwork = networkManager.getNetwork(
                network.getSsid(), network.getSecurity());
        ret = wifiConnector.delete(wifiNetwork, true);
        OmLogger.i(TAG, "Delete network key returned " + ret);
        return ret;
    }

    /**
     * Unconditional disconnect: auto-connect is suspended and the connector disconnects in DISABLE
     * mode. The method returns true whatever the connector does.
     */
    @Override
    synchronized public boolean disconnect() {
        OmLogger.i(TAG, "Disconnect called");
        // suspend auto connect
        autoConnector.suspendAutoConnect(true);
        wifiConnector.disconnect(SwitchMode.DISABLE, false, 1);
        return true;
    }

    /**
     * Only a disconnect that is not manual suspends auto-connect, so a manual one leaves
     * auto-connect free to act afterwards. It uses SUSPEND mode. The network argument is only
     * null-checked and logged, not passed to the connector. The method returns false only for a
     * null network.
     */
    synchronized public boolean disconnect(WifiNetwork network, boolean isManualDisconnect, Object extras) throws SmcException {
        boolean ret = false;
        if (network == null) {
            OmLogger.e(TAG, "Cannot disconnect from null network!");
            return ret;
        }

        // disable auto connect if its not user initiated disconnect
        if (!isManualDisconnect) {
            autoConnector.suspendAutoConnect(true);
        }
        OmLogger.i(TAG, "Disconnect called form internal " + network.toString());
        wifiConnector.disconnect(SwitchMode.SUSPEND, isManualDisconnect, extras);
        ret = true;
        return ret;
    }

    /**
     * Works like the overload above but without a network check: auto-connect is suspended only
     * when the disconnect is not user-initiated, and the result is always true.
     */
    synchronized public boolean disconnect(boolean isUserInitiated, Object extras) throws SmcException {
        OmLogger.i(TAG, "Disconnect called");
        // disable auto connect if its not user initiated disconnect
        if (!isUserInitiated) {
            autoConnector.suspendAutoConnect(true);
        }
        wifiConnector.disconnect(SwitchMode.SUSPEND, isUserInitiated, extras);
        return true;
    }

    /**
     * Refreshes activeNetwork from the network service, preferring Wi-Fi over mobile data, and
     * returns a clone. When neither is present, the cached value from earlier updates is kept and
     * cloned, so the result can be a network from a previous event. Unlike most public methods
     * here, this one is not synchronized.
     */
    public Network2 getActiveNetwork() {
        com.sollevel.conn.wlan.WifiNetwork nw = networkManager.getActiveNetwork();
        if (nw != null) {
            activeNetwork = new WifiNetwork(nw);
        } else {
            MdsNetworkInfo mds = networkManager.getMdsNetwork();
            if (mds != null) {
                activeNetwork = new MobileNetwork(mds);
            }
        }
        return (activeNetwork != null ? activeNetwork.clone():null);
    }

    /**
     * Brings the cache up to date through refreshConnectionState, then snapshots the network,
     * state, mode, error code and extras into one event, with the network cloned.
     */
    @Override
    synchronized public ConnectionStatusEvent getConnectionState() {
        refreshConnectionState();
        Network2 network = (activeNetwork != null ? activeNetwork.clone():null);
        ConnectionStatusEvent event = new ConnectionStatusEvent(network, connectionState,
                connectionMode, connectionErrorCode, connectionExtras);
        OmLogger.d(TAG, String.format("Current Connection state : ActiveNetwork = %s " +
                ", ConnectionState = %s"+ ", ErrorCode = %s",
                (event.getActiveNetwork() == null ? "" : event.getActiveNetwork()),
                connectionState,
                connectionErrorCode));
        return event;
    }

    /**
     * Returns a clone of the state last built by dispatchEvent, or of the initial NetworkState
     * before any networks event arrives.
     */
    @Override
    synchronized public NetworkState getNetworks() {
        return networks.clone();
    }

    /**
     * True when the connector finds a saved configuration for the SSID and security pair.
     */
    @Override
    public boolean hasSavedWifiConfigurations(String ssid, String sec) {
        boolean result = false;
        if (wifiConnector.findWifiConfiguration(ssid, sec) != null) {
            result = true;
        }
        return result;
    }

    /**
     * Read from the config manager on every call and not cached here.
     */
    @Override
    public boolean isAutoConnectEnabled() {
        return ConfigManager.getInstance(context).isAutoConnect();
    }

    /**
     * Runs on the state machine thread and routes each posted event to its handler by type. Any
     * other event type is ignored.
     */
    @Override
    protected void onEvent(StateMachineEvent2 event)
    {
        if (event instanceof ConnectionEvent) {
            handleConnectionEvent((ConnectionEvent)event);
        } else if (event instanceof AvailableNetworksEvent) {
            dispatchEvent((AvailableNetworksEvent)event);
        } else if (event instanceof WifiStateEvent) {
            handleWifiStateEvent((WifiStateEvent)event);
        } else if (event instanceof RssiEvent) {
            handleRssiEvent((RssiEvent)event);
        }
    }

        /**
         * Starts or restarts the active parts after a completed, successful provisioning while not
         * suspended; any other state or result is ignored. If a monitor already exists, its
         * listeners are unregistered and auto-connect is stopped before a new monitor is created.
         * The new monitor is registered as both the QoE handler and the connection-switch handler.
         * The cached connection state is refreshed last, without notifying status listeners.
         */
        @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
        ProvisionState state = event.getOperationState();
        ProvisionResult result = event.getResult();

        if (state == ProvisionState.PROVISION_COMPLETED && 
            result == ProvisionResult.SUCCESS && !suspended)
        {
                if (context.getResources().getBoolean(AppResources.bool.save_nb_networks))
                    saveNonBroadcastNetworks();
                controller = NetworkQualityController.getInstance(context, this);
                if (qoeHandler != null) {
                    qoeHandler.unregisterListeners();
                    autoConnector.stop();
                }
                qoeHandler = new EnvironmentMonitor(context,this);
                autoConnector.start();
                wifiConnector.registerQoEHandler(qoeHandler);
                wifiConnector.registerConnectionSwitchHandler(qoeHandler);
                refreshConnectionState();
        }
    }

    /**
     * Clears the suspended flag and resumes the connector, network service and quality controller.
     * It does not recreate the environment monitor or restart auto-connect; in this class only
     * onProvisionCallback does that.
     */
    public void onResumeState()
    {
        suspended = false;
        wifiConnector.onResumeState();
        networkManager.onResumeState();
        if (controller != null)
            controller.onResumeState();
    }

    /**
     * A second call while suspended does nothing. Otherwise it stops auto-connect, suspends the
     * connector, network service and controller, and drops the environment monitor after
     * unregistering its listeners.
     */
    public void onSuspendState()
    {
        if (!suspended) {
            suspended = true;
            autoConnector.stop();
            wifiConnector.onSuspendState();
            networkManager.onSuspendState();
            if (controller != null)
                controller.onSuspendState();
            if (qoeHandler != null) {
                qoeHandler.unregisterListeners();
                qoeHandler = null;
            }
        }
    }

    /**
     * Registers with no Handler, so callbacks run on the main thread.
     */
    @Override
    synchronized public void registerConnectionListener(ConnectionListener listener) {
        registerConnectionListener(listener, null);
    }

    /**
     * A null listener is ignored. Registering the same listener again replaces its Handler but
     * keeps its first place in the notification order.
     */
    synchronized public void registerConnectionListener(ConnectionListener listener, Handler h) {
        if (listener != null) {
            synchronized (connectionListeners) {
                connectionListeners.put(listener, h);
            }
        }
    }

    @Override
    public void registerConnectionStatusListener(ConnectionStatusListener listener) {
        registerConnectionStatusListener(listener, null);
    }

    /**
     * Follows the same null and re-registration rules as registerConnectionListener with a
     * Handler.
     */
    public void registerConnectionStatusListener(ConnectionStatusListener listener, Handler h) {
        if (listener != null ) {
            synchronized(connectionStatusListeners) {
                connectionStatusListeners.put(listener, h);
            }
        }
    }

    @Override
    public void registerNetworksListener(NetworksListener listener) {
        registerNetworksListener(listener, null);
    }

    public void registerNetworksListener(NetworksListener listener, Handler h) {
        if (listener != null) {
            synchronized(networksListeners) {
                networksListeners.put(listener, h);
            }
        }
    }

    @Override
    public void registerSignalLevelListener(SignalLevelListener listener) {
        registerSignalLevelListener(listener, null);
    }

    public void registerSignalLevelListener(SignalLevelListener listener, Handler h) {
        if (listener != null) {
            synchronized(signalLevelListeners) {
                signalLevelListeners.put(listener, h);
            }
        }
    }

    @Override
    public void registerWifiStateListener(WifiStateListener listener) {
        registerWifiStateListener(listener, null);
    }

    public void registerWifiStateListener(WifiStateListener listener, Handler h) {
        if (listener != null) {
            synchronized(wifiStateListeners) {
                wifiStateListeners.put(listener, h);
            }
        }
    }

    /**
     * Removes from the status listeners registered through registerConnectionStatusListener.
     * ConnectionListener entries are removed by unregisterConnectionListener.
     */
    @Override
    public void removeConnectionListener(ConnectionStatusListener listener) {
         if (listener != null) {
             synchronized(connectionStatusListeners) {
                connectionStatusListeners.remove(listener);
             }
        }
    }

    @Override
    public void removeNetworksListener(NetworksListener listener) {
        if (listener != null) {
            synchronized(networksListeners) {
                networksListeners.remove(listener);
            }
        }
    }

    @Override
    public void removeSignalLevelListener(SignalLevelListener listener) {
        if (listener != null) {
            synchronized(signalLevelListeners) {
                signalLevelListeners.remove(listener);
            }
        }
    }

    @Override
    public void removeWifiStateListener(WifiStateListener listener) {
        if (listener != null) {
            synchronized(wifiStateListeners) {
                wifiStateListeners.remove(listener);
            }
        }
    }

    @Override
    synchronized public void resetCaptchaPollingTime() {
         com.sollevel.conn.ConnectionManager.getInstance(context).resetPollTime();
    }

    /**
     * Retries only when the connector allows it, after mapping the integer mode back to a
     * ConnectionSource. Otherwise nothing is attempted and false is returned.
     */
    @Override
    synchronized public boolean retryConnection(int connectionMode) {
        boolean result = false;
        OmLogger.i(TAG, "called retryConnection, connectionMode=", connectionMode);
        if (wifiConnector.canRetryConnection()) {
            result = wifiConnector.retryConnection(ConnectionCodeMapper
                    .connectionSourceFromCode(connectionMode));
        } else {
            OmLogger.i(
                    TAG,
                    "Cannot retry connection. Retry connection will only work if network is in an Associated state or behind a Walled garden");
        }

        return result;
    }

    /**
     * Declining the terms disconnects in DISABLE mode, marked user-initiated, with no extras.
     * Accepting tells the connector the terms were accepted.
     */
    @Override
    public void setTncAccepted(boolean accepted){
        OmLogger.i(TAG, "User has accepted T&C : ", accepted);
        if (accepted) {
            wifiConnector.setNetworkTCAcceptance();
        } else {
            wifiConnector.disconnect(SwitchMode.DISABLE, true, null);
        }
    }

    /**
     * Calls getActiveNetwork on the network service and discards the result, then broadcasts an
     * active scan request with a 0L argument. Results arrive later through the available-networks
     * subscriber.
     */
    @Override
    synchronized public void startScanForNetworks() {
        OmLogger.i(TAG, "Network scan initiated!");
        NetworkService.getInstance(context).getActiveNetwork();
        EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0L));

    }

    /**
     * Hands the new mode and descriptor to the connector and always returns true.
     */
    synchronized public boolean switchNetwork(SwitchMode newMode, Object descriptor) throws SmcException {
        OmLogger.i(TAG, "Switch from current network called");
        wifiConnector.switchNetwork(newMode, descriptor);

        return true;
    }

    @Override
    synchronized public void testConnectivity() {
         wifiConnector.testConnectivity();
    }

    /**
     * Removes from the connection listeners that receive onConnection.
     */
    @Override
    synchronized public void unregisterConnectionListener(ConnectionListener listener) {
        synchronized(connectionListeners) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Uses the same input rules as deleteNetworkKey. The looked-up network gets the new key as its
     * password before the connector stores it.
     */
    @Override
    synchronized public boolean updateNetworkKey(WifiNetwork network) {
        boolean ret = false;
        if (network == null) {
            OmLogger.e(TAG, "Cannot update null network!");
            return ret;
        }
        OmLogger.i(TAG, String.format("Update network key called for : " +
                "Ssid = %s , Security = %s", network.getSsid(), network.getSecurity()));

        if (StringUtil2.isNullOrEmpty(network.getSsid()) ||
                StringUtil2.isNullOrEmpty(network.getSecurity())) {
            return ret;
        }

        com.sollevel.conn.wlan.WifiNetwork wifiNetwork = networkManager.getNetwork(
                network.getSsid(), network.getSecurity());
        wifiNetwork.setPassword(network.getWifiKey());
        ret = wifiConnector.updateNetworkKey(wifiNetwork);
        OmLogger.i(TAG, "Update network returned " + ret);

        return ret;
    }

    /******************************** HELPER TYPES **********************************/

    public interface SignalLevelListener
    {
        void onSignalLevelChanged(int signalLevel);
    }

    public interface ConnectionQualityListener
    {
        void onConnectionQualityUpdate(LatencyTestStats stats);
        void onConnectionQualityUpdate(SpeedTestStats stats);
    }

    public interface WifiStateListener
    {
        void onWiFiRadioStateChanged(int wifiState);
    }

    public interface AvailableNetworksCallback
    {
        boolean onNetworksAvailable(ArrayList<WifiNetwork> networks);
    }

    public interface NetworksListener
    {
        void onNetworksAvailable(NetworkState networkState, int eventCode);
    }

    public interface ConnectionStatusListener
    {
        /**
         * connectionState and errorCode are the mapped codes cached by this class. network is a
         * clone and can be null when no active network is known.
         */
        void onConnectionStatusChanged(int connectionState, int errorCode, Network2 network,
                                       int connectionMode, int qoeActionCode, Object extras);
    }

    public interface ConnectionListener
    {
        /**
         * connected is true for connected states and false for disconnected ones.
         */
        void onConnection(boolean connected, Network2 network);
    }



    /**
     * Snapshot of one connection-progress bus event, carried unchanged to the state machine
     * thread.
     */
    private class ConnectionEvent extends StateMachineEvent2
    {
        final ConnectionStatus status;
        final ConnectionRecord network;
        final ConnectionSource connectionMode;
        final int statusCode;
        final GroupAccumulator accumulator;
        final Object extras;

        ConnectionEvent(ConnectionStatus status,
                        ConnectionRecord network,
                        ConnectionSource connectionMode,
                        int statusCode,
                        GroupAccumulator accumulator,
                        Object extras)
        {
            super("ConnectionEvent");
            this.status = status;
            this.network = network;
            this.connectionMode = connectionMode;
            this.statusCode = statusCode;
            this.accumulator = accumulator;
            this.extras = extras;
        }
    }

    /**
     * Carries the update type and the cloned network list made by AvailableNetworksSubscriber.
     */
    private class AvailableNetworksEvent extends StateMachineEvent2
    {
        final OMAvailableNetworksEvent.EventType updateType;
        final NetworkCollection networkList;

        AvailableNetworksEvent(OMAvailableNetworksEvent.EventType updateType,
                               NetworkCollection networkList)
        {
            super("AvailableNetworksEvent");
            this.updateType = updateType;
            this.networkList = networkList;
        }
    }

    private class WifiStateEvent extends StateMachineEvent2
    {
        final int previousState;
        final int currentState;

        WifiStateEvent(int previousState, int currentState)
        {
            super("WiFiStateChangedEvent");
            this.previousState = previousState;
            this.currentState = currentState;
        }
    }

    private class RssiEvent extends StateMachineEvent2
    {
        final int rssi;

        RssiEvent(int rssi)
        {
            super("RssiChangedEvent");
            this.rssi = rssi;
        }
    }

    /******************************** EVENT SUBCRIBERS **********************************/

    private class ConnectionProgressSubscriber extends EventSubscriber<OMConnectionProgressEvent>
    {
        /**
         * Only repackages and posts the event; all state changes happen when onEvent on the state
         * machine thread handles it.
         */
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            ConnectionEvent cEvent = new ConnectionEvent(event.getStatus(),
                                                         event.getNetwork(),
                                                         event.getConnectionMode(),
                                                         event.getStatusCode(),
                                                         event.getAccumulator(),
                                                         event.getExtras());
            ConnectionManager.this.postEvent(cEvent);
        }
    }

    private class SpeedTestSubscriber extends EventSubscriber <OMSpeedTestCompleteEvent>
    {
        /**
         * Acts only on status code 1, which the log below treats as a successful test. An active
         * mobile network is first handed to the environment monitor when one exists. Quality
         * listeners then get the stats, cast to LatencyTestStats in latency-only mode so that the
         * latency overload is chosen. Unlike the other subscribers, this one works directly rather
         * than posting to the state machine thread.
         */
        @Override
        public void onEvent(OMSpeedTestCompleteEvent event)
        {
            if (event != null && event.getStatusCode() == 1)
            {
                //Get the active network
                Network2 network = ConnectionManager.this.getActiveNetwork();

                if (network != null && (network instanceof MobileNetwork) && qoeHandler != null)
                {
                     qoeHandler.onSpeedTestComplete(event,(MobileNetwork) network);
                }

                OmLogger.i(TAG, "Received successful test completed posting Connection Quality Result");

                if(event.getTestMode() == SpeedTestMode.LATENCY_ONLY)
                    notifyQualityUpdate((LatencyTestStats)event.getSMCSpeedTestStats());
                else
                    notifyQualityUpdate(event.getSMCSpeedTestStats());
            }
        }
    }

    private class AvailableNetworksSubscriber extends EventSubscriber<OMAvailableNetworksEvent>
    {
        @Override
        public void onEvent(OMAvailableNetworksEvent event)
        {
            // The list is cloned before posting, and dispatchEvent reads that clone.
            NetworkCollection clonedNetworkList = event.getNetworkList().clone();
            AvailableNetworksEvent aEvent = new AvailableNetworksEvent(event.getUpdateType(), clonedNetworkList);
            ConnectionManager.this.postEvent(aEvent);
        }
    }

    private class WifiStateSubscriber extends EventSubscriber<OMWiFiStateChangeEvent>
    {
        @Override
        public void onEvent(OMWiFiStateChangeEvent event)
        {
            // Both states are carried, though handleWifiStateEvent caches and broadcasts only
            // currentState.
            WifiStateEvent wEvent = new WifiStateEvent(event.getPreviousWiFiState(),
                                                       event.getCurrentWiFiState());
            ConnectionManager.this.postEvent(wEvent);
        }
    }

    private class WifiRssiSubscriber extends EventSubscriber<OMWiFiRssiEvent>
    {
        @Override
        public void onEvent(OMWiFiRssiEvent event)
        {
            RssiEvent rEvent = new RssiEvent(event.getRssi());
            ConnectionManager.this.postEvent(rEvent);
        }
    }

}
