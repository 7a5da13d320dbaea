/*
 * Runs a single state machine that follows each Wi-Fi and mobile connection from the first link
 * event through login, connectivity checks, logout and disconnect. Link notifications from
 * WifiStateMachine are handed to a Handler on the machine's own looper, turned into state-machine
 * events by handleWifiLinkEvent and posted; the transition table picks the next state, and onEvent
 * fills in credentials, config and accumulators on the way. Connect requests take two hops through
 * the same Handler: initiateConnection opens a pre-connect phase and broadcasts OMPreConnectEvent,
 * and a later OMProceedConnectEvent reaches proceedConnect, which either starts the connection or
 * queues it as the one pending request. The connect mode, the connecting network, the pending
 * request and the POI flags are shared by these paths and mostly guarded by synchronized(this).
 * getInstance must run first, and a successful provisioning callback then finishes the Wi-Fi
 * setup.
 */
package com.sollevel.conn;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.fendatro.smartconnect.nettest.LatencyTestStats;
import com.fendatro.smartconnect.nettest.SpeedTestStats;
import com.fendatro.smartconnect.SmartConnectConfig.SpeedTestMode;
import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.R;
import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.FailureReason;
import com.sollevel.activation.ConnectionState;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthRecord;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.GisCaptchaController;
import com.sollevel.auth.ixvirio.Authenticator;
import com.sollevel.auth.ixvirio.IxviRioRegistrar;
import com.sollevel.auth.fhis.db.NetworkId;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.bus.EventCenter;
import com.sollevel.bus.EventManager;
import com.sollevel.bus.ServiceEvent;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.CancelConnectionEvent;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.ConnectRequestEvent;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.IPAcquiredEvent;
import com.sollevel.conn.events.LinkLocalEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.conn.events.LogoutEvent;
import com.sollevel.conn.events.MdsConnectedEvent;
import com.sollevel.conn.events.MdsDisconnectedEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.ServiceWaitEvent;
import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.mds.MdsNetworkInfo;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.payload.AmIOnPayload;
import com.sollevel.conn.payload.ConnectRequestPayload;
import com.sollevel.conn.payload.FailurePayload;
import com.sollevel.conn.payload.IPAcquiredPayload;
import com.sollevel.conn.payload.LinkFailurePayload;
import com.sollevel.conn.payload.LoginRequestPayload;
import com.sollevel.conn.payload.LoginResultPayload;
import com.sollevel.conn.payload.NetworkPayload;
import com.sollevel.conn.payload.PreAuthFailurePayload;
import com.sollevel.conn.payload.PreAuthPayload;
import com.sollevel.conn.payload.TestAmIOnPayload;
import com.sollevel.conn.payload.WalledGardenPayload;
import com.sollevel.conn.states.AmIOnFailedState;
import com.sollevel.conn.states.ConnectingState;
import com.sollevel.conn.states.FailedState;
import com.sollevel.conn.states.FinalState;
import com.sollevel.conn.states.HumanVerifyState;
import com.sollevel.conn.states.IPAcquiredState;
import com.sollevel.conn.states.IdleState;
import com.sollevel.conn.states.LinkLocalState;
import com.sollevel.conn.states.LoggingInState;
import com.sollevel.conn.states.LoggingOutState;
import com.sollevel.conn.states.LoginFailedState;
import com.sollevel.conn.states.LoginSuccessState;
import com.sollevel.conn.states.LogoutDoneState;
import com.sollevel.conn.states.MdsConnectedState;
import com.sollevel.conn.states.MdsDisconnectedState;
import com.sollevel.conn.states.NetworkRequestBlockedState;
import com.sollevel.conn.states.PreAmIonState;
import com.sollevel.conn.states.PreAuthState;
import com.sollevel.conn.states.QoECheckState;
import com.sollevel.conn.states.ServiceWaitState;
import com.sollevel.conn.states.TestAmIOnState;
import com.sollevel.conn.states.ThemisProbingState;
import com.sollevel.conn.states.WaitForThemisStatusState;
import com.sollevel.conn.states.WalledGardenState;
import com.sollevel.conn.states.WifiConnectedState;
import com.sollevel.conn.states.WifiDisconnectedState;
import com.sollevel.conn.states.WifiDisconnectingState;
import com.sollevel.conn.states.WifiTransportRequestState;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.LazySsidManager;
import com.sollevel.conn.util.NetLocationHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.DhcpInfo2;
import com.sollevel.conn.wlan.WifiConnectionInfo;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConnectionHistoryRecorder;
import com.sollevel.config.DsPrefs;
import com.sollevel.config.NetworkListStore;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.WifiNetworkList;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.inflight.InflightUrlType;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMIgnoreConnectEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.network.NetworkService;
import com.sollevel.oaa.OpenAccessAuthenticator;
import com.sollevel.oaa.storage.OAAPrefs;
import com.sollevel.oaa.storage.SessionJsonParser;
import com.sollevel.oaa.storage.SessionUtils;
import com.sollevel.osplugin.OsUtil;
import com.sollevel.policy.AutoRedirectPolicy;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.policy.SessionLimitController;
import com.sollevel.policy.TimeoutPolicy;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.listener.EventRegistry;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.statemachine.GisExitState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineData;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.usage.UsageHelper;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.DateUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.DozeUtil;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main responsibility of Connection manager is to manage the various transitions
 * and actions that need to be performed on WIFI and MOBILE connections.
 * <p>
 * Connection Manager listens to link events coming from the WiFi state machine
 * and transitions to the next state accordingly.
 */
