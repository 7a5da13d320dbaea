/*
 * Shows a modal error dialog whose layout, message, title and colors all come from resources.
 * onCreateDialog inflates error_dialog, fills its message view with the ls_couldnt_find_hotspot
 * string, and titles it with ls_error in the primary text color. It also paints the window with
 * the primary background color. The OK button dismisses it, while taps outside are ignored. The
 * TextWatcher and click callbacks have empty bodies.
 */
package com.bramevel.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bramevel.ui.R;

public class ErrorDialog extends DialogFragment implements TextWatcher, View.OnClickListener
{

    private Button mBtnOk;

    private TextView mErrorMessage;

    private final Activity mActivity;

    /**
     * This activity supplies the inflater, resources and dialog context; when it is null,
     * onCreateDialog uses the hosting activity.
     */
    public ErrorDialog(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Used by the framework when it recreates the fragment; the hosting activity is used instead.
     */
    public ErrorDialog() {
        this.mActivity = null;
    }

    private SpannableString getCustomTitle()
    {
        String title = getString(R.string.ls_error);
        SpannableString s = new SpannableString(title);
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lsPrimaryTextColor)), 0,
                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    @Override
    public void afterTextChanged(Editable editable)
    {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }
    
    @Override
    public void onClick(View view)
    {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The inflater and every resource below come from this one activity, so its resources and
        // theme decide how the dialog looks.
        Activity activity = mActivity != null ? mActivity : getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent view, because the builder, not the inflater, attaches the view
        // to the dialog.
        final View dialogView = inflater.inflate(R.layout.error_dialog, null);
        if (dialogView != null)
        {
            builder.setView(dialogView);
            mErrorMessage = (TextView) dialogView.findViewById(R.id.error_message);
            mBtnOk = (Button) dialogView.findViewById(R.id.btnOk);
        }
        // The text is set on every creation, so the dialog always shows this same hotspot message,
        // whatever led to it being shown.
        mErrorMessage.setText(activity.getResources().getString(R.string.ls_couldnt_find_hotspot));
        mErrorMessage.setVisibility(View.VISIBLE);

        builder.setTitle(getCustomTitle());
        final AlertDialog dialog = builder.create();
        // Only taps outside the window are ignored; the fragment's cancelable setting still
        // governs the back key.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null)
        {
            window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(
                    R.color.lsPrimaryBackground)));
        }
        // The listener captures the final dialog reference, so the button dismisses the very
        // dialog that holds it.
        mBtnOk.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

}
