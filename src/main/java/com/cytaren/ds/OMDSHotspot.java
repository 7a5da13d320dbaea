/*
 * Sets up a shared Hotspot engine and exposes its login, logout, terms acceptance, location
 * update, registration and identity calls, most of them as direct pass-throughs. The constructor
 * runs HotspotInit, which under mSyncObj records the context, locale, model and licence. It then
 * reads or generates a persisted device id and builds the static mDSHotspot, once, until
 * reinitHotspot clears the initialized flag. Location events reach a subscribed LocationListener2
 * and are stored under the instance lock, and hotspotLocationUpdate later reads them on a new
 * thread and forwards them. The Encoded helpers URL-encode values as UTF-8 and return null when
 * encoding throws, including on a null value.
 */
package com.cytaren.ds;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.DsPrefs;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.osplugin.OsPluginInitializer;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class OMDSHotspot implements NonObfuscateable {
	/**
	 * Passed unchanged to the Hotspot constructor. HotspotInit stores a copy with every hyphen
	 * removed in mLicenseStripped, which hotspotTypeStr returns.
	 */
	public static final String mLicence = "xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx";
	public String mLicenseStripped = null;
	/**
	 * Filled on the first isGPSProviderEnabled call. If the plugin returns null, the lookup is
	 * tried again on the next call.
	 */
	static LocationManager locationManager = null;

	private static final String kDSTag = "OM.DS.OMDSHotspot";
	/**
	 * Static, so it is shared by all instances. Once it is true, later HotspotInit calls skip
	 * engine creation until reinitHotspot resets it.
	 */
	private static boolean initialized = false;
	/**
	 * Null until HotspotInit succeeds. The pass-through methods dereference it directly, so they
	 * need a successful init first.
	 */
	public static Hotspot mDSHotspot = null;
	/**
	 * Lock held by HotspotInit while it sets up the shared static state.
	 */
	public static Object mSyncObj = new Object();
	private static Context appContext = null;
	/**
	 * Read from DsPrefs, or generated and saved there when no id is stored.
	 */
	public static String deviceId = null;

	private static String cachedDeviceId = null;

	/**
	 * Result codes. In this class hotspotLogin returns only DS_CONNECT_OK or DS_CONNECT_ERROR, and
	 * hotspotDisconnect returns only DS_LOGOUT_OK or DS_CONNECT_ERROR.
	 */
	public static final int DS_ACCOUNT_EXISTS = 0;
	public static final int DS_ACCOUNT_INVALID_PASSWORD = 204;
	public static final int DS_ACCOUNT_DOES_NOT_EXIST = 419;
	public static final int DS_CONNECT_OK = 50; // login success
	public static final int DS_CONNECT_OK_NOTICE = 51; // login success with notice
	public static final int DS_LOGOUT_OK = 20; // logout success
	public static final int DS_CONNECT_OK_NO_LOGIN = 52; // post-ap auth success
	public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53; // post-ap auth success with notice
	public static final int DS_CONNECT_NOTICE = 54;

	public static final int DS_CONNECT_ERROR = 255;
	public static final int DS_CONNECT_NO_CREDENTIALS = 102; // no credentials provided
	public static final int DS_CONNECT_NEED_USERNAME = 103; // username required
	public static final int DS_CONNECT_NEED_PASSWORD = 104; // password required
	public static final int DS_CONNECT_NEED_BOTH = 105; // username and password required
	public static final int DS_CONNECT_NEED_TC_ACCEPT = 106;
	public static final int DS_CONNECT_LOGIN_FAILED = 100; // login failed
	public static final int DS_CONNECT_LOGIN_STARTED = 90; // login started

	/**
	 * Registration statuses. hotspotSetDSRegistered sends DS_CONNECT_REG_COMPLETE (150) to the
	 * engine.
	 */
	public static final int DS_CONNECT_REG_COMPLETE = 150;
	public static final int DS_CONNECT_REG_PENDING = 151;
	public static final int DS_CONNECT_REG_ERROR = 152;
	public static final int DS_CONNECT_REG_UNKNOWN = 153;
	public static final int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;

	/**
	 * Static values that are overwritten from the default locale and Build.MODEL on every
	 * HotspotInit call, even when the engine already exists.
	 */
	public static String mLocaleStr = null;
	public static String mModel = null;
	/**
	 * Country of the default locale, refreshed on every HotspotInit call.
	 */
	public String mCountryCode = "";
	private LocationListener2 mLocationListener;

	public OMDSHotspot(Context context) {
		HotspotInit(context);
	}

	/**
	 * Passes the SSID bytes and the BSSID to the engine, and logs only when acceptance succeeds.
	 */
	public boolean _acceptTC(SSID ssid) {
		boolean accepted = hotspotAcceptTC(ssid.getBytes(), ssid.getBssid());
		if (accepted) {
			hotspotLog(kDSTag, "acceptTC succeeded");
		}
		return accepted;
	}

	/**
	 * _acceptTC supplies the SSID bytes as the first argument and the BSSID as the second.
	 */
	public boolean hotspotAcceptTC(byte[] passwordHash, String SSID) {
		return mDSHotspot.hotspotAcceptTC(passwordHash, SSID);
	}

	/**
	 * Null events are ignored. The four fields are written under the same OMDSHotspot lock that
	 * hotspotLocationUpdate takes, so the reader gets all four values from a single event.
	 */
	private class LocationListener2 extends EventSubscriber<OMLocationEvent> {
		@Override
		public void onEvent(OMLocationEvent _locevent) {
			if (_locevent != null) {
				synchronized (OMDSHotspot.this) {
					latitude = _locevent.getLat();
					longitude = _locevent.getLong();
					altitude = _locevent.getAltitude();
					accuracy  = _locevent.getAccuracy();
				}
			}
		}
	}

	public String hotspotCountryCode() {
		return mCountryCode;
	}

	public String hotspotCountryCodeEncoded() {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(mCountryCode, "UTF-8");
		} catch (Exception ex) {
		}
		return encoded;
	}
	
	/**
	 * Returns true only on API 21 or later, when some SUPPORTED_64_BIT_ABIS entry contains "64".
	 * Older releases always return false.
	 */
	public boolean is64Bit() {
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			for (String arch : android.os.Build.SUPPORTED_64_BIT_ABIS) {
				if (arch.contains("64"))
					return true;
			}
		}
		return false;
	}

	public static void hotspotLog(String tag, String msg) {
		HotspotLogger.i(tag, msg);
	}
	
	/**
	 * Both overloads render the full stack trace into a string and log it at info level through
	 * HotspotLogger, prefixed with "Trace: ".
	 */
	public static void hotspotLogStackTrace(String tag, Exception ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		String tbstr = sw.toString();
		String logStr = "Trace: " + tbstr;
		hotspotLog(tag, logStr);
	}
	
	public static void hotspotLogStackTrace(String tag, Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		String tbstr = sw.toString();
		String logStr = "Trace: " + tbstr;
		hotspotLog(tag, logStr);
	}


	/**
	 * Disconnects first and then reports the session end through a new HotspotSessionReporter. An
	 * exception in either step is logged and leaves the result as DS_CONNECT_ERROR.
	 */
	public int hotspotDisconnect() {

		int ret = DS_CONNECT_ERROR;

		try {
			mDSHotspot.hotspotDisconnect(false);
			HotspotSessionReporter sessionReporter = new HotspotSessionReporter(appContext, true);
			sessionReporter.sessionEnded();
			ret = DS_LOGOUT_OK; // logout success
		} catch (Exception e) {
			Log.e(kDSTag, e.getMessage());
		}

		return ret;
	}

	private boolean hotspotEasywifiNetworkEnable() {
		return mDSHotspot.hotspotEasywifiNetworkEnable(101268, false);
	}

	public String hotspotEncKeyStr() {
		return mDSHotspot.hotspotKeyStr();
	}

	/**
	 * Newlines are removed before encoding, so a multi-line key becomes one token. A null key
	 * throws inside the try, and the method returns null.
	 */
	public String hotspotEncKeyStrEncoded() {
		String encoded = null;
		try {
			encoded = hotspotEncKeyStr();
			encoded = encoded.replaceAll("\n", "");
			encoded = URLEncoder.encode(encoded, "UTF-8");
		} catch (Exception ex) {
		}
		return encoded;
	}

	public long hotspotGetSequence() {
		return mDSHotspot.hotspotGetSequence();
	}

	public String hotspotGetSig() {
		return mDSHotspot.hotspotGetSig();
	}

	public String hotspotGetTC(byte[] passwd, String sSID) {
		return mDSHotspot.hotspotGetTC(passwd, sSID);
	}

	public String hotspotKeyStrEncoded() {
		return null;
	}

	public String hotspotLocaleEncoded() {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(mLocaleStr, "UTF-8");
		} catch (Exception ex) {
		}
		return encoded;
	}

	/**
	 * Latest location, written by LocationListener2 and guarded by the instance lock. Latitude and
	 * longitude are kept as strings and parsed only when sent, and altitude stays null until the
	 * first event.
	 */
	private String latitude = "";
	private String longitude = "";
	private Double altitude;
	private float accuracy;
	/**
	 * Returns at once, because each call starts a new NamedThread. The runnable copies the four
	 * location fields under the lock and calls the engine outside it, together with an SSID built
	 * from the current Wi-Fi connection. An exception, such as an unparsable latitude, is caught
	 * and logged, and nothing is sent.
	 */
	public void hotspotLocationUpdate() {

		Runnable hotspotLocationUpdater = new Runnable() {
			@Override
			public void run() {
				try {
					Context context = appContext.getApplicationContext();
					WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

					if (mgr != null) {
						final String lat;
						final String lon;
						final Double alt;
						final float acc;
						synchronized (OMDSHotspot.this) {
							lat = latitude;
							lon = longitude;
							alt = altitude;
							acc = accuracy;
						}
						// Real coordinates are sent only when the GPS provider is enabled and both
						// strings are non-empty. Otherwise the fixed values below are sent.
						if (isGPSProviderEnabled(appContext) && !StringUtil2.isNullOrEmpty(lat)
								&& !StringUtil2.isNullOrEmpty(lon)) {
							mDSHotspot.hotspotLocationUpdate(Double.parseDouble(lat), Double.parseDouble(lon), alt, 
									acc, null, new SSID(mgr.getConnectionInfo()), null);
							OmLogger.i(kDSTag, "hotspotLocationUpdate: latitude, longitude, altitude and SSID");
						} else {
							// no GPS fix available, send placeholder coordinates
							mDSHotspot.hotspotLocationUpdate(100.0, 1000.0, -10000000.0, (float)0.0, null, new SSID(mgr.getConnectionInfo()), null);
							OmLogger.i(kDSTag, "hotspotLocationUpdate: Latitude, longitude and altitude not found");
						}
					} else {
						// Reached when no WifiManager is returned, so no update is sent.
						OmLogger.i(kDSTag, "hotspotLocationUpdate: SSID not available");
					}
				} catch (Exception ex) {
					OmLogger.e(kDSTag, "Exception:", ex.getMessage());
				}
			}
		};

		NamedThread th = new NamedThread(hotspotLocationUpdater, "SMC.UpdateDSLocation");
		th.start();
	}

	/**
	 * Check the status of Location Service. Return true, if healthy.
	 * false, otherwise.
	 */
	private static boolean isGPSProviderEnabled(Context context) {
		// The first successful lookup is cached in the static field for every later call.
		if (null == locationManager) {
			locationManager = OsPluginInitializer.getInstance(context).getLocationManagerInstance();
		}
		if (null != locationManager) {
			return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		}
		return false;
	}

	/**
	 * Logs in only when WifiInfo exists and has both an SSID and a BSSID, handing the WifiInfo
	 * itself to the engine. It returns DS_CONNECT_OK once that call returns, and an exception from
	 * the engine reaches the caller.
	 */
	public int hotspotLogin(WifiManager mgr) {
		int ret = DS_CONNECT_ERROR;
		WifiInfo info = mgr.getConnectionInfo();
		if (info == null) {
			HotspotLogger.e(kDSTag, "hotspotLogin: getConnectionInfo returned null");
		} else {
			String ssid = info.getSSID();
			String bssid = info.getBSSID();
			if (ssid != null && bssid != null) {
				HotspotLogger.i(kDSTag, "Calling hotspotLogin");
				SSID ssID = new SSID(info);
				CoreUtils.stripBssid(info.getBSSID());
				mDSHotspot.hotspotLogin(info);
				ret = DS_CONNECT_OK; // login success
				hotspotLog("OMDSHotspot Hotpotlogin called for ", "SSID=<" + ssID.getString() + ">" );
				
			} else {
				hotspotLog("HotspotService", "Not doing login for null ssid or bssid");
			}
		}
		return ret;

	}

	public String hotspotModelEncoded() {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(mModel, "UTF-8");
		} catch (Exception ex) {
		}
		return encoded;
	}

	public String hotspotPlainKeyStr() {
		return null;
	}

	/**
	 * Sends status 150 along with the stored application context.
	 */
	public void hotspotSetDSRegistered() {
		hotspotSetRegistration(DS_CONNECT_REG_COMPLETE);
	}

	private void hotspotSetRegistration(int status) {
		mDSHotspot.hotspotSetRegistration(appContext, status);
	}

	public boolean hotspotSetDnsServers(List<InetAddress> serversList) {
		return mDSHotspot.hotspotSetDnsServers(serversList);
	}

	public String hotspotSigEncoded() {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(hotspotGetSig(), "UTF-8");
		} catch (Exception ex) {
		}
		return encoded;
	}

	public String hotspotTypeStr() {
		return mLicenseStripped;
	}

	public String hotspotTypeStrEncoded() {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(mLicenseStripped, "UTF-8");
		} catch (Exception ex) {
		}
		return encoded;
	}

	public void hotspotUploadLogs() {
		try {
			mDSHotspot.hotspotUploadLogs();
		} catch (Exception ex) {
		}
	}

	public String hotspotUuid() {
		return mDSHotspot.hotspotUuid();
	}

	public String hotspotUuidEncoded() {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(hotspotUuid(), "UTF-8");
		} catch (Exception ex) {
		}
		return encoded;
	}

	/**
	 * Reads the static flag, so it reflects initialization done by any instance.
	 */
	public boolean isHotSpotInitialized() {
		return initialized;
	}

	/**
	 * log is a static synchronized method, so lines from different threads reach both sinks in the
	 * same order. The Android tag gets '@' and the current milliseconds appended, while Hotspot's
	 * log gets the plain tag.
	 */
	public static class HotspotLogger {
		
		public static void e(String tag, String msg) {
			log(Log.ERROR, tag, msg);
		}

		public static void i(String tag, String msg) {
			log(Log.INFO, tag, msg);
		}

		public static synchronized void log(int level, String tag, String msg) {
			android.util.Log.println(level, tag + '@' + System.currentTimeMillis(), msg);
			Hotspot.hotspotLog(tag, msg);
		}

	}

	/**
	 * Clearing the flag first makes HotspotInit build a new engine and replace mDSHotspot. This
	 * instance keeps its existing location subscription.
	 */
	public void reinitHotspot(Context context){
		initialized=false;
		HotspotInit(context);
	}
	private void HotspotInit(Context context) {
		synchronized (mSyncObj) {
			appContext = context;
			// Hyphens are removed here on every call, from the constant licence string.
			mLicenseStripped = mLicence.replaceAll("-", "");
			Locale locale = Locale.getDefault();
			mLocaleStr = locale != null ? locale.toString() : null;
			mModel = android.os.Build.MODEL;
			mCountryCode = locale.getCountry();
			if (!initialized) {
				try {
					deviceId = DsPrefs.getPrefDeviceId(appContext);
					// When no id is saved, the DS registration flag is cleared before a new id is
					// generated and stored, so registration is redone for that id. An exception
					// here is swallowed, and the null check below decides the outcome.
					if (deviceId == null) {
						Log.i(kDSTag, "Device id is null so generating it");
						// make sure we set re-registration pending!
						DsPrefs.getInstance(context).setDsRegistered(false);
						deviceId = DeviceInfo.getSecuredDeviceId(appContext);
						DsPrefs.setPrefDeviceId(appContext, deviceId);
					}
				} catch (Exception e) {
					// letz handle the deviceID null case below
				}
				if (deviceId != null) {
					try {
						OmLogger.i(kDSTag, "Deviceid :", deviceId);
						Hotspot.DeviceIdentifiers identifiers = new Hotspot.DeviceIdentifiers();

						identifiers.operatorName = null;
						identifiers.deviceId = deviceId;

						// Joins the scheme and four host names with '|' into the single host
						// argument of the Hotspot constructor.
						String host = "https|" + "hotspot-w.example" + "|" + "hotspot-w.example" + "|" + "hotspot-l.example" + "|"
								+ "hotspot-c.example";
						Hotspot.CoreConfiguration cfgOptions = new Hotspot.CoreConfiguration();
						cfgOptions.logUploadMode = 1;
						cfgOptions.maxGreyShade = 14;
						mDSHotspot = new Hotspot(context, mLicence, identifiers, cfgOptions, host, false);
						// Set only after the constructor returns. If it throws, the flag stays
						// false and mDSHotspot keeps its previous value.
						initialized = true;
						HotspotLogger.i(kDSTag, "License: " + mLicence + " deviceId: " + deviceId);
					} catch (Exception e) {
						initialized = false;
						Log.e(kDSTag, e.getMessage());
					}
				} else {
					initialized = false;
					HotspotLogger.e(kDSTag, "Cannot proceed: no deviceId");
				}
			} else {
				HotspotLogger.e(kDSTag, "Hotspot is already initialized");
			}
		}

		// Runs outside the lock; each instance subscribes its listener only once.
		if (mLocationListener == null) {
			// Subscribed after the lock is released. Every OMLocationEvent published through
			// EventCenter then updates this instance's location fields.
			mLocationListener = new LocationListener2();
			EventCenter.getInstance().subscribe(OMLocationEvent.class, mLocationListener);
		}
	}

}
