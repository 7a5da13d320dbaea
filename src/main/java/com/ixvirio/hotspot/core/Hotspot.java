/*
 * Wraps a native hotspot library in a Java class. The constructor gathers device identifiers and
 * the saved registration and library state from the "hotspot" preferences bundle, then passes them
 * to nativeHotspotInit and keeps the returned handle for every later native call. Public hotspot*
 * methods forward to the matching native functions, many of them under the process-wide syncObj
 * lock. Login, logout, registration, network test and device update run on new threads and report
 * their results as local broadcasts. Native results that carry a notice lead to
 * processNotifications, which turns each bit of a mask into a broadcast, a config update, a
 * template refresh or a log upload. Static helpers log to logcat when the ds_logging resource is
 * set and send info-level and higher messages to the native log; hotspotDeinit comes last, since
 * it zeroes the handle the other methods use.
 */
package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class Hotspot
{
	static {
			// The library is loaded once, when the class is first used. A load failure is only
			// reported, so the class still initializes, and the first native call then throws
			// UnsatisfiedLinkError.
			try {
				System.loadLibrary("ixvirio-jni");
				// This runs before the static field initializers further down, so sLoggingEnabled
				// is still false and the message reaches only the native log. That log works
				// because the library was loaded on the line above, and TAG is a compile-time
				// constant, so it is already available.
				Hotspot.hotspotLog(Hotspot.TAG, Log.INFO, "Loading shared library from library path");
				}
			catch (UnsatisfiedLinkError e) {
					Log.wtf(Hotspot.TAG, "Failed to load native library", e);
				}
	}

// String constants
	private final static String TAG =  "Hotspot";

					    /**
					     * Process-wide lock shared by every instance. The native calls that change
					     * library state, and the worker threads, run inside synchronized(syncObj),
					     * so only one such call runs at a time. Java monitors are reentrant, so
					     * processNotifications and doConfigUpdate can take the lock again on a
					     * thread that already holds it.
					     */
					    private final static Object syncObj;
					    /**
					     * Set from DeviceIdentifiers.deviceId by each constructor and read by the
					     * native bridge through deviceId(). Because it is static, the most
					     * recently constructed instance determines its value.
					     */
					    private static String deviceId = null;
					    private static String wifiMac;

					    /**
					     * Context kept by the last constructor and used by every method that
					     * broadcasts or reads preferences or resources. Static methods such as
					     * getLinkSecurity return UNKNOWN while it is still null.
					     */
					    private static Context sContext = null;
					    /**
					     * Resolved once per process, on the first construction, and reused by
					     * later instances. The fallback string ensures it is non-null once a
					     * constructor has reached that step.
					     */
					    private static String USER_AGENT = null;

					    /**
					     * Read from the ds_logging boolean resource in each constructor. It
					     * controls logcat output only; the native log is fed either way.
					     */
					    private static boolean sLoggingEnabled = false;

					    static {
					        syncObj = new Object();
					    }

	/**
	 * Plain holder for one network entry. The SSID is stored hex-encoded and decoded only by
	 * getSsid; toString prints the raw hex form.
	 */
	public static class WiFiNetwork {
		int    mSecure;
		String mSsid;
		String mBssid;
		int    mStatus;
		/**
		 * Java initializes this to 0, not to WIFI_NETWORK_PROVIDER_UNKNOWN (-1), so an entry whose
		 * setProviderId was never called reads 0.
		 */
		int    mProviderId;

		public String getBssid() {
			return mBssid;
		}

		public String getHexSsid() {
			return mSsid;
		}

		public int getSecure() {
			return mSecure;
		}

		/**
		 * Decodes the stored hex through CoreUtils.unhexString. Use getHexSsid where the exact
		 * bytes matter.
		 */
		public String getSsid() {
			return CoreUtils.unhexString(mSsid);
		}

		public int getStatus() {
			return mStatus;
		}

		public void setBssid(String bssid) {
			mBssid = bssid;
		}

		public void setHexSsid(String ssid) {
			mSsid = ssid;
		}

		public void setProviderId(int providerId) {
			mProviderId = providerId;
		}

		public void setSecure(int secure) {
			mSecure = secure;
		}

		public void setStatus(int status) {
			mStatus = status;
		}

		/**
		 * Builds a one-line summary. For example, hex ssid 0a0b, bssid aabbccddeeff, security WPA,
		 * status AVAIL and provider 5 give "ssid=0a0b bssid=aabbccddeeff secure=WPA status=AVAIL
		 * providerId=5".
		 */
		public String toString() {
		String result = "";
		        result += "ssid=" + mSsid;
		        result += " bssid=" + mBssid;
		        switch(mSecure) {
					case WIFI_NETWORK_SECURITY_OPEN:
						result += " secure=OPEN";
						break;

					case WIFI_NETWORK_SECURITY_WEP:
						result += " secure=WEP";
						break;

					case WIFI_NETWORK_SECURITY_WPA:
						result += " secure=WPA";
						break;

					// Any value outside the four security constants prints as OTHER, because
					// default shares this branch.
					default:
					case WIFI_NETWORK_SECURITY_OTHER:
						result += " secure=OTHER";
						break;
		        }

		        switch(mStatus) {
					// Likewise, any unlisted status value prints as UNKNOWN.
					default:
					case WIFI_NETWORK_CONNECT_UNKNOWN:
						result += " status=UNKNOWN";
						break;

					case WIFI_NETWORK_CONNECT_AVAIL:
						result += " status=AVAIL";
						break;

					case WIFI_NETWORK_CONNECT_PORTAL:
						result += " status=PORTAL";
						break;

					case WIFI_NETWORK_CONNECT_WITH_TERMS:
						result += " status=WITH_TERMS";
						break;

					case WIFI_NETWORK_CONNECT_UNAVAIL:
						result += " status=UNAVAIL";
						break;
		        }

		        result += " providerId=" + mProviderId;

		        return result;
		}
	}

// package private constant do not change
	static final String LOCAL_CRED_USERNAME_STORAGE_PREFIX = "%03u";
    /**
     * hotspotCredentialAdd and hotspotCredentialEdit prepend these prefixes to the network id when
     * credentials are kept locally. For network 7 the native side receives "%03u7" and "%03p7"
     * instead of the real values. They are joined by plain concatenation here, not used as format
     * patterns.
     */
    static final String LOCAL_CRED_PASSWORD_STORAGE_PREFIX = "%03p";

	/**
	 * Return codes of getLinkSecurity: an open network, a secured network, no completed Wi-Fi
	 * connection, and security that could not be determined.
	 */
	private static final int UNSECURE = 0;
    private static final int SECURE   = 1;
    private static final int DISCONNECTED = 2;
    private static final int UNKNOWN = 3;

	/**
	 * Name of the private SharedPreferences file that holds all the setting keys below. The
	 * constructor reads library-state and registration-status from it by literal strings, so those
	 * literals must stay equal to SETTINGS_LIBRARY_STATE and SETTINGS_REGISTRATION_STATUS.
	 */
	public final static String SETTINGS_BUNDLE = "hotspot";
    public static final String SETTINGS_EASYWIFI_ENABLED = "easywifi-enabled";
    public final static String SETTINGS_LIBRARY_STATE = "library-state";
    public final static String SETTINGS_SIGNUP_COMPLETE = "signup-complete";
    public final static String SETTINGS_REGISTRATION_STATUS = "registration-status";
    public final static String SETTINGS_SOFTWARE_UPDATE_URL = "software-update-url"; // latest software download url
    public final static String SETTINGS_UPLOAD_LOGS_SERVER = "upload-logs-server";
    public final static String SETTINGS_SIM_LOCK_CARRIER_CODES = "sim-lock-carrier-codes";

	/**
	 * Actions of the local broadcasts sent by this class. Each intent is limited to the app's own
	 * package and delivered through LocalBroadcastManager, so receivers must register with that
	 * manager and not with the system one.
	 */
	public final static String ACTION_RSSI_LIMITS_CHANGE = "com.ixvirio.hotspot.RSSI_LIMITS_CHANGE";
	public final static String ACTION_PASSIVE_MODE_CHANGE = "com.ixvirio.hotspot.PASSIVE_MODE_CHANGE";
	public final static String ACTION_SIGNUP_COMPLETE = "com.ixvirio.hotspot.SIGNUP_COMPLETE";
	public final static String ACTION_SERVER_REGISTER_NOTIFY = "com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY";
	public final static String ACTION_MESSAGE = "com.ixvirio.hotspot.MESSAGE";
	public final static String ACTION_SOFTWARE_UPDATE = "com.ixvirio.hotspot.SOFTWARE_UPDATE";
	public final static String ACTION_ENABLE_DISABLE_CHANGE = "com.ixvirio.hotspot.ENABLE_DISABLE_CHANGE";
	public final static String ACTION_REGISTRATION_CHANGE = "com.ixvirio.hotspot.REGISTRATION_CHANGE";
	public final static String ACTION_CONFIG_UPDATE = "com.ixvirio.hotspot.CONFIG_UPDATE";
	public final static String ACTION_GREY_SHADE_CHANGE = "com.ixvirio.hotspot.GREY_SHADE_CHANGE";
	public final static String ACTION_POLICY_POLL_PERIOD_CHANGE = "com.ixvirio.hotspot.POLICY_POLL_PERIOD_CHANGE";
	public final static String ACTION_DEVICE_PROPERTIES_UPDATE = "com.ixvirio.hotspot.DEVICE_PROPERTIES_UPDATE";

	/**
	 * Actions for the progress broadcasts of login, logout and the network test. Receivers match
	 * on the string value; for LOGOUT_SUCCESSFUL that value ends in LOGOUT_COMPLETED, not in the
	 * constant's name.
	 */
	public final static String LOGIN_NO_ACCOUNT = "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT";
	public final static String LOGIN_SUCCESSFUL = "com.ixvirio.hotspot.LOGIN_SUCCESSFUL";
    public final static String LOGIN_NEED_TC_ACCEPT = "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT";
	public final static String LOGIN_NONE_REQUIRED = "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED";
	public final static String LOGIN_FAILED = "com.ixvirio.hotspot.LOGIN_FAILED";
	public final static String LOGIN_STARTED = "com.ixvirio.hotspot.LOGIN_STARTED";
	public final static String LOGOUT_STARTED = "com.ixvirio.hotspot.LOGOUT_STARTED";
    public final static String LOGOUT_SUCCESSFUL = "com.ixvirio.hotspot.LOGOUT_COMPLETED";
    public final static String LOGOUT_FAILED = "com.ixvirio.hotspot.LOGOUT_FAILED";
	public final static String ALIVE_STARTED = "com.ixvirio.hotspot.ALIVE_STARTED";
	public final static String ALIVE = "com.ixvirio.hotspot.ALIVE";
	public final static String NOT_ALIVE = "com.ixvirio.hotspot.NOT_ALIVE";

	/**
	 * These texts are stored under SETTINGS_REGISTRATION_STATUS and sent as the registered extra.
	 * The constructor maps them back to DS_CONNECT_REG_* codes and treats any other stored text as
	 * unknown.
	 */
	public final static String REGISTRATION_PENDING = "pending";
	public final static String REGISTRATION_COMPLETE = "complete";
	public final static String REGISTRATION_UNKNOWN = "unknown";

	/**
	 * Bit flags in the mask returned by nativeHotspotNotifications; several can be set at once.
	 * The error value has every bit set, so processNotifications must reject it before testing any
	 * flag, or every branch would run.
	 */
	private final static int DS_CONNECT_N_ERROR	= 0xFFFFFFFF;	// -1
	private final static int DS_CONNECT_N_REGISTER	= 0x00000001;
	private final static int DS_CONNECT_N_MESSAGE	= 0x00000004;
	private final static int DS_CONNECT_N_SOFTWARE	= 0x00000008;
	private final static int DS_CONNECT_N_CORE_LOG	= 0x00000020;
	private final static int DS_CONNECT_N_CONFIG	= 0x00000040;
	private final static int DS_CONNECT_N_LOCAL_TEMPLATES = 0x00000800;

	/**
	 * Result codes returned by the native calls, grouped as alive results, connect results, login
	 * problems and registration states. The *_NOTICE variants mean notifications are waiting, and
	 * callers respond by running processNotifications.
	 */
	public final static int DS_CONNECT_ERROR			= 0x000000FF;
	public final static int DS_CONNECT_ALIVE			= 0x0000000A;
	public final static int DS_CONNECT_ALIVE_NOTICE			= 0x0000000B;
	public final static int DS_CONNECT_NOT_ALIVE			= 0x00000014;
	public final static int DS_CONNECT_OK				= 0x00000032;
	public final static int DS_CONNECT_OK_NOTICE			= 0x00000033;
	public final static int DS_CONNECT_OK_NO_LOGIN			= 0x00000034;
	public final static int DS_CONNECT_OK_NO_LOGIN_NOTICE		= 0x00000035;
	public final static int DS_CONNECT_NOTICE			= 0x00000036;
	public final static int DS_CONNECT_LOGIN_FAILED			= 0x00000064;
	public final static int DS_CONNECT_NO_CREDENTIALS		= 0x00000066;
	public final static int DS_CONNECT_NEED_USERNAME		= 0x00000067;
	public final static int DS_CONNECT_NEED_PASSWORD		= 0x00000068;
	public final static int DS_CONNECT_NEED_BOTH			= 0x00000069;
	public final static int DS_CONNECT_NEED_TC_ACCEPT		= 0x0000006A;
    public final static int DS_CONNECT_BLACKLISTED          = 0x0000006B;
    public final static int DS_CONNECT_REG_COMPLETE			= 0x00000096;
	public final static int DS_CONNECT_REG_PENDING			= 0x00000097;
	public final static int DS_CONNECT_REG_ERROR			= 0x00000098;
	public final static int DS_CONNECT_REG_UNKNOWN			= 0x00000099;
	public final static int DS_CONNECT_REG_PENDING_ALREADY_REG	= 0x0000009A;

	// Controls upload of logs to the server
	public final static int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR = 1;
	public final static int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS = 2;


	/**
	 * Marker for an unknown provider. A WiFiNetwork whose provider was never set reads 0, not this
	 * value.
	 */
	static final int WIFI_NETWORK_PROVIDER_UNKNOWN				= -1;

	/**
	 * Connection status values stored in WiFiNetwork.mStatus.
	 */
	static final int WIFI_NETWORK_CONNECT_UNKNOWN				= 0;
	static final int WIFI_NETWORK_CONNECT_AVAIL					= 1;
	static final int WIFI_NETWORK_CONNECT_PORTAL					= 2;
	static final int WIFI_NETWORK_CONNECT_WITH_TERMS				= 3;
	static final int WIFI_NETWORK_CONNECT_UNAVAIL				= 4;

	/**
	 * Security values stored in WiFiNetwork.mSecure.
	 */
	static final int WIFI_NETWORK_SECURITY_OPEN		= 0;
	static final int WIFI_NETWORK_SECURITY_WEP		= 1;
	static final int WIFI_NETWORK_SECURITY_WPA		= 2;
	static final int WIFI_NETWORK_SECURITY_OTHER		= 3;

	// Instance variables
	private long					nativeHandle = 0;
	/**
	 * Holds the inverse of the autoregistration constructor argument. When true,
	 * processNotifications ignores the register bit.
	 */
	private boolean					mDoNotRegister = false;
	/**
	 * Replaced by a non-null policy from the constructor, doConfigUpdate or reloadHotspotPolicy.
	 * The field holds the caller's own object, so hotspotSetMaxGreyShade writes into that object.
	 */
	private CoreConfiguration mCoreConfiguration = new CoreConfiguration();
	/**
	 * Set when nativeHotspotConfigUpdate fails and cleared by doConfigUpdateOnFailure. Its
	 * compareAndSet lets one failure trigger at most one retry, even with concurrent callers.
	 */
	private AtomicBoolean           mConfigUpdateFailed = new AtomicBoolean(false);

	// asset name of the public key used to encrypt the key string
	String PUBLIC_KEY_NAME = "key4keystr";

	// Constructor
	public Hotspot(Context context, String license, DeviceIdentifiers deviceIDs, CoreConfiguration policy, String apiVersion)
	{
	    // Defaults loadConfigs to false, and through the next constructor, autoregistration to
	    // true.
	    this(context, license, deviceIDs, policy, apiVersion, false);
	}

    public Hotspot(Context context, String license, DeviceIdentifiers deviceIDs, CoreConfiguration policy, String apiVersion,
                   boolean loadConfigs)
    {
        this(context, license, deviceIDs, policy, apiVersion, loadConfigs, true);
    }
	// Constructor
	public Hotspot(Context context, String license, DeviceIdentifiers deviceIDs, CoreConfiguration policy, String apiVersion,
	               boolean loadConfigs, boolean autoregistration)
	{
		// Stored before the deviceId check, so even a construction that fails replaces the shared
		// context.
		sContext = context;
		doNotAutoRegister(!autoregistration); // if passed true then do not auto register

		if (policy != null)
		    mCoreConfiguration = policy;

		sLoggingEnabled = context.getResources().getBoolean(R.bool.ds_logging);
		// A null deviceId aborts construction before any native state is created. The
		// DeviceIdentifiers constructor that takes nine values leaves deviceId null, so callers
		// using it must set deviceId afterwards.
		if (deviceIDs.deviceId != null)
		    deviceId = deviceIDs.deviceId;
		else {
		    throw new IllegalStateException("Cannot proceed: no deviceId");
		}

		SharedPreferences sitePrefs = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);

		// The literal key equals SETTINGS_REGISTRATION_STATUS. Anything other than pending or
		// complete, including a missing key, starts native init in the unknown state.
		String registrationStatus = sitePrefs.getString("registration-status", Hotspot.REGISTRATION_UNKNOWN);

		int registrationState = DS_CONNECT_REG_UNKNOWN;

		if (registrationStatus.equals(REGISTRATION_PENDING))
			registrationState = DS_CONNECT_REG_PENDING;
		else if (registrationStatus.equals(REGISTRATION_COMPLETE))
			registrationState = DS_CONNECT_REG_COMPLETE;

		// A null or empty operator name is replaced with the TelephonyManager summary, and the
		// replacement is written back into the caller's DeviceIdentifiers object.
		if ((deviceIDs.operatorName != null) && (deviceIDs.operatorName.length() != 0)) {
		    // we were passed in an operator name
		}
		else {
		    deviceIDs.operatorName = getNetworkOperatorName(context);
		    hotspotLog(TAG, "Added operator name: " + deviceIDs.operatorName);
		}

		// Tri-state: null when the limit-tracking preference is not known, otherwise the text true
		// or false. This lets the native side tell "unknown" apart from "false".
		String lmtTracking = null;

		if (deviceIDs.limitTracking != null) {
		    if (deviceIDs.limitTracking) {
		        lmtTracking = "true";
		    }
		    else {
		        lmtTracking = "false";
		    }
		}

		Locale locale = Locale.getDefault();


		// Parallel arrays: values[n] belongs to keys[n]. A new identifier must be added at the
		// same position in both; values may be null.
		String[] keys = { "model", "carrier", "mac", "meid", "imei", "iccid", "android_id", "advert_id", "limit_ad_track" };
		String[] values = { Build.MODEL, deviceIDs.operatorName, deviceIDs.wifiMac, deviceIDs.meid, deviceIDs.imei,
		                    deviceIDs.iccid, deviceIDs.androidId, deviceIDs.advertId, lmtTracking };

		// Path of the app-private file named ixvirio, given to the native library as its storage
		// location.
		String storage = context.getFileStreamPath("ixvirio").toString();

		String currentLocale = null;
		if (locale != null)
		    currentLocale = locale.toString();

		// State saved earlier by hotspotSaveState, or null on the first run.
		String libraryState = sitePrefs.getString("library-state", null);

		// Returns the handle that every later native call needs. maxGreyShade comes from the
		// active configuration and is -1 unless the policy sets it.
		nativeHandle = nativeHotspotInit(license, storage, deviceId, registrationState,
										 keys, values, context, currentLocale, libraryState,
										 mCoreConfiguration.maxGreyShade, apiVersion, loadConfigs);

		hotspotLog(TAG, "deviceId: " + deviceId + " nativeHandle: " + nativeHandle);
		// Zero means init failed. Throwing here keeps a half-built object from being used with a
		// zero handle.
		if (nativeHandle == 0)
		    throw new IllegalStateException("nativeHotspotInit: no handle returned");

        // Shared across instances, so only the first construction looks up the browser user agent.
        if (USER_AGENT == null) {
            USER_AGENT = CoreUtils.getDefaultUserAgentString(context);

            // still not set? fall back to a generic user agent
            if (USER_AGENT == null)
                USER_AGENT = "Mozilla/5.0 (Linux; Android; Generic) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36 tmobile_wispr1";
        }

        hotspotLog(TAG, Log.INFO, "user agent set to: " + USER_AGENT);
	}

	/**
	 * Removes the local copy that saveCredentials made for the same network id.
	 */
	private void deleteCredentials(int id) {

	    HotspotScriptStore hss = new HotspotScriptStore(sContext);
	    hss.credStoreCredDelete(id);
	}

    // Accessor for class variables for access by JNI bridge
	public static String deviceId() {
	    return deviceId;
	}

    /**
     * Retries a configuration update only if the last one failed; with no recorded failure it
     * returns true without calling the native library. For example, a failed doConfigUpdate sets
     * the flag, the next call here clears it and retries once, and a second failure sets it again.
     */
    private Boolean doConfigUpdateOnFailure(CoreConfiguration policy) {
        if(mConfigUpdateFailed.compareAndSet(true, false)) {
            return doConfigUpdate(policy);
        }
        return true;
    }

	private void doNotAutoRegister(boolean val) {
	    mDoNotRegister = val;
	}

	/**
	 * Finds the connected access point in the last scan results and reports whether its
	 * capabilities are secure. It needs no instance, but it does need sContext from a constructor.
	 */
	@SuppressWarnings("deprecation")
	public static int getLinkSecurity() {
	    if (sContext == null)
	        return UNKNOWN;

		WifiManager wifiManager = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager == null)
		    return UNKNOWN;

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo == null)
		    return UNKNOWN;

		if (!Hotspot.isWifiConnected(wifiInfo))
		    return DISCONNECTED;

        // Scan SSIDs are hex-encoded before comparison, so a match requires the SSID wrapper's
        // getString to return the same hex form.
        SSID currentSSID = new SSID(wifiInfo);
        String currentBSSID = wifiInfo.getBSSID();

        List<ScanResult> scanList = wifiManager.getScanResults();

        if (scanList == null) {
            // without scan results the capabilities cannot be checked
            return UNKNOWN;
        }

        // Both SSID and BSSID must match, because one SSID can be served by several access points
        // with different security.
        for (ScanResult result : scanList) {
            String resultSSID = CoreUtils.hexString(result.SSID);
            String resultBSSID = result.BSSID;

            if (!resultSSID.equals(currentSSID.getString()))
                continue;

            if (!resultBSSID.equals(currentBSSID))
                continue;

            return CoreUtils.hasSecureCapabilities(result.capabilities) ? SECURE : UNSECURE;
        }

        // current network not found in the scan results
        return UNKNOWN;
	}

	/**
	 * Logcat lines carry the current time in milliseconds as an "@" prefix. Levels outside the six
	 * handled ones are dropped from logcat but still reach the native log when they are at least
	 * INFO. As a static synchronized method it shares the class monitor with hotspotDeinit.
	 */
	public static synchronized void hotspotLog(String tag, int level, String message) {
		long now = System.currentTimeMillis();

		// Logging for JAVA SDK
		if (sLoggingEnabled == true) {
			switch(level) {
				case Log.DEBUG:
					Log.d(tag, "@" + now + ": " + message);
					break;

				case Log.INFO:
					Log.i(tag, "@" + now + ": " + message);
					break;

				case Log.WARN:
					Log.w(tag, "@" + now + ": " + message);
					break;

				case Log.ERROR:
					Log.e(tag, "@" + now + ": " + message);
					break;

				case Log.ASSERT:
					Log.wtf(tag, "@" + now + ": " + message);
					break;

				case Log.VERBOSE:
					Log.v(tag, "@" + now + ": " + message);
					break;

				default:
					// Ignore everything else for  now
					break;
			}
		}

		String logStrArray[] = {" Any", " Any", " Verbose",
								" Debug", " Info", " Warn",
								" Error", " Assert"};
		// info level and above also goes to the native log
		if (level >= Log.INFO) {
			// INFO, WARN, ERROR and ASSERT are forwarded; DEBUG and VERBOSE stay in logcat only.
			// For example, message text with tag Hotspot at time 1000 becomes "Hotspot [1000]
			// text".
			nativeHotspotLog(tag + " [" + now + "] " + message);
		}

	}

	/**
	 * Logs at error level, so every message from this overload also reaches the native log.
	 */
	public static synchronized void hotspotLog(String tag, String message) {
		// Logs at error level
		hotspotLog(tag, Log.ERROR, message);
	}

	/**
	 * When logging is enabled, writes to logcat at error level; it always writes to the native
	 * log. The message is tagged with the nfds count instead of a timestamp.
	 */
	public static synchronized void hotspotLogExt(String tag, String message, int nfds) {
	    if (sLoggingEnabled == true) {
            Log.e(tag, "nfds=" + nfds + ": " + message);
	    }

        // Log to the native library
        nativeHotspotLog(tag + " [nfds=" + nfds + "]: " + message);
	}

    /**
     * Overload resolution picks this one for Exception arguments. Both overloads send the whole
     * printed stack trace as one error-level message.
     */
    public static void hotspotLogStackTrace(String tag, Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        hotspotLog(tag, "Trace: " + sw.toString());
    }

    public static void hotspotLogStackTrace(String tag, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        hotspotLog(tag, "Trace: " + sw.toString());
    }

    /**
     * Points the native log at <external files dir>/<baseName>.txt; for baseName core that is
     * core.txt in the app's external files directory. A null context does nothing, and a missing
     * external directory only produces a log line.
     */
    public static void hotspotSetLogFileName(Context context, String baseName) {

        if (context != null) {
            File externalFilesDir = context.getExternalFilesDir(null);

            if (externalFilesDir != null) {
                String absPath = String.format("%s%s%s.txt", externalFilesDir.getAbsolutePath(), File.separator, baseName);
                nativeHotspotSetLogFileName(absPath);
                hotspotLog(TAG, "Set logfile to: " + absPath);
            }
            else {
                hotspotLog(TAG, "Failed to set logfile name: " + baseName);
            }
        }
    }

	public static String hotspotVersion() {
		return nativeHotspotVersion();
	}

	/**
	 * Static pass-through to the native library; it needs no instance or handle.
	 */
	public static String hotspotWPAPSK(String ssid, String passphrase) {
	    return nativeHotspotWPAPSK(ssid, passphrase);
	}

    private int ipAddress(InetAddress inetAddress)
    {
        byte ab[] = inetAddress.getAddress();

        // only IPv4 addresses fit; anything else is passed as no server
        if (ab.length != 4)
            return 0;

        int _ip = (ab[3] & 0xFF) << 24; // most significant byte
        _ip += (ab[2] & 0xFF) << 16;
        _ip += (ab[1] & 0xFF) << 8;
        _ip += (ab[0] & 0xFF); // least significant byte

        return _ip;
    }

    // isWifiConnected @return:
    // true  - Wifi is connected
    // false - Wifi is not connected
    private static boolean isWifiConnected(WifiInfo wifiInfo) {

        // Null counts as not connected. Each check that follows returns false at the first
        // failure.
        if (wifiInfo == null) {
            return false;
        }

        try {

            // Only a completed supplicant handshake counts; association alone is not enough.
            if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
                return false;
            }

            if (wifiInfo.getBSSID() == null) {
                return false;
            }

            if (wifiInfo.getSSID() == null) {
                return false;
            }

            // An address of 0 means none has been assigned, which counts as not connected.
            if (wifiInfo.getIpAddress() == 0) {
                return false;
            }

            // A BSSID that is all zeros after stripBssid is rejected as not a real access point.
            if(CoreUtils.stripBssid(wifiInfo.getBSSID()).equals("000000000000"))
            {
                return false;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                // before Lollipop the active network must also be wifi
                final ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                //noinspection MissingPermission
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                if (networkInfo == null) {
                    return false;
                }

                if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                    return false;
                }
            }

        }
        catch (Exception e) {
            // Any exception, including a null sContext on the older-platform path, is logged and
            // reported as not connected.
            Hotspot.hotspotLog(TAG, "isWifiConnected: exception " + e);
            return false;
        }

        return true;
    }

	// JNI declarations - private native functions

    private native boolean  nativeHotspotAcceptTC(long handle, byte[] ssid, String tcVer);
    /**
     * Every instance native method takes the nativeHandle from the constructor. After
     * hotspotDeinit that handle is 0, and 0 is what gets passed on.
     */
    private native boolean nativeHotspotAccountAddDevice(long handle);
    private native boolean nativeHotspotAccountAddVpn(long handle, String user, String password);
    private native int nativeHotspotAccountCreate(long handle, String inUser, String inPassword, boolean autoRegister);
    private native int nativeHotspotAccountEdit(long handle, int hotspotidenther);
    private native int nativeHotspotAccountExists(long handle, String inUser, String inPassword);
    private native int nativeHotspotAggregateReport(long handle, boolean autoRegister);
    private native boolean nativeHotspotCanLogout(long handle);
	private native boolean  nativeHotspotCommunityMessageDisable(long handle);
	private native boolean  nativeHotspotCommunityMessageEnable(long handle);
	private native boolean  nativeHotspotCommunityMessageIsEnabled(long handle);
    private native int nativeHotspotConfigUpdate(long handle);
	private native boolean  nativeHotspotConnectivityExists(long handle, String insite);
    private native boolean nativeHotspotCredentialAdd(long handle, int network_id, String user, String password);
	private native boolean	nativeHotspotCredentialDelete(long handle, int network_id);
	private native boolean  nativeHotspotCredentialEdit(long handle, int network_id, String user, String password);
	private native void	  nativeHotspotDeinit(long handle);
	private native void	  nativeHotspotDisconnect(long handle, boolean downGrade);
	private native boolean nativeHotspotEasywifiNetworkEnable(long handle, int whichNet, boolean enable);
	private native String   nativeHotspotGetLibraryState(long handle);
	private native double   nativeHotspotGetPingAvg(long handle);
	private native int      nativeHotspotGetPingNpings(long handle);
	private native int      nativeHotspotGetPingNsuccess(long handle);
	private native double   nativeHotspotGetPingStddev(long handle);
	private native String   nativeHotspotGetPostLoginMessage(long handle, byte[] ssid, String bssid);
	private native String   nativeHotspotGetPostLoginMessageAlways(long handle, byte[] ssid, String bssid);
	private native double   nativeHotspotGetQosLinkScore(long handle, int which);
	private native double 	nativeHotspotGetQosScore(long handle, double upload, double download, double uploadLatency, double downloadLatency, double mos);
	private native double   nativeHotspotGetQosScoreV2(long handle, double loss, double congestion);
	private native long 	nativeHotspotGetSequence(long handle);
	private native String   nativeHotspotGetSig(long handle);
	private native String   nativeHotspotGetTC(long handle, byte[] inSsid, String tcVer);
	private native String   nativeHotspotGetUserCode(long handle);
	private native Object[] nativeHotspotGetWifi(long handle, double lat, double lon);
	private native String   nativeHotspotHotspotMessage(long handle);
	private native long	nativeHotspotInit(String license, String storage, String deviceID,
			                              int registrationState,
			                              String[] keys, String[] device_values, Object context,
			                              String currentLocale, String libraryState, int maxGreyShade,
			                              String apiVersion, boolean loadConfigs);
	private native String   nativeHotspotKeyStr(long handle);
	private native boolean  nativeHotspotLocationAPUpdate(long handle, double lat, double lon,
	                                                      double speed, float heading, int used,
	                                                      boolean first, byte[] inSsid, String insite);
	private native void     nativeHotspotLocationLogUpload(long handle);
	private native void     nativeHotspotLocationUpdate(long handle, double lat, double lon, double speed, float heading, String provider, byte[] inSsid, String insite);
	/**
	 * Static natives such as this one need no handle, so they can run during class initialization.
	 */
	private native  static void     nativeHotspotLog(String message);
    private native void     nativeHotspotLogClear(long handle);
	private native int     nativeHotspotLogUpload(long handle);
	private native int	nativeHotspotLogin(long handle, byte[] ssida, String bssida);
	private native int	nativeHotspotLogout(long handle);
	private native boolean  nativeHotspotMapIsBroken(long handle);
	private native String   nativeHotspotMessage(long handle);
	private native String   nativeHotspotMessageURL(long handle);
	private native int	nativeHotspotNotifications(long handle);
	private native EchoResults nativeHotspotPingTest(long handle, String website, int count, int interval, boolean bandwidth,
	                                                 int timeout);
	private native int	nativeHotspotQoSReport(long handle, byte[] ssid, String bssid, String pkt);
	private native String   nativeHotspotRegUrl(long handle);
	private native int      nativeHotspotRegisterDevice(long handle, boolean reget);
    private native boolean nativeHotspotSetDnsServers(int dns1, int dns2);
    private native static void nativeHotspotSetLogFileName(String baseName);
    private native void     nativeHotspotSetRegistration(long handle, int state);
	private native String   nativeHotspotSoftwareUpdateURL(long handle);
	private native int	nativeHotspotTestNetwork(long handle, byte[] ssid, String bssid);
	private native boolean  nativeHotspotUpdateTemplates(long handle);
	private native String	nativeHotspotUuid(long handle);
	private native static String nativeHotspotVersion(); /* static */
    private native static String nativeHotspotWPAPSK(String username, String passwd); /* static */
    private native void  nativeSetMaxGreyShade(long handle, int maxGreyShade);
    private native void  nativeSetPassiveMode(long handle, boolean onOff);

	/**
	 * Reads the notification mask once and handles each set bit in a fixed order: register,
	 * message, core log, config, templates, then software update. In this class it is called only
	 * from code that already holds syncObj, and the nested doConfigUpdate takes that lock again
	 * reentrantly.
	 */
	private void processNotifications() {

	    int notifications = nativeHotspotNotifications(nativeHandle);

	    hotspotLog(TAG, "processNotifications = " + notifications);

	    // -1 has every bit set; without this early return every flag test below would pass.
	    if (notifications == DS_CONNECT_N_ERROR)
	        return;

	    // The register bit only produces a broadcast, and only when auto-registration was not
	    // turned off in the constructor. The actual registration is left to whoever receives the
	    // broadcast.
	    if (((notifications & DS_CONNECT_N_REGISTER) != 0) && !mDoNotRegister) {
	        hotspotLog(TAG, "Re-registering device");

	        // Send register notification
	        Intent i = new Intent(ACTION_SERVER_REGISTER_NOTIFY);
	        i.setPackage(sContext.getPackageName());
	        LocalBroadcastManager.getInstance(sContext).sendBroadcast(i);
	    }

	    if ((notifications & DS_CONNECT_N_MESSAGE) != 0) {
	        hotspotLog(TAG, "Message is pending");

	        String message = null;
	        // The URL and the text are fetched separately, and each extra is added only when
	        // non-null, so receivers may get either, both or neither.
	        String url = nativeHotspotMessageURL(nativeHandle);
	        message = nativeHotspotMessage(nativeHandle);

	        Intent i = new Intent(ACTION_MESSAGE);

	        if (url != null)
	            i.putExtra("url", url);

	        if (message != null)
	            i.putExtra("text", message);

	        i.setPackage(sContext.getPackageName());
	        LocalBroadcastManager.getInstance(sContext).sendBroadcast(i);
	    }

		if ((notifications & DS_CONNECT_N_CORE_LOG) != 0) {
			hotspotLog(TAG, "Notification to send logs to server is pending");
			// Passing true makes the upload happen regardless of the persisted flag and the
			// logUploadMode setting.
			uploadLogsToServerIfRequired(true);
		}

		if ((notifications & DS_CONNECT_N_CONFIG) != 0) {

			hotspotLog(TAG, "Configuration update pending");
			// Uses the current configuration. On failure mConfigUpdateFailed is set, so
			// doConfigUpdateOnFailure can retry.
			doConfigUpdate(mCoreConfiguration);
			hotspotLog(TAG, "Configuration update done");
		}

		if ((notifications & DS_CONNECT_N_LOCAL_TEMPLATES) != 0) {
			nativeHotspotUpdateTemplates(nativeHandle); /* Discard return code */
		}

	    if ((notifications & DS_CONNECT_N_SOFTWARE) != 0) {
	        // Have we fetched the update URL already?

	        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
	        // The update URL is cached in preferences, so the native library is asked only until a
	        // URL is stored. If it returns null, putString with null removes the key, and the next
	        // notification asks again.
	        String url = settings.getString(SETTINGS_SOFTWARE_UPDATE_URL, null);
	        if (url == null) {
	            // No update URL yet, fetch it
	            url = nativeHotspotSoftwareUpdateURL(nativeHandle);
	            SharedPreferences.Editor edit = settings.edit();
	            edit.putString(SETTINGS_SOFTWARE_UPDATE_URL, url);
	            edit.commit();
	        }

	        // Without a URL no broadcast is sent; only a log line is written.
	        if (url != null) {
	            // Send intent
	            Intent i = new Intent(ACTION_SOFTWARE_UPDATE).putExtra("url", url);
	            i.setPackage(sContext.getPackageName());
	            LocalBroadcastManager.getInstance(sContext).sendBroadcast(i);
	        }
	        else {
	            hotspotLog(TAG, "No update URL found");
	        }

	    }
	}

	/**
	 * Persisted flag, false by default. When set, uploadLogsToServerIfRequired uploads even when
	 * the upload is not forced.
	 */
	public static boolean requireUploadLogToServer(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		return settings.getBoolean(SETTINGS_UPLOAD_LOGS_SERVER, false);
	}

	/**
	 * Stores the real username and password under the network id in HotspotScriptStore, so the
	 * native call can be given placeholders instead.
	 */
	private void saveCredentials(int id, String user, String password) {

	    HotspotScriptStore hss = new HotspotScriptStore(sContext);

	    hss.credStoreCredSet(user, password, id);
	}

	/**
	 * uploadLogsToServerIfRequired resets this to false after a successful upload. Setting it to
	 * true requests an upload at the next successful login.
	 */
	public static void setRequireUploadLogToServer(Context context, boolean require) {
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean(SETTINGS_UPLOAD_LOGS_SERVER, require);
		edit.commit();
	}

    /**
     * Exposes the shared lock so code outside this class can serialize with the native calls made
     * here.
     */
    public static Object syncObject() {
		return syncObj;
	}

    public static String userAgent() {
		return USER_AGENT;
	}


