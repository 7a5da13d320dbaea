package com.fendaTro.OpenMobile.Ui.notification;

//Built in types of categories
public enum NotificationCategory {
    /**
     * General is the builder default; Critical adds sound and high priority to status bar
     * notifications.
     */
    General,
    Important,
    Critical;
}
