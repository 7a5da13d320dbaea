package com.fendaTro.OpenMobile.Ui.notification;

/**
 * The presenters here always pass null; the toast calls this after its timeout.
 */
public interface NotificationListener
{
	// Invoked when the notification gets dismissed.
	// The button parameter may be null.
	void onNotificationDismissed(Button2 button);
}