//Test method for the congestion coefficient formula
private double €TEST€_calculateCongestionScore(int ps,int rs,double mean,double deviation){
//how the formula works:
//  the loss factor is -> e^(-(packets_sent-packets_received)^3/((packets_sent/2)^2))
//  it is then scaled by how much the variation in latency affects congestion scoring,
//  therefore, the complete equation is:
//   -> congestion=(e^(-(packets_sent-packets_received)^3/((packets_sent/2)^2)))*max(1-(mean/deviation),0)

double lossfactor=Math.exp(-Math.pow(ps-rs,3)/Math.pow((ps/2.0),2));
// With 10 sent and 10 received the exponent is -0^3/25 = 0, so lossfactor is 1 and only the
// latency term counts. With 10 sent and 9 received it is exp(-1/25), about 0.961.
Hotspot.hotspotLog(TAG, "lossfactor="+lossfactor);
// Clamped at zero. For example, mean 0.0899 and deviation 0.1718 give 1 - 0.523 = 0.477, while a
// mean above the deviation gives 0.
double invcoeffvar=Math.max((1-mean/deviation),0);
Hotspot.hotspotLog(TAG, "invertion of coefficient of variation ="+invcoeffvar);
return lossfactor*invcoeffvar;
}

//test data with good latency
private EchoResults €TEST€_createGreatPings(){
// Builds a fixed ten-sample result with low latency. For these inputs the congestion score from
// the formula above is about 0.477.
int plsize=10;
double[] smallPings=new double[plsize];
double[] bigPings=   new double[]{  30.928, 86.738, 20.134, 20.214,  19.125,  19.463,  19.619, 87.335,  86.080, 90.883};
double bw=   0.524391112287491;
double bwsd=          374744.4319432851;
smallPings[0]=0.262;
smallPings[1]=0.275;
smallPings[2]=0.121;
smallPings[3]=0.142;
smallPings[4]=0.224;
smallPings[5]=0.101;
smallPings[6]=0.122;
smallPings[7]=0.004;
smallPings[8]=0.186;
smallPings[9]=0.281;

double congestion=€TEST€_calculateCongestionScore(10,10,0.08991082,0.1718);
EchoResults testerPings=new EchoResults(plsize,congestion,bwsd,bw);
testerPings.setBigPings(48.0519, 34.3681411143, bigPings);
testerPings.setSmallPings(0.1718, 0.08991082, smallPings);
Hotspot.hotspotLog(TAG, "Bandwidth good "  );
return testerPings;
}

