/*
 * Shows one alert dialog about the session limit and finishes once the user answers it, presses
 * back, or a local "com.fendaTro.OpenMobile.intent.Session" broadcast arrives. The message comes
 * from a localized resource looked up by the controller's warning message id, with a fallback text
 * when that is empty. If warnSessionTimeout is true, the dialog has both OK and Cancel, and OK
 * restarts session control with NotificationReceiver as the alarm target. Otherwise OK is the only
 * button and it just closes the activity. The local receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.lycadigital.lycawifi.R;
import com.sollevel.config.ConfigManager;
import com.sollevel.policy.SessionLimitController;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

public class SessionLimitActivity extends Activity {

	SessionLimitController sessionManager;
	AlertDialog.Builder dialogBuilder ;
	AlertDialog alertDialog ;
	
	private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		// NotificationReceiver sends this action after a session-timeout disconnect, so an open
		// dialog is closed rather than left showing.
		if (intent.getAction().equals("com.fendaTro.OpenMobile.intent.Session")) {
			if(alertDialog != null)
				alertDialog.dismiss();
	        finish();
       }
	 }
	 };
	
	private void showSessionDialog(String warning) {
		
		String title = String.format(getResources().getString(R.string.nl_ipass_message), getResources().getString(com.bramevel.ui.R.string.entity_name));
		// Used when the localized lookup yields null or empty. warnSessionTimeout then chooses
		// between the extend text and the warning text.
		if(StringUtil2.isNullOrEmpty(warning)){
		if(sessionManager.warnSessionTimeout())
			warning = getString(R.string.nl_extend_session);
		else
			warning = getString(R.string.nl_warn_session);
		}
		
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title).setMessage(warning);
		dialogBuilder.setIcon(
				R.drawable.notification_icon);
				
		
		dialogBuilder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// warnSessionTimeout is checked again at click time. The pending alert is
				// cancelled before startControl schedules a new one.
				if (sessionManager.warnSessionTimeout()) {
					sessionManager.cancelAlert();
					sessionManager.startControl(NotificationReceiver.class, true);
					OmLogger.uiInfo("OM.SessionLimitActivity", "user accepted Extend Session Limit Warning ");
				} else
					OmLogger.uiInfo("OM.SessionLimitActivity", "user accepted Disconnect Session Limit warning ");

				finish();

			}
		});

		// Cancel is offered only when extending is possible. Otherwise OK alone closes the dialog.
		if(sessionManager.warnSessionTimeout()){
			dialogBuilder.setNegativeButton(com.bramevel.ui.R.string.Cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (sessionManager.warnSessionTimeout()) {
						OmLogger.uiInfo("OM.SessionLimitActivity", "user canceled Extend Session Limit warning ");
					} else
						OmLogger.uiInfo("OM.SessionLimitActivity", "user canceled Disconnect Session Limit warning ");

					finish();
				}
			});
		}
		alertDialog = dialogBuilder.create();
		alertDialog.show();
		// Touches outside the dialog do not cancel it, so only the buttons, the back key or the
		// broadcast end the activity.
		alertDialog.setCanceledOnTouchOutside(false);

		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back dismisses the dialog and finishes, and returning true consumes the key.
				// Other keys return false so the dialog handles them as usual.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if(alertDialog != null)
						alertDialog.dismiss();
					finish();
					return true;
				}
				return false;
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fendaTro.OpenMobile.intent.Session");
		// Registered through the application context, the same one used to unregister in
		// onDestroy.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(sessionReceiver, filter);
		sessionManager = SessionLimitController.getInstance(getApplicationContext());
		// The looked-up text may be empty, which makes showSessionDialog use its fallback.
		String warning = ConfigManager.getInstance(getApplicationContext()).getLocalize()
				.getResourceValue(sessionManager.getWarningMessageId());
		showSessionDialog(warning);

	}

	@Override
	public void onDestroy() {

		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(sessionReceiver);
		super.onDestroy();
	}

}
