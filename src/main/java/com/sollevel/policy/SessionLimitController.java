package com.sollevel.policy;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.util.OmLogger;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;

/**
 * Controls the Hotspot Session timeout and alert timing
 */

public class SessionLimitController
{
	/**
	 * The first Context passed to getInstance is kept for the life of the process; later calls do
	 * not replace it.
	 */
	private static SessionLimitController sessionInstance;
	private Context context;
	private String sessionTimeout;
	private String warnBefore;
	private String warningMessageId;
	private boolean warnTimeout;
	private boolean timeoutEnabled;
	private boolean controlRunning = false; 

	private SessionNotification sessionNotification;

	private PendingIntent alertIntent;
	private PendingIntent timeoutIntent;

	private int alarmType;
	private boolean sessionEnded = false;

	private class SessionNotification
	{
		private NotificationManager notificationManager;
		private int notificationId;

		public SessionNotification(NotificationManager nm, int id)
		{
			notificationManager = nm;
			notificationId = id;
		}

		public NotificationManager getSessionNotification()
		{
			return notificationManager;
		}

		public int getSessionNotificationID()
		{
			return notificationId;
		}
	}

	private SessionLimitController(Context c)
	{
		context = c;
	}

	/**
	 * @param c Receives context
	 * @return instance of the SessionLimitController
	 */
	public static SessionLimitController getInstance(Context c)
	{
		// Created on the first call only; every later call returns the same instance whatever
		// Context it passes.
		if (sessionInstance == null)
			sessionInstance = new SessionLimitController(c);

		return sessionInstance;
	}

	/**
	 * cancels the set alarms and removes the notification
	 */
	public void cancelAlert()
	{
		OmLogger.d("OM.WIFISessionLimit", "scheduled alert canceled");
		
		// Cleared before the cancels, so isSessionControlRunning reports false even when no
		// AlarmManager is available.
		controlRunning = false;

		// cancel the scheduled alarm
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null)
		{
			if (alertIntent != null)
				am.cancel(alertIntent);
	
			if (timeoutIntent != null)
				am.cancel(timeoutIntent);
		}

