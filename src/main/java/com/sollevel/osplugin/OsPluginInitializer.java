/*
 * Sets up and keeps all OS broadcast receivers and cached system service handles for the plugin as
 * one singleton. Construction requests a single location update and registers the connectivity
 * receiver first. It then registers the screen, user, locale, shutdown, battery and
 * location-provider receivers and subscribes to location-request events. The six Wi-Fi receivers
 * are created lazily and registered only through registerWifiIntents, which sets a flag that
 * WifiScanResultReceiver reads to decide whether to register or unregister them. System managers
 * are fetched once and cached in static fields.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.osplugin.battery.BatteryReceiver;
import com.sollevel.osplugin.location.LocationProviderReceiver;
import com.sollevel.osplugin.location.LocationSettingsRequester;
import com.sollevel.util.OmLogger;

/**
 * owns all the receiver objects
 */
@SuppressWarnings("deprecation")
public class OsPluginInitializer
{
   private static String logTag = "OM.Initializer";

   private WifiIntentHelper osHelper;
   private OsIntentRegistrar intentRegistrar;
   private static OsPluginInitializer instance = null;

   /**
    * The context passed to the first getInstance call; all later registrations use it, and
    * contexts given to later getInstance calls are ignored.
    */
   private Context appContext = null;

   private ConnectionChangeReceiver connectionReceiver = null;
   private ScreenReceiver screenReceiver = null;
   private ShutdownReceiver shutdownReceiver = null;
   private LocaleReceiver localeReceiver = null;
   private UserReceiver userReceiver = null;
   private WifiStateChangeReceiver wifiStateReceiver = null;
   private WifiNetworkChangeReceiver networkChangeReceiver = null;
   private WifiScanResultReceiver scanResultReceiver = null;
   private SupplicantStateReceiver supplicantReceiver = null;
   private BssidReceiver wifiConnectionReceiver = null;
   private WifiRssiReceiver rssiReceiver = null;
   private BatteryReceiver batteryReceiver = null;
   private LocationProviderReceiver locationProviderReceiver = null;
   private LocationRequestListener locationRequestListener = null;

   /**
    * Static caches, each filled on its first request and then reused.
    */
   private static ConnectivityManager connectivityManager;
   private static LocationManager locationManager;
   private static WifiManager wifiManager;

   // tracks whether the Wi-Fi receivers are currently registered
   private boolean wifiIntentsRegistered = false;

   private OsPluginInitializer(Context context)
   {
      appContext = context;
      osHelper = WifiIntentHelper.getInstance();
      intentRegistrar = OsIntentRegistrar.getInstance();

      // Uses the same register(mono, force) arguments as LocationRequestListener: one update, not
      // forced.
      LocationSettingsRequester.getInstance(context).register(true, false);

      // Initialize the non-Wi-Fi receivers here
      connectionReceiver = new ConnectionChangeReceiver();
      screenReceiver = new ScreenReceiver();
      userReceiver = new UserReceiver();
      localeReceiver = new LocaleReceiver();
      shutdownReceiver = new ShutdownReceiver();
      locationRequestListener = new LocationRequestListener(context);
      batteryReceiver = new BatteryReceiver(false);
      locationProviderReceiver = new LocationProviderReceiver();

      // The connectivity receiver is registered on its own, ahead of the receivers in
      // registerInitialReceivers.
      registerConnectivityReceiver();
      registerInitialReceivers();
      subscribeLocationRequests(context);

   }

   private void subscribeLocationRequests(Context context)
   {
      if (locationRequestListener == null)
         locationRequestListener = new LocationRequestListener(context);
      // Subscribes by event class, so every OMLocationRequestEvent broadcast on the EventCenter
      // reaches LocationRequestListener.onEvent.
      EventCenter.getInstance().subscribe(OMLocationRequestEvent.class, locationRequestListener);
   }

   private void registerInitialReceivers()
   {
      // Wi-Fi related receivers will be activated as needed.
      intentRegistrar.registerScreenReceiver(appContext, screenReceiver);
      intentRegistrar.registerUserReceiver(appContext, userReceiver);
      intentRegistrar.registerLocaleReceiver(appContext, localeReceiver);
      intentRegistrar.registerShutdownReceiver(appContext, shutdownReceiver);
      intentRegistrar.registerBatteryReceiver(appContext, batteryReceiver);
      //Register receiver for locationprovider changes
      intentRegistrar.registerLocationProviderReceiver(appContext, locationProviderReceiver);
   }

