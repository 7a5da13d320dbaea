/*
 * Shows the dialogs of an email verification step: a non-cancelable progress spinner while
 * verifying, and OK-only error alerts for connection, verification, missing-profile and
 * invalid-email failures. It keeps its own reference to the spinner so it can be closed by itself.
 * Any alert shown through the base class also replaces it, because the base class keeps only one
 * dialog at a time.
 */
package com.fendaTro.OpenMobile.Ui.dialog;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.fendaTro.OpenMobile.Ui.UiUtil;
import com.fendaTro.OpenMobile.Ui.dialog.MessageDialogFragment.MessageLevel;
import com.lycadigital.lycawifi.R;
import com.sollevel.util.OmLogger;

public class AcaMigrationDialogHelper extends DialogHelper {

	private String logTag2 = "OM.AcaMigrationDialogHelper";
	/**
	 * Set only by showVerificationProgress and never cleared here, so dismissVerificationProgress
	 * works on the last spinner shown.
	 */
	private DialogFragment progressDialog;
	private Context context;

	public AcaMigrationDialogHelper(FragmentManager fragmentManager, Context context) {
		super(fragmentManager);
		this.context = context;
	}

	public void dismissVerificationProgress() {
		try {
			if (progressDialog != null) {
				// Allowing state loss lets this run after the host has saved its state, where a
				// plain dismiss could throw.
				progressDialog.dismissAllowingStateLoss();
			}
		} catch (IllegalStateException e) {
			OmLogger.error(logTag2, "IllegalStateException: " + e.getMessage());
		}
	}

	public void showConnInternetError() {
		showOkAlert("", context.getString(R.string.conn_error_msg), false, MessageLevel.ERROR);
	}

	public void showEmailVerificationFailedError() {
		showOkAlert("", context.getString(R.string.aca_email_verification_failed), false, MessageLevel.ERROR);
	}

	public void showFavProfileNotFoundError() {
		// The help address fills the placeholder in the string resource.
		showOkAlert("",
				context.getString(R.string.aca_email_favourite_profile_not_found, UiUtil.getHelpAddress(context)),
				false, MessageLevel.ERROR);
	}

	public void showInvalidEmailError() {
		showOkAlert("", context.getString(R.string.aca_invalid_email), false, MessageLevel.ERROR);
	}

	public void showVerificationProgress() {
		progressDialog = showProgressMessage("", context.getString(R.string.aca_verifying), false);
	}

}