		// remove the notification
		if (sessionNotification != null)
		{
			NotificationManager nm = getSessionLimitNotification();
			nm.cancel(getSessionLimitNotificationID());
		}
	}

	public int getAlarmType()
	{
		return alarmType;
	}

	/**
	 * Converts the string format "HH:MM:SS" to a long value that can be used to set the alarm
	 * @return long value = HH, MM, SS converted to miliseconds
	 */
	public long getAlertTime()
	{
		long warnTime = 0;
		if (getWarnbefore() != null)
		{
			long seconds = 0;
			long hours = 0;
			long min = 0;

			// Expects three colon-separated fields; a malformed value leaves warnTime at 0.
			String[] splitTime = getWarnbefore().split(":");

			try
			{
				hours = Integer.valueOf(splitTime[0]) * 60 * 60 * 1000;
				min = Integer.valueOf(splitTime[1]) * 60 * 1000;
				seconds = Integer.valueOf(splitTime[2]) * 1000;

				// Subtracting from the timeout places the alert the warning lead before expiry.
				warnTime = getTimeoutTime() - (hours + min + seconds);
			}
			catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
			{
				OmLogger.i("OM.WIFISessionLimit", "not a valid number formate");
			}
		}
		return warnTime;
	}

	public NotificationManager getSessionLimitNotification()
	{
		return sessionNotification.getSessionNotification();
	}

	public int getSessionLimitNotificationID()
	{
		return sessionNotification.getSessionNotificationID();
	}

	public String getSessionTimeout()
	{
		return sessionTimeout;
	}

	/**
	 * Converts the string format "HH:MM:SS" to long value that can be used to set the alarm
	 * @return long value = HH, MM, SS converted to miliseconds
	 */
	public long getTimeoutTime()
	{
		// Convert the timer to MS based on the timer string in the format HH:MM:SS
		long timeOut = 0;
		// A null or non-numeric timeout yields 0, which startControl treats as "no session limit".
		if (getSessionTimeout() != null)
		{
			long seconds = 0;
			long hours = 0;
			long min = 0;

			String[] splitTime = getSessionTimeout().split(":");

			try
			{

				hours = Integer.valueOf(splitTime[0]) * 60 * 60 * 1000;
				min = Integer.valueOf(splitTime[1]) * 60 * 1000;
				seconds = Integer.valueOf(splitTime[2]) * 1000;

				timeOut = hours + min + seconds;
			}
			catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
			{
				OmLogger.i("OM.WIFISessionLimit", "not a valid number formate");
			}
		}

		return timeOut;
	}
	
	public String getWarnbefore()
	{
		return warnBefore;
	}

	public String getWarningMessageId()
	{
		return warningMessageId;
	}

	public void handleDisconnect()
	{
		
		controlRunning = false;
		// Set before disconnecting so isSessionEnded already reads true while the disconnect runs.
		sessionEnded = true;
		
		// cancel any future auto-connect 
		ConfigManager.getInstance(context).disableSessionAutoConnect(true);
		
		// get CM and disconnect
		ConnectionManager cm = ConnectionManager.getInstance(context);
		cm.disconnect(ConnectionManager.SwitchMode.DISABLE, true, null);
	}
	
	public boolean isSessionControlRunning()
	{
		return controlRunning;
	}

	public boolean isSessionEnded()
	{
		return sessionEnded;
	}

	/**
	 * Stored absolute timeout minus the warning lead gives the absolute alert time; e.g. stored
	 * 10,000,000 with a 3,600,000 ms timeout and 3,300,000 ms alert offset yields 9,700,000, so
	 * this reports true once the alert point has passed.
	 */
	public boolean isSessionLimitExceed()
	{
		// timeout value calculated when the timer was started
		long timeout = ApplicationPrefs.getInstance(context).getSessionLimitTimeout()- (getTimeoutTime() - getAlertTime());

		// now get the elapsed realtime. 
		long elapsedTime = SystemClock.elapsedRealtime();
		OmLogger.i("OM.WIFISessionLimit", String.format("timeout at = %d,  passed time = %d ", timeout, elapsedTime));
		// A non-positive stored value never counts as exceeded.
		if (timeout > 0 && timeout < elapsedTime)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	public boolean isTimeoutEnabled()
	{
		return timeoutEnabled;
	}


	/**
	 * triggerAt is in the SystemClock.elapsedRealtime base because the alarm uses
	 * ELAPSED_REALTIME_WAKEUP. Any alarm already set for the same PendingIntent is cancelled
	 * first.
	 */
	public void setAlarm(long triggerAt, PendingIntent pendingIntent)
	{
		OmLogger.i("OM.WIFISessionLimit", "WIFISEssionController setting an alarm and alarm type");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null)
		{
			am.cancel(pendingIntent);
			// set the alarm mode when the app goes to sleep 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				// From API 23 this variant still fires while the device is in Doze; older releases
				// use plain set.
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
			}
			else
			{
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
			}
		}
	}

	public void setAlarmType(int type)
	{
		alarmType = type;
	}

	public void setSessionTimeout(String sessionTimeout)
	{
		this.sessionTimeout = sessionTimeout;
	}

	public void setTimeoutEnabled(boolean enabled)
	{
		this.timeoutEnabled = enabled;
	}

	public void setWarnbefore(String warnBefore)
	{
		this.warnBefore = warnBefore;
	}
	public void setWarningMessageId(String warnMsgId) {
		this.warningMessageId =warnMsgId;
	}

	public void setWarntimeout(boolean warnTimeout)
	{
		this.warnTimeout = warnTimeout;
	}

	/**
	 * With storeSession true a new session starts and its absolute timeout is persisted; with
	 * false the timeout persisted by an earlier call is reused, so the alarms keep their original
	 * deadline.
	 */
	public void startControl(Class<?> cls, boolean storeSession)
	{
		OmLogger.i("OM.WIFISessionLimit", "Wifi session started");

		// reset the flag
		sessionEnded = false;
		
		// when control is started cancel any previous alert before starting a new one
		cancelAlert();

		setAlarmType(1);

		// Both PendingIntents wrap this same Intent; only request codes 2 and 1 keep them
		// distinct, so cancelling one leaves the other in place.
		Intent alertIntent = new Intent();
		if (cls != null)
			alertIntent.setComponent(new ComponentName(context, cls));
		alertIntent.setAction("com.fendaTro.OpenMobile.util.Warning");

		// pending intent for the time out
		this.timeoutIntent = PendingIntent.getBroadcast(context, 2, alertIntent, 0);

		// pending intent for the alert
		// for timer and alert we need to set two unique intents.
		this.alertIntent = PendingIntent.getBroadcast(context, 1, alertIntent, 0);

		// get the time out time in ms
		long timeout = getTimeoutTime();
		long alert = getAlertTime();
		
		// Both values must be nonzero: a missing or unparsable warnBefore disables the whole
		// control and controlRunning stays false.
		if (timeout != 0 && alert != 0)
		{	
			if (storeSession)
			{
				// compute the time out and alert times from now and store the time out
				timeout = SystemClock.elapsedRealtime() + timeout;
				alert = SystemClock.elapsedRealtime() + alert;
				
				ApplicationPrefs.getInstance(context).setSessionLimitTimeout(timeout);
			}
			else
			{
				// retrieve the timeout time saved at the start of session
				timeout = ApplicationPrefs.getInstance(context).getSessionLimitTimeout();
				// Rebuilds the alert from the stored timeout: 10,000,000 - (3,600,000 - 3,300,000)
				// = 9,700,000.
				alert = timeout - (getTimeoutTime() - getAlertTime());

			}
			
			OmLogger.i("OM.WIFISessionLimit", String.format("Session time out time = %d , Session alert time = %d , Current time = %d",timeout,alert,SystemClock.elapsedRealtime()));
			
			// set the timers
			setAlarm(timeout, this.timeoutIntent);
			
			setAlarm(alert, this.alertIntent);
			
			// session control running
			controlRunning = true; 
		}
	}

	/**
	 * Must be called for cancelAlert to remove the notification; a later call replaces the tracked
	 * one.
	 */
	public void trackNotification(NotificationManager nm, int id)
	{
		sessionNotification = new SessionNotification(nm, id);
	}

	public boolean warnSessionTimeout()
	{
		return warnTimeout;
	}
}
