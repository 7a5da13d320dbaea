/*
 * Keeps one shared helper that registers the Wi-Fi broadcast receivers, each for a single Wi-Fi
 * action, and passes all of them the same Handler, which is bound to one background HandlerThread.
 * Every register method first asks isReceiverRegistered and only logs when the receiver is already
 * registered, so calling a register method twice does not add a second registration.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sollevel.util.OmLogger;

class WifiIntentHelper extends IntentHelper
{
	/**
	 * Created lazily by getInstance; creating it also starts the background thread, so that thread
	 * lives as long as this instance.
	 */
	private static WifiIntentHelper instance;
	private HandlerThread handlerThread = null;
	private static String LOG_TAG = "OM.WifiIntentHelper";
	private Handler handler = null;

	private WifiIntentHelper()
	{
		initThread();
	}

	/**
	 * The thread is started before its looper is requested, because getLooper waits for the
	 * started thread to prepare its looper; the Handler is therefore bound to that thread from the
	 * start.
	 */
	private void initThread()
	{
		handlerThread = new HandlerThread("OM.Wifi_BroadcastReceiver");
		handlerThread.start();
		Looper looper = handlerThread.getLooper();
		handler = new Handler(looper);
	}

	/**
	 * The first call builds the instance and starts its thread; every later call returns the same
	 * object.
	 */
	public static WifiIntentHelper getInstance()
	{
		if (instance == null)
			instance = new WifiIntentHelper();
		return instance;
	}

	void registerNetworkChangeReceiver(Context context, WifiNetworkChangeReceiver receiver)
	{
		// The duplicate check comes first so the same receiver object is never registered twice
		// for its action.
		if (isReceiverRegistered(receiver))
			OmLogger.debug(LOG_TAG, "network change intent already registered");
		else
			registerReceiverWithHandler(context, receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION), handler);
	}

	void registerRssiReceiver(Context context, WifiRssiReceiver oReceiver)
	{
		if (isReceiverRegistered(oReceiver))
			OmLogger.debug(LOG_TAG, "RSSI intent already registered");
		else
			registerReceiverWithHandler(context, oReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION), handler);
	}

	void registerScanResultReceiver(Context context, WifiScanResultReceiver receiver)
	{
		// Unlike the other register methods, a repeat here is logged at info level rather than
		// debug.
		if (isReceiverRegistered(receiver))
			OmLogger.info(LOG_TAG, "scan result intent already registered");
		else
			registerReceiverWithHandler(context, receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
					handler);
	}

	void registerWifiStateReceiver(Context context, WifiStateChangeReceiver receiver)
	{
		if (isReceiverRegistered(receiver))
			OmLogger.debug(LOG_TAG, "wifi state change intent already registered");
		else
			registerReceiverWithHandler(context, receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), handler);
	}

	void registerSupplicantConnectionReceiver(Context context, BssidReceiver bssidReceiver)
	{
		if (isReceiverRegistered(bssidReceiver))
			OmLogger.debug(LOG_TAG, "supplicant connection intent already registered");
		else
			registerReceiverWithHandler(context, bssidReceiver, new IntentFilter(
					WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION), handler);
	}

	void registerSupplicantStateReceiver(Context context, SupplicantStateReceiver supplicantStateReceiver)
	{
		if (isReceiverRegistered(supplicantStateReceiver))
			OmLogger.debug(LOG_TAG, "supplicant state intent already registered");
		else
			registerReceiverWithHandler(context, supplicantStateReceiver, new IntentFilter(
					WifiManager.SUPPLICANT_STATE_CHANGED_ACTION), handler);
	}

}
