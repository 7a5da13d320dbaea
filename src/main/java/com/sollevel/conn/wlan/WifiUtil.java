/*
 * Lazily created singleton around WifiManager for enabling Wi-Fi, reading scan results and saved
 * configurations, throttled scans and a connectivity check. isConnected checks the current link
 * and, when it is up, starts an internet test through AmIOnTester at most once every 15 seconds.
 * The test result is broadcast as an OMConnectivityEvent on EventCenter. Both throttle timestamps
 * are static, and the constructor itself calls isConnected, so getting the instance can already
 * start a test.
 */
package com.sollevel.conn.wlan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sollevel.bus.EventCenter;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.activation.ConnectionState;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.permission.PermissionManager;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class handling all common WiFi interface operations
 *  
 */
public class WifiUtil {
    
    // Minimum interval between WiFi scans (milliseconds)
    
    private static String logTag = "OM.WifiUtil";
    /**
     * Minimum gap enforced by startScan: 60 * 1000 = 60000 ms.
     */
    private static long scanIntervalMs = 60 * 1000;
    private AmIOnTester connectionTester;
    /**
     * Both timestamps start at 0, so the first scan and the first internet test are never
     * throttled.
     */
    private static long lastInternetCheckMs = 0;
    private static long lastScanMs = 0;
    
    private Context appContext;
    private static WifiUtil instance = null;
    private WifiManager wifiManager;
    private InternetCheckCallback internetCheckCallback;

    /**
     * The context given on the first call is kept for the instance's life; later arguments are
     * ignored.
     */
    public static WifiUtil getsInstance(Context context) {
        if (instance == null) {
            instance = new WifiUtil(context);
        }
        return instance;
    }

    private WifiUtil(Context context) {
        
        appContext = context;
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        connectionTester = new AmIOnTester();
        internetCheckCallback = new InternetCheckCallback();
        
        // Run for its side effect: if Wi-Fi is already connected, this starts the first internet
        // test.
        isConnected();
    }

    //enable WiFi. If already enabled or in the process of being enabled, this has no effect
    public boolean enableWiFi(boolean enable) 
    {
        // A false result is logged as possibly meaning Wi-Fi was already in the requested state.
        boolean returnVal = wifiManager.setWifiEnabled(enable);
        ConnectionLog.info(logTag, new Object[] {
                String.format("%s Wi-Fi returned: %s", enable? "Enable" : "Disable", returnVal ? "success" : "failed - maybe in same state")
        });
        return returnVal;
    }

    public List<ScanResult> getScanResult() 
    {
    	// Without location permission, or on a SecurityException, the caller gets this empty list
    	// rather than null.
    	List<ScanResult> scanResult = new ArrayList<ScanResult>();
    	
		if (PermissionManager.getInstance(appContext).hasLocationPermission()) {
			try {
				scanResult = wifiManager.getScanResults();
			} catch (SecurityException se) {
				ConnectionLog.error(logTag, se.getMessage());
			}
		}

		return scanResult;
    }

    public int getWifiState() 
    {
        return wifiManager.getWifiState();
    }

    public boolean isConfigurationExists(WifiNetwork network) 
    {
		// Matches quote-stripped saved SSIDs against the network's SSID; a null network or an
		// empty SSID gives false.
		if (network != null && !StringUtil2.isNullOrEmpty(network.ssid)) {
			List<WifiConfiguration> configuredList = wifiManager.getConfiguredNetworks();
			if (configuredList != null) {
				String ssid = null;
				for (WifiConfiguration wc : configuredList) {
					ssid = WifiNetwork.stripSsidQuotes(wc.SSID);
					if (ssid.equals(network.ssid)) {
						ConnectionLog.info(logTag, "configuration found: ", ssid);
						return true;
					}
				}
			}
		}
		return false;
	}

    public boolean isConnected() {
        return isConnected(null);
    }

    public boolean isConnected(String ssid) 
    {
        boolean connected = false;

        if (wifiManager.isWifiEnabled()) 
        {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // With no SSID given, the current SSID is compared with itself, so only the link
            // checks below decide the result.
            if (ssid == null && connectionInfo != null) 
            {
                ssid = connectionInfo.getSSID();
            }
            // Connected needs a non-empty matching SSID, a non-zero IP and a supplicant state of
            // ASSOCIATED or COMPLETED. Example: COMPLETED with IP 0 still gives false.
            if (connectionInfo != null &&
                connectionInfo.getSSID() != null && 
                connectionInfo.getSSID().length() > 0 &&
                connectionInfo.getSSID().equals(ssid) && 
                connectionInfo.getIpAddress() != 0 &&
                (connectionInfo.getSupplicantState() == SupplicantState.ASSOCIATED || 
                 connectionInfo.getSupplicantState() == SupplicantState.COMPLETED)) 
            {
                connected = true;
            }
            
            if (connected) {
                // A side effect of this query: it may start an asynchronous internet test.
                testInternetConnection();
            }
        }
        return connected;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * 
     * @return
     * true  --> if the scan has been successfully initiated <br>
     * false --> if the scan initiation failed.
     */
    public boolean startScan() {
        boolean scanSuccess = false;
        // Example: a scan at t = 0 ms blocks a call at 30000 ms, which returns false without
        // scanning. lastScanMs is updated before startScan, so a failed or throwing scan also
        // blocks the next 60 s.
        if (System.currentTimeMillis() - lastScanMs > scanIntervalMs) {
            lastScanMs = System.currentTimeMillis();
            try {
                scanSuccess = wifiManager.startScan();
            } catch (Exception e) {
                ConnectionLog.error(logTag, e.getMessage());
            }
        } 
        return scanSuccess;
    }
    
    // Runs an internet check over Wi-Fi at most once every 15 seconds
    private void testInternetConnection() {
        long now = System.currentTimeMillis();
        // The callback is registered again before each test; calls within 15000 ms of the last
        // test are ignored.
        if (now - lastInternetCheckMs > 15 * 1000) {
            lastInternetCheckMs = now;
            connectionTester.registerCallback(internetCheckCallback);
            ConnectionLog.info(logTag, "testing internet");
            // The 2 passed here is the link type that InternetCheckCallback filters on.
            connectionTester.testConnection(appContext, 2);
        }
    }
    
    private static class InternetCheckCallback implements AmIOnTester.AmIOnCallback {

        @Override
        public void onTestAmIOnCallback(AmIOnTester.AmIOnState amIOnState, int linkType) {
            // Results for any other link type are ignored.
            if (linkType == 2) {
                
                // Any state other than CONNECTED is broadcast as DISCONNECTED.
                OMConnectivityEvent event = new OMConnectivityEvent((amIOnState == AmIOnTester.AmIOnState.CONNECTED ? ConnectionState.ONLINE : ConnectionState.DISCONNECTED), "wifi");
                EventCenter.getInstance().broadcastOnMainThread(event);

            }
        }
    }
}
