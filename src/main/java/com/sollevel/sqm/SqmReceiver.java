package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.NetworkType;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.OmLogger;

/**
 * Connection receiver of the SQM diagnostics: once Wi-Fi is connected it sends the queued FHIS and
 * false-positive records. Registered while the client is active (initReceiver) and removed while
 * it is suspended (uninitReceiver).
 */
public class SqmReceiver
{
	private static final String TAG = "OM.SqmReceiver";
	private static SqmReceiver sInstance;
	private final Context context;
	private ConnectionListener listener;

	private SqmReceiver(Context context)
	{
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized SqmReceiver getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new SqmReceiver(context);
		}
		return sInstance;
	}

	private class ConnectionListener extends EventSubscriber<OMConnectionProgressEvent>
	{
		@Override
		public void onEvent(OMConnectionProgressEvent event)
		{
			if (event.getStatus() == ConnectionStatus.CONNECTED
					&& event.getNetworkType() == NetworkType.WIFI)
			{
				OmLogger.info(TAG, "Wi-Fi connected, sending queued SQM diagnostic records");
				SqmFhisHelper.getInstance(context).sendFhisRecords();
				SqmFalsePositiveHelper.getInstance(context).sendFalsePositiveRecords();
			}
		}
	}

	/**
	 * Calling it again while registered keeps the one registration.
	 */
	public synchronized void initReceiver()
	{
		if (listener == null)
		{
			listener = new ConnectionListener();
			EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, listener);
		}
	}

	public synchronized void uninitReceiver()
	{
		if (listener != null)
		{
			EventCenter.getInstance().unsubscribe(listener);
			listener = null;
		}
	}
}