//Or an empty one
private EchoResults €TEST€_createNoPings(){
// Builds a result whose sample arrays are empty while the size argument is still 10, with zero
// congestion and zeroed statistics.
int plsize=10;
double congestion=0;
double[] smallPings=new double[0];
double[] bigPings=   new double[0];
double bw= 1;
double bwsd= 0;
EchoResults testerPings=new EchoResults(plsize, congestion, bwsd, bw);
testerPings.setBigPings(0, 0, bigPings);
testerPings.setSmallPings(0, 0, smallPings);

Hotspot.hotspotLog(TAG, "Bandwidth bad "  );
return testerPings;
}

//or we could use poor latency data
private EchoResults €TEST€_createPoorPings(){
// Same shape as the low-latency data but with high latencies. Congestion here is 1 -
// 161.30/230.83, about 0.301.
int plsize=10;
double[] smallPings=new double[plsize];
double[] bigPings=   new double[]{  309.928, 86.738, 200.134, 200.214, 198.125, 199.463, 199.619,  87.335,  86.080, 90.883};
double bw=   0.524391112287491;
double bwsd= 374744.4319432851;
smallPings[0]=296.262;
smallPings[1]=234.375;
smallPings[2]=196.521;
smallPings[3]=521.642;
smallPings[4]=521.224;
smallPings[5]=196.901;
smallPings[6]=85.722;
smallPings[7]=85.004;
smallPings[8]=84.986;
smallPings[9]=85.681;

double congestion=€TEST€_calculateCongestionScore(10,10,161.30181375161288,230.8318);
EchoResults testerPings=new EchoResults(plsize, congestion, bwsd, bw);
testerPings.setBigPings(165.85189999999997, 71.29741910679516, bigPings);
testerPings.setSmallPings(230.8318, 161.30181375161288, smallPings);
Hotspot.hotspotLog(TAG, "Bandwidth poor "  );


return testerPings;
}


