/*
 * Holds the key that a ResourceStore resolves into notification text.
 */
package com.fendaTro.OpenMobile.Ui.notification;

public class Label {
	private String	value;

	Label(String value) {
		this.value = value;
	}

	String getValue() {
		return value;
	}
}
