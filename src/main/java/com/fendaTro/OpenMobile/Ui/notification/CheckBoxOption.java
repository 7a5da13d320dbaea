/*
 * A checkbox caption whose text comes only from a label resolved later.
 */
package com.fendaTro.OpenMobile.Ui.notification;

public class CheckBoxOption extends NotificationText {
	
    public CheckBoxOption(Label label) {
        super(label);
    }
}