   /**
    * Creates the instance on the first call, using that call's context; later calls return it
    * unchanged.
    */
   public static OsPluginInitializer getInstance(Context context)
   {
      if (instance == null)
         instance = new OsPluginInitializer(context);
      return instance;
   }

   private void registerConnectivityReceiver()
   {
      if (connectionReceiver == null)
         connectionReceiver = new ConnectionChangeReceiver();

      intentRegistrar.registerConnectivityReceiver(appContext, connectionReceiver);
   }

   /**
    * The first lookup uses the caller's context rather than appContext; later calls return the
    * cached manager whatever context is passed.
    */
   ConnectivityManager getConnectivityManager(Context context)
   {
      if (connectivityManager == null)
         connectivityManager =
               (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      return connectivityManager;
   }

   void registerWifiStateReceiver()
   {
      if (wifiStateReceiver == null)
         wifiStateReceiver = new WifiStateChangeReceiver();
      osHelper.registerWifiStateReceiver(appContext, wifiStateReceiver);
   }

   /**
    * True only after every step of registerWifiIntents completed without throwing, and false again
    * once unregisterWifiIntents completes.
    */
   public boolean areWifiIntentsRegistered()
   {
      return wifiIntentsRegistered;
   }

   void registerScanResultReceiver()
   {
      if (scanResultReceiver == null)
         scanResultReceiver = new WifiScanResultReceiver();
      osHelper.registerScanResultReceiver(appContext, scanResultReceiver);
   }

   void registerNetworkChangeReceiver()
   {
      if (networkChangeReceiver == null)
         networkChangeReceiver = new WifiNetworkChangeReceiver();
      osHelper.registerNetworkChangeReceiver(appContext, networkChangeReceiver);
   }

   void registerSupplicantReceiver()
   {
      if (supplicantReceiver == null)
         supplicantReceiver = new SupplicantStateReceiver();
      osHelper.registerSupplicantStateReceiver(appContext, supplicantReceiver);
   }

   void registerWifiConnectionReceiver()
   {
      if (wifiConnectionReceiver == null)
         wifiConnectionReceiver = new BssidReceiver();
      osHelper.registerSupplicantConnectionReceiver(appContext, wifiConnectionReceiver);
   }

   void registerRssiReceiver()
   {
      if (rssiReceiver == null)
         rssiReceiver = new WifiRssiReceiver();
      osHelper.registerRssiReceiver(appContext, rssiReceiver);
   }

   public LocationManager getLocationManagerInstance()
   {
      if (locationManager == null)
      {
         // A missing service is logged but still returned as null, so callers must handle null.
         locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
         if (locationManager == null)
            OmLogger.error(logTag, "LocationManager service doesnt exist");
      }
      return locationManager;
   }

   public WifiManager getWifiManagerInstance()
   {
      if (wifiManager == null)
      {
         wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
         if (wifiManager == null)
            OmLogger.error(logTag, "wifi service doesnt exist");
      }
      return wifiManager;
   }
   
   /**
    * Each register method creates its receiver on first use and reuses it afterwards, so repeated
    * calls reuse the same objects. If any step throws, the flag keeps its previous value and
    * receivers registered before the failure stay registered.
    */
   public void registerWifiIntents()
   {
      OmLogger.info(logTag, "registering for wifi events");
      try
      {
         registerWifiStateReceiver();
         registerScanResultReceiver();
         registerNetworkChangeReceiver();
         registerRssiReceiver();
         registerWifiConnectionReceiver();
         registerSupplicantReceiver();
         wifiIntentsRegistered = true;
      }
      catch (Exception e)
      {
         OmLogger.error(logTag, "Exception:", e.getMessage());
      }
   }

   /**
    * Removes five of the Wi-Fi receivers; the scan-result receiver stays registered, so scan
    * broadcasts keep reaching WifiScanResultReceiver, which can call registerWifiIntents again. If
    * a step throws part-way, the flag stays true and the remaining receivers stay registered.
    */
   public void unregisterWifiIntents()
   {
      OmLogger.info(logTag, "unregistering from wifi events");
      try
      {
         IntentHelper.unregisterReceiver(appContext, networkChangeReceiver);
         IntentHelper.unregisterReceiver(appContext, wifiConnectionReceiver);
         IntentHelper.unregisterReceiver(appContext, supplicantReceiver);
         IntentHelper.unregisterReceiver(appContext, wifiStateReceiver);
         IntentHelper.unregisterReceiver(appContext, rssiReceiver);
         wifiIntentsRegistered = false;
      }
      catch (Exception e)
      {
         OmLogger.error(logTag, "Exception:", e.getMessage());
      }
   }
}