//This is a test utility method that converts the given array to a string
private String €TEST€_doubleArrayToString(double[] array){
// Formats a bracketed comma list; for example {1.5, 2.0} becomes "[1.5,2.0]". The separator
// variable writes the opening bracket before the first element and a comma before each later one.
StringBuilder sb=new StringBuilder("");
char separator='[';
for(double point:array)
{ sb.append(separator).append(point);
separator=',';
}
sb.append(']');
return sb.toString();
	}

	/**
	 * Swaps in the new configuration and asks the native library to reload it. The field is
	 * replaced before the native call, so it stays replaced even when the update fails. A negative
	 * result records the failure for a later retry and returns false; success broadcasts
	 * ACTION_CONFIG_UPDATE. A null policy changes nothing and still returns true.
	 */
	public Boolean doConfigUpdate(CoreConfiguration policy) {

		synchronized(syncObj) {
			hotspotLog(TAG, "doConfigUpdate called");

			if (policy != null) {
				mCoreConfiguration = policy;
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(sContext);

				if (nativeHotspotConfigUpdate(nativeHandle) < 0) {
					hotspotLog(TAG, "doConfigUpdate failed");
					mConfigUpdateFailed.set(true);
					return false;
				}
				else {
					// changes are good
					Intent i = new Intent(ACTION_CONFIG_UPDATE);
					i.setPackage(sContext.getPackageName());
					lbm.sendBroadcast(i);
				}
			}
			return true;
		}
	}

	/**
	 * Summarizes the SIM and network operator names and codes as "sim/network
	 * [simCode/networkCode]", for example "A/B [123/456]". Without a TelephonyManager, or on any
	 * exception, it returns "unknown/unknown [0/0]".
	 */
	public String getNetworkOperatorName(Context context) {
	    String opName;

	    try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {
                opName = String.format("%s/%s [%s/%s]", tm.getSimOperatorName(), tm.getNetworkOperatorName(), tm.getSimOperator(), tm.getNetworkOperator());
            }
            else {
                opName = "unknown/unknown [0/0]";
            }

        } catch (Exception e) {
            opName = "unknown/unknown [0/0]";
        }

        hotspotLog(TAG, "operator name = " + opName);

        return opName;
	}
    //------------------------------------------------------------
	// JNI - public native functions
	//------------------------------------------------------------
	public boolean hotspotAcceptTC(byte[] ssida, String bssida)
	{
		return nativeHotspotAcceptTC(nativeHandle, ssida, bssida);
	}

    public boolean hotspotAccountAddDevice() {
        synchronized(syncObj) {
            return nativeHotspotAccountAddDevice(nativeHandle);
        }
    }

    public boolean hotspotAccountAddVpn(String username, String password) {
        synchronized(syncObj) {
            return nativeHotspotAccountAddVpn(nativeHandle, username, password);
        }
    }

    public int hotspotAccountCreate(String user, String pass, boolean certfail)
	{
		synchronized(syncObj) {
			return nativeHotspotAccountCreate(nativeHandle, user, pass, certfail);
		}
	}

    public int hotspotAccountEdit(int hotspotid)
	{
		synchronized(syncObj) {
			return nativeHotspotAccountEdit(nativeHandle, hotspotid);
		}
	}

    public int hotspotAccountExists(String user, String pass)
	{
		synchronized(syncObj) {
			return nativeHotspotAccountExists(nativeHandle, user, pass);
		}
	}

    /**
     * Returns the native status unchanged. An alive result with a notice first processes
     * notifications, still under the lock.
     */
    public int hotspotAggregateReport(Context context, boolean proxy)
	{
		synchronized(syncObj) {
		hotspotLog(TAG, "hotspotAggregateReport (this:" + this + ") (nativeHandle:" + nativeHandle + ")");
		int status = nativeHotspotAggregateReport(nativeHandle, proxy);

		if (status == DS_CONNECT_ALIVE_NOTICE)
		    processNotifications();

		return status;
		}
	}

	public boolean hotspotCanLogout()
	{
		synchronized(syncObj) {
			return nativeHotspotCanLogout(nativeHandle);
		}
	}

    public boolean hotspotCommunityMessageIsEnabled()
	{
		synchronized(syncObj) {
			return nativeHotspotCommunityMessageIsEnabled(nativeHandle);
		}
	}
    public boolean hotspotCommunityMessageDisable()
	{
		synchronized(syncObj) {
			return nativeHotspotCommunityMessageDisable(nativeHandle);
		}
	}
    public boolean hotspotCommunityMessageEnable()
	{
		synchronized(syncObj) {
			return nativeHotspotCommunityMessageEnable(nativeHandle);
		}
	}

    /**
     * Probes whether the domain from the ds_reachability_domain string resource can be reached.
     */
    public boolean hotspotConnectivityExists()
	{
		synchronized(syncObj) {
			String reachabilityDomain = sContext.getString(R.string.ds_reachability_domain);
			if (reachabilityDomain == null) return false;
			return nativeHotspotConnectivityExists(nativeHandle, reachabilityDomain);
		}
	}

	/**
	 * When the ds_store_personal_creds_locally resource is true, the real credentials go to
	 * HotspotScriptStore and the native library gets placeholders built from the network id.
	 * Otherwise the native library receives them as given.
	 */
	public boolean hotspotCredentialAdd(int network_id, String inUser, String inPassword)
	{
		synchronized(syncObj) {
            String user = inUser;
            String password = inPassword;

		    if (sContext.getResources().getBoolean(R.bool.ds_store_personal_creds_locally)) {
		        saveCredentials(network_id, inUser, inPassword);

		        // stash placeholder for real user name and passwords
		        user = LOCAL_CRED_USERNAME_STORAGE_PREFIX + network_id;
		        password = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + network_id;
		    }

			return nativeHotspotCredentialAdd(nativeHandle, network_id, user, password);
		}
	}

	/**
	 * When local storage is on, the local copy is removed first and then the native entry. The
	 * return value reflects only the native deletion.
	 */
	public boolean	hotspotCredentialDelete(int network_id)
	{
		synchronized(syncObj) {

		    if (sContext.getResources().getBoolean(R.bool.ds_store_personal_creds_locally)) {
		        deleteCredentials(network_id);
		    }

			return nativeHotspotCredentialDelete(nativeHandle, network_id);
		}
	}

	/**
	 * Uses the same local-storage substitution as hotspotCredentialAdd, so an edit overwrites the
	 * locally stored pair while the native side keeps the placeholder.
	 */
	public boolean	hotspotCredentialEdit(int network_id, String inUser, String inPassword)
	{
		synchronized(syncObj) {
            String user = inUser;
            String password = inPassword;

            if (sContext.getResources().getBoolean(R.bool.ds_store_personal_creds_locally)) {
                saveCredentials(network_id, inUser, inPassword);

                // stash placeholder for real user name and passwords
                user = LOCAL_CRED_USERNAME_STORAGE_PREFIX + network_id;
                password = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + network_id;
            }

			return nativeHotspotCredentialEdit(nativeHandle, network_id, user, password);
		}
	}

	/**
	 * Takes syncObj and then the class monitor, so it waits for any locked native call in progress
	 * and for any static synchronized logging call. Because the handle is zeroed afterwards, later
	 * calls on this instance pass 0 to the native library.
	 */
	public void	hotspotDeinit()
	{
		synchronized(syncObj) {
		    synchronized(Hotspot.class) {
		        nativeHotspotDeinit(nativeHandle);
		        nativeHandle = 0;
		    }
		}
	}

	public void hotspotDisconnect(boolean end_session)
	{
		synchronized(syncObj) {
			nativeHotspotDisconnect(nativeHandle, end_session);
		}
	}

    /**
     * Clears only the local preference flag; the native library is not told.
     */
    public void hotspotEasywifiNetworkDisable() {
        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(SETTINGS_EASYWIFI_ENABLED, false);
        edit.commit();
    }

	/**
	 * The local flag follows the native result: on success it is set to match enable, and on
	 * failure it is left as it was. The preference write happens after the lock is released.
	 */
	public boolean hotspotEasywifiNetworkEnable(int site, boolean enable)
	{
	    boolean success;

	    synchronized(syncObj) {
	        success = nativeHotspotEasywifiNetworkEnable(nativeHandle, site, enable);
		}

	    if (success && enable) {
	        hotspotEasywifiNetworkEnableLocally();
	    } else if (success) {
	        hotspotEasywifiNetworkDisable();
	    }

	    return success;
	}

    public void hotspotEasywifiNetworkEnableLocally() {
        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(SETTINGS_EASYWIFI_ENABLED, true);
        edit.commit();
    }

    /**
     * Reads the local flag only. It is false until an enable succeeds or
     * hotspotEasywifiNetworkEnableLocally runs.
     */
    public boolean hotspotEasywifiNetworkIsEnabled() {
        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);

        return settings.getBoolean(SETTINGS_EASYWIFI_ENABLED, false);
    }

	public String hotspotGetLibraryState()
	{
		return nativeHotspotGetLibraryState(nativeHandle);
	}

	/**
	 * Averages above 10000 ms or below zero are treated as invalid and reported as 0; for example
	 * 12500 becomes 0, while 250 is returned as is. NaN fails both comparisons, so it is returned
	 * unchanged.
	 */
	public double hotspotGetPingAvg() {

	    double val = nativeHotspotGetPingAvg(nativeHandle);
	    if( (val > 10000 /* ms */) || (val < 0) ) {
            Hotspot.hotspotLog(TAG, "Ping Avg was a bit large .... " + val);
            return 0; /* ms */
	    }

        return val;
	}
	public int hotspotGetPingNpings() {
		return nativeHotspotGetPingNpings(nativeHandle);
	}

	public int hotspotGetPingNsuccess() {
		return nativeHotspotGetPingNsuccess(nativeHandle);
	}

	public double hotspotGetPingStddev() {
		return nativeHotspotGetPingStddev(nativeHandle);
	}

	public String hotspotGetPostLoginMessage(byte[] ssid, String bssid)
	{
		return nativeHotspotGetPostLoginMessage(nativeHandle, ssid, bssid);
	}

  	public String hotspotGetPostLoginMessageAlways(byte[] ssid, String bssid)
	{
		return nativeHotspotGetPostLoginMessageAlways(nativeHandle, ssid, bssid);
	}

	public double hotspotGetQosLinkScore(int which) {
		return nativeHotspotGetQosLinkScore(nativeHandle, which);
	}

	public double hotspotGetQosScore(double upload, double download, double uploadLatency, double downloadLatency, double mos) {
		return nativeHotspotGetQosScore(nativeHandle, upload, download, uploadLatency, downloadLatency, mos);
	}

	public double hotspotGetQosScoreV2(double loss, double congestion) {
		return nativeHotspotGetQosScoreV2(nativeHandle, loss, congestion);
	}

	public long hotspotGetSequence() {
		return nativeHotspotGetSequence(nativeHandle);
	}

	public String hotspotGetSig() {
		synchronized(syncObj) {
			return nativeHotspotGetSig(nativeHandle);
		}
	}

	public String hotspotGetTC(byte[] inSsid, String tcVer)
	{
		return nativeHotspotGetTC(nativeHandle, inSsid, tcVer);
	}

	public String hotspotGetUserAgent() {
		return USER_AGENT;
	}

	public String hotspotGetUserCode()
	{
		synchronized(syncObj) {

			return nativeHotspotGetUserCode(nativeHandle);
		}
	}

	/**
	 * The cast succeeds only if the native side builds an array whose runtime type is
	 * GetWifiResult[]; an array created as plain Object[] would throw ClassCastException.
	 */
	public GetWifiResult[] hotspotGetWifi(double alat, double alon) {
		return (GetWifiResult[])nativeHotspotGetWifi(nativeHandle, alat, alon);
	}

	public String hotspotHotspotMessage()
	{
		synchronized(syncObj) {
			return nativeHotspotHotspotMessage(nativeHandle);
		}

	}
	/**
	 * Base64-decodes the native key string, encrypts it with the RSA public key read from the
	 * asset named by PUBLIC_KEY_NAME, and returns the result Base64-encoded. Only reading the key
	 * and encrypting are inside the try, where a failure yields null. Errors in the decoding steps
	 * before the try reach the caller.
	 */
	public String hotspotKeyStr()
	{
		String keyStr = null;
		String keystring64 = nativeHotspotKeyStr(nativeHandle);
		byte keystring[] = keystring64.getBytes();

		byte[] keystringbin = Base64.decode(keystring, Base64.DEFAULT);
		// now we need to encrypt using the public key

		try {
			byte[] rsa = Crypto.RSAEncrypt(keystringbin, Crypto.readPublicKey("RSA", sContext.getResources().getAssets().open(PUBLIC_KEY_NAME)));
			// encode the encrypted key to a base64 string
			keyStr = Base64.encodeToString(rsa, Base64.DEFAULT);

		} catch (Exception e) {
			hotspotLog(TAG, "hotspotKeyStr(): got an exception trying to Encrypt security key");
		}

		return keyStr;
	}

	public boolean hotspotLocationAPUpdate(double lat, double lon, double alt,
	                                       float bearing, int groupsize, boolean p_modern,
	                                       SSID bssid, String site)
	{
		synchronized(syncObj) {
			// The SSID wrapper is sent as bytes, or as null when none is given.
			byte[] essid = (bssid != null) ? bssid.getBytes() : null;
			return nativeHotspotLocationAPUpdate(nativeHandle, lat, lon, alt, bearing, groupsize,
					p_modern, essid, site);
		}
	}

	public void hotspotLocationLogUpload()
	{
		synchronized(syncObj) {
			nativeHotspotLocationLogUpload(nativeHandle);
		}
	}

	public void hotspotLocationUpdate(double lat, double lon, double alt, float bearing, String provider, SSID bssid, String site)
	{
		synchronized(syncObj) {
			byte[] essid = (bssid != null) ? bssid.getBytes() : null;
			nativeHotspotLocationUpdate(nativeHandle, lat, lon, alt, bearing, provider, essid, site);
		}
	}

    /**
     * Takes the SSID and the stripped BSSID from the connection info and hands off to the
     * background login below. It returns before the login finishes.
     */
    public void hotspotLogin(WifiInfo wifiInfo)
	{
		SSID ssid = new SSID(wifiInfo);

		String bssid = CoreUtils.stripBssid(wifiInfo.getBSSID());

		hotspotLog(TAG,"SSID=<" + ssid.getString() + ">");

		hotspotLogin(ssid, bssid);
	}

	// Runs the login in a background thread and broadcasts the result
	public void hotspotLogin(final SSID ssid, final String bssid)
	{
		// On a new thread: broadcasts LOGIN_STARTED, calls the native login under syncObj,
		// processes notifications for the notice codes, then maps the result code to an action.
		// The finally block adds ssid and bssid and broadcasts, so a result is sent even after an
		// exception.
		new Thread()
		{
			public void run() {

				Intent i = null;

				try {
					synchronized(syncObj) {

						i = new Intent(LOGIN_STARTED);

						i.putExtra("ssid", ssid.getString());
						i.putExtra("bssid", bssid);
						i.setPackage(sContext.getPackageName());
						LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(sContext);

						lbm.sendBroadcast(i);

						hotspotLog(TAG, "Calling login for SSID: " + ssid.toString() + " BSSID: " + bssid);

						int login_retval = nativeHotspotLogin(nativeHandle,
							ssid.getBytes(), bssid);

						hotspotLog(TAG, Log.INFO,
								"Login attempt finished: return code = " + login_retval
										+ ", sequence = "
										+ nativeHotspotGetSequence(nativeHandle));

						// Process notifications when the login result carries a notice
						if ((login_retval == DS_CONNECT_OK_NOTICE) ||
							(login_retval == DS_CONNECT_NOTICE) ||
							(login_retval == DS_CONNECT_OK_NO_LOGIN_NOTICE)) {

						    processNotifications();
						}


						// Success and no-login-needed results also run a log upload, which happens
						// only if the persisted flag or the ALWAYS mode asks for it. For example,
						// DS_CONNECT_NEED_PASSWORD maps to LOGIN_NO_ACCOUNT, and any unlisted
						// code, including DS_CONNECT_LOGIN_FAILED, maps to LOGIN_FAILED.
						switch(login_retval) {
							case DS_CONNECT_OK:
							case DS_CONNECT_OK_NOTICE:
								uploadLogsToServerIfRequired(false);
								i = new Intent(LOGIN_SUCCESSFUL);
								break;
							case DS_CONNECT_OK_NO_LOGIN:
							case DS_CONNECT_OK_NO_LOGIN_NOTICE:
								uploadLogsToServerIfRequired(false);
								i = new Intent(LOGIN_NONE_REQUIRED);
								break;
							case DS_CONNECT_NEED_TC_ACCEPT:
								i = new Intent(LOGIN_NEED_TC_ACCEPT);
								break;
							case DS_CONNECT_NEED_USERNAME:
							case DS_CONNECT_NEED_PASSWORD:
							case DS_CONNECT_NEED_BOTH:
							case DS_CONNECT_NO_CREDENTIALS:
								i = new Intent(LOGIN_NO_ACCOUNT);
								break;
                            case DS_CONNECT_BLACKLISTED:
                                hotspotLog(TAG, "server blacklisted network " + String.valueOf(ssid));
                                i = new Intent(LOGIN_FAILED);
                                // Receivers can tell this failure apart from others by the
                                // blacklisted extra.
                                i.putExtra("blacklisted", true);
                                break;
							default:
								i = new Intent(LOGIN_FAILED);

                                break;
						}
					}
            	} catch (Throwable t) {
            			hotspotLog(TAG, "Throwable in hotspotLogin: " + t.toString());
            			i = new Intent(LOGIN_FAILED);
            	} finally {

            	if (i != null) {
						i.putExtra("ssid", ssid.getString());
						i.putExtra("bssid", bssid);
						i.setPackage(sContext.getPackageName());
						hotspotLog(TAG,"login intent broadcast = " + i);
						LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(sContext);
						lbm.sendBroadcast(i);
            	}
			}
		}}.start();
	}

	/**
	 * Reads the connection info on the calling thread. The logout itself runs on a new thread that
	 * holds syncObj for the whole sequence, including both broadcasts.
	 */
	public void	hotspotLogout(WifiInfo wifiInfo)
	{
		final SSID ssid = new SSID(wifiInfo);
		final String bssid = CoreUtils.stripBssid(wifiInfo.getBSSID());

		new Thread()
		{
			public void run()
			{
				synchronized(syncObj) {
					Intent i = null;
					try {
						i = new Intent(LOGOUT_STARTED);
						i.putExtra("ssid", ssid.getString());
						i.putExtra("bssid", bssid);
						i.setPackage(sContext.getPackageName());
						LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(sContext);
						lbm.sendBroadcast(i);

						hotspotLog(TAG, "Calling logout");

						// Zero means success. The started intent is reused with a new action, so
						// it keeps its ssid and bssid extras; the exception path sends a fresh
						// LOGOUT_FAILED without them.
						int logout_retval = nativeHotspotLogout(nativeHandle);

						if (logout_retval == 0) {
							// successful logout
							i.setAction(LOGOUT_SUCCESSFUL);
						}
						else {
							i.setAction(LOGOUT_FAILED);
						}

					} catch (Throwable t) {
					hotspotLog(TAG, "Throwable in hotspotLogout thread: " + t.toString());
						i = new Intent(LOGOUT_FAILED);
					} finally {
						if (i != null) {
							i.setPackage(sContext.getPackageName());
							LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(sContext);
							lbm.sendBroadcast(i);
						}
				}
			}}
		}.start();

	}

	public boolean hotspotMapIsBroken()
	{
		return nativeHotspotMapIsBroken(nativeHandle);
	}

	 /**
	  * Runs synchronously and not under syncObj; the call blocks for as long as the native test
	  * takes.
	  */
	 public EchoResults hotspotPingTest(String website, int count, int interval , boolean bandwidth ,
			 int timeout)
		{

		  hotspotLog(TAG,"Invoking native Ping Test function for " + count
		  		+ " pings, timeout " + interval + ", bandwidth " + bandwidth);

		return nativeHotspotPingTest(nativeHandle, website, count, interval , bandwidth, timeout);
		}

	/**
	 * Runs on the caller's thread. Exceptions and errors from the native call are logged rather
	 * than rethrown, and the native return code is discarded.
	 */
	public void hotspotQoSReport(Context context, String pkt)
	{
		hotspotLog(TAG, "hotspotQoSReport (this:" + this + ") (nativeHandle:" + nativeHandle + ")");

		WifiManager theWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo theWifiInfo = theWifiManager.getConnectionInfo();

		SSID ssid = new SSID(theWifiInfo);

		// bssid can be null while associated
		String bssid = null;

		if (theWifiInfo.getBSSID() != null)
			bssid = CoreUtils.stripBssid(theWifiInfo.getBSSID());

		synchronized(syncObj) {
			try {
			// SSID and BSSID are sent together or not at all; both require a non-empty SSID and a
			// non-null BSSID.
			byte[] essid = (ssid.length() > 0 && bssid != null) ? ssid.getBytes() : null;
			String ebssid = (bssid != null && ssid.length() > 0) ? bssid : null;

			hotspotLog(TAG, "Calling QoSReport for payload: " + pkt);
			nativeHotspotQoSReport(nativeHandle, essid, ebssid, pkt);
			} catch (Throwable t) {
					hotspotLog(TAG, "Throwable in hotspotQoSReport thread: " + t.toString());
			}
		}

	}

	/**
	 * Synchronous re-registration. It passes true, unlike the first-time registration that
	 * hotspotRegister performs for the pending state.
	 */
	public int hotspotReRegisterDevice() {
		synchronized(syncObj) {

			return nativeHotspotRegisterDevice(nativeHandle, true);
		}
	}

	public String hotspotRegUrl()
	{
		synchronized(syncObj) {
		return nativeHotspotRegUrl(nativeHandle);
		}
	}

    /**
     * On a new thread, registers for the first time when currentState is pending and re-registers
     * otherwise. It then broadcasts ACTION_REGISTRATION_CHANGE with registered set to complete,
     * pending or unknown. It does not persist the result; hotspotSetRegistration does that.
     */
    public void hotspotRegister(final int currentState) {

            new Thread() {
                    public void run() {
                        synchronized(syncObj) {
                        hotspotLog(TAG, "hotspotRegister: state = " + currentState);

                        int regstatus = 0;

                        if (currentState == DS_CONNECT_REG_PENDING) {
                            hotspotLog(TAG, "hotspotRegister: registering device");
                            regstatus = nativeHotspotRegisterDevice(nativeHandle, false);
                        }
                        // else is case any Reg State BUT DS_CONNECT_REG_PENDING
                        else {
                            hotspotLog(TAG, "hotspotRegister: re-registering device");
                            regstatus = nativeHotspotRegisterDevice(nativeHandle, true);
                        }
                        hotspotLog(TAG, "hotspotRegister: new state = " + regstatus);

                        Intent i = new Intent(ACTION_REGISTRATION_CHANGE);

                        // Error and every other code are reported as unknown.
                        switch(regstatus) {
                            case DS_CONNECT_REG_COMPLETE:
                                i.putExtra("registered", REGISTRATION_COMPLETE);
                                break;
                            case DS_CONNECT_REG_PENDING:
                                i.putExtra("registered", REGISTRATION_PENDING);
                                break;
														case DS_CONNECT_REG_UNKNOWN:
														default:
                                i.putExtra("registered", REGISTRATION_UNKNOWN);
                                break;
                        }

                        i.setPackage(sContext.getPackageName());
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(sContext);
                        lbm.sendBroadcast(i);

                    }
                }}.start();

    }
	/**
	 * Stores the native state string under library-state, so the next constructor can pass it to
	 * nativeHotspotInit.
	 */
	public void hotspotSaveState()
	{
		String libraryState = nativeHotspotGetLibraryState(nativeHandle);
		SharedPreferences settings = sContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString(SETTINGS_LIBRARY_STATE, libraryState);
		edit.commit();
	}

	/**
	 * Converts each address with ipAddress and passes at most the first two; further entries are
	 * converted and logged but not sent. A single entry is paired with 0, an empty list makes no
	 * native call and returns false, and a null list sends 0 and 0.
	 */
	public boolean hotspotSetDnsServers(List <InetAddress> dnsAddys) {

	    boolean success = false;

	    if (dnsAddys != null) {

	         // iterate through list of DnsAddress in arraylist
	         hotspotLog(TAG, dnsAddys.size() + " DNS servers provided");

	         int objectCount = dnsAddys.size();
	         int[] dnsServerList = new int[objectCount];
	         int index = 0;

	         if (objectCount == 0) {
	             hotspotLog(TAG, "Empty DNS server list");
	         }
	         else {
	             for (InetAddress inetAddresses : dnsAddys) {                             // iterate over all entries
	                 dnsServerList[index] = ipAddress(inetAddresses);

                     hotspotLog(TAG, "DNS server: " + inetAddresses.toString() + " (" + dnsServerList[index] + ")");

	                 index++;
	             }

	             // call through over jni
	             if (objectCount == 1)
	                 success = nativeHotspotSetDnsServers(dnsServerList[0], 0);
	             else
	                  success = nativeHotspotSetDnsServers(dnsServerList[0], dnsServerList[1]);
	            }
	         }
	         else {
	             // no list passed in, act as if no entries
	             //
	    	     success = nativeHotspotSetDnsServers(0, 0);
	         }

	    return success;
	}

	/**
	 * Updates the configuration object, which may be the caller's own policy, and pushes the value
	 * to the native library. This is not done under syncObj.
	 */
	public void hotspotSetMaxGreyShade(int max)
	{
        mCoreConfiguration.maxGreyShade = max;

	    nativeSetMaxGreyShade(nativeHandle, max);
	}

    /**
     * The handle is logged in hex before the native call.
     */
    public void hotspotSetPassiveMode(boolean onOff) {
        hotspotLog(TAG, "Setting passive mode = " + onOff);
        hotspotLog(TAG, String.format("handle = %x", nativeHandle));

        nativeSetPassiveMode(nativeHandle, onOff);
    }

	/**
	 * Stores the registration state as text for the next constructor, then passes the numeric code
	 * to the native library, both under syncObj. For example, DS_CONNECT_REG_ERROR is stored as
	 * unknown, so after a restart it comes back as DS_CONNECT_REG_UNKNOWN.
	 */
	@SuppressLint("CommitPrefEdits")
	public void hotspotSetRegistration(Context context, int regstate)
	{
		synchronized(syncObj) {

		SharedPreferences settings = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();

		String status = REGISTRATION_UNKNOWN;
		switch(regstate) {
			case DS_CONNECT_REG_COMPLETE:
				status = REGISTRATION_COMPLETE;
			    break;
			case DS_CONNECT_REG_PENDING:
				status = REGISTRATION_PENDING;
				break;
		    case DS_CONNECT_REG_ERROR: // Fall-through
			case DS_CONNECT_REG_UNKNOWN:
			default:
				status = REGISTRATION_UNKNOWN;
		}


		edit.putString(SETTINGS_REGISTRATION_STATUS, status);
		edit.commit();

		// Still have to call the native system
		nativeHotspotSetRegistration(nativeHandle, regstate);
		}



	}

	/**
	 * Reads the connection on the caller's thread, then runs the test on a new thread under
	 * syncObj and returns that thread so the caller can join it. ALIVE_STARTED is sent first with
	 * a starttime extra; the result follows with endtime unless an exception occurred.
	 */
	public Thread hotspotTestNetwork(Context context)
	{
		hotspotLog(TAG, "testNetwork (this:" + this + ") (nativeHandle:" + nativeHandle + ")");

		WifiManager theWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo theWifiInfo = theWifiManager.getConnectionInfo();

		final SSID ssid = new SSID(theWifiInfo);

		// bssid can be null while associated
		final String bssid = theWifiInfo.getBSSID() != null ? CoreUtils.stripBssid(theWifiInfo.getBSSID()) : null;

		Thread t = new Thread()
		{
			public void run() {

				synchronized(syncObj) {

				Intent i;

				i = new Intent(ALIVE_STARTED);
				if (ssid.length() > 0)
					i.putExtra("ssid", ssid.getString());
				if (bssid != null)
					i.putExtra("bssid", bssid);

				i.putExtra("starttime", System.currentTimeMillis());
				i.setPackage(sContext.getPackageName());
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(sContext);
				lbm.sendBroadcast(i);

				try {
				    // Both values are sent only together, when the SSID is non-empty and a BSSID
				    // exists.
				    byte[] essid = (ssid.length() > 0 && bssid != null) ? ssid.getBytes() : null;
				    String ebssid = (bssid != null && ssid.length() > 0) ? bssid : null;
				    hotspotLog(TAG, "Calling test network for SSID: " + ssid + " BSSID: " + ebssid);

				    int retval = nativeHotspotTestNetwork(nativeHandle, essid, ebssid);

				    switch (retval) {
				        // Notifications are handled first, then the case falls through, so the
				        // result is still ALIVE.
				        case DS_CONNECT_ALIVE_NOTICE:
				            processNotifications();
				            //FALLTHROUGH
				        case DS_CONNECT_ALIVE:
				            i = new Intent(ALIVE);
				            break;
				        default:
				            i = new Intent(NOT_ALIVE);
				            break;
				    }

					i.putExtra("endtime", System.currentTimeMillis());
				}
				catch (Throwable t) {
					hotspotLog(TAG, "Throwable in hotspotTestNetwork thread: " + t.toString());
					i = new Intent(NOT_ALIVE);
				} finally {
            	// The extras are added again because the result intent is a new object. Here the
            	// BSSID is added only together with an SSID.
            	if (ssid.length() > 0) {
            	    i.putExtra("ssid", ssid.getString());
            	    if (bssid != null) {
            	        i.putExtra("bssid", bssid);
            	        }
            	    }

                hotspotLog(TAG,"test network intent broadcast = " + i);
				i.setPackage(sContext.getPackageName());
            	LocalBroadcastManager.getInstance(sContext).sendBroadcast(i);
            	}
			}}
		};

		t.start();

		return t;
	}

	/**
	 * Forces an upload regardless of the flag and the mode; on success the native log is cleared.
	 */
	public void hotspotUploadLogs()
	{
		synchronized(syncObj) {
			uploadLogsToServerIfRequired(true);
		}
	}

	public String hotspotUuid()
	{
		return nativeHotspotUuid(nativeHandle);
	}

    /**
     * Holds device identifiers, with three ways to build it and a JSON round trip. Of its fields,
     * the Hotspot constructor requires only deviceId.
     */
    public static class DeviceIdentifiers {
        // JSON Strings
        private static String JSON_DEVICEID = "deviceId";
        private static String JSON_OPERATORNAME = "operatorName";
        private static String JSON_PHONENUMBER = "phoneNumber";
        private static String JSON_IMEI = "imei";
        private static String JSON_MEID = "meid";
        private static String JSON_ICCID = "iccid";
        private static String JSON_WIFIMAC = "wifiMac";
        private static String JSON_ANDROIDID = "androidId";
        private static String JSON_ADVERTID = "advertId";
        private static String JSON_LIMITEDTRACKING = "limitTracking";

        public String deviceId = null;
        public String imei = null;
        public String meid = null;
        public String iccid = null;
        public String wifiMac = null;
        public String operatorName = null;
        public String phoneNumber = null;
        public String androidId = null;
        public String advertId = null;
        public Boolean limitTracking = null;

        public DeviceIdentifiers() {
        }

        /**
         * Copies all ten fields by reference.
         */
        public DeviceIdentifiers(DeviceIdentifiers src) {

            this.imei   = src.imei;
            this.meid   = src.meid;
            this.iccid  = src.iccid;
            this.wifiMac = src.wifiMac;

            this.deviceId = src.deviceId;
            this.operatorName = src.operatorName;
            this.phoneNumber = src.phoneNumber;

            this.androidId = src.androidId;
            this.advertId  = src.advertId;
            this.limitTracking = src.limitTracking;
        }

        /**
         * Missing string keys become null. limitTracking stays null unless the key exists, and
         * optBoolean reads a non-boolean value as false.
         */
        public DeviceIdentifiers(JSONObject json) {

            this.imei = json.optString(JSON_IMEI, null);
            this.meid = json.optString(JSON_MEID, null);
            this.iccid = json.optString(JSON_ICCID, null);
            this.wifiMac = json.optString(JSON_WIFIMAC, null);
            this.deviceId = json.optString(JSON_DEVICEID, null);
            this.operatorName = json.optString(JSON_OPERATORNAME, null);
            this.phoneNumber = json.optString(JSON_PHONENUMBER, null);
            this.androidId = json.optString(JSON_ANDROIDID, null);
            this.advertId = json.optString(JSON_ADVERTID, null);

            if (json.has(JSON_LIMITEDTRACKING)) {
                this.limitTracking = json.optBoolean(JSON_LIMITEDTRACKING);
            }
            else {
                this.limitTracking = null;
            }
        }

        /**
         * deviceId is left null, so it must be set before the object is passed to a Hotspot
         * constructor, which would otherwise throw.
         */
        public DeviceIdentifiers(String imei, String meid, String iccid, String wifiMac, String carrier,
                                 String phone, String androidId, String advertId, Boolean limitedTracking) {
            this.imei   = imei;
            this.meid   = meid;
            this.iccid  = iccid;
            this.wifiMac = wifiMac;
            this.deviceId = null;
            this.operatorName = carrier;
            this.phoneNumber = phone;

            this.androidId = androidId;
            this.advertId  = advertId;
            this.limitTracking = limitedTracking;
        }

        /**
         * JSONObject.put with a null value removes the key, so null fields are simply absent, and
         * the JSON constructor reads them back as null. Returns null if put throws JSONException.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put(JSON_IMEI, this.imei);
                json.put(JSON_MEID, this.meid);
                json.put(JSON_ICCID, this.iccid);
                json.put(JSON_WIFIMAC, this.wifiMac);
                json.put(JSON_DEVICEID, this.deviceId);
                json.put(JSON_OPERATORNAME, this.operatorName);
                json.put(JSON_PHONENUMBER, this.phoneNumber);
                json.put(JSON_ANDROIDID, this.androidId);
                json.put(JSON_ADVERTID, this.advertId);
                json.put(JSON_LIMITEDTRACKING, this.limitTracking);
            }
            catch (JSONException je) {
                Hotspot.hotspotLog(TAG, "Exception converting DeviceIdentifiers to JSON: " + je.toString());
                json = null;
            }
            return json;
        }

        /**
         * Lists the fields in the order imei, meid, iccid, wifiMac, deviceId, operatorName,
         * phoneNumber, androidId, advertId, limitTracking, printing null as the word null. For
         * example, with only deviceId d1 set it gives "{ null, null, null, null, d1, null, null,
         * null, null, null }".
         */
        public String toString() {

            String imeistr = (this.imei != null) ? this.imei : "null";
            String meidstr = (this.meid != null) ? this.meid : "null";
            String iccidstr = (this.iccid != null) ? this.iccid : "null";
            String wifimacstr = (this.wifiMac != null) ? this.wifiMac : "null";
            String devicestr = (this.deviceId != null) ? this.deviceId : "null";
            String carrierstr = (this.operatorName != null) ? this.operatorName : "null";
            String phonestr = (this.phoneNumber != null) ? this.phoneNumber : "null";
            String androididstr = (this.androidId != null) ? this.androidId : "null";
            String advertidstr = (this.advertId != null) ? this.advertId : "null";
            String limittrackstr = (this.limitTracking != null) ? this.limitTracking.toString() : "null";

            String result = "{ " + imeistr + ", " + meidstr + ", " +
                            iccidstr + ", " + wifimacstr + ", " +
                            devicestr + ", " + carrierstr + ", " +
                            phonestr + ", " + androididstr + ", " +
                            advertidstr + ", " + limittrackstr + " }";

            return result;
        }
    }

    /**
     * Policy values. Unless changed, maxGreyShade -1 is passed to native init, and a logUploadMode
     * of ALWAYS makes successful logins upload logs as well.
     */
    public static class CoreConfiguration {

        public int maxGreyShade = -1;
        public int logUploadMode = HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR;

        public CoreConfiguration() {
        }
    }

    /**
     * A null policy is ignored. Otherwise it replaces the configuration and pushes its
     * maxGreyShade to the native library, even the default -1.
     */
    public void reloadHotspotPolicy(CoreConfiguration policy) {
        if (policy != null) {
            mCoreConfiguration = policy;
            hotspotSetMaxGreyShade(policy.maxGreyShade);
        }
    }

    /**
     * On a new thread under syncObj, resends the device properties through the register call
     * without forcing re-registration, then broadcasts the outcome. Complete gives
     * ACTION_DEVICE_PROPERTIES_UPDATE with success true, pending gives ACTION_REGISTRATION_CHANGE,
     * and anything else gives success false.
     */
    public void updateDeviceProperties() {

        new Thread() {
            public void run() {
                synchronized(syncObj) {

                hotspotLog(TAG, Log.INFO, "updateDeviceProperties - attempting update");
                int regstatus = nativeHotspotRegisterDevice(nativeHandle, false);

                Intent i = null;

                switch (regstatus) {
                    case DS_CONNECT_REG_COMPLETE:
                        hotspotLog(TAG, Log.INFO, "updateDeviceProperties - successful update");
                        i = new Intent(ACTION_DEVICE_PROPERTIES_UPDATE);
                        i.putExtra("success", true);
                        break;
                    case DS_CONNECT_REG_PENDING:
                        hotspotLog(TAG, Log.INFO, "updateDeviceProperties - device reg still pending");
                        i = new Intent(ACTION_REGISTRATION_CHANGE);
                        i.putExtra("registered", REGISTRATION_PENDING);
                        break;
                    case DS_CONNECT_REG_UNKNOWN:
                    default:
                        hotspotLog(TAG, Log.WARN, "updateDeviceProperties - Expected reg complete but got registration status of " + regstatus);
                        i = new Intent(ACTION_DEVICE_PROPERTIES_UPDATE);
                        i.putExtra("success", false);
                        break;
                }

                if (i != null) {
                    i.setPackage(sContext.getPackageName());
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(sContext);
                    lbm.sendBroadcast(i);
                }
                }
            }
        }.start();
    }

	/**
	 * Uploads when forced, when the persisted flag is set, or when logUploadMode is ALWAYS. A zero
	 * result clears the native log and resets the flag. A failure leaves the flag unchanged, so a
	 * requested upload is tried again on a later successful login.
	 */
	void uploadLogsToServerIfRequired(boolean ignorePersistantFlag) {
		// Check if we need to send the logs up to the server
		if (ignorePersistantFlag ||
			Hotspot.requireUploadLogToServer(sContext) ||
			mCoreConfiguration.logUploadMode == HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS) {
			int result = nativeHotspotLogUpload(nativeHandle);
			if (result == 0) {
				nativeHotspotLogClear(nativeHandle);
				// Successful, so no need to upload again
				Hotspot.setRequireUploadLogToServer(sContext, false);
			} else {
			    hotspotLog(TAG, Log.ERROR, "upload logs to server failure");
			}
		}
	}

}
