/*
 * Turns the system connectivity broadcast into connectivity events for the event bus. On each
 * accepted broadcast it reads the active network from the ConnectivityManager and maps it to a
 * connection state and type string through OsUtil. It then publishes an app opt-out event,
 * followed by an OS-sourced connectivity event. The sticky copy delivered at registration is
 * processed once after each construction of this class, and later sticky copies are ignored. When
 * no network is active it reports a disconnect tagged with the last type it saw.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sollevel.activation.ConnectionState;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.util.OmLogger;

class ConnectionChangeReceiver extends OsEventReceiver
{
   private static String logTag = "OM.OSConnectionReceiver";

   private ConnectivityManager connectivityManager = null;
   /**
    * Type string of the most recent active network; it starts as "unknown", so a disconnect before
    * any network was seen carries that value.
    */
   private String lastNetworkType = "unknown";
   /**
    * Static, so all instances share it; each constructor resets it so the next sticky broadcast is
    * handled.
    */
   private static boolean initialStickyReceived;

   public ConnectionChangeReceiver()
   {
      super();
      initialStickyReceived = false;
   }

   private void handleConnectivityChange(Context context)
   {
      if (context == null)
      {
         OmLogger.error(logTag, "invalid context");
         return;
      }

      ConnectivityManager manager = connectivityManager;
      if (manager == null)
      {
         // Falls back to the manager cached by the plugin initializer singleton.
         manager = OsPluginInitializer.getInstance(context).getConnectivityManager(context);
      }

      if (manager != null)
      {
         NetworkInfo networkInfo = manager.getActiveNetworkInfo();
         if (networkInfo == null)
         {
            OmLogger.info(logTag, "no default network available");

            // broadcast the disconnect with the network type that was last seen
            broadcastConnectionState(ConnectionState.DISCONNECTED, lastNetworkType);
         }
         else
         {
            // status of network
            OmLogger.info(logTag, "NetworkInfo:", networkInfo);
            ConnectionState state = OsUtil.getConnectionState(networkInfo);
            // Stored before broadcasting so a later loss of network can be reported with this
            // type.
            lastNetworkType = OsUtil.getNetworkType(networkInfo.getType());
            setAppOptOut(state, lastNetworkType);
            broadcastConnectionState(state, lastNetworkType);
         }
      }
   }

   private void broadcastConnectionState(ConnectionState state, String networkType)
   {
      broadcastEvent(new OMConnectivityEvent(state, networkType, OMConnectivityEvent.Source.OS));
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
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
               // on network state change, we don't care about the specifics.
               if (!isInitialStickyBroadcast())
               {
                  handleConnectivityChange(context);
               }
               else if (!initialStickyReceived)
               {
                  initialStickyReceived = true;
                  handleConnectivityChange(context);
               }
               else
               {
                  OmLogger.info(logTag, "ignoring sticky connection intent");
               }
            }
         }
      }
   }
   
   /**
    * Sends an opt-out event on every call, false included; it is true only when the state is
    * CONNECTED and NetworkUtil classes the type string as mobile and not Wi-Fi.
    * handleConnectivityChange calls this before it broadcasts the connectivity event.
    */
   protected void setAppOptOut(ConnectionState state, String lastNetworkType)
   {
      // app opt out if connected over a non-Wi-Fi mobile network
      boolean isOptOut = state == ConnectionState.CONNECTED
                         && !NetworkUtil.isWiFiType(lastNetworkType)
                         && NetworkUtil.isMobileType(lastNetworkType);
      OMAppOptOutEvent event = new OMAppOptOutEvent(isOptOut);
      EventCenter.getInstance().broadcast(event);
   }
}
