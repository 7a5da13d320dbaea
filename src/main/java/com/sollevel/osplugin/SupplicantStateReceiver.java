package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.sollevel.activation.SupplicantState2;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;
import com.sollevel.util.OmLogger;

/**
 * Android's supplicant state change receiver. It maps Android's native
 * enum to OM's wrapper enum and broadcasts it.
 */
class SupplicantStateReceiver extends OsEventReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Base receiver handling runs for every intent, before the action check.
		super.onReceive(context, intent);
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
			{
				handleStateChange(intent);
			}
		}
	}

	/*
	 * Broadcasts the new state of the supplicant together with the supplicant error.
	 */

	private void handleStateChange(Intent intent)
	{
		if (intent != null)
		{
			SupplicantState sState = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			// Intents without a new state are dropped and nothing is broadcast.
			if (sState != null)
			{
				OmLogger.info("OM.OSEventReceiver", "onSupplicantStateChange: ", sState.toString());
				// Defaults to -1 when the intent carries no supplicant error, so listeners get -1
				// rather than a real error code.
				int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
				SupplicantState2 mappedState = OsUtil.mapSupplicantState(sState);
				broadcastEvent(new OMWiFiSupplicantStateEvent(error, mappedState));
			}
		}
	}
}
