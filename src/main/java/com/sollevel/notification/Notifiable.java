/*
 * Declares an empty marker interface with no members; NotificationHandler extends it.
 */
package com.sollevel.notification;

public interface Notifiable
{
}
