/*
 * Shows an alert with a try-again button and an optional activate-later button. Each button
 * dismisses the dialog and then notifies the host activity through InvalidPinListener. Title,
 * message and the button flag travel in the fragment arguments set by newInstance, and are read
 * back when the dialog is built. The host must implement the listener, or attaching fails.
 */
package com.fendaTro.OpenMobile.Ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lycadigital.lycawifi.R;
import com.sollevel.util.StringUtil2;

public class InvalidPinDialogFragment extends MessageDialogFragment {

	public interface InvalidPinListener {
		void onClickTryAgain();

		void onClickActivateLater();
	}

	/**
	 * Set from the host activity in onAttach.
	 */
	public InvalidPinListener listener;

	private Dialog buildInvalidPinDialog(boolean showActivateLater) {
		AlertDialog.Builder builder;
		final Dialog dialog;

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.invalid_pin_alert, null);

		Button tryAgainButton = (Button) view.findViewById(R.id.btn_try_again);
		Button activateLaterButton = (Button) view.findViewById(R.id.btn_activate_later);

		// Use the Builder class for convenient dialog construction
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		builder = new AlertDialog.Builder(getActivity());
		// A null or empty title leaves the builder without a title.
		if (!StringUtil2.isNullOrEmpty(title))
			builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		tryAgainButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the callback, so the listener runs with the
				// dialog already closing.
				if (listener == null)
					dismiss();
				else {
					dismiss();
					listener.onClickTryAgain();
				}
			}
		});

		if (showActivateLater)
			activateLaterButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener == null)
						dismiss();
					else {
						dismiss();
						listener.onClickActivateLater();
					}

				}
			});
		else
			activateLaterButton.setVisibility(View.GONE);

		builder.setView(view);

		dialog = builder.create();

		return dialog;

	}

	public static MessageDialogFragment newInstance(String title, String message, boolean showActivateLater) {
		InvalidPinDialogFragment fragment = new InvalidPinDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putBoolean("show_activate_later", showActivateLater);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		try {
			listener = (InvalidPinListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity that lacks the interface.
			throw new ClassCastException(activity.toString() + " must implement listener");
		}

		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The superclass finds no dialogType argument here, so getInt gives 0, no case matches,
		// and its null result is discarded.
		super.onCreateDialog(savedInstanceState);
		// Defaults to showing the button when the flag is missing, though newInstance always sets
		// it.
		boolean showActivateLater = getArguments().getBoolean("show_activate_later", true);
		return buildInvalidPinDialog(showActivateLater);
	}

}
