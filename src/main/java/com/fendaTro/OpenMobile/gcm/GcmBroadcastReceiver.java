/*
 * Turns an incoming GCM push into a rich status-bar notification. onReceive accepts only non-empty
 * broadcasts whose message type is "gcm", pulls the "message" and "job" extras and hands them to
 * showNotification. showNotification wraps them in a PendingIntent for GcmActivity and posts the
 * notification through NotificationsManager, with the pushed message as the title and a fixed
 * alert string as the body.
 */
package com.fendaTro.OpenMobile.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fendaTro.OpenMobile.Ui.GcmActivity;
import com.fendaTro.OpenMobile.Ui.notification.Message2;
import com.fendaTro.OpenMobile.Ui.notification.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notification.NotificationType;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notification.ResponseKey;
import com.fendaTro.OpenMobile.Ui.notification.Title;
import com.lycadigital.lycawifi.R;
import com.sollevel.util.OmLogger;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Each showNotification call replaces this value before it is used.
	 */
	private int notificationId = 7;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		OmLogger.debug("OM.GCMBroadcastReceiver", "GCM message recieved");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);
		// Broadcasts with other message types, or with null or empty extras, produce no
		// notification and no log of their extras.
		if (extras != null && !extras.isEmpty() && "gcm".equals(messageType))
		{			
			String message = extras.getString("message");
			String job = extras.getString("job");
			showNotification(context,message,job);
			
			
			OmLogger.debug("OM.GCMBroadcastReceiver", extras.toString());
		}
	}
	private void showNotification(Context context,String message, String job)
	{			
		// Casting the millisecond clock to int keeps only its low 32 bits. The value is both the
		// PendingIntent request code and the notification id, so pushes arriving at different
		// milliseconds get separate PendingIntents and separate status-bar entries rather than
		// replacing one another.
		notificationId = (int) System.currentTimeMillis();	
		OmLogger.debug("OM.GCMBroadcastReceiver", "notification id is " + notificationId);
		String alertString = context.getResources().getString(R.string.gcm_alert);
		Intent startActivityIntent = new Intent(context, GcmActivity.class);
		startActivityIntent.putExtra("message", message);
		startActivityIntent.putExtra("job", job);
		
		// FLAG_UPDATE_CURRENT refreshes the extras if a PendingIntent with the same request code
		// already exists. The chained extras, which mark a notification launch, are added on top
		// of message and job.
		PendingIntent contentIntent = PendingIntent.getActivity(context,notificationId,
				startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).
				putExtra("OM", 0).
				putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true).
				putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true),
				PendingIntent.FLAG_UPDATE_CURRENT);

		
		Message2 notificationMessage = new Message2(alertString.toString());
		ResponseKey key = new ResponseKey("GcmAlert" + Integer.toString(notificationId));
		NotificationType notificationType = NotificationType.RichStatusBarNotification;
		// The pushed text becomes the title, while the body is always the localized gcm_alert
		// string.
		Title notificationTitle = new Title(message);
		
		NotificationBuilder builder  = new NotificationBuilder(key,notificationType).
				addMessage(notificationMessage).
				setTitle(notificationTitle).
				setCancelable(true).
				setStatusBarNotificationId(notificationId).
				setContentIntent(contentIntent);
		// The response key embeds the same time-derived id, so each posted notification carries
		// its own key.
		NotificationsManager.getInstance().postNotification(builder, null);
		
	}
}
