/*
 * Declares the two responses a caller of NotificationHandler.showAlert can receive.
 */
package com.sollevel.notification;

public interface AlertCallback
{
	void onAccept();

	void onDefault();

}
