package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sollevel.activation.SupplicantState2;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;
import com.sollevel.util.OmLogger;

/**
 * Android's supplicant connection change receiver: when the supplicant connects to or drops from
 * an access point, the current supplicant state of the Wi-Fi connection is broadcast (mapped to
 * OM's enum), like a supplicant state change.
 */
class BssidReceiver extends OsEventReceiver
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
      super.onReceive(context, intent);
      if (intent != null && WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction()))
      {
         boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
         WifiManager wifiManager = OsPluginInitializer.getInstance(context).getWifiManagerInstance();
         WifiInfo info = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
         OmLogger.info("OM.OSEventReceiver", "onSupplicantConnectionChange: ", connected,
                       " BSSID: ", (info != null) ? info.getBSSID() : null);
         if (info != null && info.getSupplicantState() != null)
         {
            SupplicantState2 state = OsUtil.mapSupplicantState(info.getSupplicantState());
            broadcastEvent(new OMWiFiSupplicantStateEvent(-1, state));
         }
      }
   }
}
