package com.fendaTro.OpenMobile.Ui.notification;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.BaseActivity.PendingDialog;
import com.lycadigital.lycawifi.R;
import com.sollevel.util.OmLogger;

import java.util.List;

/*
 * The base class for OM Dialogs. 
 */
public class NotificationDialog extends DialogFragment implements NotificationPresenter,
        PendingDialog {

    protected Context context;

    protected NotificationBuilder notification;

    protected static String TAG = "NotificationsMgr.OMDialog";

    /**
     * Default attribute for the button. ResponseType.Uninitialized and
     * ButtonAction.Uninitialized indicate that no button was clicked.
     */
    protected Button2 selectedButton = new Button2(
            Button2.ResponseType.Uninitialized, null,
            Button2.ButtonAction.Uninitialized);

    /**
     * It is used to notify the caller after the dialog is dismissed. It will
     * also notify the caller if the user canceled the dialog (for example when
     * the user clicked back key to dismiss the dialog).
     */
    protected NotificationListener callback = null;
    /**
     * False until onResume runs and again after onPause. dismiss() reads it to choose between
     * removing the fragment and only notifying the callback.
     */
    private boolean resumed; // flag to indicate whether the activity is paused
                             // or not -- resumed == true means it's not paused,
                             // false means the activity is paused.

    /*
     * Add the checkbox here.
     */
    protected void addCheckBox(ViewGroup layout) {
        /* To be overridden by subclasses. */
    }
    
    /*
     * Add the label here.
     */

    protected void addLabels(ViewGroup layout) {
        int id = android.R.style.TextAppearance;

        List<Message2> messages = notification.getMessages();
        for (Message2 msg : messages) {
            // Each message needs its own view, a view can only have one parent.
            TextView messageView = new TextView(context, null, id);
            // Only Text and File set content. A message of any other type still adds an empty
            // label.
            switch (msg.getType2()) {
            case Text:
                String text = msg.getText();
                messageView.setText(text);
                // Text messages get every link kind Linkify knows turned into clickable spans.
                int linkMask = Linkify.ALL;
                Linkify.addLinks(messageView, linkMask);

                break;

            case File: {
                String fileUrl = msg.getText();
                // File messages carry HTML. Tags become spans, then only web and email links are
                // added. LinkMovementMethod makes the spans respond to taps.
                CharSequence sequenceText = Html.fromHtml(fileUrl);
                SpannableString spannableText = new SpannableString(sequenceText);
                Linkify.addLinks(spannableText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

                messageView.setText(spannableText);
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            }
            }

            messageView.setPadding(10, 5, 0, 0); // padding (left, top, right,
                                                 // bottom)
            ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            messageView.setLayoutParams(lParams);

            // -1 appends the label, so labels follow message order.
            layout.addView(messageView, -1);
        }
    }

    /**
     * Builds the notification dialog view. The base class is a plain dialog.
     * 
     * @param builder
     *            The alert dialog builder
     */
    protected void buildDialog(AlertDialog.Builder builder)
    {
        List<Message2> messages = notification.getMessages();
        // A single message goes in the builder's own message area. With zero or several messages,
        // createView lays out one label per message inside a scroll view.
        if (messages.size() == 1)
        {
            builder.setMessage(messages.get(0).getText());
            // Only the check box needs a custom view here.
            if (notification.getCheckBoxes().size() > 0)
            {
                LinearLayout layout = new LinearLayout(context);
                addCheckBox(layout);
                builder.setView(layout);                
            }
        }
        else
            // Create a full custom view otherwise
            builder.setView(createView());

        setIcon(builder);
        setTitle(builder);
        initializeButtons(builder);
    }

    @Override
    public boolean canDiscard() {
        return false;
    }

    @Override
    public boolean canShow() {
        // Delegates to isForeground, which returns the dispatcher's responded state.
        return !NotificationsManager.getInstance().isForeground();
    }

    /**
     * Creates and layout the message view, check box and scrollView if
     * necessary.
     */
    protected View createView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        addLabels(layout);
        // The checkbox goes after the labels so it sits below the messages. The whole column can
        // scroll.
        addCheckBox(layout);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.addView(layout);

        return scrollView;
    }

    /*
     * Dismiss the dialog. If the current activity is paused then we will notify
     * the caller by calling onNotificationDismissed. Else, we simply call
     * dismiss to remove the dialog from the associated calling activity.
     */
    @Override
    public void dismiss() {
        // While paused, the fragment is left attached and only the callback is told.
        // notifyDismissed clears the callback, so a later onDismiss does not report a second time.
        if (resumed)
            super.dismiss();
        else {
            notifyDismissed();
        }
    }

    /**
     * Adds the specified buttons to the specified dialog.
     * 
     * @param dlgBuilder
     *            The alert dialog builder
     */
    protected void initializeButtons(AlertDialog.Builder dlgBuilder) {
        List<Button2> buttons = notification.getButtons();

        // AlertDialog has one positive, one neutral and one negative slot. A later button of the
        // same type replaces an earlier one, and other types get no button.
        for (Button2 button : buttons) {
            String title = button.getText();

            switch (button.getType()) {
            case Accept:
                dlgBuilder.setPositiveButton(title, buttonClickListener(button));
                break;
            case Neutral:
                dlgBuilder.setNeutralButton(title, buttonClickListener(button));
                break;
            case Reject:
                dlgBuilder.setNegativeButton(title, buttonClickListener(button));
            }
        }
    }

    /*
     * Builds the AlertDialog for the notification.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The context is taken from the hosting activity every time the dialog is built.
        context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // With no notification the dialog is built empty, and onResume then dismisses it.
        if (notification != null)
            buildDialog(builder);
        AlertDialog dialog = builder.create();

        /*
         * Amazon devices use a custom height for the dialog.
         */
        String make = Build.MANUFACTURER;
        if (make != null && make.equalsIgnoreCase("AMAZON")) {
            float dialogHeight = getResources().getDimension(
                    R.dimen.terms_alert_dialog_height_size);

            final float scale = getResources().getDisplayMetrics().density;
            // For example, a 600 px dimension at density 2.0 gives 300, which is passed to
            // setLayout.
            int height = (int) (dialogHeight / scale);
            // The dialog is shown before the window size is set, so the custom height applies to
            // the displayed window.
            dialog.show();
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    height);
        }

        // the listeners
        setListeners(dialog);

        return dialog;
    }

    @Override
    public void onDestroy() {
        // onPause has already set resumed to false by now, so this call only notifies the
        // callback.
        dismiss();
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The pending dialog is cleared before the callback runs. If the callback shows another
        // dialog, its own setPendingDialog call is then not undone here.
        NotificationsManager.getInstance().setPendingDialog(null);
        notifyDismissed();
        super.onDismiss(dialog);
    }

    /*
     * Marks the dialog as paused, so that dismiss() only notifies the caller.
     */
    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    /*
     * Marks the dialog as resumed and dismisses it if there is no notification
     * to show.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (notification == null)
            dismiss();
    }

    protected final void setIcon(AlertDialog.Builder dlgBuilder) {
        // Determine the dialog icon
        Severity severity = notification.getSeverity();
        if (severity != null) {
            // A null severity, or one not listed here, gives no icon.
            switch (severity) {
            case Information:
                dlgBuilder.setIcon(R.drawable.ic_omdialog_info);
                break;

            case Warning:
                dlgBuilder.setIcon(R.drawable.ic_omdialog_warning);
                break;

            case Error:
                dlgBuilder.setIcon(R.drawable.ic_omdialog_error);
                break;
            }
        }
    }

    private void notifyDismissed() {
        // The callback fires at most once per show(), because it is cleared right after firing.
        if (this.callback != null) {
            this.callback.onNotificationDismissed(selectedButton);
            this.callback = null;
        }
    }

    protected void setListeners(AlertDialog dialog) {
        /* To be overridden by subclasses. */
    }

    protected final void setTitle(AlertDialog.Builder dlgBuilder) {
        String value = notification.getTitle();
        // A null or whitespace-only title leaves the dialog without a title.
        if (value != null && !value.trim().equals(""))
            dlgBuilder.setTitle(value);
    }

    /*
     * Registers this dialog as the pending dialog and requests it to be shown
     * through a local broadcast.
     */
    @Override
    public void show(NotificationListener callback) {
        this.callback = callback;
        // The dialog is registered before the broadcast so that the receiver can fetch it through
        // getPendingDialog.
        NotificationsManager.getInstance().setPendingDialog(this);
        LocalBroadcastManager.getInstance(App.getContext())
                .sendBroadcast(new Intent("com.fendaTro.OpenMobile.Action.RequestShowDialog"));
    }

    /**
     * Display the notification dialog, replacing any existing dialog with the
     * same tag.
     * 
     * @param context
     *            the context to show the dialog in.
     * @param fragmentManager
     *            the fragment manager used for the transaction.
     */
    @Override
    public void showDialog(Context context, FragmentManager fragmentManager) {
        try {
            this.context = context;

            // Resolved before the transaction, while the dialog is not yet built.
            notification.resolveAll();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            // If there's already a dialog associated with the activity, discard it first
            String tag = getTag();
            Fragment prev = fragmentManager.findFragmentByTag(tag);
            if (prev != null)
                ft.remove(prev);
            ft.addToBackStack(null);

            // Cancelable has to be set on the fragment before show() for it to apply to the
            // dialog.
            setCancelable(canCancel()); // Set cancelable on the fragment
                                        // before showing it.

            // Display the dialog
            show(ft, tag);
        } catch(Exception  e) {
            // The dialog is not shown, so the pending dialog is cleared and the callback is
            // notified.
            OmLogger.e(TAG, "Exception occured... " + e.toString());
            NotificationsManager.getInstance().setPendingDialog(null);
            notifyDismissed();
        }
    }

    void setNotification(NotificationBuilder notification) {
        this.notification = notification;
    }

    /**
     * Checks if it is possible to cancel and dismiss the showing dialog.
     * 
     * @return <code>true</code> the dialog can be canceled and dismissed,
     *         <code>false</code> otherwise.
     */
    boolean canCancel() {
        return notification.isCancelable();
    }

    /*
     * Creates a onClick listener for the buttons in the dialog. This will
     * return a listener that handles the event when button is clicked on the
     * dialog.
     */
    private DialogInterface.OnClickListener buttonClickListener(final Button2 button) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Records the clicked button for onDismiss to report. If no button was clicked,
                // the Uninitialized default is reported.
                selectedButton = button;
            }
        };
    }
}
