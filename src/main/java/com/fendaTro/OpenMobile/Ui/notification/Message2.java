/*
 * Body text of a notification, given as a string resource, a resolvable label or literal text.
 */
package com.fendaTro.OpenMobile.Ui.notification;

public class Message2 extends NotificationText {

    public Message2(int resId, Object... params) {
        super(resId, params);
    }

	public Message2(Label label) {
		super(label);
	}

	public Message2(String text) {
		super(text);
	}
}
