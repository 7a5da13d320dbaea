/*
 * Static wrappers around the SmartConnect SDK connection manager that turn each SmcException into
 * an error log and a default result instead of throwing. Query methods return false or null on
 * failure, so a caller cannot tell an SDK error from a real negative answer. The connection-state
 * checks fetch a fresh ConnectionStatusEvent on each call. They classify it by the type of its
 * active network and by its numeric status code. Listener methods pass straight through to the
 * manager's matching register and remove calls.
 */
package com.fendaTro.OpenMobile.connection;

import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.autoconnect.ConnectionStatusEvent;
import com.fendatro.smartconnect.autoconnect.MobileNetwork;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.fendatro.smartconnect.autoconnect.NetworkState;
import com.fendatro.smartconnect.autoconnect.WifiNetwork;
import com.fendatro.smartconnect.autoconnect.ConnectionManager.ConnectionListener;
import com.fendatro.smartconnect.autoconnect.ConnectionManager.ConnectionStatusListener;
import com.fendatro.smartconnect.autoconnect.ConnectionManager.NetworksListener;
import com.fendatro.smartconnect.autoconnect.ConnectionManager.SignalLevelListener;
import com.fendatro.smartconnect.autoconnect.ConnectionManager.WifiStateListener;
import com.sollevel.conn.status.LoginStatus;
import com.sollevel.util.OmLogger;

import java.util.List;

public class ConnectionUtil2 {

	/**
	 * Tag for every error log in this class. Each catch logs only the exception message.
	 */
	private static String TAG = "ConnectionUtil";

