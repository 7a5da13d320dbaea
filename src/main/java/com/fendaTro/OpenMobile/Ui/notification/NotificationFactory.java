/*
 * Turns a builder into a new presenter chosen by its NotificationType. Dialog-based types get a
 * fresh dialog with the builder passed through setNotification, and toast and status bar types
 * receive it through their constructors. Each call creates a new presenter.
 */
package com.fendaTro.OpenMobile.Ui.notification;

class NotificationFactory {
    static NotificationPresenter createStatusBarNotification(NotificationBuilder builder) {
        return new StatusBarNotification(builder);
    }
    static NotificationPresenter createRichStatusBarNotification(NotificationBuilder builder) {
        return new RichStatusBarNotification(builder);
    }
    /**
     * Used for the AgreementDialogSimple type, which shows labels only and has no WebView path.
     */
    private static NotificationPresenter createAgreementDialogSimple(NotificationBuilder builder) {
        AgreementDialogSimple agreementDialog = new AgreementDialogSimple();
        agreementDialog.setNotification(builder);
        return agreementDialog;
    }
    public static NotificationPresenter createNotification(NotificationBuilder builder) {
        NotificationPresenter result = null;
        // A null type throws NullPointerException in the switch. A type with no case leaves the
        // result null, so callers must handle a null presenter; every current constant has a case.
        switch (builder.getType()) {
        case Toast:
            result = createToast(builder);
            break;
        case Dialog:
            result = createDialog(builder);
            break;
        case DialogWithDonotAskAgain:
            result = createDialogWithDonotAskAgain(builder);
            break;
        case AgreementDialog:
            result = createAgreementDialog(builder);
            break;
        case StatusBarNotification:
            result = createStatusBarNotification(builder);
            break;
        case RichStatusBarNotification:
            result = createRichStatusBarNotification(builder);
            break;
        case AgreementDialogSimple:
            result = createAgreementDialogSimple(builder);
            break;
        default:
            break;
        }
        return result;
    }
    
    private static NotificationPresenter createToast(NotificationBuilder builder) {
        return new ToastNotification(builder);
    }

    private static NotificationPresenter createDialog(NotificationBuilder builder) {
        NotificationDialog dialog = new NotificationDialog();
        dialog.setNotification(builder);
        return dialog;
    }

    private static NotificationPresenter createAgreementDialog(NotificationBuilder builder) {
        AgreementDialog agreementDialog = new AgreementDialog();
        agreementDialog.setNotification(builder);
        return agreementDialog;
    }

    private static NotificationPresenter createDialogWithDonotAskAgain(NotificationBuilder builder) {
        DoNotAskAgainDialog dialog = new DoNotAskAgainDialog();
        dialog.setNotification(builder);
        return dialog;
    }
}
