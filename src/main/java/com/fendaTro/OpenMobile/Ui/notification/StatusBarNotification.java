/*
 * Posts a simple status bar notification with the builder's title and first message; tapping it
 * opens the networks screen. It shows only while the app is in the background and the category
 * policy allows it. Every instance posts under the same tag and ID, so a new one replaces the one
 * already showing, and dismiss cancels whichever is showing. The listener is called as soon as the
 * notification is posted.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.NetworksActivity;
import com.lycadigital.lycawifi.R;
import com.sollevel.visibility.AppVisibilityHelper;

import java.util.List;

class StatusBarNotification implements NotificationPresenter {

	/**
	 * Shared with RichStatusBarNotification, so both post to the same channel.
	 */
	static final String  CHANNEL_ID = "Ui.SmartConnect.Notification.Channel";
	protected NotificationBuilder builder;

	public StatusBarNotification(NotificationBuilder notificationBuilder) {
		builder = notificationBuilder;
	}

	/**
	 * Subclasses may override this to use another small icon.
	 */
	int getIconResource() {
		return R.drawable.notification_icon;
	}

	@Override
	public boolean canDiscard() {
		return true;
	}

	@Override
	public boolean canShow() {
		// Never shows while the app is in the foreground.
		if (AppVisibilityHelper.isAppInForeground()) {
			return false;
		} else {
			return NotificationPolicy.canShow(builder.getNotificationCategory());
		}
	}

	@Override
	public void dismiss() {
		Context context = App.getContext();
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel("OMNotificationsManager", 1);
	}

	/**
	 * Posts the notification to the status bar; tapping it opens the networks screen.
	 */
	@Override
	public void show(NotificationListener listener) {
		Context context = App.getContext();

		// Intent that opens the networks activity
		Intent searchIntent = new Intent(context, NetworksActivity.class);

		// FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent and creates this one; the
		// builder's own content intent is not used here.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, searchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getString(com.bramevel.ui.R.string.entity_name);
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			mNM.createNotificationChannel(mChannel);
		}

		builder.resolveAll();

		// Get the message
		String message = "";
		List<Message2> lMessages = builder.getMessages();
		if (lMessages.size() > 0) {
			message = lMessages.get(0).getText();
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(builder.getTitle())
				.setTicker(builder.getTitle())
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setSmallIcon(getIconResource())
				.setAutoCancel(true)
				.setChannelId(CHANNEL_ID);
		// Critical notifications add the default sound and high priority.
		if (builder.getNotificationCategory() == NotificationCategory.Critical) {
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			mBuilder.setPriority(Notification.PRIORITY_HIGH);
		}
		Notification mNotification = mBuilder.build();

		// The tag and ID 1 must match the ones dismiss cancels.
		mNM.notify("OMNotificationsManager", 1, mNotification);

		if (listener != null) {
			listener.onNotificationDismissed(null);
		}
	}

}
