/*
 * Converts connection-layer values into the integer codes this package uses, and converts
 * connection-source codes back into constants. toErrorCode picks an error code from a status code,
 * a cancel reason and an untyped extras object. toStateCode, toConnectionSource and toEventCode
 * map enum constants to codes, and isConnected and isDisconnected test codes that toStateCode
 * yields. Every method is static and keeps no state, and the mapping methods fall back to a
 * default (0, -1, UNINITIALIZED, an empty name or false) when the input is null or unmatched.
 */
package com.fendatro.smartconnect.autoconnect;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.conn.status.ConnectivityFlags;
import com.sollevel.conn.status.ServiceFailureInfo;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.provision.AuthorizationManager;

/**
 * Translates core connection states, sources, events and error codes into integer codes.
 */
public class ConnectionCodeMapper {
	
	/**
	 * Returns 0 unless a rule matches. Status codes 127 and 125, the codes toStateCode gives
	 * AUTO_DISCONNECT and PERIODIC_SERVICE_CHECK, are decided only from extras and ignore
	 * cancelReason; any other status is decided only from cancelReason. Example: status 111 with
	 * reason 17504 gives 115, while status 127 with reason 17504 and null extras gives 0.
	 */
	static int toErrorCode(int statusCode, int cancelReason, Object extras) {
		int actionCode = 0;
		
		// If we're in AutoDisconnect, the real cancel reason is in the extras.
		if (statusCode == 127) {
			if (extras != null && extras instanceof AuthorizationManager.AuthorizationState) {
				if ( ((AuthorizationManager.AuthorizationState)extras) ==  AuthorizationManager.AuthorizationState.Rejected) {
					// Only a Rejected state counts; any other state, or extras of another type,
					// leaves 0.
					actionCode = 109;
				}
			}
		} else if (statusCode == 125) {
			if (extras != null && extras instanceof ServiceFailureInfo) {
				// getServiceFailureStatus yields an int; only 0 and 1 map to a code, and any
				// other value leaves 0.
				if ( ((ServiceFailureInfo) extras).getServiceFailureStatus() == 0 ) {
					actionCode = 128;
				} else if ((((ServiceFailureInfo)extras).getServiceFailureStatus()) == 1) {
					actionCode = 129;
				}
			}
		} else {
			// Unknown cancel reasons leave the error code at 0.
			switch (cancelReason) {
			// Several reasons share one code, so the mapping cannot be inverted: 17504, 26102 and
			// 17102 all give 115.
			case 17504:
			case 26102:
			case 17102:
				actionCode = 115;
				break;
			case 17103:
			case 17300:
			case 18100:
				actionCode = 116;
				break;
			case 17105:
				actionCode = 103;
				break;								
			case 17050:
			case 26050:
				actionCode = 112;
				break;			
			case 17303:
				actionCode = 120;
				break;
			case 17503:
				actionCode = 114;
				break;
			case 19001:
				actionCode = 106;
				break;
			case 19002:
				actionCode = 107;
				break;
			case 26000:
			case 14407:
				actionCode = 113;
				break;
			case 21001:
				actionCode = 119;
				break;
			case 20001:
				actionCode = 121;
				break;
			case 20002:
				actionCode = 122;
				break;
			case 20003:
				actionCode = 123;
				break;				
			case 22101:
			case 22002:	
			case 22201:
			case 22301:
			case 22005:
				actionCode = 118;
				break;
			case 17001:
			case 17402:
			case 26010:
			case 17510:
				actionCode = 108;
				break;
			case 22500:
			case 17304:
				actionCode = 104;
				break;
			
			case 18101:
			case 23005:
				actionCode = 102;
				break;
			
			case 20 :
			case 52 :
			case 50 :
			case 53 :
			case 51 :
				actionCode = 117;
				break;
				
			case 20004:
				actionCode = 124;
				break;
				
			case 19109:
				actionCode = 125;
				break;
				
			case 19110:
				// Reason 19110 needs ConnectivityFlags in extras to choose 127 (power save mode)
				// or 126; without them it stays 0.
				if(extras!=null && extras instanceof ConnectivityFlags ) {
					
					if( ((ConnectivityFlags)extras).isPowerSaveMode())
						actionCode = 127;
					else 
						actionCode = 126;
				}
				break;
				
			// 99999 and 21002 both give 100.
			case 99999 :
				actionCode = 100;
				break;
				
			case 21002 :
				actionCode = 100;
				break;
			
			case 17255:
				actionCode = 101;
				break;
			
			case 17505:
			case 26005:
			case 17100:
				actionCode = 111;
				break;
				
			case 26001:
				actionCode = 105;
				break;
			}
		}
		
		return actionCode;
	}
	
