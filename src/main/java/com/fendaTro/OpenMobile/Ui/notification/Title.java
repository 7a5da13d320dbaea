/*
 * Notification title from a string resource with no format arguments, a resolvable label, or
 * literal text.
 */
package com.fendaTro.OpenMobile.Ui.notification;

public class Title extends NotificationText {
    public Title(int resId){
        super(resId);
    }

    public Title(Label label) {
		super(label);
	}
	public Title(String text) {
		super(text);
	}
}
