/*
 * Publishes an OMWiFiRssiEvent with the new signal strength each time the system reports an RSSI
 * change.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.util.OmLogger;

class WifiRssiReceiver extends OsEventReceiver
{
   private void handleRssiChange(Intent i)
   {
      if (i != null)
      {
         // If the extra is absent, the event carries -65 rather than failing.
         int newRssi = i.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -65);
         OmLogger.debug("OM.OSEventReceiver", "onRssiChange: " + newRssi);
         broadcastEvent(new OMWiFiRssiEvent(newRssi));
      }
   }
   
   @Override
   public void onReceive(Context context, Intent intent)
   {
      super.onReceive(context, intent);
      if (intent != null && intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))
         handleRssiChange(intent);
   }
}
