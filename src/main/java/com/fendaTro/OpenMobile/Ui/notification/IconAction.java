/*
 * A status bar action button that carries an icon resource and the PendingIntent fired on tap; its
 * response type is always Uninitialized.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import android.app.PendingIntent;

public class IconAction extends Button2 {

	private PendingIntent pendingIntent;
	private int iconId;

	public IconAction(int iconId, PendingIntent pendingIntent, int resId, Object... args) {
		super(ResponseType.Uninitialized, resId, args);
		this.pendingIntent = pendingIntent;
		this.iconId = iconId;
	}

	public int getIconId() {
		return iconId;
	}

	public PendingIntent getPendingIntent() {
		return pendingIntent;
	}
}
