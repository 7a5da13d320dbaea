package com.sollevel.notification;

/**
 * The version of the notification files the client holds, sent with the profile update request
 * so the server can tell whether newer notifications are due.
 */
public interface NotificationConfig
{
    String getNotificationsVersion();
}
