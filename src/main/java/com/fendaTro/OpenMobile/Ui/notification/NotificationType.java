/*
 * Selects which presenter NotificationFactory builds; each constant has a matching case there.
 */
package com.fendaTro.OpenMobile.Ui.notification;

public enum NotificationType
{
    Toast,
    Dialog,
    DialogWithDonotAskAgain,
    AgreementDialog,
    StatusBarNotification,
    RichStatusBarNotification,
    AgreementDialogSimple
}
