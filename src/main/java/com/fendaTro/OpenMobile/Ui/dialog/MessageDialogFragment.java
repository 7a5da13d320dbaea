/*
 * Builds one of three dialogs from its fragment arguments: type 1 is an alert with OK and Cancel,
 * type 2 an OK-only alert, and type 3 an indeterminate spinner. MessageLevel picks the alert icon:
 * none, info or warning. Button clicks go to the host activity if it implements OkListener or
 * CancelListener; otherwise they only dismiss. The dialog is dismissed whenever the host pauses,
 * and the subclasses shown here inherit that because none overrides onPause.
 */
package com.fendaTro.OpenMobile.Ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lycadigital.lycawifi.R;
import com.sollevel.util.StringUtil2;

public class MessageDialogFragment extends DialogFragment {

	public enum MessageLevel {
		NONE, INFO, ERROR
	};

	/**
	 * Null unless the host activity implements OkListener or setOkListener is called; null means
	 * the OK button only dismisses.
	 */
	private OkListener okListener;
	private CancelListener cancelListener;

	private Dialog createProgressDialog(String title, String message) {
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		return progressDialog;
	}

	private Dialog createAlertDialog(String title, String message, MessageLevel level) {
		// generate the alert dialog.
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		if (!StringUtil2.isNullOrEmpty(title))
			ad.setTitle(title);
		ad.setMessage(message);
		switch (level) {
		case NONE:
			break;
		case ERROR:
			ad.setIcon(android.R.drawable.ic_dialog_alert);
			break;
		case INFO:
			ad.setIcon(android.R.drawable.ic_dialog_info);
			break;
		}
		ad.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The fragment's dismiss is called only when no listener is set; with a listener,
				// the listener decides what follows.
				if (okListener == null) {
					dismiss();
				} else {
					okListener.onClickOk();
				}
			}
		});
		ad.setNegativeButton(com.bramevel.ui.R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (cancelListener == null) {
					dismiss();
				} else {
					cancelListener.onClickCancel();
				}
			}
		});
		return ad.create();
	}

	private Dialog createOkDialog(String title, String message, MessageLevel level) {
		// generate the alert dialog.
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		if (!StringUtil2.isNullOrEmpty(title))
			ad.setTitle(title);
		ad.setMessage(message);
		switch (level) {
		case NONE:
			break;
		case ERROR:
			ad.setIcon(android.R.drawable.ic_dialog_alert);
			break;
		case INFO:
			ad.setIcon(android.R.drawable.ic_dialog_info);
			break;
		}

		ad.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (okListener == null) {
					dismiss();
				} else {
					okListener.onClickOk();
				}
			}
		});

		return ad.create();
	}

	public static MessageDialogFragment newInstance(String title, String message, int dialogType, MessageLevel level) {
		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putInt("dialogType", dialogType);
		// Stored as a serializable because it is an enum; onCreateDialog casts it back.
		args.putSerializable("MessageLevel", level);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each cast is tried separately and a failure is ignored, so the host may implement either
		// interface, both or neither.
		try {
			okListener = (OkListener) activity;
		} catch (ClassCastException e) {
		}

		try {
			cancelListener = (CancelListener) activity;
		} catch (ClassCastException e) {
		}
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		// A type other than 1, 2 or 3 leaves dialog null.
		int type = getArguments().getInt("dialogType");
		MessageLevel level = (MessageLevel) getArguments().getSerializable("MessageLevel");

		switch (type) {
		case 1: // alert dialog.
			dialog = createAlertDialog(title, message, level);
			break;
		case 2: // ok alert dialog
			dialog = createOkDialog(title, message, level);
			break;
		case 3: // progress dialog (no cancel option).
			dialog = createProgressDialog(title, message);
			break;
		}
		return dialog;

	}

	@Override
	public void onPause() {
		// Clears instance retention and dismisses, so a dialog that is showing closes on every
		// pause and does not come back on resume.
		setRetainInstance(false);
		dismiss();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * If this is called before attach, onAttach overwrites the listener when the host implements
	 * OkListener.
	 */
	public void setOkListener(OkListener okListener) {
		this.okListener = okListener;
	}

	public interface OkListener {
		void onClickOk();
	}

	public interface CancelListener {
		void onClickCancel();
	}
}
