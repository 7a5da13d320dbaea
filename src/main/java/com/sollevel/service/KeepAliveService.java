/*
 * Keeps a service with no work of its own: it only logs and re-schedules its own start through
 * AlarmManager. onCreate reads the interval in seconds from resources, converts it to milliseconds
 * and schedules an alarm whose intent carries the smc_alarm_service extra. onStartCommand uses
 * that extra only to log whether the start came from the alarm, and returns the superclass's
 * return code. On Android M and later the alarm is a single exact trigger one interval from now.
 * Earlier versions get an inexact repeating alarm whose first trigger is the current time.
 */
package com.sollevel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sollevel.AppResources;
import com.sollevel.util.OmLogger;

/**
 * An 'empty' Service for the keep alive functionality.
 */
public class KeepAliveService extends Service
{
	private static String LOG_TAG = "SMC.KeepAliveService";
	protected Context context;
	private int checkIntervalMs;
	/**
	 * Static, so every instance shares the last AlarmManager and PendingIntent that scheduleAlarm
	 * stored.
	 */
	private static android.app.AlarmManager alarmManager;
	private static android.app.PendingIntent alarmIntent;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		OmLogger.info(LOG_TAG, "onCreate");

		super.onCreate();
		context = this.getApplicationContext();
		// The resource is in seconds; for example a value of 60 gives 60000 ms.
		checkIntervalMs = context.getResources().getInteger(AppResources.integer.service_checker_interval_secs) * 1000;
		scheduleAlarm();
	}

	@Override
	public void onDestroy()
	{
		OmLogger.info(LOG_TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int returnCode = super.onStartCommand(intent, flags, startId);
		if (intent != null)
		{
			// Only the intent built in scheduleAlarm sets this extra, so any other start logs the
			// second message.
			if (intent.getBooleanExtra ("smc_alarm_service", false))
			{
				OmLogger.info(LOG_TAG, "KeepAliveService started from alarm service.");
			}
			else
			{
				OmLogger.info(LOG_TAG, "KeepAliveService NOT from alarm service.");
			}
		}
		else
		{
			OmLogger.info(LOG_TAG, "KeepAliveService::onStartCommand - intent is null.");
		}

		return returnCode;
	}

	// Schedules an alarm that starts this service again.
	private void scheduleAlarm()
	{
		alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent startServiceIntent = new Intent(context, KeepAliveService.class);
		if (startServiceIntent != null)
		{
			startServiceIntent.putExtra("smc_alarm_service", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this service,
			// so each new schedule replaces the earlier alarm instead of adding another.
			alarmIntent = android.app.PendingIntent.getService(context, 0, startServiceIntent,
					android.app.PendingIntent.FLAG_UPDATE_CURRENT);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				alarmManager.setExactAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME,
						android.os.SystemClock.elapsedRealtime() + checkIntervalMs, alarmIntent);
			}
			else
			{
				alarmManager.setInexactRepeating(android.app.AlarmManager.ELAPSED_REALTIME,
						android.os.SystemClock.elapsedRealtime(), checkIntervalMs, alarmIntent);
			}
			OmLogger.info(LOG_TAG, "Alarm set for Service checker");
		}
	}
}
