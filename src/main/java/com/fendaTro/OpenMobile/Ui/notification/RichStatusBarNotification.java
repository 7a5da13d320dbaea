/*
 * Posts an expandable status bar notification with the builder's title, its first message as big
 * text, the builder's tap intent, and action buttons. Unlike StatusBarNotification, it shows even
 * while the app is in the foreground, and it posts and cancels under the builder's status bar ID.
 * The listener is called right after posting, with no button, and the notification is not tracked
 * after that.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fendaTro.OpenMobile.App;
import com.sollevel.util.OmLogger;
import com.sollevel.visibility.AppVisibilityHelper;

import java.util.List;

class RichStatusBarNotification extends StatusBarNotification implements NotificationPresenter {

	private final String tag = "RichStatusBarNotification";

	@Override
	public boolean canShow()
	{
		boolean shouldShow = false;
		// In the foreground it always shows; in the background the category policy decides.
		if (AppVisibilityHelper.isAppInForeground()) {
			shouldShow = true;
        } else {
			shouldShow =  NotificationPolicy.canShow(builder.getNotificationCategory());
		}
		return shouldShow;
	}

	RichStatusBarNotification(NotificationBuilder notificationBuilder) {
		super(notificationBuilder);
	}

	/**
	 * Cancels by the builder's ID, without a tag, as show posts it.
	 */
	@Override
	public void dismiss() {
		NotificationManager mNM = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(builder.getStatusBarNotificationId());
	}

	@Override
	public void show(NotificationListener listener) {
		try
		{
			Context context = App.getContext();

			NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Resolving first is required, or label-based titles and messages would read as null.
            builder.resolveAll();

			// Get the message
			String message = "";
			List<Message2> lMessages = builder.getMessages();
			if (lMessages.size() > 0) {
				message = lMessages.get(0).getText();
			}

			// Channels exist only from API 26 on; creating a channel with an ID that already
			// exists does not add a second channel, so this runs on every show.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = context.getString(com.bramevel.ui.R.string.entity_name);
				int importance = NotificationManager.IMPORTANCE_HIGH;

				NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
				mNM.createNotificationChannel(mChannel);
			}

			NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(context)
					.setContentTitle(builder.getTitle())
					.setTicker(builder.getTitle())
					.setContentText(message)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentIntent(builder.getContentIntent())
					.setSmallIcon(getIconResource())
					.setAutoCancel(true)
					.setChannelId(CHANNEL_ID);

            List<Button2> buttons = builder.getButtons();
			for (Button2 button : buttons) {
				// Every button must be an IconAction. Any other Button2 throws ClassCastException,
				// which the general catch logs, and nothing is posted.
				IconAction action = (IconAction) button;
				mBuilder.addAction(action.getIconId(), action.getText(), action.getPendingIntent());
			}

			// Critical notifications add the default sound and high priority; other categories
			// keep the defaults.
			if (builder.getNotificationCategory() == NotificationCategory.Critical) {
				mBuilder.setDefaults(Notification.DEFAULT_SOUND);
				mBuilder.setPriority(Notification.PRIORITY_HIGH);
			}

			Notification mNotification = mBuilder.build();

			mNM.notify(builder.getStatusBarNotificationId(), mNotification);

			// Null tells the listener that no button was chosen.
			if (listener != null) {
				listener.onNotificationDismissed(null);
			}
		}
		catch (Resources.NotFoundException e)
		{
			OmLogger.error(tag, "Exception " +e.getMessage());
		}
		catch (Exception e)
		{
			OmLogger.error(tag, "Exception " +e.getMessage());
		}
	}
}
