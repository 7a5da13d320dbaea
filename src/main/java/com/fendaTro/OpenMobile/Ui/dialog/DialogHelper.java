/*
 * Keeps at most one dialog fragment visible on a fragment manager. Each show method first removes
 * the current dialog, then builds a MessageDialogFragment or InvalidPinDialogFragment and shows it
 * under one fixed tag. Subclasses wrap these methods with resource strings. The last fragment
 * shown is held in currentDialog and returned to callers.
 */
package com.fendaTro.OpenMobile.Ui.dialog;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.fendaTro.OpenMobile.Ui.dialog.MessageDialogFragment.MessageLevel;
import com.sollevel.util.OmLogger;

public class DialogHelper {

	private DialogFragment currentDialog;
	private FragmentManager fragmentManager;
	/**
	 * Also serves as the fragment tag every dialog is shown under, which removeExistingDialog uses
	 * to find a leftover dialog.
	 */
	private String logTag = "OM.DialogHelper";

	public DialogHelper(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public void removeExistingDialog() {
		try {
			// Skips a dialog that is already being removed, so dismiss is not issued twice.
			if (currentDialog != null && (!currentDialog.isRemoving())) {
				currentDialog.dismiss();
			}

			// The separate lookup by tag also removes a dialog this instance does not hold, such
			// as one shown by another helper on the same manager.
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment prevDialog = fragmentManager.findFragmentByTag(logTag);
			if (prevDialog != null)
				ft.remove(prevDialog);
			ft.commit();
		} catch (Exception e) {
			// ignore
		}
	}

	protected DialogFragment showInvalidPinAlert(String title, String message, boolean showActivateLater) {
		try {
			removeExistingDialog();
			currentDialog = InvalidPinDialogFragment.newInstance(title, message, showActivateLater);
			currentDialog.setCancelable(true);
			currentDialog.show(fragmentManager, logTag);
		} catch (IllegalStateException e) {
			OmLogger.error(logTag, "IllegalStateException: " + e.getMessage());
		}
		return currentDialog;
	}

	public DialogFragment showOkAlert(String title, String message, boolean cancelable, MessageLevel level) {
		try {
			removeExistingDialog();
			// Type 2 is the OK-only dialog; type 3 in showProgressMessage is the spinner with no
			// buttons.
			currentDialog = MessageDialogFragment.newInstance(title, message, 2, level);
			currentDialog.setCancelable(cancelable);
			currentDialog.show(fragmentManager, logTag);
		} catch (IllegalStateException e) {
			OmLogger.error(logTag, "IllegalStateException: " + e.getMessage());
		}
		return currentDialog;
	}

	public DialogFragment showProgressMessage(String title, String message, boolean cancelable) {
		try {
			removeExistingDialog();
			currentDialog = MessageDialogFragment.newInstance(title, message, 3, MessageLevel.NONE);
			currentDialog.setCancelable(cancelable);
			currentDialog.show(fragmentManager, logTag);
		} catch (IllegalStateException e) {
			OmLogger.error(logTag, "IllegalStateException: " + e.getMessage());
		}
		return currentDialog;
	}

}
