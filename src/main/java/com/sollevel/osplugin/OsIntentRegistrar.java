/*
 * Singleton that builds the intent filter for each kind of system broadcast the plugin watches and
 * registers the matching receiver through IntentHelper. Each method first checks the shared
 * registration map, so a second call with the same receiver object only logs and leaves the
 * existing registration in place. A receiver removed through IntentHelper.unregisterReceiver drops
 * out of the map and can be registered again. The instance is created on first use and holds no
 * state of its own.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.sollevel.osplugin.battery.BatteryReceiver;
import com.sollevel.osplugin.location.LocationProviderReceiver;
import com.sollevel.util.OmLogger;

@SuppressWarnings("deprecation")
class OsIntentRegistrar extends IntentHelper
{
   private static OsIntentRegistrar instance = null;
   private static String logTag = "OM.DeviceIntentHelper";


   public static OsIntentRegistrar getInstance()
   {
      if (instance == null)
      {
         instance = new OsIntentRegistrar();
      }
      return instance;
   }

   private OsIntentRegistrar()
   {

   }

   void registerBatteryReceiver(Context context,
                                        BatteryReceiver receiver) {
      // register it only if it isn't already registered.
      if (isReceiverRegistered(receiver)) {
         OmLogger.info(logTag, "Battery intent already registered");
      } else {
         IntentFilter batteryFilter = new IntentFilter();
         // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering returns the current
         // battery status and the receiver gets it right away; ACTION_POWER_SAVE_MODE_CHANGED adds
         // battery saver toggles.
         batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
         batteryFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED); // battery saver mode
         registerReceiver(context, receiver, batteryFilter);
      }
   }

   void registerConnectivityReceiver(Context context,
                                     ConnectionChangeReceiver receiver)
   {
      // register it only if it isn't already registered.
      if (isReceiverRegistered(receiver))
      {
         OmLogger.info(logTag, "screen intent already registered");
      }
      else
      {
         IntentFilter intentFilter = new IntentFilter();
         // CONNECTIVITY_ACTION is also sticky, which is why ConnectionChangeReceiver tells the
         // initial sticky delivery apart from live ones.
         intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
         registerReceiver(context, receiver, intentFilter);
      }
   }

   void registerLocaleReceiver(Context context, LocaleReceiver receiver)
   {
      // Locale changes need only one action, so the filter is built with the single-action
      // constructor.
      if (isReceiverRegistered(receiver))
         OmLogger.info(logTag, "locale intent already registered");
      else
         registerReceiver(context, receiver,
                          new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
   }

   void registerScreenReceiver(Context context, ScreenReceiver receiver)
   {
      // register it only if it isn't already registered.
      if (isReceiverRegistered(receiver))
      {
         OmLogger.info(logTag, "screen intent already registered");
      }
      else
      {
         IntentFilter screenFilter = new IntentFilter();
         // Screen-on and screen-off both go to the same receiver object through one filter.
         screenFilter.addAction(Intent.ACTION_SCREEN_ON);
         screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

         registerReceiver(context, receiver, screenFilter);
      }
   }

   void registerShutdownReceiver(Context context, ShutdownReceiver receiver)
   {
      // register it only if it isn't already registered.
      if (isReceiverRegistered(receiver))
      {
         OmLogger.info(logTag, "shutdown intent already registered");
      }
      else
      {
         IntentFilter shutdownFilter = new IntentFilter();
         shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);
         registerReceiver(context, receiver, shutdownFilter);
      }
   }

   void registerUserReceiver(Context context, UserReceiver receiver)
   {
      if (isReceiverRegistered(receiver))
         OmLogger.info(logTag, "user intent already registered");
      else
      {
         IntentFilter userIntentFilter = new IntentFilter();
         // Multi-user switch broadcasts, sent when this process's user is moved to the background
         // or brought to the foreground.
         userIntentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
         userIntentFilter.addAction(Intent.ACTION_USER_FOREGROUND);

         registerReceiver(context, receiver, userIntentFilter);
      }
   }

   void registerLocationProviderReceiver(Context context,
                                         LocationProviderReceiver receiver)
   {
      if (isReceiverRegistered(receiver))
         OmLogger.info(logTag, "Location Provider intent already registered");
      else
      {
         IntentFilter intentFilter = new IntentFilter();
         // PROVIDERS_CHANGED_ACTION is sent when a location provider such as GPS or network
         // location is enabled or disabled.
         intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
         registerReceiver(context, receiver, intentFilter);
      }
   }


}