	/**
	 * AUTO_CONN, OS_CONN and USER_CONN give 3, 1 and 2; null or any other constant gives 0, which
	 * connectionSourceFromCode turns back into UNINITIALIZED.
	 */
	static int toConnectionSource(ConnectionSource source) {
		int result = 0;
		
		if (source != null) {
			switch (source) {
			case AUTO_CONN:
				result = 3;
				break;
			case OS_CONN:
				result = 1;
				break;
			case USER_CONN:
				result = 2;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Unlike the other mappers, null and unlisted statuses give -1 rather than 0. Some statuses
	 * share a code: CONNECTING and LINK_CONNECTING both give 101, and the four
	 * authentication-phase statuses all give 108.
	 */
	static int toStateCode(ConnectionStatus connectionStatus) {
		int result = -1;
		if (connectionStatus == null) {
			return -1;
		}
		
		switch (connectionStatus) {
		case CONNECTING :
		case LINK_CONNECTING :
			result = 101;
			break;
			
		case OBTAINING_IP :
			result = 103;
			break;
			
		case LINK_CONNECTED :
			result = 102;
			break;
			
		case RECEIVED_IP:
			result = 104;
			break;
			
		case CHECKING_CONNECTVITY:
			result = 105;
			break;
			
		case AMION_FAILED: 
			result = 106;
			break;			
			
			
		case LOGIN_FAILED:
			result = 129;
			break;
			
			// Authenticating in SmartConnect can mean any part of
			// the authentication phase (PRE_AUTH, AUTHENTICATING, etc.)
		case AUTHENTICATING :
		case PRE_AUTH:
		case PRE_AUTH_RESULT_ACTION :
		case LOGGING_IN :
			result = 108;
			break;
			
		case LOGIN_SUCCESS :
			result = 122;
			break;
			
		case CONNECTED_WALLED :
			result = 107;
			break;
			
		case CONNECTED :
			result = 111;
			break;
			
		case PRE_AMION :
			result = 124;
			break;
			
		case DISCONNECTING :
			result = 123;
			break;
			
		case NEED_NETWORK_TC_ACCEPT:
			result = 126;
			break;
			
		case ASSOCIATION_FAILED:
			// Association failures are reported like IP config failures.
		case IP_CONFIG_FAILED:
			result = 121;
			break;
			
		case CAPTCHA_PENDING:
			result = 115;
			break;
			
		case CAPTCHA_TIMEOUT:
			result = 116;
			break;
			
		case CAPTCHA_GATEWAY_REJECTED:
			result = 120;
			break;
			
		case CAPTCHA_CLOSE_LOGIN_FAILED:
			result = 119;
			break;
			
		case CAPTCHA_SUCCESS:
			result = 118;
			break;
			
		case CAPTCHA_FAILED :
			result = 117;
			break;
		case LOGOUT_COMPLETED:
			result = 110;
			break;
		case DISCONNECTED:
			result = 112;
			break;
		case WIFI_KEY_INVALID:
			result = 114;
			break;
		case WIFI_KEY_REQUIRED:
			result = 113;
			break; 
		case LOGGING_OUT:
			result = 130;
			break;
		case AUTO_DISCONNECT:
			result = 127;
			break;
		case NETWORK_REQUEST_BLOCKED:
			result = 131;
			break;
		case PERIODIC_SERVICE_CHECK:
			result = 125;
			break;
		case CHECKING_QOE:
			result = 128;
			break;
		default :
			break;
		}
		
		return result;
	}

	/**
	 * Null or unlisted event types give 0; the four listed types give 1 to 4.
	 */
	static int toEventCode(OMAvailableNetworksEvent.EventType eventType) {
		int result = 0;
		
		if (eventType != null) {
			switch (eventType) {
			case ScanCompleted:
				result = 1;
				break;
			case ConnectionStatusUpdate:
				result = 4;
				break;
			case AssessmentUpdate:
				result = 3;
				break;
			case ProvisionCompleted:
				result = 2;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * 111 is the code toStateCode gives CONNECTED, and 112 below is the code it gives
	 * DISCONNECTED.
	 */
	static boolean isConnected(int connectedStateCode) {
		return connectedStateCode == 111;
	}
	
	static boolean isDisconnected(int connectedStateCode) {
		return connectedStateCode == 112;
	}
	
	/**
	 * Codes 0 to 4 name the Wi-Fi states; any other code returns an empty name.
	 */
	static String wifiStateName(int wifiStateCode) {
		String name = "";
		switch(wifiStateCode) {
		case 0 : 
			name = "WIFI_STATE_DISABLING";
			break;
		case 1:
			name = "WIFI_STATE_DISABLED";
			break;
		case 2:
			name = "WIFI_STATE_ENABLING";
			break;
		case 3:
			name = "WIFI_STATE_ENABLED";
			break;
		case 4:
			name = "WIFI_STATE_UNKNOWN";
			break;
		}
		return name;
	}
	
	
	/**
	 * Inverse of toConnectionSource for 1, 2 and 3; any other code, including 0, gives
	 * UNINITIALIZED rather than null.
	 */
	static ConnectionSource connectionSourceFromCode(int connectionSourceCode) {
		ConnectionSource source = null;
		switch(connectionSourceCode) {
		case 3 :
			source = ConnectionSource.AUTO_CONN;
			break;
		case 1:
			source = ConnectionSource.OS_CONN;
			break;
		case 2:
			source = ConnectionSource.USER_CONN;
			break;
		default:
			source = ConnectionSource.UNINITIALIZED;
		}
		return source;
	}
	
	/**
	 * A null network counts as not marked; otherwise the answer comes from isFhisUserProbe.
	 */
	public static boolean isMarkedForFHIS2Probe(WifiNetwork lwn) {
		boolean isUserProbe = false;
		if (lwn != null) {
			isUserProbe = lwn.isFhisUserProbe();
		}
		
		return isUserProbe;
	}
}
