/*
 * Walks the user through installing, one at a time, each certificate the certificate manager still
 * reports as needed, by handing it to the platform certificate installer and reacting to the
 * result. onCreate shows the install message and a security-update dialog. The OK button clears
 * the pending certificate and calls launchCertInstall, which fetches, parses and re-encodes the
 * next certificate and starts the installer with request code 1. onActivityResult records a
 * success and loops back into launchCertInstall until none remain, shows an error on cancel, and
 * finishes otherwise. The static pendingCert is shared by these steps and marks an install
 * awaiting its result.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.lycadigital.lycawifi.R;
import com.sollevel.cert.Certificate2;
import com.sollevel.cert.CertificateManager;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class CertificateActivity extends Activity implements
		View.OnClickListener, ThemeDialog.DialogCallback {

	private Button okButton;
	private TextView messageView;

	private ThemeDialog updateDialog;

	private CertificateManager certInstaller;

	private static final String TAG = "OM.CertificateActivity";

	/**
	 * Synchronized and guarded by pendingCert, so a second call while an install is outstanding
	 * returns without finishing the activity. It finishes the activity when nothing is left to
	 * install, when no certificate can be fetched, or when parsing or encoding fails.
	 */
	private synchronized void launchCertInstall() {

		traceEntry("launchInstallIntent(): ");

		// An install is already in progress
		if (null != pendingCert) {
			traceExitWithDetail("launchInstallIntent(): ",
					"Cert installation outstanding");
			return;
		}

		if (!CertificateManager.needToInstallCerts()) {
			traceExitWithDetail("launchInstallIntent(): ",
					"No more registered certs");
			finish();
			return;
		}

		pendingCert = certInstaller.getNextCertToInstall();
		if (null == pendingCert) {
			traceExitWithDetail("launchInstallIntent(): ",
					"Unable to retrieve registered cert");
			finish();
			return;
		}

		X509Certificate cert;
		try {
			// Parses the stored bytes into an X509Certificate. A parse failure ends the activity
			// rather than launching the installer.
			cert = X509Certificate.getInstance(pendingCert.getBytes());
		} catch (final CertificateException e) {
			e.printStackTrace();

			traceExitWithDetail("launchInstallIntent(): ", e.getMessage());
			finish();
			return;
		}

		// This local Intent shadows the CertificateManager field of the same name inside this
		// method, so the field is not touched here.
		final Intent certInstaller = new Intent("android.credentials.INSTALL");

		certInstaller.setClassName("com.android.certinstaller",
				"com.android.certinstaller.CertInstallerMain");

		try {
			// The installer receives the encoded certificate under "CERT" and its display name
			// under "name".
			certInstaller.putExtra("CERT", cert.getEncoded());
		} catch (final CertificateEncodingException e) {
			e.printStackTrace();

			traceExitWithDetail("launchInstallIntent(): ", e.getMessage());
			finish();
			return;
		}

		certInstaller.putExtra("name", pendingCert.getUname());

		// Request code 1 is the only code onActivityResult handles; any other code just finishes.
		startActivityForResult(certInstaller, 1);

		traceExit("launchInstallIntent(): ");
	}

	/**
	 * Static, so it outlives a single activity instance. Non-null means an install has been
	 * launched and its result is still pending.
	 */
	private static Certificate2 pendingCert = null;

	/**
	 * These trace helpers prefix the method label and append "Entry" or "Exit", with an optional
	 * detail after a colon.
	 */
	private static void traceEntry(String message) {
		OmLogger.info(TAG, new Object[] { message + "Entry" });
	}

	private static void traceEntryWithDetail(String message, String detail) {
		OmLogger.info(TAG, new Object[] { message + "Entry: " + detail });
	}

	private static void traceExit(String message) {
		OmLogger.info(TAG, new Object[] { message + "Exit" });
	}

	private static void traceExitWithDetail(String message, String detail) {
		OmLogger.info(TAG, new Object[] { message + "Exit: " + detail });
	}

	private static void logDebug(String message, String detail) {
		OmLogger.debug(TAG, new Object[] { message + detail });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		traceEntryWithDetail("onActivityResult(): ", "Android Version: "
				+ DeviceInfo.getAndroidSdkVersion());

		// Without a pending certificate the result cannot be tied to anything, so the activity
		// closes.
		if (null == pendingCert) {
			traceExitWithDetail("onActivityResult(): ",
					"Cert is somehow missing");
			finish();
			return;
		}

		switch (requestCode) {

		case 1:
			if (android.app.Activity.RESULT_OK == resultCode) {
				logDebug("onActivityResult(): ",
						"Certificate installation SUCCESSFUL");
				// The certificate is recorded as installed before the manager is asked whether
				// more remain.
				certInstaller.addInstalledCert(pendingCert);

				if (CertificateManager.needToInstallCerts()) {
					logDebug("onActivityResult(): ",
							"More certs to install");
					// Must be cleared first, or launchCertInstall's guard would see an install in
					// progress and return at once.
					pendingCert = null;
					launchCertInstall();
				} else {
					traceExitWithDetail("onActivityResult(): ",
							"No more certs to install");
					setResult(resultCode);
					finish();
				}
			} else if (android.app.Activity.RESULT_CANCELED == resultCode) {
				logDebug("onActivityResult(): ",
						"Certificate installation CANCELLED: " + resultCode);
				// On cancel the install message is restored and an error dialog is shown.
				// pendingCert stays set and the activity stays open until the user taps OK to
				// retry.
				String str = String.format(getResources().getString(R.string.certificate_install_msg),
						getResources().getString(com.bramevel.ui.R.string.entity_name));
				messageView.setText(str);
				showInstallError();
			}
			else {
				logDebug("onActivityResult(): ",
						"Certificate installation UNSUCCESSFUL: "
								+ resultCode);
				// Any result other than OK or cancelled is reported to the caller as
				// RESULT_CANCELED.
				setResult(android.app.Activity.RESULT_CANCELED);
				finish();
			}
			break;

		default: {
			logDebug("onActivityResult(): ", "Unknown request code: "
					+ requestCode);
			finish();
			break;
		}
		}

		traceExit("onActivityResult(): ");
	}

	@Override
	public void onBackPressed() {
		traceEntry("onBackPressed(): ");
		traceExit("onBackPressed(): ");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOk:
			messageView.setText("");
			// Clearing pendingCert lets the retry pass launchCertInstall's in-progress guard.
			pendingCert = null;
			launchCertInstall();
			break;
		}
	}

	@Override
	public void onClickCancel() {
		// Dismisses the dialog and drops the reference; onClickOk below does the same.
		if (updateDialog != null) {
			updateDialog.dismiss();
			updateDialog = null;
		}

	}

	@Override
	public void onClickOk() {
		if (updateDialog != null) {
			updateDialog.dismiss();
			updateDialog = null;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.certificate_activity);
		certInstaller = new CertificateManager(getApplicationContext());
		messageView = (TextView) findViewById(R.id.certificate_message);
		String installMessage = String.format(getResources().getString(
				R.string.certificate_install_msg), getResources().getString(
				com.bramevel.ui.R.string.entity_name));
		messageView.setText(installMessage);
		okButton = (Button) findViewById(R.id.btnOk);
		okButton.setOnClickListener(this);
		// The security-update dialog appears as soon as the screen is created, before any install
		// starts.
		updateDialog = new ThemeDialog(this, this);

		String updateMessage = String.format(getResources().getString(
				R.string.security_update_msg), getResources().getString(
				com.bramevel.ui.R.string.entity_name));

		updateDialog.showButtonDialog(getString(R.string.security_update_hdr),
				updateMessage, true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dropping the reference on pause means the dialog is not shown again when the screen
		// resumes.
		if (updateDialog != null) updateDialog.dismiss();
		updateDialog = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		((App)getApplicationContext()).closeSecurityNotification();
		// Runs on every resume, so the screen closes itself once no certificate remains to
		// install.
		if (!CertificateManager.needToInstallCerts()) {
			OmLogger.info(TAG, new Object[] { "No more certs to be installed" });
			finish();
		}
	}

	/**
	 * The error dialog's only button just closes it, leaving the message and OK button for a
	 * retry.
	 */
	public void showInstallError() {

		OmLogger.uiInfo(TAG,"showing certificate install error");

		String str = String.format(getResources().getString(R.string.certificate_error),
				getResources().getString(com.bramevel.ui.R.string.entity_name));

		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(str)
			.setPositiveButton(R.string.Ok, new android.content.DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
	
			})
			.create();
		dialog.show();
	}
}
