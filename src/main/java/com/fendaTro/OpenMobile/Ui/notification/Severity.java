package com.fendaTro.OpenMobile.Ui.notification;

//built in types of severity
public enum Severity {
    /**
     * Set through NotificationBuilder.setIcon; an unset builder returns null, not None.
     */
    None,
    Information,
    Error,
    Warning
}
