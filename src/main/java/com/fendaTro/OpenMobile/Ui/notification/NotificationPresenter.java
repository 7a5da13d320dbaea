/*
 * Contract shared by toasts, dialogs and status bar notifications: a policy check before showing,
 * showing with a listener, dismissing, and whether the presenter may be discarded.
 */
package com.fendaTro.OpenMobile.Ui.notification;

interface NotificationPresenter {
boolean canShow();

void show(NotificationListener listener);

void dismiss();

boolean canDiscard();
}