public class ConnectionManager extends StateMachine
		implements WifiStateMachine.WifiNotificationListener, EventRegistry.ProvisionCallback {


	/**
	 * Used as the log tag and also passed as both name arguments to the StateMachine constructor.
	 */
	private static final String TAG = "OM.ConnectionManagerSM";

	/**
	 * Static, so it outlives any one connection; getInstance sets it to an empty WifiNetwork right
	 * after construction, which keeps toString from dereferencing null before any connect request
	 * arrives.
	 */
	private static WifiNetwork connectingNetwork;
	/**
	 * Singleton instance which can be retrieved via static method getInstance
	 */
	private static ConnectionManager instance = null;
	// guards the Wifi POI reset timer
	private static final Object timerLock = new Object();

	/**
	 * Each state object below is built once in createStates; queries such as isWifiConnected and
	 * getConnectMode compare getCurrentState() against them by identity, so replacing an instance
	 * would break those checks.
	 */
	private LinkLocalState linkLocalState;
	private WifiDisconnectingState disconnectingState;
	private WifiDisconnectedState wifiDisconnectedState;
	private MdsDisconnectedState mdsDisconnectedState;

	private FinalState finalState;

	private PreAmIonState preAmIonState;
	private HumanVerifyState captchaState;

	private ServiceWaitState serviceWaitState;

	private NetworkRequestBlockedState suspendedState;
	/**
	 * Created in initialize with this manager as its notification listener; its own initialize
	 * call only happens on the first successful provisioning in onProvisionCallback.
	 */
	private WifiStateMachine wifiSM; // handle to the wifi interface
	/**
	 * Replaced on every pre-connect request (handler message 5) with one built from the network's
	 * SMC credential when present, so getCredentials always reads the provider of the most recent
	 * request.
	 */
	private CredentialsProvider credentialProvider;
	/**
	 * Bound to the state machine's looper, so link events, connect and proceed requests and auth
	 * notifications all run on that one thread in the order they were sent.
	 */
	private MessageHandler handler;

	private EventRegistry eventRegistrar;
	private SessionIdManager sessionIdManager;
	/**
	 * Captured once in initialize and changed only by incrementBaseSessionId; incrementSessionId
	 * and updateSessionId refresh the current id without touching this value.
	 */
	private String baseSessionId;

	/**
	 * Created only in onProvisionCallback when not suspended; onSuspendState unregisters it and
	 * sets it back to null so a later provisioning recreates it.
	 */
	private NetLocationHelper eventRegistry;

	/**
	 * Same lifecycle as eventRegistry: built on provisioning when not suspended, released and
	 * nulled on suspend.
	 */
	private LazySsidManager receiverRegistry;

	/**
	 * Optional; when unset, both QoE checks return QoEResult.NONE and getSpeedTestMode returns
	 * NONE.
	 */
	private QoEHandler qoeHandler;

	private ConnectionSwitchHandler connectionSwitchHandler;

	// Inflight Auth Service config data
	private AuthServiceConfig authService;

	/**
	 * Cleared when a link starts connecting, when an inherited connection is detected and on a
	 * Wi-Fi DisconnectDoneEvent; refilled only by LocationListener2 from a later OMLocationEvent.
	 */
	private Location location;
	private Timer timer;
	/**
	 * Replaced together with timer under timerLock; a task that has run reports inactive, which
	 * lets startPoiResetTimer schedule a fresh one.
	 */
	private PoiResetTask poiResetTask;

	private GisExitState anyState;
	private IdleState idleState;
	private ConnectingState connectingState;
	private FailedState failedState;
	private IPAcquiredState ipAcquiredState;
	// set when a Wifi POI should be created for the current connection
	private boolean createPoi;
	private WifiTransportRequestState transportRequestState;
	private TestAmIOnState testAmIOnState;
	private AmIOnFailedState amIOnFailedState;
	private PreAuthState preAuthState;
	private WaitForThemisStatusState waitForThemisState;
	private ThemisProbingState themisProbingState;
	private LoggingInState loggingInState;
	private LoginSuccessState loginSuccessState;
	private WalledGardenState walledGardenState;
	private QoECheckState qoeCheckState;
	private WifiConnectedState wifiConnectedState;
	private LoggingOutState loggingOutState;
	private LogoutDoneState logoutDoneState;
	private LoginFailedState loginFailedState;
	private MdsConnectedState mdsConnectedState;

	// true while the service is suspended
	private boolean suspended = false;

	// set while a pre-connect request is pending
	private boolean preConnectPhase = false;

	/** this is when the wifi transport connected */
	private Date wifiConnectedTime = new Date();
	// start time of when wifi transport connecting
	private Date connectStartTime = new Date();

	/**
	 * Holds at most one queued request; each addPendingConnection overwrites the previous one, and
	 * initiatePendingConnection consumes and clears it.
	 */
	private PendingConnectionRequest pendingConnection = null;

	/**
	 * Becomes true on the first successful provisioning; onResumeState resets it so the next
	 * provisioning runs wifiSM.initialize again.
	 */
	private boolean initialized = false;

	/**
	 * Refreshed from ConfigManager on each successful provisioning, together with the ISEEL values
	 * and profile id, and copied into every LoginEvent by onLogin.
	 */
	private ArrayList<AmIOnEntry> amIOnList = new ArrayList<AmIOnEntry>();

	/**
	 * Read by updateScanLock after each provisioning to decide whether the Wi-Fi scan lock is
	 * held.
	 */
	private boolean forceAutoConnectDir = false;

	private String iseelPublicKey = "";
	private String iseelKeyVersion = "";
	private String iseelAlgorithm = "";
	private String profileId = "";

	/**
	 * The raw mode of the current connection; getConnectMode reports UNINITIALIZED in idleState
	 * and THEMIS_PROBE while probing, whatever this field holds.
	 */
	private ConnectionSource connectMode = ConnectionSource.UNINITIALIZED;

	private CaptchaNotification captchaNotification = null;
	/**
	 * Set when an automatic connection drops with a strong signal; onIPAcquired reads it once and
	 * clears it, and PoiResetTask clears it after 60 seconds if no IP is acquired first.
	 */
	private PoiMark poiMark = null;

	/**
	 * Supplies the active GroupAccumulator that status broadcasts and most posted events carry for
	 * connection logging.
	 */
	private ConnectionAccumulatorHelper accumulatorManager;

	/**
	 * All listeners are built here and subscribed in initialize; the ignore, login and
	 * authenticator listeners are subscribed only when not suspended and are toggled by
	 * onSuspendState and onResumeState.
	 */
	private AppVisibilityListener appVisibilityListener;
	private ProceedConnectListener proceedConnectListener;
	private IgnoreConnectListener ignoreConnectListener;
	private AuthenticatorListener authenticatorListener;
	private ConnectivityListener connectivityListener;
	private LocationListener2 locationListener;
	private LoginListener loginListener;

	/**
	 * Private so that getInstance is the only way in; the suspended flag must be set here because
	 * initialize, which getInstance calls next, reads it to choose its subscriptions.
	 */
	private ConnectionManager(Context context) {
		super(context, TAG, TAG);
		accumulatorManager = ConnectionAccumulatorHelper.getInstance(context);
		appVisibilityListener = new AppVisibilityListener();
		proceedConnectListener = new ProceedConnectListener();
		ignoreConnectListener = new IgnoreConnectListener();
		authenticatorListener = new AuthenticatorListener();
		connectivityListener = new ConnectivityListener();
		locationListener = new LocationListener2();
		loginListener = new LoginListener();
		if (ApplicationPrefs.getInstance(context).getAppActivatedState() == 3) {
			suspended = true;
		}
		OmLogger.i(TAG, new Object[]{String.format("constructor %d", Integer.valueOf(hashCode()))});
	}

	/**
	 * Fetches the stored record of the requested network and copies the scan details of the request onto it.
	 */
	private WifiNetwork getStoredNetwork(WifiNetwork requested) {
		// Starts from the stored record for this SSID and security and overlays only the scan
		// details the request actually carries, so a sparse request cannot blank out stored
		// values.
		WifiNetwork network = NetworkService.getInstance(context).getNetwork(requested.ssid, requested.security);
		OmLogger.i(TAG, new Object[]{String.format("Request network = %s, Fetched network = %s",
				requested.getLogString(), network.getLogString())});
		// The BSSID is copied only when it is non-empty and differs from the literal compared
		// here, so the stored BSSID survives a request that lacks one.
		if (requested.bssid != null && requested.bssid.length() > 0 && !requested.bssid.equals("00:00:00:00:00:00")) {
			network.setBssid(requested.bssid);
		}
		// Any signal level above -99 is copied: -70 overwrites the stored level, while -99 or -100
		// leaves it unchanged.
		if (requested.signalLevel > -99) {
			network.setSignal(requested.signalLevel);
		}
		ArrayList<WifiNetwork.AccessPoint> hopOnAccessPointList = requested.getHopOnAccessPointList();
		// A non-empty hop-on list replaces the stored list entirely rather than merging; an empty
		// list keeps what is stored.
		if (!hopOnAccessPointList.isEmpty()) {
			network.clearHopOnAccessPoints();
			for (WifiNetwork.AccessPoint accessPoint : hopOnAccessPointList) {
				network.addHopOnAccessPoint(accessPoint);
			}
		}
		// Capabilities fill in only missing stored values; stored capabilities are never
		// overwritten by the request.
		if (StringUtil2.isNullOrEmpty(network.capabilities)) {
			network.setCapabilities(requested.getCapabilities());
		}
		return network;
	}

	/**
	 * Sends the record through EventCenter; the recording itself happens in whoever subscribes to
	 * OMRecordConnectionEvent.
	 */
	private void recordConnection(WifiNetwork network, SwitchMode action, Object extra) {
		OMRecordConnectionEvent event = new OMRecordConnectionEvent(network, action, extra);
		EventCenter.getInstance().broadcast(event);
	}

	/**
	 * Chooses between a portal logout and a plain disconnect by access type; for the first group
	 * it only posts LogoutEvent, which the transition table moves from wifiConnectedState to
	 * loggingOutState, and the disconnect follows through LogoutCompleteEvent and
	 * WifiDisconnectingEvent.
	 */
	private void logout(WifiNetwork network, boolean disableNetwork) {
		AuthMethod accessType = network.getAccessType();
		switch (accessType) {
			case GIS:
			case GC:
			case CG:
			case FLT2:
			case DS: {
				LogoutEvent event = new LogoutEvent(accessType, getConnectMode(), network);
				event.setAccumulator(ConnectionAccumulatorHelper.getInstance(context).getActiveAccumulator());
				super.postEvent(event);
				OmLogger.i(TAG, new Object[]{"posted LogOutEvent to start logout session"});
				break;
			}
			// 802.1X networks need no portal logout; only those for which
			// isIpassIdentifiedNetwork() is true are disconnected here, and any other 802.1X
			// network is left untouched.
			case X8021:
				if (network.isIpassIdentifiedNetwork()) {
					OmLogger.i(TAG, new Object[]{"logout not required, initiating WiFi disconnect"});
					disconnect(network, disableNetwork);
				}
				break;
			default:
				// For all remaining access types a disconnect is issued only when the
				// configuration may be removed or the caller asked to disable the network;
				// otherwise the method does nothing.
				if (!removeNetworkConfigAllowed(network) && !disableNetwork) {
					break;
				}
				OmLogger.i(TAG, new Object[]{"logout not required, initiating WiFi disconnect"});
				disconnect(network, disableNetwork);
				break;
		}
	}

	/**
	 * Runs on the handler thread for message 6 and decides, from the current state, whether to
	 * start the requested connection at once or park it in pendingConnection.
	 */
	private void proceedConnect(ConnectionSource mode, WifiNetwork network) {
		synchronized (this) {
			if (!isWifiConnected() && !isWifiRequiresLogin() && !isAmIOnFailed() && !isLoginFailedState()) {
				// A running Themis probe is stopped: its network config is removed or disabled,
				// the request is queued, and AbortThemisProbeEvent is posted after 1000 ms, which
				// moves themisProbingState back to idleState.
				if (getCurrentState() == themisProbingState) {
					themisProbingState.shouldDisconnect(false);
					if (themisProbingState.getProbingNetwork() != null) {
						wifiSM.removeNetworkConfigOrDisable(themisProbingState.getProbingNetwork());
					}
					addPendingConnection(mode, network, false);
					themisProbingState.setAbortingThemisProbe();
					super.postEvent(new AbortThemisProbeEvent(), 1000L);
				} else if (isWifiConnecting()) {
					addPendingConnection(mode, network, isUserRequestOverActive(network, mode));
					connectionAttemptRejected();
				} else if (isWifiDisconnecting()) {
					addPendingConnection(mode, network, isUserRequestOverActive(network, mode));
				} else {
					OmLogger.i(TAG, new Object[]{"preconnect Success, initiating connection to network:", network.ssid});
					// Nothing is active, so any older queued request is dropped in favour of this
					// one.
					pendingConnection = null;
					connectingNetwork = network;
					startConnection(network, mode);
				}
			} else {
				// An established, walled-garden, AmIOn-failed or login-failed connection exists:
				// the request is queued with the geofence flag from isUserRequestOverActive, and
				// the current network is dropped with SwitchMode.DEMOTE.
				addPendingConnection(mode, network, isUserRequestOverActive(network, mode));
				switchNetwork(SwitchMode.DEMOTE);
			}
		}
	}

	/**
	 * The geofence flag is later copied into createPoi by initiatePendingConnection.
	 */
	private void addPendingConnection(ConnectionSource mode, WifiNetwork network, boolean createGeofence) {
		OmLogger.i(TAG, new Object[]{"Active connection exists, Adding ", network.ssid, " to the pending queue"});
		pendingConnection = new PendingConnectionRequest(network, mode, createGeofence);
	}

	/**
	 * Bundles the status with the mode, active accumulator and both session ids, and delivers it
	 * on the main thread so UI subscribers can act on it directly.
	 */
	private void broadcastConnectionStatus(ConnectionStatus status, ConnectionRecord network, int statusCode, Object extra) {
		OMConnectionEvent event = new OMConnectionEvent(status, network, getConnectMode(), statusCode,
				accumulatorManager.getActiveAccumulator(), getCurrentSessionId(), getBaseSessionId(), extra);
		EventCenter.getInstance().broadcastOnMainThread(event);
	}

	/**
	 * Shorthand that reports status code 0.
	 */
	private void broadcastConnectionStatus(ConnectionStatus status, ConnectionRecord network, Object extra) {
		broadcastConnectionStatus(status, network, 0, extra);
	}

	/**
	 * Always tags the event with THEMIS_PROBE as its source, whatever connectMode holds.
	 */
	private void broadcastThemisProbeStatus(ConnectionStatus status, WifiNetwork network) {
		ThemisProbeEvent event = new ThemisProbeEvent(status, network, ConnectionSource.THEMIS_PROBE);
		EventCenter.getInstance().broadcast(event);
	}

	/**
	 * Acts only when the event carries a network and the machine is in wifiConnectedState; it then
	 * sends an empty message with what=2 to the handler.
	 */
	private void onLoginEvent(OMLoginEvent event) {
		WifiNetwork wifiNetwork = event.getWifiNetwork();
		com.sollevel.statemachine.State currentState = getCurrentState();
		if (wifiNetwork != null && currentState == wifiConnectedState) {
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Posting first and then calling registerDS means a DS registration attempt follows every
	 * mobile connect notice while the stored registration is missing or invalid.
	 */
	private void onMdsConnected(String networkType) {
		super.postEvent(new MdsConnectedEvent(getConnectMode(), new MdsNetworkInfo(context, networkType)));
		registerDS();
	}

	private void setPreConnectPhase(boolean preConnectPhase) {
		this.preConnectPhase = preConnectPhase;
	}

	/**
	 * A WALLED_GARDEN result counts as a captive portal outright; any other result counts only on
	 * API 23 or later when the OS reports the captive-portal capability, so on API 22 a
	 * non-walled-garden result is always false.
	 */
	private boolean isBehindCaptivePortal(AmIOnTester.AmIOnState result) {
		boolean behindPortal = true;
		if (result != AmIOnTester.AmIOnState.WALLED_GARDEN) {
			NetworkCapabilities networkCapabilities = NetworkTransportHelper.getInstance(context).getNetworkCapabilities();
			// 17 = NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL
			if (Build.VERSION.SDK_INT < 23 || networkCapabilities == null || !networkCapabilities.hasCapability(17)) {
				behindPortal = false;
			}
		}
		return behindPortal;
	}

	/**
	 * Reports the cancellation and returns handled unless the machine is idle. Example: a network
	 * in WIFI_KEY_REQUIRED broadcasts CONNECTION_CANCELLED with code 0, then DISCONNECTED, then
	 * rechecks mobile data; any other network first records status 0 and code 23003 with end times
	 * in the accumulator and broadcasts CONNECTION_CANCELLED with 23003.
	 */
	private boolean onCancelConnection(CancelConnectionEvent event) {
		int statusCode = 0;
		boolean handled = super.getCurrentState() != idleState;
		WifiNetwork network = (WifiNetwork) ((NetworkPayload) event.getPayload()).getNetwork();
		// Read before the status is overwritten with CONNECTION_CANCELLED, since after that the
		// key-required case could no longer be recognised.
		boolean keyRequired = network.getConnectionStatus() == ConnectionStatus.WIFI_KEY_REQUIRED;
		GroupAccumulator activeAccumulator = accumulatorManager.getActiveAccumulator();
		if (network.getConnectionStatus() != ConnectionStatus.WIFI_KEY_REQUIRED) {
			activeAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", "0"));
			activeAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(23003)));
			activeAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", DateUtil.getCurrentTime()));
			activeAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis",
					Long.toString(System.currentTimeMillis())));
			statusCode = 23003;
		}
		network.setConnectionStatus(ConnectionStatus.CONNECTION_CANCELLED);
		broadcastConnectionStatus(ConnectionStatus.CONNECTION_CANCELLED, network, Integer.valueOf(statusCode));
		if (keyRequired) {
			network.setConnectionStatus(ConnectionStatus.DISCONNECTED);
			broadcastConnectionStatus(ConnectionStatus.DISCONNECTED, network, null);
			checkAndNotifyMDSConnection();
		}
		return handled;
	}

	/**
	 * Adopts the payload's network and mode as the connection in progress and marks it CONNECTING;
	 * any other payload type is logged and left unhandled.
	 */
	private boolean onConnectRequest(ConnectRequestEvent event) {
		boolean handled = false;
		if (event.getPayload() instanceof ConnectRequestPayload) {
			ConnectRequestPayload payload = (ConnectRequestPayload) event.getPayload();
			connectingNetwork = (WifiNetwork) payload.getNetwork();
			connectingNetwork.setConnectionStatus(ConnectionStatus.CONNECTING);
			connectMode = payload.getConnectionMode();
			handled = true;
		} else {
			OmLogger.e(TAG, "invalid event instance");
		}
		return handled;
	}

	/**
	 * Link, login-result and pre-auth failure payloads are handled; any other payload type returns
	 * false.
	 */
	private boolean onConnectionFailed(ConnectionFailedEvent event) {
		FailurePayload payload = (FailurePayload) event.getPayload();
		boolean handled;
		if (payload instanceof LinkFailurePayload) {
			handled = true;
		} else if (payload instanceof LoginResultPayload) {
			LoginResultPayload loginPayload = (LoginResultPayload) payload;
			WifiNetwork network = (WifiNetwork) loginPayload.getNetwork();
			int loginResult = loginPayload.getLoginResult();
			// Demotes a failed GIS login when either the result is 17105 or 17103 on a
			// user-started connection, or the connection was not started by this client at all;
			// the && binds tighter than ||, which gives this grouping.
			if (loginPayload.getAuthMethod() == AuthMethod.GIS && ((loginResult == 17105 || loginResult == 17103)
					&& loginPayload.getConnectionMode() == ConnectionSource.USER_CONN || !isClientInitiatedConnection())) {
				recordConnection(network, SwitchMode.DEMOTE, null);
			}
			// These two codes are routed to the handler here; onAuthNotification deliberately
			// skips the same codes, so this is the only path on which they reach
			// processAuthNotification.
			if (17100 == loginResult || 17505 == loginResult) {
				Message message = Message.obtain(handler, 7, new GisAuthNotification(loginResult));
				handler.sendMessage(message);
			}
			handled = true;
		} else {
			handled = payload instanceof PreAuthFailurePayload;
		}
		return handled;
	}

	/**
	 * Gives the disconnecting state a timeout of 24 when an open-access session with a recorded
	 * start time is active, otherwise 4, before the request moves the machine into
	 * disconnectingState.
	 */
	private boolean onDisconnectRequest(DisconnectRequestEvent event) {
		String currentSessionId = getCurrentSessionId();
		if (SessionUtils.isOpenAccess(((WifiNetwork) ((NetworkPayload) event.getPayload())
				.getNetwork()).getCurrentAuthRecord()) && SessionJsonParser.getInstance()
				.getStartTime(OAAPrefs.getSessionStartData(context), currentSessionId) != -1L) {
			setStateTimeout(disconnectingState, 24);
		} else {
			setStateTimeout(disconnectingState, 4);
		}
		com.sollevel.statemachine.State currentState = super.getCurrentState();
		// A request arriving in idleState or mdsConnectedState has no Wi-Fi connection to tear
		// down, so it is reported as unhandled.
		return currentState != idleState && currentState != mdsConnectedState;
	}

	/**
	 * Any pending POI reset is cancelled here, so the mark set at the last disconnect is judged
	 * against this connection.
	 */
	private boolean onIPAcquired(IPAcquiredEvent event) {
		WifiNetwork network = (WifiNetwork) ((IPAcquiredPayload) event.getPayload()).getNetwork();
		cancelPoiResetTimer();
		// A POI is planned only for an OS connection to a different SSID than the one that
		// dropped; reconnecting to the same SSID does not qualify, and the mark is cleared in
		// every case.
		if (poiMark != null && poiMark.shouldMarkConnectionForPoi() && !StringUtil2.isNullOrEmpty(poiMark.getSsid())
				&& !poiMark.getSsid().equals(network.getSSID()) && getConnectMode() == ConnectionSource.OS_CONN) {
			OmLogger.i(TAG, new Object[]{"Will create Wifi POI if this connection is successful"});
			createPoi = true;
		}
		poiMark = null;
		OmLogger.i(TAG, new Object[]{"RECEIVED_IP: ", wifiSM.getDhcpInfo(), " SSID: ",
				wifiSM.getConnectionInfo().getSSID(), " AccessType: ", getActiveAccessType()});
		return true;
	}

	private boolean onLinkLocal(LinkLocalEvent event) {
		return true;
	}

	/**
	 * Loads the login request with the AmIOn list, ISEEL key data and the credentials of the
	 * current provider, then adds URLs per auth record; the URL steps depend on authService
	 * captured in onTestAmIOn.
	 */
	private boolean onLogin(LoginEvent event) {
		WifiNetwork network = (WifiNetwork) ((LoginRequestPayload) event.getPayload()).getNetwork();
		event.setAmIOnList(amIOnList);
		event.setISEELPublicKey(iseelPublicKey);
		event.setISEELAlgorithm(iseelAlgorithm);
		event.setISEELKeyVersion(iseelKeyVersion);
		event.setCredentials(getCredentials(network));
		AuthRecordList authRecords = network.getAuthRecords();
		if (authRecords != null) {
			List<AuthRecord> allRecords = authRecords.getAllRecords();
			if (allRecords != null) {
				for (AuthRecord record : allRecords) {
					if (record.getAuthMethod().equals(AuthMethod.FHIS)) {
						// FHIS data is built from the network's own BSSID and SSID and only when
						// the record carries a network record; a later FHIS record overwrites an
						// earlier one.
						if (record.getNwRecord() != null) {
							NetworkId networkId = new NetworkId();
							networkId.setBssid(network.getBSSID());
							networkId.setSsid(network.getSSID());
							event.setFhisData(networkId);
						}
						continue;
					}
					if (record.getAuthMethod().equals(AuthMethod.FLT1)) {
						if (authService != null) {
							event.setInflightAuthUrl(authService.getApi(InflightUrlType.ActivateDevice),
									authService.getApi(InflightUrlType.ActivationState));
						}
						continue;
					}
					if (record.getAuthMethod().equals(AuthMethod.FLT2)) {
						if (authService != null) {
							event.setInflightCaptchaUrl(authService.getApi(InflightUrlType.CaptchaURL),
									authService.getApi(InflightUrlType.ValidateCaptchaURL));
							event.setFlightInfoApi(authService.getApi(InflightUrlType.FlightInformation));
						}
						continue;
					}
					// PRP1 and GC records only add the flight-information API, and only when
					// authService is present; every other method is skipped.
					if (!record.getAuthMethod().equals(AuthMethod.PRP1)
							&& !record.getAuthMethod().equals(AuthMethod.GC) || authService == null) {
						continue;
					}
					event.setFlightInfoApi(authService.getApi(InflightUrlType.FlightInformation));
				}
			}
		}
		return true;
	}

	/**
	 * Attaches the same auth service captured during the AmIOn test so the login-failed handling
	 * can reach its URLs.
	 */
	private boolean onLoginFailed(LoginFailedEvent event) {
		((LoginResultPayload) event.getPayload()).setInflightService(authService);
		return true;
	}

	private boolean onLoginSuccess(LoginSuccessEvent event) {
		((LoginResultPayload) event.getPayload()).getLoginResult();
		return true;
	}

	private boolean onLogoutComplete(LogoutCompleteEvent event) {
		return true;
	}

	private boolean onLogout(LogoutEvent event) {
		return true;
	}

	/**
	 * Replaces the event's accumulator with one opened for an MDS connection request, so mobile
	 * connections are logged separately from the Wi-Fi accumulator.
	 */
	private boolean onMdsConnectedEvent(MdsConnectedEvent event) {
		OmLogger.i(TAG, new Object[]{"MDS connected"});
		event.setAccumulator(accumulatorManager.getAccumulator(
				ConnectionAccumulatorHelper.ConnectionTrigger.MDS_CONNECTION_REQUEST));
		return true;
	}

	/**
	 * Adds the SSID's auth services from policy when the payload is an AmIOnPayload, and always
	 * attaches the configured AmIOn list.
	 */
	private boolean onPreAmIon(PreAmIonEvent event) {
		StateMachineData payload = event.getPayload();
		if (payload != null && payload instanceof AmIOnPayload) {
			AmIOnPayload amIOnPayload = (AmIOnPayload) payload;
			WifiNetwork network = (WifiNetwork) amIOnPayload.getNetwork();
			amIOnPayload.setAuthServices(CMPolicyManager.getInstance().getAuthServices(network.getSSID()));
		}
		event.setAmIOnConfig(ConfigManager.getInstance(context).getAmIOnList());
		return true;
	}

	/**
	 * Credentials come from the provider set by the last pre-connect request, picked for 802.1X or
	 * not by the network's access type.
	 */
	private boolean onPreAuth(PreAuthEvent event) {
		event.setCredentials(getCredentials((WifiNetwork) ((PreAuthPayload) event.getPayload()).getNetwork()));
		return true;
	}

	private boolean onQoECheck(QoECheckEvent event) {
		return true;
	}

	/**
	 * The payload's retry interval becomes the service-wait timeout, so serviceWaitState waits
	 * that long before its timeout fires.
	 */
	private boolean onServiceWait(ServiceWaitEvent event) {
		AmIOnPayload payload = (AmIOnPayload) event.getPayload();
		setStateTimeout(serviceWaitState, payload.getRetryInterval());
		return true;
	}

	/**
	 * Copies the auto-redirect flag, the AmIOn timeout and the non-portal vicinity from policy
	 * onto the event; these are looked up by the network's SSID.
	 */
	private boolean onTestAmIOn(TestAmIOnEvent event) {
		boolean handled = false;
		synchronized (this) {
			wifiConnectedTime = new Date();
			if (event.getPayload() instanceof TestAmIOnPayload) {
				TestAmIOnPayload payload = (TestAmIOnPayload) event.getPayload();
				WifiNetwork network = (WifiNetwork) payload.getNetwork();
				authService = payload.getAuthService();
				event.setAutoRedirectEnabled(CMPolicyManager.getInstance()
						.isAutoRedirectEnabled(network.ssid, AutoRedirectPolicy.RedirectType.AM_I_ON));
				event.setTimeoutPolicy(CMPolicyManager.getInstance().getTimeout(network.ssid, TimeoutPolicy.TimeoutType.AM_I_ON));
				event.setNonPortalVicinity(CMPolicyManager.getInstance().getNonPortalCurationVicinity());
				handled = true;
			} else {
				OmLogger.e(TAG, "invalid event instance");
			}
			return handled;
		}
	}

	/**
	 * Both payload types get the configured AmIOn entries; the accumulator records status 0 with
	 * code 19113 for the walled-garden outcome.
	 */
	private boolean onWalledGarden(WalledGardenEvent event) {
		if (event.getPayload() instanceof WalledGardenPayload) {
			((WalledGardenPayload) event.getPayload()).setAmIOnEntries(ConfigManager.getInstance(context).getAmIOnList());
		} else if (event.getPayload() instanceof AmIOnPayload) {
			((AmIOnPayload) event.getPayload()).setAmIOnEntries(ConfigManager.getInstance(context).getAmIOnList());
		}
		accumulatorManager.getActiveAccumulator().addLeafAccumulator(new LeafAccumulator("connectionStatus", "0"));
		accumulatorManager.getActiveAccumulator().addLeafAccumulator(
				new LeafAccumulator("connectionStatusCode", String.valueOf(19113)));
		OmLogger.i(TAG, new Object[]{"current network in associated, posssibly no internet"});
		return true;
	}

	/**
	 * A Wi-Fi connection is one of the triggers for DS registration, which registerDS attempts
	 * only while the stored registration is missing or invalid.
	 */
	private boolean onWifiConnected(WifiConnectedEvent event) {
		OmLogger.i(TAG, new Object[]{"onWifiConnected , calling DSRegister"});
		registerDS();
		return true;
	}

	/**
	 * Handled only when the payload is a NetworkPayload; the POI flag and disconnect end time are
	 * updated either way.
	 */
	private boolean onWifiDisconnected(WifiDisconnectedEvent event) {
		boolean handled = event.getPayload() instanceof NetworkPayload;
		createPoi = false;
		accumulatorManager.setDisconnectEndTime();
		return handled;
	}

	/**
	 * Picks the same 24-or-4 timeout as onDisconnectRequest, then reports unhandled when the Wi-Fi
	 * state machine has nothing connected or connecting.
	 */
	private boolean onWifiDisconnecting(WifiDisconnectingEvent event) {
		String currentSessionId = getCurrentSessionId();
		if (SessionUtils.isOpenAccess(((WifiNetwork) ((NetworkPayload) event.getPayload())
				.getNetwork()).getCurrentAuthRecord()) && SessionJsonParser.getInstance()
				.getStartTime(OAAPrefs.getSessionStartData(context), currentSessionId) != -1L) {
			setStateTimeout(disconnectingState, 24);
		} else {
			setStateTimeout(disconnectingState, 4);
		}
		boolean handled;
		if (!wifiSM.isConnectedOrConnecting()) {
			OmLogger.i(TAG, new Object[]{"no active connection found to disconnect"});
			handled = false;
		} else {
			handled = true;
		}
		return handled;
	}

	private boolean onWifiTransportRequest(WifiTransportRequestEvent event) {
		OmLogger.i(TAG, new Object[]{"onWifiTransportRequestEvent"});
		return true;
	}

	/**
	 * True if a user connection request arrives while an automatic or iPass-identified OS connection is active.
	 */
	private boolean isUserRequestOverActive(WifiNetwork network, ConnectionSource mode) {
		WifiNetwork activeNetwork = getActiveNetwork();
		return isWifiActive() && (getConnectMode() == ConnectionSource.AUTO_CONN ? mode == ConnectionSource.USER_CONN
				: getConnectMode() == ConnectionSource.OS_CONN && activeNetwork != null
				&& activeNetwork.isIpassIdentifiedNetwork() && mode == ConnectionSource.USER_CONN);
	}

	/**
	 * The start time is reset even when the payload is invalid.
	 */
	private boolean onLinkConnecting(LinkConnectingEvent event) {
		connectStartTime = new Date();
		boolean handled;
		if (event.getPayload() instanceof WifiLinkPayload) {
			// The old location is dropped and a fresh one requested, so the fix stored for this
			// connection is taken after the link began.
			location = null;
			EventCenter.getInstance().broadcast(new OMLocationRequestEvent(0, 0, true));
			WifiNetwork wifiNetwork = ((WifiLinkPayload) event.getPayload()).getWifiNetwork();
			wifiNetwork.setBlackListedInPreAuth(false);
			if (wifiNetwork.ssidDefined()) {
				// A link event without a defined SSID keeps the previous connecting network rather
				// than replacing it with an empty one.
				connectingNetwork = wifiNetwork;
			}
			handled = true;
		} else {
			OmLogger.e(TAG, "invalid event instance");
			handled = false;
		}
		return handled;
	}

	/**
	 * Always forwards a WifiDisconnectedEvent, which the transition table accepts from any state,
	 * after two automatic-connection checks.
	 */
	private boolean onLinkDisconnected(WifiLinkEvent event) {
		WifiNetwork wifiNetwork = ((WifiLinkPayload) event.getPayload()).getWifiNetwork();
		// A network that supports authentication and drops in AUTO_CONN before reaching
		// wifiConnectedState has its profile deleted, so it is not retried with the same
		// configuration.
		if (wifiNetwork.supportsAuthentication() && !isWifiConnected() && getConnectMode() == ConnectionSource.AUTO_CONN) {
			OmLogger.i(TAG, new Object[]{"LinkDisconnectedEvent occurred before successful connection, removing the profile for network ",
					wifiNetwork.getSSID()});
			delete(wifiNetwork, false);
		}
		// A connected automatic session on such a network that drops with a signal above the
		// resource threshold marks the next connection for a Wi-Fi POI and starts the 60 second
		// reset timer.
		if (isWifiConnected() && getConnectMode() == ConnectionSource.AUTO_CONN && wifiNetwork.isIpassIdentifiedNetwork()
				&& wifiNetwork.getSignalLevel()
				> context.getResources().getInteger(R.integer.inherited_geofence_signal_level)) {
			OmLogger.i(TAG, new Object[]{"Marking next connection for Wifi POI."});
			poiMark = new PoiMark(true, wifiNetwork.getSSID());
			startPoiResetTimer();
		}
		WifiDisconnectedEvent disconnectedEvent = new WifiDisconnectedEvent(wifiNetwork, getConnectMode());
		disconnectedEvent.setAccumulator(accumulatorManager.getActiveAccumulator());
		super.postEvent(disconnectedEvent);
		return true;
	}

	/**
	 * Reruns the AmIOn stage on the current network with a fresh session id and accumulator, by
	 * posting PreAmIonEvent; returns false when there is no active network, except at log level 2
	 * where that case throws.
	 */
	private boolean doRetryConnection(ConnectionSource mode) {
		boolean retried = false;
		OmLogger.i(TAG, new Object[]{"retry connection, mode=", mode});
		WifiNetwork activeNetwork = getActiveNetwork();
		if (activeNetwork == null) {
			if (OmLogger.getLogLevel() == 2) {
				throw new NullPointerException("Cannot retry connection as Active network is null");
			}
		} else {
			ConnectionLog.incrementCounter();
			broadcastConnectionStatus(ConnectionStatus.RE_LOGIN, activeNetwork, Integer.valueOf(100));
			// The old authentication accumulator is removed and the auth-record iteration reset,
			// so the retry logs and tries auth methods from the start.
			accumulatorManager.getActiveAccumulator().removeAccumulator("Authentication");
			GroupAccumulator accumulator = accumulatorManager.getAccumulator(
					ConnectionAccumulatorHelper.ConnectionTrigger.AMION_RETRY);
			activeNetwork.resetAuthRecordIteration();
			incrementSessionId(activeNetwork.getCurrentAuthRecord());
			ConnectionAccumulatorHelper.getInstance(context)
					.setConnectionInfo(activeNetwork, mode, context, accumulator, getCurrentSessionId());
			// OS and uninitialised connections also get the new session id written into the
			// connectionFlow accumulator.
			if (mode == ConnectionSource.OS_CONN || mode == ConnectionSource.UNINITIALIZED) {
				GroupAccumulator flowAccumulator = accumulator.getAccumulator("connectionFlow");
				ConnectionAccumulatorHelper.getInstance(context)
						.addSessionId(accumulator, flowAccumulator, getCurrentSessionId());
			}
			PreAmIonEvent event = new PreAmIonEvent(mode, activeNetwork, true);
			event.setAccumulator(accumulator);
			super.postEvent(event);
			retried = true;
		}
		return retried;
	}

	/**
	 * Only CONNECTED and ONLINE count as connected; every other state, including null, is false.
	 */
	private boolean isConnectedState(ConnectionState state) {
		boolean connected = false;
		if (state == ConnectionState.CONNECTED || state == ConnectionState.ONLINE) {
			OmLogger.d(TAG, new Object[]{"connected"});
			connected = true;
		}
		return connected;
	}

	private boolean isProvisionSuccessful(ProvisionManager.ProvisionState operationState,
			ProvisionManager.ProvisionResult result) {
		return operationState == ProvisionManager.ProvisionState.PROVISION_COMPLETED
				&& result == ProvisionManager.ProvisionResult.SUCCESS;
	}

	/**
	 * Stops before connecting when the network needs a PSK the Wi-Fi layer does not hold,
	 * broadcasting WIFI_KEY_REQUIRED and leaving the pre-connect phase as it was.
	 */
	private void startConnection(WifiNetwork network, ConnectionSource mode) {
		connectingNetwork = network;
		ConnectionLog.incrementCounter();
		if (network.requiresPsk() && !wifiSM.isPskAvailable(network)) {
			connectingNetwork.setConnectionStatus(ConnectionStatus.WIFI_KEY_REQUIRED);
			broadcastConnectionStatus(ConnectionStatus.WIFI_KEY_REQUIRED, network, null);
		} else {
			// Any session-limit alert is cancelled, and the network is assessed before credentials
			// are fetched so its directory and Themis data are current.
			SessionLimitController.getInstance(context).cancelAlert();
			connectStartTime = new Date();
			OmLogger.i(TAG, new Object[]{String.format("Starting connection to %s - %s(%s) as %s", network.getSSID(),
					network.getBSSID(), network.getAccessType(), mode)});
			GroupAccumulator accumulator = new GroupAccumulator("ConnectionInfo");
			accumulator.addLeafAccumulator(new LeafAccumulator("loginStartTimeMillis",
					Long.toString(System.currentTimeMillis())));
			assessNetwork(network);
			Credentials credentials = getCredentials(network);
			ConnectRequestEvent event = new ConnectRequestEvent(mode, network, credentials);
			event.setAccumulator(accumulator);
			super.postEvent(event);
			// The pre-connect phase ends only once ConnectRequestEvent is posted, which moves the
			// machine to connectingState from any state.
			setPreConnectPhase(false);
		}
	}

	/**
	 * Translates a link event from the WiFi state machine into a connection state machine event.
	 */
	private void handleWifiLinkEvent(WifiLinkEvent event) {
		WifiNetwork wifiNetwork = ((WifiLinkPayload) event.getPayload()).getWifiNetwork();
		ConnectionStatus status = ConnectionStatus.DISCONNECTED;
		OmLogger.i(TAG, new Object[]{"received Wifi event: ", event.getName(), " network: ", wifiNetwork.toString()});
		WifiNetwork network;
		// Failure events try fetchNetwork first; every other event, or a failed fetch, falls back
		// to getStoredNetwork with the event's scan details overlaid.
		if (!(event instanceof LinkAssociationFailedEvent) && !(event instanceof LinkIPFailedEvent)
				&& !(event instanceof WifiKeyInvalidEvent)) {
			network = null;
		} else {
			network = NetworkService.getInstance(context).fetchNetwork(wifiNetwork.ssid, wifiNetwork.security);
		}
		if (network == null) {
			network = getStoredNetwork(wifiNetwork);
		}
		GroupAccumulator activeAccumulator = accumulatorManager.getActiveAccumulator();
		ConnectionSource mode = getConnectMode();
		// A link event seen while the mode is UNINITIALIZED is treated as a connection the OS
		// started: it is assessed, tagged OS_CONN and gets the old accumulator serialized before a
		// fresh one replaces it.
		if (activeAccumulator == null || getConnectMode() == ConnectionSource.UNINITIALIZED) {
			if (getConnectMode() == ConnectionSource.UNINITIALIZED) {
				ConnectionLog.incrementCounter();
				assessNetwork(network);
				OmLogger.i(TAG, new Object[]{"Possible inherited connection to: ", network.ssid});
				location = null;
				connectMode = ConnectionSource.OS_CONN;
				AccumulatorManager.getInstance().serializeAccumulator(context, activeAccumulator);
				network.setRoamingAlertShown(false);
			}
			activeAccumulator = new GroupAccumulator("ConnectionInfo");
			activeAccumulator.addLeafAccumulator(new LeafAccumulator("loginStartTimeMillis",
					Long.toString(System.currentTimeMillis())));
			accumulatorManager.setActiveAccumulator(activeAccumulator);
		}
		// Network info is added once per accumulator, and the user-probe flag is copied from the
		// current auth record at the same time.
		if (!activeAccumulator.hasChildAccumulator("NetworkInfo")) {
			OmLogger.i(TAG, new Object[]{"Network Info accumulator not found, creating one.."});
			accumulatorManager.setConnectionInfo(network, connectMode, context, activeAccumulator, getCurrentSessionId());
			if (network.getCurrentAuthRecord() != null) {
				if (network.getCurrentAuthRecord().isThemisUserProbe()) {
					network.setUserProbeEnabled(true);
				} else {
					network.setUserProbeEnabled(false);
				}
			}
		}
		OmLogger.d(TAG, new Object[]{"fetched from NetworkService: ", network.ssid});
		StateMachineEvent nextEvent;
		// Both link-initiated and link-connecting map to LINK_CONNECTING and a
		// LinkConnectingEvent, so the first step of a connection always enters connectingState.
		if (event instanceof LinkInitiatedEvent) {
			status = ConnectionStatus.LINK_CONNECTING;
			nextEvent = new LinkConnectingEvent(network);
		} else if (event instanceof LinkConnectingEvent) {
			status = ConnectionStatus.LINK_CONNECTING;
			nextEvent = new LinkConnectingEvent(network);
		} else if (event instanceof ObtainIPAddrEvent) {
			OmLogger.i(TAG, new Object[]{"Obtaining IP: ", network.ssid});
			status = ConnectionStatus.OBTAINING_IP;
			nextEvent = new ObtainIPAddrEvent(network);
		} else if (event instanceof LinkIPFailedEvent) {
			OmLogger.i(TAG, new Object[]{"IP acquisition failed for network: ", network.ssid});
			status = ConnectionStatus.IP_CONFIG_FAILED;
			nextEvent = new ConnectionFailedEvent(FailureReason.FAILED_TO_OBTAIN_IP, mode, network);
		} else if (event instanceof LinkAssociationFailedEvent) {
			OmLogger.i(TAG, new Object[]{"Association failed: ", network.ssid});
			status = ConnectionStatus.ASSOCIATION_FAILED;
			nextEvent = new ConnectionFailedEvent(FailureReason.ASSOCIATION_FAILED, mode, network);
		} else if (event instanceof LinkConnectedEvent) {
			status = ConnectionStatus.LINK_CONNECTED;
			String ipAddress = wifiSM.getIpAddress();
			DhcpInfo2 dhcpInfo = wifiSM.getDhcpInfo();
			if (dhcpInfo != null) {
				nextEvent = new IPAcquiredEvent(mode, network, ipAddress, dhcpInfo);
			} else {
				nextEvent = new ConnectionFailedEvent(FailureReason.FAILED_TO_OBTAIN_IP, mode, network);
			}
		} else if (event instanceof WifiKeyRequiredEvent) {
			status = ConnectionStatus.WIFI_KEY_REQUIRED;
			nextEvent = null;
		} else if (event instanceof WifiKeyInvalidEvent) {
			OmLogger.i(TAG, new Object[]{"Association failed (******): ", network.ssid});
			status = ConnectionStatus.WIFI_KEY_INVALID;
			nextEvent = new ConnectionFailedEvent(FailureReason.WIFI_KEY_INVALID, mode, network);
		} else if (event instanceof LinkAuthenticatingEvent) {
			nextEvent = null;
		} else if (event instanceof LinkAuthenticationFailed) {
			// EAP failures record whether the network held its own SMC credential and whether
			// credentials were auto-assigned, for the failure handling downstream.
			status = ConnectionStatus.LOGIN_FAILED;
			boolean hasCredential = network.getSMCCredential() != null;
			boolean autoAssignedCredentials = UserPreferences.getInstance(context).isAutoAssignedCredentials();
			nextEvent = new ConnectionFailedEvent(FailureReason.EAP_AUTHENTICATION_FAILURE, mode, network, hasCredential,
					autoAssignedCredentials);
		} else if (event instanceof LinkDisconnectingEvent) {
			OmLogger.i(TAG, new Object[]{"disassociating: ", network.ssid});
			status = ConnectionStatus.DISCONNECTING;
			nextEvent = new LinkDisconnectingEvent(network);
		} else if (event instanceof LinkDisconnectedEvent) {
			// During a Themis probe that may process the disconnect, the status becomes
			// THEMIS_CONTINUE_PROBING; otherwise it stays DISCONNECTED.
			status = getCurrentState() == themisProbingState && themisProbingState.canProcessDisconnect()
					? ConnectionStatus.THEMIS_CONTINUE_PROBING : status;
			nextEvent = new LinkDisconnectedEvent(network);
		} else {
			nextEvent = null;
		}
		printNetworkProperties(status, network);
		// While probing, only ThemisProbeEvent is broadcast, and a continue-probing disconnect
		// stops here without posting anything.
		if (getCurrentState().getClass().equals(ThemisProbingState.class)) {
			broadcastThemisProbeStatus(status, network);
			if (status == ConnectionStatus.THEMIS_CONTINUE_PROBING) {
				return;
			}
		}
		// Disconnect and failure statuses are not broadcast here; failures reach listeners through
		// the ConnectionFailedEvent handling, and nothing is broadcast during probing.
		if (status != ConnectionStatus.DISCONNECTED && status != ConnectionStatus.IP_CONFIG_FAILED
				&& status != ConnectionStatus.ASSOCIATION_FAILED && status != ConnectionStatus.WIFI_KEY_INVALID
				&& status != ConnectionStatus.LOGIN_FAILED
				&& !getCurrentState().getClass().equals(ThemisProbingState.class)) {
			network.setConnectionStatus(status);
			broadcastConnectionStatus(status, network, null);
		}
		// The follow-up event carries the same accumulator used above, so the whole connection
		// logs into one tree.
		if (nextEvent != null) {
			nextEvent.setAccumulator(activeAccumulator);
			super.postEvent(nextEvent);
		}
	}

	/**
	 * A lost Wi-Fi network only updates traffic statistics; a lost mobile network posts
	 * MdsDisconnectedEvent, building a new MDS record when none is stored.
	 */
	private void onNetworkDisconnected(String networkType) {
		boolean wiFiType = NetworkUtil.isWiFiType(networkType);
		boolean mobileType = NetworkUtil.isMobileType(networkType);
		if (wiFiType) {
			UsageHelper.getInstance(context).updateTrafficStats();
		} else if (mobileType) {
			MdsNetworkInfo mdsNetwork = NetworkService.getInstance(context).getMdsNetwork();
			if (mdsNetwork == null) {
				OmLogger.e(TAG, "MDS network null, creating MDS network");
				mdsNetwork = new MdsNetworkInfo(context, networkType);
			}
			MdsDisconnectedEvent event = new MdsDisconnectedEvent(getConnectMode(), mdsNetwork);
			event.setAccumulator(ConnectionAccumulatorHelper.getInstance(context).getActiveAccumulator());
			super.postEvent(event);
		}
	}

	/**
	 * Posts CancelConnectionEvent for the network in progress, which the transition table moves to
	 * disconnectingState from any state.
	 */
	private void cancelConnectionAttempt(boolean disableNetwork) {
		setPreConnectPhase(false);
		OmLogger.i(TAG, new Object[]{"cancelling connection attempt in progress"});
		CancelConnectionEvent event = new CancelConnectionEvent(getConnectMode(), connectingNetwork);
		event.setDisableNetwork(disableNetwork);
		event.setAccumulator(accumulatorManager.getActiveAccumulator());
		super.postEvent(event);
	}

	/**
	 * Order matters: super.start() must run before the handler is built, because the handler needs
	 * the machine's looper, and suspended must already be set to choose the subscriptions.
	 */
	private void initialize() {
		OmLogger.i(TAG, new Object[]{"initialize: ", super.toString()});
		ConnectionHistoryRecorder.getInstance(context);
		sessionIdManager = new SessionIdManager(context);
		baseSessionId = sessionIdManager.getSessionId();
		wifiSM = new WifiStateMachine(context, this);
		super.start();
		handler = new MessageHandler(getLooper());
		credentialProvider = new CredentialsProvider(context);
		eventRegistrar = new EventRegistry();
		eventRegistrar.register(this);
		EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.subscribe(AppVisibilityEvent.class, appVisibilityListener);
		eventCenter.subscribe(OMConnectivityEvent.class, connectivityListener);
		eventCenter.subscribe(OMLocationEvent.class, locationListener);
		eventCenter.subscribe(OMProceedConnectEvent.class, proceedConnectListener);
		if (!suspended) {
			eventCenter.subscribe(OMIgnoreConnectEvent.class, ignoreConnectListener);
			eventCenter.subscribe(OMLoginEvent.class, loginListener);
			eventCenter.subscribe(OMAuthenticatorEvent.class, authenticatorListener);
		}
	}

	private boolean isNetworkAccessSuspended() {
		return getCurrentState() == suspendedState;
	}

	/**
	 * An invalid stored device id clears both the id and the registered flag, so registerDS tries
	 * again instead of trusting the stale registration.
	 */
	private boolean isDsRegistrationValid() {
		boolean valid = false;
		if (DsPrefs.getInstance(context).isDsRegistered()) {
			if (!DsPrefs.isValidDeviceId(context)) {
				OmLogger.i(TAG, new Object[]{"Invalid DS device id detected"});
				DsPrefs.setPrefDeviceId(context, null);
				DsPrefs.getInstance(context).setDsRegistered(false);
			} else {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * Holds the scan lock exactly while forceAutoConnectDir is true and releases it otherwise.
	 */
	private void updateScanLock() {
		OmLogger.i(TAG, new Object[]{"forced ac Dir?", Boolean.valueOf(forceAutoConnectDir)});
		if (forceAutoConnectDir) {
			wifiSM.acquireLock(WifiStateMachine.WifiLockType.WIFI_SCAN_LOCK);
		} else {
			wifiSM.releaseLock(WifiStateMachine.WifiLockType.WIFI_SCAN_LOCK);
		}
	}

	/** get singleton instance of the connection manager.
	 *
	 * @param context
	 * @return
	 */
	public static synchronized ConnectionManager getInstance(Context context) {
		if (instance == null) {
			OmLogger.i(TAG, new Object[]{"Created a new instance of Connection Manager"});
			instance = new ConnectionManager(context);
			instance.initialize();
			connectingNetwork = new WifiNetwork();
		}
		return instance;
	}

	// the Wifi POI mark is reset after 60 seconds
	private void startPoiResetTimer() {
		if (poiResetTask == null || !poiResetTask.isActive()) {
			cancelPoiResetTimer();
			synchronized (timerLock) {
				timer = new Timer();
				poiResetTask = new PoiResetTask();
				timer.schedule(poiResetTask, 60000L);
			}
		}
	}

	private AuthMethod getActiveAccessType() {
		WifiNetwork activeNetwork = getActiveNetwork();
		return activeNetwork != null ? activeNetwork.getAccessType() : AuthMethod.Unknown;
	}

	/**
	 * Clearing poiResetTask before cancelling lets startPoiResetTimer schedule again right away.
	 */
	void cancelPoiResetTimer() {
		synchronized (timerLock) {
			if (timer != null) {
				poiResetTask = null;
				timer.cancel();
				timer.purge();
				timer = null;
			}
		}
	}

	/**
	 * Skips networks whose Themis status is known; otherwise loads the directory record if
	 * missing, respecting the suspended pref, and pushes cached Themis data into the network
	 * collection.
	 */
	public void assessNetwork(WifiNetwork network) {
		if (!network.isThemisStatusKnown()) {
			OmLogger.i(TAG, new Object[]{"Assessing network ", network.getSSID()});
			if (!network.isDirectoryInformationLoaded()) {
				boolean isSuspended = ApplicationPrefs.getInstance(context).isSuspended();
				network.loadDirectoryRecord(context, isSuspended);
			}
			NetworkService.getInstance(context).updateThemisResponseFromCache(network);
			NetworkService.getInstance(context).getNetworkCollection().updateNetwork(network);
		}
	}

	/**
	 * Broadcasts at most once per createPoi setting, since the flag is cleared after the
	 * broadcast.
	 */
	public void broadcastPoiUpdateEvent(WifiNetwork network) {
		if (createPoi) {
			OmLogger.i(TAG, new Object[]{"Creating geofence for ", network.getSSID()});
			OMPoiUpdateEvent event = new OMPoiUpdateEvent(network);
			EventCenter.getInstance().broadcast(event);
			createPoi = false;
		}
	}

	/**
	 * True when there is an active network that is neither a false positive nor blacklisted in
	 * pre-auth, and the state is AmIOn-failed, suspended with an interactive device, or an
	 * auth-capable network that is walled-garden, associated or login-failed.
	 */
	public boolean canRetryConnection() {
		WifiNetwork activeNetwork = getActiveNetwork();
		return activeNetwork != null && (isAmIOnFailed() || isNetworkAccessSuspended() && DozeUtil.isInteractive(context)
				|| activeNetwork.supportsAuthentication()
				&& (isWifiRequiresLogin() || isAssociated() || isLoginFailedState()))
				&& !activeNetwork.isFalsePostiveNetwork() && !activeNetwork.isBlackListedInPreAuth();
	}

	/**
	 * Asks the OS for the active network and, when it is mobile, raises the MDS connect path and
	 * returns true; no manager, no active network or a non-mobile type returns false.
	 */
	public boolean checkAndNotifyMDSConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
		if (connectivityManager != null) {
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetworkInfo != null) {
				OmLogger.i(TAG, new Object[]{"currently active NetworkInfo from OS:", activeNetworkInfo});
				String networkType = OsUtil.getNetworkType(activeNetworkInfo.getType());
				if (NetworkUtil.isMobileType(networkType)) {
					onMdsConnected(networkType);
					return true;
				}
			}
		}
		return false;
	}

	public QoEResult checkQoEofConnection(LatencyTestStats stats) {
		QoEResult result;
		if (qoeHandler != null) {
			result = qoeHandler.checkQoEofConnection(stats);
		} else {
			OmLogger.i(TAG, new Object[]{"Checking QoE Handler is not registered"});
			result = QoEResult.NONE;
		}
		return result;
	}

	public QoEResult checkQoEofConnection(SpeedTestStats stats) {
		QoEResult result;
		if (qoeHandler != null) {
			result = qoeHandler.checkQoEofConnection(stats);
		} else {
			OmLogger.i(TAG, new Object[]{"Checking QoE Handler is not registered"});
			result = QoEResult.NONE;
		}
		return result;
	}

	/**
	 * Cancels without disabling the network.
	 */
	public void connectionAttemptRejected() {
		cancelConnectionAttempt(false);
	}

	/**
	 * Called by the StateMachine base; anyState is the wildcard source used by the first
	 * transition rows.
	 */
	@Override
	protected void createStates() {
		anyState = new GisExitState(this);
		idleState = new IdleState(this);
		connectingState = new ConnectingState(this);
		failedState = new FailedState(this);
		ipAcquiredState = new IPAcquiredState(this);
		testAmIOnState = new TestAmIOnState(this);
		transportRequestState = new WifiTransportRequestState(this);
		amIOnFailedState = new AmIOnFailedState(this);
		preAuthState = new PreAuthState(this);
		waitForThemisState = new WaitForThemisStatusState(this);
		themisProbingState = new ThemisProbingState(this);
		loggingInState = new LoggingInState(this);
		loginSuccessState = new LoginSuccessState(this);
		qoeCheckState = new QoECheckState(this);
		wifiConnectedState = new WifiConnectedState(this);
		walledGardenState = new WalledGardenState(this);
		linkLocalState = new LinkLocalState(this);
		loggingOutState = new LoggingOutState(this);
		logoutDoneState = new LogoutDoneState(this);
		loginFailedState = new LoginFailedState(this);
		preAmIonState = new PreAmIonState(this);
		captchaState = new HumanVerifyState(this);
		serviceWaitState = new ServiceWaitState(this);
		suspendedState = new NetworkRequestBlockedState(this);
		disconnectingState = new WifiDisconnectingState(this);
		wifiDisconnectedState = new WifiDisconnectedState(this);
		mdsConnectedState = new MdsConnectedState(this);
		mdsDisconnectedState = new MdsDisconnectedState(this);
		finalState = new FinalState(this);
	}

	public boolean delete(WifiNetwork network, boolean disableNetwork) {
		OmLogger.i(TAG, new Object[]{"delete: " + network.ssid});
		return wifiSM.delete(network, disableNetwork);
	}

	public void disconnect(WifiNetwork network) {
		disconnect(network, false);
	}

	/**
	 * Posts the request rather than acting directly; the event carries the current mode and active
	 * accumulator, and the transition table moves any state to disconnectingState.
	 */
	public void disconnect(WifiNetwork network, boolean disableNetwork) {
		synchronized (this) {
			OmLogger.i(TAG, new Object[]{"disconnect called for ", network.ssid});
			DisconnectRequestEvent event = new DisconnectRequestEvent(getConnectMode(), network);
			event.setDisableNetwork(disableNetwork);
			event.setAccumulator(ConnectionAccumulatorHelper.getInstance(context).getActiveAccumulator());
			super.postEvent(event);
		}
	}

	public boolean disconnect(SwitchMode action, boolean autoDisconnect, Object extra) {
		return disconnect(action, autoDisconnect, false, extra);
	}

	/**
	 * Returns false only when there is no active network; otherwise it broadcasts auto or user
	 * disconnect, stamps DisconnectStartTime, records the switch and then chooses logout, plain
	 * disconnect or cancelling the attempt.
	 */
	public boolean disconnect(SwitchMode action, boolean autoDisconnect, boolean disableNetwork, Object extra) {
		boolean disconnecting = false;
		synchronized (this) {
			OmLogger.i(TAG, new Object[]{"disconnect called with ", action.toString()});
			WifiNetwork activeNetwork = getActiveNetwork();
			if (activeNetwork == null) {
				OmLogger.e(TAG, "no active network to disconnect!!");
			} else {
				if (autoDisconnect) {
					broadcastConnectionStatus(ConnectionStatus.AUTO_DISCONNECT, activeNetwork, extra);
				} else {
					broadcastConnectionStatus(ConnectionStatus.USER_DISCONNECT, activeNetwork, extra);
				}
				GroupAccumulator activeAccumulator = ConnectionAccumulatorHelper.getInstance(context).getActiveAccumulator();
				if (activeAccumulator != null) {
					activeAccumulator.addLeafAccumulator(new LeafAccumulator("DisconnectStartTime", DateUtil.getCurrentTime()));
				}
				recordConnection(activeNetwork, action, extra);
				// A fully connected session logs out first; a walled-garden session is simply
				// disconnected; any other state is treated as an attempt still in progress.
				if (isWifiConnected()) {
					OmLogger.i(TAG, new Object[]{"Will try logout and then issue disconnect"});
					logout(activeNetwork, disableNetwork);
				} else if (isWifiRequiresLogin()) {
					OmLogger.i(TAG, new Object[]{"connected network is behind gateway, issuing disconnect"});
					disconnect(activeNetwork, disableNetwork);
				} else {
					OmLogger.i(TAG, new Object[]{"connection is in progress, cancelling connection attempt."});
					cancelConnectionAttempt(disableNetwork);
				}
				disconnecting = true;
			}
			return disconnecting;
		}
	}

	/**
	 * Forwards to NetworkTransportHelper, skipping the call when no helper is returned.
	 */
	public final void evaluate(boolean connected) {
		NetworkTransportHelper evaluator = NetworkTransportHelper.getInstance(context);
		if (evaluator != null) {
			evaluator.evaluate(connected);
		}
	}

	public WifiConfiguration findWifiConfiguration(String ssid, String security) {
		return wifiSM.findWifiConfiguration(ssid, security);
	}

	public WifiNetwork getActiveNetwork() {
		return NetworkService.getInstance(context).getActiveNetwork();
	}

	/**
	 * Feeds the dialer id and counter from the session id manager, plus the config and user
	 * preferences, to the auth record's own credential builder.
	 */
	public boolean getAuthCreds(AuthRecord authRecord, String authUrl, Credentials credentials, Map<String, String> params,
			String param1, String param2, String param3) {
		String dialerId = getDialerId();
		String dialerCounter = getDialerCounter();
		return authRecord.getAuthCreds(new AcaDynamicPasswordJni(), context, ConfigManager.getInstance(context),
				UserPreferences.getInstance(context), authUrl, dialerId, dialerCounter, credentials, params,
				param1, param2, param3);
	}

	public String getBaseSessionId() {
		return baseSessionId;
	}

	/**
	 * Example: in idleState this returns UNINITIALIZED even if connectMode still holds AUTO_CONN,
	 * and during probing it returns THEMIS_PROBE.
	 */
	public ConnectionSource getConnectMode() {
		synchronized (this) {
			com.sollevel.statemachine.State currentState = getCurrentState();
			ConnectionSource mode;
			if (currentState == idleState) {
				mode = ConnectionSource.UNINITIALIZED;
			} else if (currentState == themisProbingState) {
				mode = ConnectionSource.THEMIS_PROBE;
			} else {
				mode = connectMode;
			}
			OmLogger.v(TAG, "connect_mode:", mode, currentState.getName());
			return mode;
		}
	}

	public WifiNetwork getConnectingNetwork() {
		return connectingNetwork;
	}

	public Credentials getCredentials(WifiNetwork network) {
		boolean is8021x = network.getAccessType() == AuthMethod.X8021;
		return credentialProvider.getCredentials(is8021x);
	}

	public String getCurrentSessionId() {
		return sessionIdManager.getSessionId();
	}

	public String getDialerCounter() {
		return sessionIdManager.getDialerCounter();
	}

	public String getDialerId() {
		return sessionIdManager.getClientId();
	}

	@Override
	public com.sollevel.statemachine.State getFinalState() {
		return finalState;
	}

	public String getISEELAlgorithm() {
		return iseelAlgorithm;
	}

	public String getISEELKeyVersion() {
		return iseelKeyVersion;
	}

	public String getISEELPublicKey() {
		return iseelPublicKey;
	}

	@Override
	public com.sollevel.statemachine.State getInitialState() {
		return idleState;
	}

	public Location getLocation() {
		return location;
	}

	@Override
	public String getOwnerName() {
		return null;
	}

	/**
	 * Maps an RSSI onto 4 signal levels via the Wi-Fi state machine.
	 */
	public int getSignalLevel(int rssi) {
		return wifiSM.calculateSignalLevel(rssi, 4);
	}

	public SpeedTestMode getSpeedTestMode() {
		SpeedTestMode speedTestMode;
		if (qoeHandler != null) {
			speedTestMode = qoeHandler.getSpeedTestMode();
		} else {
			OmLogger.i(TAG, new Object[]{"Check QoE handler is null, will not perform Test"});
			speedTestMode = SpeedTestMode.NONE;
		}
		return speedTestMode;
	}

	public Date getWifiConnectedTime() {
		return wifiConnectedTime;
	}

	/**
	 * Returns null instead of throwing when the Wi-Fi layer fails, so callers must check the
	 * result.
	 */
	public WifiConnectionInfo getWifiConnectionInfo() {
		WifiConnectionInfo connectionInfo;
		try {
			connectionInfo = wifiSM.getConnectionInfo();
		} catch (Exception e) {
			OmLogger.e(TAG, e.getMessage());
			connectionInfo = null;
		}
		return connectionInfo;
	}

	public final WifiStateMachine getWifiSM() {
		return wifiSM;
	}

	/**
	 * Refreshes the id for the auth record and keeps it as the new base id.
	 */
	public String incrementBaseSessionId(AuthRecord authRecord) {
		baseSessionId = sessionIdManager.refreshSessionIdForAuth(authRecord);
		return baseSessionId;
	}

	public String incrementSessionId(AuthRecord authRecord) {
		return sessionIdManager.refreshSessionIdForAuth(authRecord);
	}

	/**
	 * Rows whose source is anyState apply from every state; all other rows apply only from the
	 * named source state.
	 */
	@Override
	protected void initializeTransitionTable() {
		addTransition(ConnectRequestEvent.class, anyState, connectingState);
		addTransition(DisconnectRequestEvent.class, anyState, disconnectingState);
		addTransition(CancelConnectionEvent.class, anyState, disconnectingState);
		addTransition(WifiDisconnectedEvent.class, anyState, wifiDisconnectedState);
		addTransition(LinkConnectingEvent.class, idleState, connectingState);
		addTransition(LinkConnectingEvent.class, mdsConnectedState, connectingState);
		addTransition(ConnectionFailedEvent.class, connectingState, failedState);
		addTransition(IPAcquiredEvent.class, idleState, ipAcquiredState);
		addTransition(MdsConnectedEvent.class, idleState, mdsConnectedState);
		addTransition(LinkConnectingEvent.class, connectingState, connectingState);
		addTransition(LinkLocalEvent.class, connectingState, linkLocalState);
		addTransition(IPAcquiredEvent.class, mdsConnectedState, ipAcquiredState);
		addTransition(IPAcquiredEvent.class, connectingState, ipAcquiredState);
		addTransition(WifiTransportRequestEvent.class, ipAcquiredState, transportRequestState);
		addTransition(PreAmIonEvent.class, ipAcquiredState, preAmIonState);
		addTransition(AmIOnFailureEvent.class, testAmIOnState, amIOnFailedState);
		addTransition(PreAmIonEvent.class, ipAcquiredState, preAmIonState);
		addTransition(PreAmIonEvent.class, transportRequestState, preAmIonState);
		addTransition(WalledGardenEvent.class, preAmIonState, walledGardenState);
		addTransition(TestAmIOnEvent.class, preAmIonState, testAmIOnState);
		addTransition(NetworkAccessSuspendedEvent.class, preAmIonState, suspendedState);
		addTransition(PreAmIonEvent.class, suspendedState, preAmIonState);
		addTransition(NetworkAccessSuspendedEvent.class, testAmIOnState, suspendedState);
		addTransition(NetworkAccessSuspendedEvent.class, walledGardenState, suspendedState);
		addTransition(TestAmIOnEvent.class, suspendedState, testAmIOnState);
		addTransition(PreAmIonEvent.class, amIOnFailedState, preAmIonState);
		addTransition(PreAmIonEvent.class, loginFailedState, preAmIonState);
		addTransition(PreAmIonEvent.class, amIOnFailedState, preAmIonState);
		addTransition(PreAmIonEvent.class, walledGardenState, preAmIonState);
		addTransition(LinkConnectingEvent.class, amIOnFailedState, connectingState);
		addTransition(WifiConnectedEvent.class, amIOnFailedState, wifiConnectedState);
		addTransition(PreAmIonEvent.class, loginFailedState, preAmIonState);
		addTransition(PreAuthEvent.class, testAmIOnState, preAuthState);
		addTransition(ConnectionFailedEvent.class, preAuthState, failedState);
		addTransition(WifiConnectedEvent.class, testAmIOnState, wifiConnectedState);
		addTransition(WaitForThemisStatusEvent.class, preAuthState, waitForThemisState);
		addTransition(CaptchaLaunchEvent.class, waitForThemisState, captchaState);
		addTransition(LoginEvent.class, waitForThemisState, loggingInState);
		addTransition(LoginEvent.class, captchaState, loggingInState);
		addTransition(WalledGardenEvent.class, waitForThemisState, walledGardenState);
		addTransition(LoginSuccessEvent.class, loggingInState, loginSuccessState);
		addTransition(ConnectionFailedEvent.class, loggingInState, failedState);
		addTransition(WifiConnectedEvent.class, loginSuccessState, wifiConnectedState);
		addTransition(QoECheckEvent.class, loginSuccessState, qoeCheckState);
		addTransition(WifiConnectedEvent.class, qoeCheckState, wifiConnectedState);
		addTransition(WalledGardenEvent.class, testAmIOnState, walledGardenState);
		addTransition(WalledGardenEvent.class, loggingInState, walledGardenState);
		addTransition(WalledGardenEvent.class, preAuthState, walledGardenState);
		addTransition(WalledGardenEvent.class, failedState, walledGardenState);
		addTransition(WalledGardenEvent.class, wifiConnectedState, walledGardenState);
		addTransition(PreAmIonEvent.class, walledGardenState, preAmIonState);
		addTransition(WifiConnectedEvent.class, walledGardenState, wifiConnectedState);
		addTransition(WifiConnectedEvent.class, loginFailedState, wifiConnectedState);
		addTransition(PreAmIonEvent.class, wifiConnectedState, preAmIonState);
		addTransition(LogoutEvent.class, wifiConnectedState, loggingOutState);
		addTransition(LogoutCompleteEvent.class, loggingOutState, logoutDoneState);
		addTransition(WifiDisconnectingEvent.class, logoutDoneState, disconnectingState);
		addTransition(MdsDisconnectedEvent.class, mdsConnectedState, mdsDisconnectedState);
		addTransition(DisconnectDoneEvent.class, mdsDisconnectedState, idleState);
		addTransition(DisconnectDoneEvent.class, wifiDisconnectedState, idleState);
		addTransition(DisconnectDoneEvent.class, failedState, idleState);
		addTransition(StartThemisProbeEvent.class, idleState, themisProbingState);
		addTransition(ConnectionFailedEvent.class, themisProbingState, idleState);
		addTransition(AbortThemisProbeEvent.class, themisProbingState, idleState);
		addTransition(LoginFailedEvent.class, preAmIonState, loginFailedState);
		addTransition(LoginFailedEvent.class, loggingInState, loginFailedState);
		addTransition(LoginFailedEvent.class, captchaState, loginFailedState);
		addTransition(ServiceWaitEvent.class, preAmIonState, serviceWaitState);
		addTransition(PreAmIonEvent.class, serviceWaitState, preAmIonState);
		addTransition(TestAmIOnEvent.class, serviceWaitState, testAmIOnState);
		// Probing from a mobile connection is allowed only on SDK 21 and above.
		if (DeviceInfo.getAndroidSdkVersion() >= 21) {
			addTransition(StartThemisProbeEvent.class, mdsConnectedState, themisProbingState);
		}
		// Default timeouts for disconnecting, waiting for Themis status and captcha; the
		// disconnecting value is reset per request by onDisconnectRequest and onWifiDisconnecting.
		setStateTimeout(disconnectingState, 4);
		setStateTimeout(waitForThemisState, 10);
		setStateTimeout(captchaState, 300);
	}

	/**
	 * Returns whether the message was queued, not whether a connection will start; the pre-connect
	 * work happens later on the handler thread.
	 */
	public boolean initiateConnection(ConnectionSource mode, WifiNetwork network) {
		synchronized (this) {
			Message message = Message.obtain(handler, 5, new ConnectRequestData(network, mode));
			return handler.sendMessage(message);
		}
	}

	/**
	 * Broadcasts OMProceedConnectEvent for the queued request, so it goes back through
	 * proceedConnect; the queue is cleared even when the stored network is null, and true is
	 * returned whenever a request was queued.
	 */
	public boolean initiatePendingConnection() {
		boolean initiated = true;
		if (pendingConnection != null) {
			WifiNetwork network = pendingConnection.getNetwork();
			if (network != null) {
				OmLogger.i(TAG, new Object[]{"initiating ", pendingConnection.toString()});
				ConnectionSource connectionMode = pendingConnection.getConnectionMode();
				createPoi = pendingConnection.shouldCreateGeofence();
				EventCenter.getInstance().broadcast(new OMProceedConnectEvent(network, connectionMode));
			}
			pendingConnection = null;
		} else {
			OmLogger.i(TAG, new Object[]{"no pending connection requests to process"});
			initiated = false;
		}
		return initiated;
	}

	public boolean isAmIOnFailed() {
		return getCurrentState() == amIOnFailedState;
	}

	public boolean isAssociated() {
		return wifiSM.isAssociated();
	}

	/**
	 * Reads the flag from the credentials provider set by the last pre-connect request.
	 */
	public boolean isAutoConnecEnabled() {
		return credentialProvider.isAutoConnectEnabled();
	}

	public boolean isClientInitiatedConnection() {
		ConnectionSource mode = getConnectMode();
		return mode == ConnectionSource.AUTO_CONN || mode == ConnectionSource.USER_CONN;
	}

	public boolean isConnectedToiPassNetwork() {
		WifiNetwork activeNetwork = getActiveNetwork();
		return activeNetwork != null ? activeNetwork.supportsAuthentication() : false;
	}

	public boolean isIdle() {
		return getCurrentState() == idleState;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isLoggingIn() {
		return getCurrentState() == loggingInState;
	}

	public boolean isLoggingOut() {
		return getCurrentState() == loggingOutState;
	}

	public boolean isLoginFailedState() {
		return getCurrentState() == loginFailedState;
	}

	public boolean isMdsConnected() {
		return MdsUtil.isMdsConnected(context);
	}

	public boolean isMdsRoaming() {
		return MdsUtil.isMdsConnected(context) && MdsUtil.isMdsRoaming(context);
	}

	/**
	 * True when either mobile data is connected or Wi-Fi is in wifiConnectedState.
	 */
	public boolean isOnline() {
		return MdsUtil.isMdsConnected(context) || isWifiConnected();
	}

	public boolean isPreConnectPhase() {
		return preConnectPhase;
	}

	public boolean isThemisProbeInProgress() {
		return getCurrentState() == themisProbingState;
	}

	/**
	 * A running Themis probe never counts as active Wi-Fi, whatever the Wi-Fi layer reports.
	 */
	public boolean isWifiActive() {
		return !isThemisProbeInProgress() && !wifiSM.isIdle();
	}

	public boolean isWifiConnected() {
		return getCurrentState() == wifiConnectedState;
	}

	/**
	 * Every state from connectingState up to login, QoE and Themis wait counts as connecting,
	 * including failedState and loginFailedState.
	 */
	public boolean isWifiConnecting() {
		com.sollevel.statemachine.State currentState = getCurrentState();
		return currentState == connectingState || currentState == ipAcquiredState || currentState == testAmIOnState
				|| currentState == transportRequestState || currentState == preAuthState || currentState == loggingInState
				|| currentState == failedState || currentState == loginFailedState || currentState == loginSuccessState
				|| currentState == qoeCheckState || currentState == preAmIonState || currentState == waitForThemisState;
	}

	/**
	 * Logging out is counted as disconnecting.
	 */
	public boolean isWifiDisconnecting() {
		return getCurrentState() == disconnectingState || isLoggingOut();
	}

	public boolean isWifiRequiresLogin() {
		return getCurrentState() == walledGardenState;
	}

	public void notifyConnectionSwitch() {
		if (connectionSwitchHandler != null) {
			connectionSwitchHandler.notifyConnectionSwitch();
		}
	}

	/**
	 * Every other response code is sent to the handler as message 7; 17100 and 17505 are skipped
	 * here because onConnectionFailed forwards those.
	 */
	public void onAuthNotification(AuthNotification notification) {
		if (notification != null) {
			int responseCode = notification.getResponseCode();
			OmLogger.i(TAG, new Object[]{"received auth response: ", Integer.valueOf(responseCode)});
			if (17100 != responseCode && 17505 != responseCode) {
				Message message = Message.obtain(handler, 7, notification);
				handler.sendMessage(message);
			}
		} else {
			OmLogger.e(TAG, "invalid auth notification");
		}
	}

	/**
	 * Dispatches on the exact event class, so a subclass of a listed event matches none of the
	 * branches and returns unhandled.
	 */
	@Override
	protected boolean onEvent(StateMachineEvent event) {
		synchronized (this) {
			boolean handled = false;
			Class<?> eventClass = event.getClass();
			if (eventClass.equals(ConnectRequestEvent.class)) {
				handled = onConnectRequest((ConnectRequestEvent) event);
			} else if (eventClass.equals(CancelConnectionEvent.class)) {
				handled = onCancelConnection((CancelConnectionEvent) event);
			} else if (eventClass.equals(LinkConnectingEvent.class)) {
				handled = onLinkConnecting((LinkConnectingEvent) event);
			} else if (eventClass.equals(ObtainIPAddrEvent.class)) {
				handled = true;
			} else if (eventClass.equals(ConnectionFailedEvent.class)) {
				handled = onConnectionFailed((ConnectionFailedEvent) event);
			} else if (eventClass.equals(WifiKeyRequiredEvent.class)) {
				handled = true;
			} else if (eventClass.equals(WifiKeyInvalidEvent.class)) {
				handled = true;
			} else if (eventClass.equals(LinkLocalEvent.class)) {
				handled = onLinkLocal((LinkLocalEvent) event);
			} else if (eventClass.equals(IPAcquiredEvent.class)) {
				handled = onIPAcquired((IPAcquiredEvent) event);
			} else if (eventClass.equals(WifiTransportRequestEvent.class)) {
				handled = onWifiTransportRequest((WifiTransportRequestEvent) event);
			} else if (eventClass.equals(TestAmIOnEvent.class)) {
				handled = onTestAmIOn((TestAmIOnEvent) event);
			} else if (eventClass.equals(AmIOnFailureEvent.class)) {
				handled = true;
			} else if (eventClass.equals(PreAuthEvent.class)) {
				handled = onPreAuth((PreAuthEvent) event);
			} else if (eventClass.equals(WalledGardenEvent.class)) {
				handled = onWalledGarden((WalledGardenEvent) event);
			} else if (eventClass.equals(WaitForThemisStatusEvent.class)) {
				handled = true;
			} else if (eventClass.equals(PreAmIonEvent.class)) {
				handled = onPreAmIon((PreAmIonEvent) event);
			} else if (eventClass.equals(LoginEvent.class)) {
				handled = onLogin((LoginEvent) event);
			} else if (eventClass.equals(LoginSuccessEvent.class)) {
				handled = onLoginSuccess((LoginSuccessEvent) event);
			} else if (eventClass.equals(QoECheckEvent.class)) {
				handled = onQoECheck((QoECheckEvent) event);
			} else if (eventClass.equals(LogoutEvent.class)) {
				handled = onLogout((LogoutEvent) event);
			} else if (eventClass.equals(LogoutCompleteEvent.class)) {
				handled = onLogoutComplete((LogoutCompleteEvent) event);
			} else if (eventClass.equals(LinkDisconnectedEvent.class)) {
				handled = onLinkDisconnected((LinkDisconnectedEvent) event);
			} else if (eventClass.equals(WifiConnectedEvent.class)) {
				handled = onWifiConnected((WifiConnectedEvent) event);
			} else if (eventClass.equals(WifiDisconnectingEvent.class)) {
				handled = onWifiDisconnecting((WifiDisconnectingEvent) event);
			} else if (eventClass.equals(WifiDisconnectedEvent.class)) {
				handled = onWifiDisconnected((WifiDisconnectedEvent) event);
			} else if (eventClass.equals(DisconnectRequestEvent.class)) {
				handled = onDisconnectRequest((DisconnectRequestEvent) event);
			} else if (eventClass.equals(MdsConnectedEvent.class)) {
				handled = onMdsConnectedEvent((MdsConnectedEvent) event);
			} else if (eventClass.equals(MdsDisconnectedEvent.class)) {
				handled = true;
			} else if (eventClass.equals(DisconnectDoneEvent.class)) {
				// Only a Wi-Fi disconnect resets the location and connect mode; a mobile
				// DisconnectDoneEvent leaves them unchanged.
				if (event.getPayload() instanceof NetworkPayload
						&& ((NetworkPayload) event.getPayload()).getNetwork() instanceof WifiNetwork) {
					location = null;
					connectMode = ConnectionSource.UNINITIALIZED;
				}
				handled = true;
			} else if (eventClass.equals(StartThemisProbeEvent.class)) {
				handled = true;
			} else if (eventClass.equals(AbortThemisProbeEvent.class)) {
				handled = true;
			} else if (eventClass.equals(LoginFailedEvent.class)) {
				handled = onLoginFailed((LoginFailedEvent) event);
			} else if (eventClass.equals(CaptchaLaunchEvent.class)) {
				handled = true;
			} else if (eventClass.equals(ServiceWaitEvent.class)) {
				handled = onServiceWait((ServiceWaitEvent) event);
			} else if (eventClass.equals(NetworkAccessSuspendedEvent.class)) {
				handled = true;
			}
			return handled;
		}
	}

	/**
	 * Acts only on a completed, successful provisioning; the Wi-Fi layer and helpers are set up
	 * once, while config values, DS registration, cleanup and the scan lock are refreshed every
	 * time.
	 */
	@Override
	public void onProvisionCallback(OMProvisionEvent event) {
		ProvisionManager.ProvisionState operationState = event.getOperationState();
		ProvisionManager.ProvisionResult result = event.getResult();
		boolean persistentWifiScan = event.isPersistentWifiScan();
		if (isProvisionSuccessful(operationState, result)) {
			OmLogger.i(TAG, new Object[]{"on provisioned mIsInitialized" + initialized});
			if (!initialized) {
				wifiSM.initialize(context, persistentWifiScan, suspended);
				if (!suspended) {
					receiverRegistry = new LazySsidManager(context);
					eventRegistry = new NetLocationHelper(context);
				}
				initialized = true;
			}
			amIOnList = ConfigManager.getInstance(context).getAmIOnList();
			forceAutoConnectDir = ConfigManager.getInstance(context).hasForceAutoConnectDir();
			iseelAlgorithm = ConfigManager.getInstance(context).getISEELAlgorithm();
			iseelKeyVersion = ConfigManager.getInstance(context).getISEELKeyVersion();
			iseelPublicKey = ConfigManager.getInstance(context).getISEELPublicKey();
			profileId = ConfigManager.getInstance(context).getProfileID();
			registerDS();
			// Stale directory entries are removed on a separate named thread, and any exception is
			// logged rather than passed on.
			new NamedThread(new Runnable() {
				@Override
				public void run() {
					try {
						ConnectionManager.this.removeiPassEntries();
					} catch (Exception e) {
						OmLogger.e(TAG, "Exception:", e.getMessage());
					}
				}
			}, "SMC.CleariPassEntries").start();
			updateScanLock();
			// Dispatches a ServiceEvent after the refresh.
			EventManager.getInstance().dispatchEvent(new ServiceEvent(), 4);
		}
	}

	/**
	 * Resubscribes the three listeners dropped on suspend and clears initialized, so the next
	 * successful provisioning sets up the Wi-Fi layer and the helpers again.
	 */
	public void onResumeState() {
		suspended = false;
		EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.subscribe(OMIgnoreConnectEvent.class, ignoreConnectListener);
		eventCenter.subscribe(OMLoginEvent.class, loginListener);
		eventCenter.subscribe(OMAuthenticatorEvent.class, authenticatorListener);
		sessionIdManager.registerClientIdReceiver();
		if (wifiSM != null) {
			wifiSM.onResumeState();
		}
		initialized = false;
		OmLogger.d(TAG, new Object[]{"Resumed ConnectionManager"});
	}

	/**
	 * Unsubscribes the same three listeners, ends any pre-connect phase and releases the location
	 * and SSID helpers; an IllegalStateException from unregistering the client id receiver is only
	 * logged.
	 */
	public void onSuspendState() {
		suspended = true;
		EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.unsubscribe(ignoreConnectListener);
		eventCenter.unsubscribe(loginListener);
		eventCenter.unsubscribe(authenticatorListener);
		try {
			sessionIdManager.unregisterClientIdReceiver();
		} catch (IllegalStateException e) {
			OmLogger.e(TAG, e.getMessage());
		}
		setPreConnectPhase(false);
		if (eventRegistry != null) {
			eventRegistry.unregisterEvents();
			eventRegistry = null;
		}
		if (receiverRegistry != null) {
			receiverRegistry.unregisterReceiver();
			receiverRegistry = null;
		}
		if (wifiSM != null) {
			wifiSM.onSuspendState();
		}
		OmLogger.d(TAG, new Object[]{"Suspended ConnectionManager"});
	}

	/**
	 * Called by the Wi-Fi state machine; the event is handed to the handler as message 4 so
	 * handleWifiLinkEvent runs on the state machine's thread.
	 */
	@Override
	public void onWifiNotification(WifiLinkEvent event) {
		synchronized (this) {
			Message message = Message.obtain(handler, 4, event);
			handler.sendMessage(message);
		}
	}

	/**
	 * Logs the network's identity hash along with its properties, which shows whether two log
	 * lines refer to the same instance.
	 */
	public final void printNetworkProperties(ConnectionStatus status, WifiNetwork network) {
		if (network == null) {
			OmLogger.e(TAG, "cannot print network properties - network instance is null");
		} else {
			OmLogger.i(TAG, new Object[]{String.format("state: %s network properties: %s instance=%x", status,
					network.toString(), Integer.valueOf(network.hashCode()))});
		}
	}

	public void registerConnectionSwitchHandler(ConnectionSwitchHandler connectionSwitchHandler) {
		this.connectionSwitchHandler = connectionSwitchHandler;
	}

	/**
	 * Starts registration on a new thread with the stored client id only when the stored
	 * registration is missing or invalid; a failure to create the thread is logged.
	 */
	public void registerDS() {
		if (!isDsRegistrationValid()) {
			try {
				new NamedThread(new Runnable() {
					@Override
					public void run() {
						new IxviRioRegistrar(ConnectionManager.this.context)
								.register(ApplicationPrefs.getInstance(ConnectionManager.this.context).getValidClientId());
					}
				}).start();
			} catch (Exception e) {
				OmLogger.e(TAG, "Failed to create iPassThread", e.getMessage());
			}
		}
	}

	public void registerQoEHandler(QoEHandler qoeHandler) {
		this.qoeHandler = qoeHandler;
	}

	/**
	 * Example: an open, broadcast network with an SSID gives true; a secured network whose
	 * removeConfig is false, a hidden network or an empty SSID gives false.
	 */
	public boolean removeNetworkConfigAllowed(WifiNetwork network) {
		boolean allowed = true;
		boolean hidden = network.networkRecord != null && !network.networkRecord.getBroadcast();
		if (!StringUtil2.isNullOrEmpty(network.ssid) && (network.removeConfig() || !network.hasSecurity()) && !hidden) {
			OmLogger.i(TAG, new Object[]{"removeNetworkConfigAllowed returns true"});
		} else {
			allowed = false;
		}
		return allowed;
	}

	/**
	 * Removes open network configurations that came from the directory, except the one currently connected.
	 */
	public void removeiPassEntries() {
		List<WifiConfiguration> configuredAccessPts = wifiSM.getConfiguredAccessPts();
		NetworkListStore networkListStore = NetworkListStore.getInstance(context);
		// With nothing connected or connecting the comparison SSID is empty, so every matching
		// directory entry is eligible.
		String connectedSsid = wifiSM.isConnectedOrConnecting() ? wifiSM.getConnectionInfo().getSSID() : "";
		if (configuredAccessPts != null) {
			OmLogger.i(TAG, new Object[]{"removing stale Wifi network entries"});
			for (WifiConfiguration configuration : configuredAccessPts) {
				if (configuration == null) {
					OmLogger.i(TAG, new Object[]{"No valid Wifi configuration found"});
					return;
				}
				String wifiConfigurationSecurity = wifiSM.getWifiConfigurationSecurity(configuration);
				if (wifiConfigurationSecurity.equals("Open")) {
					WifiNetworkList networkRecord = networkListStore.getNetworkRecord(
							WifiNetwork.stripSsidQuotes(configuration.SSID), wifiConfigurationSecurity);
					if (networkRecord != null && networkRecord.get(0).getSource() == WifiNetworkRecord.NetworkSource.DIRECTORY
							&& !networkRecord.get(0).getSsid().equals(connectedSsid)) {
						OmLogger.i(TAG, new Object[]{String.format("flushing : %s (%d)", configuration.SSID,
								Integer.valueOf(configuration.networkId))});
						wifiSM.delete(configuration, false);
					}
				}
			}
		}
	}

	/**
	 * Has an effect only when the authenticator for the active access type is a
	 * GisCaptchaController.
	 */
	public void resetPollTime() {
		OmLogger.i(TAG, new Object[]{"resetPollTime"});
		AuthController authenticator = AuthenticatorFactory.getAuthenticator(getActiveAccessType(), context);
		if (authenticator != null && authenticator instanceof GisCaptchaController) {
			((GisCaptchaController) authenticator).resetCaptchaPollCounter();
		}
	}

	/**
	 * Retries only from AmIOn-failed, walled-garden, login-failed or associated states, or when
	 * suspended while the device is interactive; any other state logs and returns false.
	 */
	public boolean retryConnection(ConnectionSource mode) {
		boolean retried = false;
		if (!isAmIOnFailed() && !isWifiRequiresLogin() && !isLoginFailedState() && !isAssociated()
				&& (!isNetworkAccessSuspended() || !DozeUtil.isInteractive(context))) {
			OmLogger.e(TAG, "Cannot retry connection in " + getCurrentState());
		} else {
			retried = doRetryConnection(mode);
		}
		return retried;
	}

	/**
	 * Saves the network with non-802.1X credentials only when no configuration exists for its SSID
	 * and security.
	 */
	public void saveNetwork(WifiNetwork network) {
		boolean saved = findWifiConfiguration(network.getSSID(), network.getSecurity()) == null
				? wifiSM.saveNetwork(network, credentialProvider.getCredentials(false)) : false;
		OmLogger.i(TAG, new Object[]{String.format("NB %s event, saved = %b", network.getSSID(), Boolean.valueOf(saved))});
	}

	public void setNetworkTCAcceptance() {
		OmLogger.i(TAG, new Object[]{"setNetworkTCAcceptance"});
		AuthController authenticator = AuthenticatorFactory.getAuthenticator(getActiveAccessType(), context);
		if (authenticator != null && authenticator instanceof Authenticator) {
			((Authenticator) authenticator).setNetworkTCAcceptance();
		}
	}

	public void switchNetwork(SwitchMode action) {
		switchNetwork(action, null);
	}

	/**
	 * Broadcasts AUTO_DISCONNECT only when extra is given, then records the switch and posts a
	 * plain disconnect for the active network.
	 */
	public void switchNetwork(SwitchMode action, Object extra) {
		synchronized (this) {
			OmLogger.i(TAG, new Object[]{"switchNetwork called with ", action.toString()});
			WifiNetwork activeNetwork = getActiveNetwork();
			if (activeNetwork == null) {
				OmLogger.e(TAG, "no active network to disconnect");
			} else {
				if (extra != null) {
					broadcastConnectionStatus(ConnectionStatus.AUTO_DISCONNECT, activeNetwork, extra);
				}
				accumulatorManager.setDisconnectStartTime();
				recordConnection(activeNetwork, action, extra);
				disconnect(activeNetwork);
			}
		}
	}

	/**
	 * Runs an AmIOn test only in wifiConnectedState, walled garden or login failed; the result
	 * arrives in ConnectivityTestCallback.
	 */
	public void testConnectivity() {
		if (isWifiConnected() || isWifiRequiresLogin() || isLoginFailedState()) {
			AmIOnTester tester = new AmIOnTester();
			tester.registerCallback(new ConnectivityTestCallback());
			tester.testConnection(context, 1);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder().append("### ConnectionMgr\nmConnectingNetwork=").append(connectingNetwork)
				.append("\nAccessType=").append(connectingNetwork.getAccessType()).append("\nmNaiString= \n")
				.append(wifiSM != null ? wifiSM.toString() : "mWiFiManager==null\n").toString();
	}

	/**
	 * Delegates the key update to the Wi-Fi state machine and returns its result.
	 */
	public boolean updateNetworkKey(WifiNetwork network) {
		OmLogger.i(TAG, new Object[]{"updateNetworkKey for network: " + network.ssid});
		return wifiSM.updateKey(network);
	}

	public String updateSessionId(AuthRecord authRecord) {
		return sessionIdManager.refreshSessionId(context, authRecord);
	}

	/**
	 * Runs once on the Timer thread 60 seconds after scheduling and clears poiMark; the active
	 * flag lets startPoiResetTimer see that a new task is needed.
	 */
	private class PoiResetTask extends TimerTask {
		private boolean active = true;

		private boolean isActive() {
			return active;
		}

		@Override
		public void run() {
			OmLogger.i(TAG, new Object[]{"Reset Wifi POI mark flag"});
			ConnectionManager.this.poiMark = null;
			active = false;
		}
	}

	/**
	 * Immutable pair of the POI flag and the SSID that dropped, compared in onIPAcquired against
	 * the next network.
	 */
	private class PoiMark {
		private final boolean markForPoi;
		private final String ssid;

		private PoiMark(boolean markForPoi, String ssid) {
			this.markForPoi = markForPoi;
			this.ssid = ssid;
		}

		public String getSsid() {
			return ssid;
		}

		public boolean shouldMarkConnectionForPoi() {
			return markForPoi;
		}
	}

	/**
	 * Stores a location only when both latitude and longitude are non-empty; a parse failure is
	 * caught and logged, leaving the previous location in place.
	 */
	private class LocationListener2 extends EventSubscriber<OMLocationEvent> {
		@Override
		public void onEvent(OMLocationEvent event) {
			try {
				if (event != null) {
					String lat = event.getLat();
					String lng = event.getLong();
					if (!StringUtil2.isNullOrEmpty(lat) && !StringUtil2.isNullOrEmpty(lng)) {
						ConnectionManager.this.location = new Location("");
						ConnectionManager.this.location.setLatitude(Double.parseDouble(event.getLat().trim()));
						ConnectionManager.this.location.setLongitude(Double.parseDouble(event.getLong().trim()));
						ConnectionManager.this.location.setTime(event.getLastLocationTime());
					} else {
						OmLogger.e(TAG, "Invalid location! Latlng null.");
					}
				} else {
					OmLogger.e(TAG, "Event null!!!");
				}
			} catch (Exception e) {
				OmLogger.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Forwards only GIS notifications, and only while no Themis probe is running.
	 */
	private class AuthenticatorListener extends EventSubscriber<OMAuthenticatorEvent> {
		@Override
		public void onEvent(OMAuthenticatorEvent event) {
			AuthNotification authNotification = event.getAuthNotification();
			if (!ConnectionManager.this.isThemisProbeInProgress() && authNotification instanceof GisAuthNotification) {
				ConnectionManager.this.onAuthNotification(authNotification);
			}
		}
	}

	private class LoginListener extends EventSubscriber<OMLoginEvent> {
		@Override
		public void onEvent(OMLoginEvent event) {
			synchronized (this) {
				ConnectionManager.this.onLoginEvent(event);
			}
		}
	}

	/**
	 * During the pre-connect phase the request is dropped by ending the phase; while logging in
	 * the attempt is cancelled; in any other state the event has no effect.
	 */
	private class IgnoreConnectListener extends EventSubscriber<OMIgnoreConnectEvent> {
		@Override
		public void onEvent(OMIgnoreConnectEvent event) {
			synchronized (this) {
				WifiNetwork network = event.getNetwork();
				if (ConnectionManager.this.isPreConnectPhase()) {
					OmLogger.i(TAG, new Object[]{"ignoring connect request for network: " + network.ssid});
					ConnectionManager.this.setPreConnectPhase(false);
				} else if (ConnectionManager.this.isLoggingIn()) {
					OmLogger.i(TAG, new Object[]{"ignoring login request for network: " + network.ssid});
					ConnectionManager.this.connectionAttemptRejected();
				}
			}
		}
	}

	/**
	 * Hands the proceed request to the handler as message 6 so proceedConnect runs on the state
	 * machine's thread.
	 */
	private class ProceedConnectListener extends EventSubscriber<OMProceedConnectEvent> {
		@Override
		public void onEvent(OMProceedConnectEvent event) {
			synchronized (this) {
				Message message = Message.obtain(ConnectionManager.this.handler, 6,
						new ConnectRequestData(event.getWifiNetwork(), event.getConnectionMode()));
				ConnectionManager.this.handler.sendMessage(message);
			}
		}
	}

	/**
	 * Runs on the state machine's looper: 4 handles a link event, 5 starts a pre-connect, 6
	 * proceeds with a connection and 7 processes an auth notification.
	 */
	private class MessageHandler extends Handler {
		MessageHandler(Looper looper) {
			super(looper);
		}

		/**
		 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
		 * context.
		 */
		private void launchBrowser(Uri uri) {
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ConnectionManager.this.context.startActivity(intent);
		}

		private void processAuthNotification(AuthNotification notification) {
			if (notification == null) {
				OmLogger.e(TAG, "error processing auth result");
			}
			if (notification instanceof GisAuthNotification) {
				onGisAuthNotification((GisAuthNotification) notification);
			}
		}

		/**
		 * Opens a browser after GIS success: the gateway's redirect URL when the network record
		 * says the gateway returns one, otherwise the record's local content URL; non-http(s) or
		 * empty URLs are only logged.
		 */
		private void doPostGisSuccessTasks(GisAuthNotification notification) {
			WifiNetwork activeNetwork = ConnectionManager.this.getActiveNetwork();
			if (activeNetwork == null) {
				OmLogger.e(TAG, "no active network to doPostGisSuccessTasks");
			} else if (activeNetwork.networkRecord == null) {
				OmLogger.e(TAG, "network record is null");
			} else if (activeNetwork.networkRecord.getGatewayReturnedURLFlag()) {
				if (notification == null) {
					OmLogger.e(TAG, "no auth result");
				} else {
					String redirectionUrl = notification.getRedirectionUrl();
					if (!StringUtil2.isNullOrEmpty(redirectionUrl) && isHttpUrl(redirectionUrl)) {
						OmLogger.i(TAG, new Object[]{"redirection url is ", redirectionUrl});
						Uri uri = Uri.parse(redirectionUrl);
						if (uri != null) {
							launchBrowser(uri);
						} else {
							OmLogger.i(TAG, new Object[]{"gateway URI is null"});
						}
					} else {
						OmLogger.i(TAG, new Object[]{"invalid/missing gateway redirect url"});
					}
				}
			} else {
				String localContentURL = activeNetwork.networkRecord.getLocalContentURL();
				if (!StringUtil2.isNullOrEmpty(localContentURL) && isHttpUrl(localContentURL)) {
					OmLogger.i(TAG, new Object[]{" redirection url is set to  " + localContentURL});
					Uri uri = Uri.parse(localContentURL);
					if (uri != null) {
						launchBrowser(uri);
					} else {
						OmLogger.i(TAG, new Object[]{"local content uri is null"});
					}
				} else {
					OmLogger.i(TAG, new Object[]{"invalid/missing local content url"});
				}
			}
		}

		/**
		 * Example: an https address gives true, an ftp address gives false, and text without a
		 * known protocol throws MalformedURLException and gives false.
		 */
		private boolean isHttpUrl(String urlString) {
			boolean isHttp = false;
			URL url;
			try {
				url = new URL(urlString);
				if (url.getProtocol() == null) {
					OmLogger.e(TAG, "no protocol");
					return isHttp;
				}
			} catch (MalformedURLException e) {
				OmLogger.e(TAG, "invalid url exception: ", e.getMessage());
				return isHttp;
			}
			if ("http".equals(url.getProtocol()) || "https".equals(url.getProtocol())) {
				isHttp = true;
			}
			return isHttp;
		}

		/**
		 * Only 14407 and 17050 trigger the post-success browser tasks; 20003 is logged and all
		 * other codes are ignored.
		 */
		private void onGisAuthNotification(GisAuthNotification notification) {
			if (notification == null) {
				OmLogger.e(TAG, "error in gis auth result");
			} else {
				switch (notification.getResponseCode()) {
					case 14407:
					case 17050:
						doPostGisSuccessTasks(notification);
						break;
					case 20003:
						OmLogger.i(TAG, new Object[]{"onGisAuthNotification ", Integer.valueOf(20003)});
						break;
					default:
						break;
				}
			}
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 4:
					ConnectionManager.this.handleWifiLinkEvent((WifiLinkEvent) message.obj);
					break;
				case 5: {
					OmLogger.i(TAG, new Object[]{"received pre-connect connect request msg"});
					ConnectRequestData request = (ConnectRequestData) message.obj;
					WifiNetwork network = request.network;
					ConnectionSource mode = request.mode;
					// A request without a defined SSID is dropped before the credentials provider
					// is replaced or the pre-connect phase opens.
					if (network != null && network.ssidDefined()) {
						if (network.getSMCCredential() != null) {
							ConnectionManager.this.credentialProvider = new CredentialsProvider(
									ConnectionManager.this.context, network.getSMCCredential());
						} else {
							ConnectionManager.this.credentialProvider = new CredentialsProvider(ConnectionManager.this.context);
						}
						OmLogger.i(TAG, new Object[]{"initiating preconnect request for: ", network.ssid});
						// The phase is raised before broadcasting, so an OMIgnoreConnectEvent sent
						// in reply already finds it set.
						ConnectionManager.this.setPreConnectPhase(true);
						EventCenter.getInstance().broadcast(new OMPreConnectEvent(network, mode));
						break;
					}
					OmLogger.i(TAG, new Object[]{"not initiating preconnect request as SSID is empty"});
					break;
				}
				case 6: {
					OmLogger.i(TAG, new Object[]{"received proceed connect request msg"});
					ConnectRequestData request = (ConnectRequestData) message.obj;
					WifiNetwork network = request.network;
					ConnectionSource mode = request.mode;
					ConnectionManager.this.proceedConnect(mode, network);
					break;
				}
				case 7:
					processAuthNotification((AuthNotification) message.obj);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Runs on whatever thread the tester calls back on, so it locks the manager before reading the
	 * state.
	 */
	private class ConnectivityTestCallback implements AmIOnTester.AmIOnCallback {
		@Override
		public void onTestAmIOnCallback(AmIOnTester.AmIOnState result, int code) {
			synchronized (ConnectionManager.this) {
				com.sollevel.statemachine.State currentState = ConnectionManager.this.getCurrentState();
				ConnectionSource mode = ConnectionManager.this.getConnectMode();
				// On success with the state walled garden, login failed or AmIOn failed, the
				// connection is retried; in wifiConnectedState the pass is broadcast, and other
				// states only update evaluation.
				if (result == AmIOnTester.AmIOnState.CONNECTED) {
					OmLogger.i(TAG, new Object[]{"Random internet connectivity result: CONNECTED"});
					ConnectionManager.this.evaluate(true);
					WifiNetwork activeNetwork = ConnectionManager.this.getActiveNetwork();
					if (currentState != ConnectionManager.this.walledGardenState
							&& currentState != ConnectionManager.this.loginFailedState
							&& currentState != ConnectionManager.this.amIOnFailedState) {
						if (currentState == ConnectionManager.this.wifiConnectedState) {
							ConnectionManager.this.broadcastConnectionStatus(ConnectionStatus.CONNECTIVITY_CHECK_PASSED,
									activeNetwork, null);
						}
					} else {
						ConnectionManager.this.retryConnection(ConnectionManager.this.getConnectMode());
					}
				} else {
					WifiNetwork activeNetwork = ConnectionManager.this.getActiveNetwork();
					// A connected automatic session on a network for which
					// isIpassIdentifiedNetwork() is true, with no session timeout, closes any
					// open-access session record and retries as AUTO_CONN.
					if (ConnectionManager.this.isWifiConnected() && ConnectionManager.this.isAutoConnecEnabled()
							&& activeNetwork != null && activeNetwork.isIpassIdentifiedNetwork()
							&& !SessionLimitController.getInstance(ConnectionManager.this.context).isTimeoutEnabled()) {
						OmLogger.i(TAG, new Object[]{"Retry connection because logout or don't have internet connectivity anymore"});
						if (SessionUtils.isOpenAccess(activeNetwork.getCurrentAuthRecord())) {
							OpenAccessAuthenticator.getInstance(ConnectionManager.this.context)
									.collectSessionStopRecord(activeNetwork, ConnectionManager.this.getCurrentSessionId(), true);
						}
						ConnectionManager.this.doRetryConnection(ConnectionSource.AUTO_CONN);
					} else if (!ConnectionManager.this.isWifiConnecting()) {
						OmLogger.i(TAG, new Object[]{"Internet connectivity check failed, will fall to associated state"});
						ConnectionManager.this.evaluate(false);
						WalledGardenEvent event = new WalledGardenEvent(true, mode, activeNetwork);
						event.setBehindCaptivePortal(ConnectionManager.this.isBehindCaptivePortal(result));
						event.setAccumulator(ConnectionManager.this.accumulatorManager.getActiveAccumulator());
						ConnectionManager.this.postEvent(event);
					} else {
						OmLogger.d(TAG, new Object[]{"Ignoring AmIOn callback because connection process is underway. CurrentState = ",
								currentState});
					}
				}
			}
		}
	}

	/**
	 * Tests connectivity when the app returns to the foreground after at least 10 seconds in the
	 * background; repeated events with the same visibility are ignored.
	 */
	private class AppVisibilityListener extends EventSubscriber<AppVisibilityEvent> {
		boolean inForeground = false;
		long backgroundTime = 0L;
		final int foregroundThreshold;

		private AppVisibilityListener() {
			foregroundThreshold = 10000;
		}

		@Override
		public void onEvent(AppVisibilityEvent event) {
			boolean isInForeground = event.isInForeground();
			OmLogger.i(TAG, new Object[]{String.format("Current:%s Previous:%s",
					isInForeground ? "foreground" : "background", inForeground ? "foreground" : "background")});
			if (inForeground != isInForeground) {
				inForeground = isInForeground;
				if (inForeground) {
					long elapsedRealtime = SystemClock.elapsedRealtime();
					long lastBackgroundTime = backgroundTime;
					backgroundTime = 0L;
					// test connectivity when returning to foreground after at least 10 seconds
					if (elapsedRealtime - lastBackgroundTime >= 10000L) {
						ConnectionManager.this.testConnectivity();
					}
				} else {
					backgroundTime = SystemClock.elapsedRealtime();
				}
			}
		}
	}

	/**
	 * Only OS-sourced events are used; a connected mobile network raises the MDS connect path, and
	 * every other case goes to onNetworkDisconnected.
	 */
	private class ConnectivityListener extends EventSubscriber<OMConnectivityEvent> {
		@Override
		public void onEvent(OMConnectivityEvent event) {
			if (event != null && event.getSource() == OMConnectivityEvent.Source.OS) {
				OmLogger.i(TAG, new Object[]{"received OS connectivity change event"});
				String networkType = event.getNetworkType();
				ConnectionState connectionState = event.getConnectionState();
				if (ConnectionManager.this.isConnectedState(connectionState) && NetworkUtil.isMobileType(networkType)) {
					ConnectionManager.this.onMdsConnected(networkType);
				} else {
					ConnectionManager.this.onNetworkDisconnected(networkType);
				}
			}
		}
	}

	/**
	 * Carries a network and its mode through handler messages 5 and 6.
	 */
	private class ConnectRequestData {
		private WifiNetwork network;
		private ConnectionSource mode;

		ConnectRequestData(WifiNetwork network, ConnectionSource mode) {
			this.network = network;
			this.mode = mode;
		}
	}

	/**
	 * QoE verdicts returned by the registered QoEHandler; NONE is also returned when no handler is
	 * registered.
	 */
	public enum QoEResult {
		NONE,
		ABOVE_THRESHOLD,
		ABOVE_CELLULAR,
		LESS_THAN_THRESHOLD,
		LESS_THAN_CELLULAR
	}

	/**
	 * Passed to recordConnection for each switch or disconnect; proceedConnect uses DEMOTE to drop
	 * the current network for a queued one.
	 */
	public enum SwitchMode {
		NONE,
		PROMOTE,
		DEMOTE,
		SUSPEND,
		DISABLE
	}

	public interface ConnectionSwitchHandler {
		void notifyConnectionSwitch();
	}

	/**
	 * Registered through registerQoEHandler; each method is called only when a handler has been
	 * set.
	 */
	public interface QoEHandler {
		QoEResult checkQoEofConnection(LatencyTestStats stats);

		QoEResult checkQoEofConnection(SpeedTestStats stats);

		SpeedTestMode getSpeedTestMode();
	}
}
