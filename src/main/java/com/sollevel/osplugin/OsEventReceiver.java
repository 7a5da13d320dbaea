/*
 * Base for the plugin's broadcast receivers: onReceive only logs the action or its absence, and
 * subclasses call it first and then filter the action themselves. broadcastEvent posts events to
 * the EventCenter for delivery on the main thread.
 */
package com.sollevel.osplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMEvent;
import com.sollevel.util.OmLogger;

public abstract class OsEventReceiver extends BroadcastReceiver
{

	protected void broadcastEvent(OMEvent event)
	{
		EventCenter.getInstance().broadcastOnMainThread(event);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null)
		{
			OmLogger.error("OM.OSEventReceiver", "unexpected null intent");
		}
		else
		{
			String action = intent.getAction();
			if (action == null)
			{
				OmLogger.error("OM.OSEventReceiver",
								"no action in the intent");
			}
			else
			{
				OmLogger.debug("OM.OSEventReceiver", "received: ", action);
			}
		}
	}
}
