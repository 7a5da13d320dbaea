/*
 * Publishes an OMWiFiStateChangeEvent with the current and previous Wi-Fi adapter states whenever
 * the system reports a Wi-Fi enable-state change. Other actions, null intents and intents without
 * an action are ignored.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.util.OmLogger;

public class WifiStateChangeReceiver extends OsEventReceiver
{
   private void handleWifiStateChange(Context context, Intent intent)
   {
      // getInstance creates the initializer with this context if it does not exist yet.
      OsPluginInitializer osPlugin = OsPluginInitializer.getInstance(context);
      if (intent != null && osPlugin != null)
      {
         // Both values fall back to WIFI_STATE_UNKNOWN when the extra is missing, so the event
         // always carries WifiManager state constants.
         int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                                        WifiManager.WIFI_STATE_UNKNOWN);
         int previousState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
                                                WifiManager.WIFI_STATE_UNKNOWN);

         OmLogger
               .info("OM.OSWifiStateChangeReceiver", "Current State:", state, "Previous state:",
                     previousState);

         broadcastEvent(new OMWiFiStateChangeEvent(state, previousState));
      }
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      super.onReceive(context, intent);
      if (intent != null)
      {
         String action = intent.getAction();
         if (action != null)
         {
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
               handleWifiStateChange(context, intent);
            }
         }
      }
   }
}
