/*
 * Presents the agreement as a non-cancelable dialog of native labels and an optional checkbox
 * inside a scroll view, with no WebView path. buildDialog sets the view from createView and then
 * applies the icon, title and buttons from the base class. When the dialog is dismissed, the
 * chosen button's response type is saved to the agreements store under the notification's response
 * key, so ResponseStores.findStoredResponse can later return it.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class AgreementDialogSimple extends NotificationDialog
{
    @Override
    boolean canCancel() {
        return false;
    }

    private void notifyDismissed()
    {
        if (notification != null) {
            ResponseStores.SharedPrefsResponseStore store = ResponseStores.getResponseStore("AgreementsStore");

            // getResponseStore returns a store for this name because it is one of the two
            // recognized names; a null selectedButton leaves the preferences untouched.
            store.writeResponse(notification.getResponseKey(), selectedButton);
        }
    }

    @Override
    protected void buildDialog( android.app.AlertDialog.Builder dlgBuilder)
    {
        dlgBuilder.setView(createView());
        setIcon(dlgBuilder);
        setTitle(dlgBuilder);
        initializeButtons(dlgBuilder);
    }

    @Override
    protected View createView()
    {
        LinearLayout baseLayout = new LinearLayout(context);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        baseLayout.setLayoutParams(params);

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float desiredHeightScale = 0.5F;
        // Minimum height is half the screen: 800 px tall gives a 400 px minimum, 1600 px gives 800.
        // Context must be an Activity.
        int desiredHeight = (int) (metrics.heightPixels * desiredHeightScale);
        baseLayout.setMinimumHeight(desiredHeight);

        // Labels fill the minimum-height container first, and the checkbox goes into the outer
        // layout after it, so it sits below the labels and scrolls with them.
        addLabels(baseLayout);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(baseLayout);

        addCheckBox(linearLayout);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.addView(linearLayout);

        return scrollView;
    }

    //when the agreement is dismissed
    //store the response that was received
    @Override
    public void onDismiss(DialogInterface dialog) {
        notifyDismissed();
        super.onDismiss(dialog);
    }
}