	/**
	 * Defaults to false, so an SDK error reads as "cannot retry".
	 */
	public static boolean canRetryConnection() {
		boolean canRetry = false;
		try {
			canRetry = SmartConnectSdk.getConnectionManager().canRetryConnection();
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
		return canRetry;
	}

	/**
	 * A failed connect request is only logged, and the caller gets no signal back from this
	 * method.
	 */
	public static void connect(WifiNetwork wifiNetwork) {
		try {
			SmartConnectSdk.getConnectionManager().connect(wifiNetwork);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}

	}

	/**
	 * False both when the manager reports no deletion and when it throws.
	 */
	public static boolean deleteNetworkKey(WifiNetwork wifiNetwork) {
		boolean isDeleted = false;
		try {
			isDeleted = SmartConnectSdk.getConnectionManager().deleteNetworkKey(wifiNetwork);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}

		return isDeleted;
	}

	public static void disconnect() {
		try {
			SmartConnectSdk.getConnectionManager().disconnect();
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Returns null when the manager throws or when no state event exists. Otherwise it returns
	 * whatever active network the event holds, which may itself be null.
	 */
	public static Network2 getActiveNetwork() {
		try {
			ConnectionStatusEvent event = SmartConnectSdk.getConnectionManager().getConnectionState();
			if (event != null) {
				return event.getActiveNetwork();
			}
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
		return null;
	}

	/**
	 * May return null, either from the manager itself or after a logged SmcException.
	 */
	public static ConnectionStatusEvent getConnectionState() {
		ConnectionStatusEvent event = null;
		try {
			event = SmartConnectSdk.getConnectionManager().getConnectionState();
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
		return event;
	}

	/**
	 * Returns the first network in the manager's list whose SSID and security both match by
	 * equals. Returns null if none match or the manager throws.
	 */
	public static WifiNetwork getNetwork(String ssid, String security) {
		try {
			NetworkState networkState = SmartConnectSdk.getConnectionManager().getNetworks();
			List<WifiNetwork> wifiNetworks = networkState.getNetworkList();
			for (WifiNetwork wifiNetwork : wifiNetworks) {
				// equals is called on the network's own values, so a null ssid or security
				// argument makes the match fail rather than throw here.
				if (wifiNetwork.getSsid().equals(ssid) && wifiNetwork.getSecurity().equals(security)) {
					return wifiNetwork;
				}
			}
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
		return null;
	}

	/**
	 * Unlike getNetwork, this returns the whole NetworkState, or null after an SmcException.
	 */
	public static NetworkState getNetworkList() {
		NetworkState networkState = null;
		try {
			networkState = SmartConnectSdk.getConnectionManager().getNetworks();
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
		return networkState;

	}

	/**
	 * False when nothing is saved and also when the manager throws.
	 */
	public static boolean hasSavedConfiguration(String ssid, String security) {
		boolean isSaved = false;
		try {
			isSaved = SmartConnectSdk.getConnectionManager().hasSavedWifiConfigurations(ssid, security);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
		return isSaved;
	}

	public static boolean isAutoConnectEnabled() {
		boolean isAutoconnectEnabled = false;
		try {
			isAutoconnectEnabled = SmartConnectSdk.getConnectionManager().isAutoConnectEnabled();
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
		return isAutoconnectEnabled;
	}

	/**
	 * True only when the active network is a MobileNetwork and the status code is 111.
	 * isWiFiConnected applies the same code test to WifiNetwork.
	 */
	public static boolean isMobileConnected() {
		boolean isMobileConnected = false;
		try {
			ConnectionStatusEvent event = SmartConnectSdk.getConnectionManager().getConnectionState();
			if (event != null && event.getActiveNetwork() != null && event.getActiveNetwork() instanceof MobileNetwork
					&& event.getConnectionStatusCode() == 111) {
				isMobileConnected = true;
			}
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
		return isMobileConnected;
	}

	/**
	 * True only for status code 129 whose extras are a LoginStatus in its final state. Any other
	 * code, missing extras or a different extras type gives false.
	 */
	public static boolean isWaitingInLoginFailedState() {
		try {
			ConnectionStatusEvent event = SmartConnectSdk.getConnectionManager().getConnectionState();
			if (event != null && event.getConnectionStatusCode() == 129) {
				Object extras = event.getExtras();
				if (extras != null && extras instanceof LoginStatus) {
					LoginStatus loginStatus = (LoginStatus) extras;
					return loginStatus.isFinalState();
				}
			}
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
		return false;
	}

	public static boolean isWiFiConnected() {
		boolean isWifiConnected = false;
		try {
			ConnectionStatusEvent event = SmartConnectSdk.getConnectionManager().getConnectionState();
			if (event != null && event.getActiveNetwork() != null && event.getActiveNetwork() instanceof WifiNetwork
					&& event.getConnectionStatusCode() == 111) {
				isWifiConnected = true;
			}
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
		return isWifiConnected;
	}

	/**
	 * Code 129 counts only when its LoginStatus extras are final. Otherwise it falls to the
	 * switch, which does not list 129.
	 */
	public static boolean isWiFiConnecting() {
		try {
			ConnectionStatusEvent event = SmartConnectSdk.getConnectionManager().getConnectionState();
			if (event != null) {
				if (event.getConnectionStatusCode() == 129) {
					Object extras = event.getExtras();
					if (extras != null && extras instanceof LoginStatus) {
						LoginStatus loginStatus = (LoginStatus) extras;
						if (loginStatus.isFinalState()) {
							return true;
						}
					}
				}

				// status codes that count as a connection in progress
				switch (event.getConnectionStatusCode()) {
				// Any code not listed here, including 111, falls through to false.
				case 101:
				case 102:
				case 103:
				case 104:
				case 105:
				case 106:
				case 107:
				case 108:
				case 115:
				case 116:
				case 117:
				case 118:
				case 119:
				case 120:
				case 122:
				case 124:
				case 125:
				case 126:
				case 128:
				case 131:
					return true;
				}
			}
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
		return false;
	}

	/**
	 * An SmcException here is only logged, so the caller cannot tell whether the listener was
	 * registered. The same holds for the other register methods below.
	 */
	public static void registerConnectionAvailableListener(ConnectionListener connectionAvailableListener) {
		try {
			SmartConnectSdk.getConnectionManager().registerConnectionListener(connectionAvailableListener);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	public static void registerConnectionProgressListener(ConnectionStatusListener listener) {
		try {
			SmartConnectSdk.getConnectionManager().registerConnectionStatusListener(listener);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	public static void registerNetworksListener(NetworksListener networksListener) {
		try {
			SmartConnectSdk.getConnectionManager().registerNetworksListener(networksListener);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	public static void registerSignalLevelChangedListener(SignalLevelListener signalLevelChangedListener) {
		try {
			SmartConnectSdk.getConnectionManager().registerSignalLevelListener(signalLevelChangedListener);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	public static void registerWifiStateListener(WifiStateListener stateListener) {
		try {
			SmartConnectSdk.getConnectionManager().registerWifiStateListener(stateListener);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());

		}
	}

	/**
	 * Passes the fixed argument 2 to the manager on every call. canRetryConnection reports
	 * separately whether a retry is possible.
	 */
	public static void retryConnection() {
		try {
			SmartConnectSdk.getConnectionManager().retryConnection(2);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Always passes true. This class offers no call that clears the acceptance.
	 */
	public static void setTnCAccepted() {
		try {
			SmartConnectSdk.getConnectionManager().setTncAccepted(true);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	public static void startScanForNetworks() {
		try {
			SmartConnectSdk.getConnectionManager().startScanForNetworks();
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	public static void testConnectivity() {
		try {
			SmartConnectSdk.getConnectionManager().testConnectivity();
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Each unregister method mirrors a register method above and also swallows SmcException, so a
	 * failed removal is only logged.
	 */
	public static void unregisterConnectionAvailableListener(ConnectionListener connectionAvailableListener) {
		try {
			SmartConnectSdk.getConnectionManager().unregisterConnectionListener(connectionAvailableListener);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	public static void unregisterConnectionProgressListener(ConnectionStatusListener listener) {
		try {
			SmartConnectSdk.getConnectionManager().removeConnectionListener(listener);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	public static void unregisterNetworksListener(NetworksListener networksListener) {
		try {
			SmartConnectSdk.getConnectionManager().removeNetworksListener(networksListener);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	public static void unregisterSignalLevelChangedListener(SignalLevelListener signalLevelChangedListener) {
		try {
			SmartConnectSdk.getConnectionManager().removeSignalLevelListener(signalLevelChangedListener);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	public static void unregisterWifiStateListener(WifiStateListener stateListener) {
		try {
			SmartConnectSdk.getConnectionManager().removeWifiStateListener(stateListener);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}
	}

	/**
	 * False when the manager reports no update and also when it throws, so the caller sees the two
	 * cases as the same.
	 */
	public static boolean updateNetworkKey(WifiNetwork wifiNetwork) {
		boolean isUpdated = false;
		try {
			isUpdated = SmartConnectSdk.getConnectionManager().updateNetworkKey(wifiNetwork);
		} catch (SmcException e) {
			OmLogger.error(TAG, e.getMessage());
		}

		return isUpdated;
	}
}
