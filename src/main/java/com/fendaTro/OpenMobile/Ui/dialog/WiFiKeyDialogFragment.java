/*
 * Asks for a Wi-Fi key in a custom view with a password field, a show-password checkbox and OK and
 * Cancel buttons. OK is enabled only while the field holds text. Its click passes the title, the
 * typed key and the keyConfigured flag to the host's WiFiKeyListener, whose boolean result decides
 * whether the dialog closes. setInfo must be called before showing, because title and
 * keyConfigured are plain fields and not fragment arguments.
 */
package com.fendaTro.OpenMobile.Ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lycadigital.lycawifi.R;
import com.sollevel.util.StringUtil2;

public class WiFiKeyDialogFragment extends MessageDialogFragment implements TextWatcher, View.OnClickListener,
		View.OnKeyListener {
	private String title;
	private boolean keyConfigured;
	private EditText passwordField;
	private Button okButton;
	private Button cancelButton;
	/**
	 * Static, so the last checkbox choice applies to every later instance in the same process.
	 */
	private static boolean showPassword = false;
	private CheckBox showPasswordCheckBox;
	private WiFiKeyListener listener;

	public interface WiFiKeyListener {
		boolean onWiFiKeyClickOK(String inSsid, String key, boolean inKeyConfigured);

		boolean onCancelClick();
	}

	private Dialog buildWiFiKeyDialog() {
		// Use the Builder class for convenient dialog construction
		Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.wifi_key_activity, null);

		if (view != null) {
			builder.setView(view);
			passwordField = (EditText) view.findViewById(R.id.WiFiKeyID);
			// Plain text input with suggestions turned off; hiding the characters is left to the
			// transformation method.
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			applyPasswordTransform();
			passwordField.addTextChangedListener(this);
			okButton = (Button) view.findViewById(R.id.btnWiFiKeyOk);

			// Sets the initial OK state from any text the layout already placed in the field;
			// afterTextChanged keeps it current from then on.
			if (StringUtil2.isNullOrEmpty(getWiFiKey()))
				okButton.setEnabled(false);
			else
				okButton.setEnabled(true);

			cancelButton = (Button) view.findViewById(R.id.btnWiFiKeyCancel);
			showPasswordCheckBox = (CheckBox) view.findViewById(R.id.show_passwd_lbl);

			showPasswordCheckBox.setOnClickListener(this);
			showPasswordCheckBox.setChecked(showPassword);
			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);

		}
		if (!StringUtil2.isNullOrEmpty(title))
			builder.setTitle(title);
		AlertDialog dialog = builder.create();
		// Touching outside does not close the dialog, so closing goes through the Cancel button
		// and the listener.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private void applyPasswordTransform() {
		if (showPassword) {
			passwordField.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		} else {
			passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}

	public static WiFiKeyDialogFragment newInstance() {
		return new WiFiKeyDialogFragment();
	}

	@Override
	public void afterTextChanged(Editable s) {
		okButton.setEnabled(s.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Nothing to do here

	}

	public String getWiFiKey() {
		return passwordField.getText().toString();
	}

	@Override
	public void onAttach(Activity activity) {
		try {
			// Unlike the superclass, this class rejects a host without WiFiKeyListener at attach
			// time.
			listener = (WiFiKeyListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement listener");
		}

		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_passwd_lbl:
			showPassword = showPasswordCheckBox.isChecked();
			applyPasswordTransform();
			// After the transformation is switched, the cursor is placed at the end of the text.
			int pos = passwordField.length();
			Editable etext = passwordField.getText();
			Selection.setSelection(etext, pos);
			break;
		case R.id.btnWiFiKeyCancel:
			// The dialog closes only if the listener returns true; false leaves it open. The OK
			// case follows the same rule.
			if (listener.onCancelClick())
				dismiss();
			break;
		case R.id.btnWiFiKeyOk:
			// title is passed as the SSID, and keyConfigured as inKeyConfigured.
			if (listener.onWiFiKeyClickOK(title, getWiFiKey(), keyConfigured))
				dismiss();
			break;
		default:
			break;
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return buildWiFiKeyDialog();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Released when the view is destroyed; onAttach sets it again on the next attach.
		listener = null;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false leaves every key event to default handling.
		return false;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Nothing to do here
	}

	public void setInfo(String ptitle, boolean pkeyConfigured) {
		// The title is read when the dialog is built, and both values are read when OK is clicked.
		title = ptitle;
		keyConfigured = pkeyConfigured;
	}
}
