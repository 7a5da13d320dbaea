/*
 * Reads the latest Wi-Fi scan results whenever the system announces them and publishes them as an
 * OMWiFiScanResultEvent, but only if the app holds location permission. On device releases flagged
 * by DeviceInfo, it also turns the Wi-Fi receivers on or off through OsPluginInitializer. That
 * choice depends on whether the scan found anything and whether any location provider is on.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.sollevel.activation.ConnectionState;
import com.sollevel.activation.LinkState;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.permission.PermissionManager;
import com.sollevel.osplugin.location.LocationUtils;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;

import java.util.List;

class WifiScanResultReceiver extends OsEventReceiver
{
   private void handleScanResults(Context context)
   {
      OsPluginInitializer osPlugin = OsPluginInitializer.getInstance(context);

      WifiManager wifiManager = osPlugin.getWifiManagerInstance();

      List<ScanResult> scanResultList = wifiManager.getScanResults();
      if (scanResultList != null)
      {
         if(DeviceInfo.isFaultyMarshmallowReleaseVersion())
         {
        	 boolean wifiRegStatus = OsPluginInitializer.getInstance(context).areWifiIntentsRegistered();
	         // An empty scan with every location provider off while the Wi-Fi receivers are active
	         // unregisters them and broadcasts a disconnected network-change event with a fixed
	         // BSSID and null NetworkInfo, so listeners see Wi-Fi as disconnected.
	         if (scanResultList.size() == 0 && !LocationUtils.isAnyProviderEnabled(context) && wifiRegStatus)
	         {
	        	 OsPluginInitializer.getInstance(context).unregisterWifiIntents();
	        	 OMWiFiNetworkChangedEvent wifiDisconnectedEvent = new OMWiFiNetworkChangedEvent("00:00:00:00:00:00", ConnectionState.DISCONNECTED, LinkState.LINK_DISCONNECTED,null);
	        	 EventCenter.getInstance().broadcastOnMainThread(wifiDisconnectedEvent);
	         }
	         else if (scanResultList.size() != 0 && !wifiRegStatus)
	         {
	        	 OsPluginInitializer.getInstance(context).registerWifiIntents();
	         }
         }

         // Published for every non-null list, whatever the branch above did.
         broadcastEvent(new OMWiFiScanResultEvent(scanResultList));
      }
      else
      {
         OmLogger.error("OM.OSEventReceiver", "received null scan list");
      }
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      super.onReceive(context, intent);
      if (intent != null && intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
      {
         OmLogger.debug("OM.OSEventReceiver", "sending scan result");
         // get the wifiManager and send the list of scan results
         if (PermissionManager.getInstance(context).hasLocationPermission())
            handleScanResults(context);
      }
   }
}
