package com.bramevel.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bramevel.ui.R;
import com.bramevel.util.StringUtil;

/**
 * Dialog asking for a location name. The OK button is enabled only while the name field is
 * non-empty. It calls IDialogClickListener, which is not kept when the framework makes the dialog
 * anew after a rotation, and closes on either button.
 */
public class SaveDialog extends DialogFragment implements TextWatcher, View.OnClickListener {

    private EditText mKeyEditText;
    private Button mBtnOk, mBtnCancel;
    private Activity mActivity;
    private IDialogClickListener mDialogClickListener;
    private String mEstimatedSize;
    private String mAutoFillText;

    private SpannableString getCustomTitle() {
        String title = getString(R.string.ls_name_this_location);
        SpannableString customTitle = new SpannableString(title);
        customTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lsPrimaryTextColor)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return customTitle;
    }

    interface IDialogClickListener {
        boolean onClickOk(String key);

        boolean onCancelClick();
    }

    /**
     * Call before the dialog is shown, since onCreateDialog reads these values. A null or empty
     * estimatedSize leaves the size line hidden.
     */
    public void setInfo(String estimatedSize, String autoFillText) {
        mEstimatedSize = estimatedSize;
        mAutoFillText = autoFillText;

    }

    public void setDialogClickListener(IDialogClickListener clickListener) {
        mDialogClickListener = clickListener;
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity from setActivity builds and inflates the dialog; when the framework makes the
        // dialog anew after a rotation, setActivity was not called and the hosting activity is used.
        Activity activity = mActivity != null ? mActivity : getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();

        View view = inflater.inflate(R.layout.saved_locations_dialog, null);

        if (view != null) {
            builder.setView(view);

            mKeyEditText = (EditText) view.findViewById(R.id.location_name);
            mKeyEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mKeyEditText.setText(mAutoFillText);
            mKeyEditText.addTextChangedListener(this);

            // The size line is shown only when a non-empty size was given through setInfo.
            if (!StringUtil.isNullOrEmpty(mEstimatedSize)) {
                TextView sizeText = (TextView) view.findViewById(R.id.size_text);
                sizeText.setVisibility(View.VISIBLE);
                sizeText.setText(activity.getString(R.string.ls_approximate_size, mEstimatedSize));
            }

            mBtnOk = (Button) view.findViewById(R.id.btnOk);
            // Runs after the prefill above, so an autofilled name starts with OK enabled and an
            // empty one starts disabled.
            boolean enable = (!StringUtil.isNullOrEmpty(getKey()));
            setButtonColor(enable);
            mBtnOk.setEnabled(enable);

            mBtnCancel = (Button) view.findViewById(R.id.btnCancel);
            mBtnOk.setOnClickListener(this);
            mBtnCancel.setOnClickListener(this);
        }

        builder.setTitle(getCustomTitle());

        AlertDialog dialog = builder.create();

        // A touch outside does not close the dialog; the back key cancels it and onCancel reports
        // that as Cancel, so one of the listener callbacks, if it has one, runs before the dialog
        // goes away.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.lsPrimaryBackground)));
        }

        return dialog;
    }

    private void setButtonColor(boolean enable) {
        if (enable) {
            mBtnOk.setTextColor(getResources().getColor(R.color.lsPrimaryTextColor));
        } else {
            mBtnOk.setTextColor(getResources().getColor(R.color.lsSearchHintTextColor));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit that empties the field disables OK and greys its text, so onClickOk never
        // receives an empty name.
        boolean enable = (!StringUtil.isNullOrEmpty(s.toString()));
        setButtonColor(enable);
        mBtnOk.setEnabled(enable);
    }

    /**
     * Valid only after onCreateDialog has assigned mKeyEditText.
     */
    public String getKey() {
        return mKeyEditText.getText().toString();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mDialogClickListener != null) {
            mDialogClickListener.onCancelClick();
        }
    }

    @Override
    public void onClick(View v) {
        // The listener's return values are ignored, and the dialog is dismissed on both buttons
        // regardless. A dialog the framework made anew after a rotation has no listener and only
        // closes.
        if (v.getId() == R.id.btnOk) {
            if (mDialogClickListener != null) {
                mDialogClickListener.onClickOk(getKey());
            }
            dismiss();
        }
        if (v.getId() == R.id.btnCancel) {
            if (mDialogClickListener != null) {
                mDialogClickListener.onCancelClick();
            }
            dismiss();
        }
    }
}
