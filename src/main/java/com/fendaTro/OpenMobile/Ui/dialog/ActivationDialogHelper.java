/*
 * Maps each outcome of client activation and provisioning to a dialog built from string resources.
 * Errors and notices get OK alerts, running work gets spinners, and a rejected PIN gets the
 * invalid-PIN dialog with a retry button. All go through the base class, so each call replaces
 * whatever dialog this helper showed before. The context is used only for resource lookups and
 * must stay valid while the helper is in use.
 */
package com.fendaTro.OpenMobile.Ui.dialog;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.fendaTro.OpenMobile.Ui.dialog.MessageDialogFragment.MessageLevel;
import com.lycadigital.lycawifi.R;

public class ActivationDialogHelper extends DialogHelper {

	private Context context;

	public ActivationDialogHelper(FragmentManager fragmentManager, Context context) {
		super(fragmentManager);
		this.context = context;
	}

	public void showActivateLaterMessage() {
		// The template takes the entity name string as its format argument; the next two messages
		// are built the same way.
		String msg = String.format(context.getResources().getString(R.string.activation_notification),
				context.getResources().getString(com.bramevel.ui.R.string.entity_name));
		showOkAlert("", msg, false, MessageLevel.INFO);
	}

	public void showAlreadyActivated() {
		String msg = String.format(context.getResources().getString(R.string.client_already_activated),
				context.getResources().getString(com.bramevel.ui.R.string.entity_name));
		showOkAlert("", msg, false, MessageLevel.INFO);
	}

	public void showCorruptPackage() {
		String msg = String.format(context.getResources().getString(R.string.client_package_corrupt),
				context.getResources().getString(com.bramevel.ui.R.string.entity_name));
		showOkAlert("", msg, false, MessageLevel.ERROR);
	}

	public void showInstallError() {
		String msg = context.getString(R.string.ins_error_msg);
		String title = context.getString(R.string.client_install_error);
		showOkAlert(title, msg, false, MessageLevel.ERROR);
	}

	/**
	 * Uses the invalid-PIN dialog instead of an OK alert, so the host activity must implement
	 * InvalidPinDialogFragment.InvalidPinListener or attaching the dialog throws;
	 * showActivateLater false hides the second button.
	 */
	public void showInvalidEmailError(boolean showActivateLater) {
		String msg = context.getString(R.string.client_auth_invalid_email_error);
		String title = context.getString(R.string.client_actv_error);
		showInvalidPinAlert(title, msg, showActivateLater);
	}

	public void showInvalidParamError() {
		String msg = context.getString(R.string.provision_parameters_err_msg);
		String title = context.getString(R.string.client_actv_error);
		showOkAlert(title, msg, false, MessageLevel.ERROR);
	}

	public void showInvalidPinAlertForUrlActivation() {
		String msg = context.getString(R.string.activation_link_err_msg);
		String title = context.getString(R.string.client_actv_error);
		showOkAlert(title, msg, false, MessageLevel.ERROR);
	}

	public void showInvalidProfilePinError(boolean showActivateLater) {
		String msg = context.getString(R.string.invalid_Profile_Pin);
		String title = context.getString(R.string.client_actv_error);
		showInvalidPinAlert(title, msg, showActivateLater);
	}

	/**
	 * Same title and message as showProvisionBusy, but shown as a non-cancelable spinner with no
	 * button. It stays until another dialog replaces it or the host pauses.
	 */
	public void showLoadingProgress() {
		String title = context.getString(R.string.client_configure_state);
		String msg = context.getString(R.string.client_configure_msg);
		showProgressMessage(title, msg, false);
	}

	public void showNoConnectionMessage(boolean isUrlActivation) {
		String msg;
		String title = context.getString(R.string.client_conn_error);
		// URL-based activation gets a link-specific connection message; any other path gets the
		// generic one.
		if (isUrlActivation)
			msg = context.getString(R.string.activation_link_connection_err_msg);
		else
			msg = context.getString(R.string.conn_error_msg);
		showOkAlert(title, msg, false, MessageLevel.ERROR);
	}

	public void showProvisionBusy() {
		String title = context.getString(R.string.client_configure_state);
		String msg = context.getString(R.string.client_configure_msg);
		showOkAlert(title, msg, false, MessageLevel.INFO);
	}

	public void showProvisionProgress() {
		String title = context.getString(R.string.client_activation);
		String msg = context.getString(R.string.client_auth_init_state);
		showProgressMessage(title, msg, false);
	}

	public void showRegistrationSuccess() {
		String msg = context.getString(R.string.acc_service_successful);
		String title = context.getString(R.string.client_activation);
		// The only dialog in this helper created as cancelable, so the back key can close it.
		showOkAlert(title, msg, true, MessageLevel.INFO);
	}

	public void showServerError() {
		String title = context.getString(R.string.default_activation_err_title);
		String msg = context.getString(R.string.default_activation_err_msg);
		showOkAlert(title, msg, false, MessageLevel.ERROR);
	}

}
