/*
 * A dialog with an optional checkbox; if the box is checked at dismissal, the chosen button's
 * response type is saved to the do-not-ask-again store so a later showing can reuse it.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.List;

public class DoNotAskAgainDialog extends NotificationDialog {

    private CheckBox checkBox;

    private void notifyDismissed(){
        if(notification != null) {
            ResponseStores.SharedPrefsResponseStore store = ResponseStores.getResponseStore("DonotAskAgainStore");
            store.writeResponse(notification.getResponseKey(), selectedButton);

        }
    }

    @Override
    protected void addCheckBox(ViewGroup holder) {
        // Only the first checkbox option is shown. With no options, checkBox stays null and
        // onDismiss never stores anything.
        List<CheckBoxOption> checkboxes = notification.getCheckBoxes();

        if (checkboxes != null && checkboxes.size() >0) {
            checkBox = new CheckBox(context);
            checkBox.setText(checkboxes.get(0).getText());

            checkBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.addView(checkBox);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(checkBox != null){
            if (checkBox.isChecked()) {
                notifyDismissed();
            }
        }
        super.onDismiss(dialog);
    }
}
