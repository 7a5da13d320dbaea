/*
 * Converts the Wi-Fi network state broadcast into an OMWiFiNetworkChangedEvent carrying the BSSID,
 * the coarse and detailed states mapped by OsUtil, and the raw NetworkInfo. Other actions are
 * ignored after the base class logs them.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.sollevel.activation.ConnectionState;
import com.sollevel.activation.LinkState;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.util.OmLogger;

public class WifiNetworkChangeReceiver extends OsEventReceiver
{
   private static String logTag = "OM.OSWifiNetworkChangeReceiver";

   private void handleNetworkStateChange(Intent intent)
   {
      if (intent != null)
      {
         // The NetworkInfo extra must be present, since it is dereferenced for the log and for
         // both state mappings.
         NetworkInfo networkInfo =
               (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

         // The BSSID extra is only present when connected, so it can be null here; it is passed on
         // unchanged.
         String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);

         OmLogger.info(logTag, "onNetworkStateChange: ", networkInfo.toString(), "BSSID: ", bssid);

         // broadcast this network state
         ConnectionState networkState = OsUtil.mapNetworkState(networkInfo.getState());

         LinkState detailedState = OsUtil.mapDetailedState(networkInfo.getDetailedState());

         broadcastEvent(new OMWiFiNetworkChangedEvent(bssid,
                                                      networkState,
                                                      detailedState,
                                                      networkInfo));
      }

   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      super.onReceive(context, intent);
      if (intent != null && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
         handleNetworkStateChange(intent);
   }
}
