/*
 * Collects a profile id or activation code from one text field and routes it when the verify
 * button is tapped. Input made only of digits is treated as a profile id and, once the user
 * accepts an information dialog, is handed to ActivationActivity as the "profile_id" extra. Any
 * other non-blank input is sent to ActivationBrowser inside a custom-scheme URI, and blank input
 * only raises a dialog. The screen closes itself when onResume finds the stored activation state
 * equal to 2, or when a provisioning event reports a completed, successful provision. The
 * subscription to those events lasts from onCreate to onDestroy.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.fendaTro.OpenMobile.Ui.notification.Button2;
import com.fendaTro.OpenMobile.Ui.notification.Message2;
import com.fendaTro.OpenMobile.Ui.notification.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notification.NotificationListener;
import com.fendaTro.OpenMobile.Ui.notification.NotificationType;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notification.ResponseKey;
import com.lycadigital.lycawifi.R;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.AcaPreference;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.events.OMButtonTappedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

public class ActivationCodeVerificationActivity extends BaseActivity implements android.view.View.OnClickListener
{
	/**
	 * Read on each verify tap; its trimmed text decides which of the two flows runs.
	 */
	EditText profileIdEdit;
	Button verifyButton;
	/**
	 * Kept so the same instance can be unsubscribed in onDestroy; set back to null once
	 * unsubscribed.
	 */
	private ProvisionSuccessListener provisionListener;
	private static final String TAG = "ActivationCodeVerificationActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activationcode_verification_activity);
		
		profileIdEdit = (EditText) findViewById(R.id.profileid_activationcode_edit);
		verifyButton = (Button) findViewById(R.id.btnVerifyNow);
		verifyButton.setOnClickListener(this);
		
		// Drops any subscriber already held before a new one replaces it, so the field never
		// leaves an older subscriber registered.
		if (provisionListener != null)
		{
			EventCenter.getInstance().unsubscribe(provisionListener);
		}
		
		//register for provisioning events
		provisionListener = new ProvisionSuccessListener();
		EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionListener);
	}

	@Override
	protected void onDestroy()
	{
		if (provisionListener != null)
		{
			EventCenter.getInstance().unsubscribe(provisionListener);
			provisionListener = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// close this screen if the client has already been activated
		boolean isClientActivated = (2 == ApplicationPrefs.getInstance(
				getApplicationContext()).getAppActivatedState());
		// The stored state is compared with 2, and any other value leaves the screen open. The
		// check runs on every resume, so a client activated while this screen was in the
		// background closes it on return.
		if(isClientActivated)
		{
			OmLogger.uiInfo(TAG, "Activated Client, calling finish from onResume");
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outstate)
	{
		super.onSaveInstanceState(outstate);
	}
	
	@Override
	public void onBackPressed()
	{
		// The stored UI state is an ordinal into AcaUiState.values(). When it is
		// ENTER_ACTIVATION_CODE, backing out rewinds it to EMAIL_VERIFIED before the normal back
		// handling runs. An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException
		// here.
		if ((AcaMigrationManager.AcaUiState.values()[AcaPreference.getAcaUIState(
				getApplicationContext())])== AcaMigrationManager.AcaUiState.ENTER_ACTIVATION_CODE)
		{
			AcaPreference.setAcaUIState(getApplicationContext(), AcaMigrationManager.AcaUiState.EMAIL_VERIFIED.ordinal());
		}
		
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v)
	{
		// start the profile id verification sequence
		// if user has entered numeric profile id, go to next ActivationActivity
		// else user has entered alphanumeric activation code, go to verify code 
		// flow.
		EventCenter.getInstance().broadcast(new OMButtonTappedEvent(OMButtonTappedEvent.ButtonEventType.VERIFY_NOW_BUTTON));
		
		// The tap event above has already been broadcast by this point, so it goes out for any
		// view passed in; only the verify button gets past this check.
		if(v == null || v.getId() != R.id.btnVerifyNow)
			return;
		
		String profileId = profileIdEdit.getText().toString();		
		if(profileId != null)
			profileId = profileId.trim();
		
		// Trimming happens first, so input of spaces only also counts as blank here, shows the
		// dialog and stops.
		if(StringUtil2.isNullOrEmpty(profileId))
		{
			showBlankInputDialog();
			return;
		}
		
		// For example, "12345" takes the profile id path, while "AB12" or "123 45" (an inner space
		// survives trimming) takes the activation-code path.
		if(isNumericProfileId(profileId))
		{
			OmLogger.uiInfo(TAG, "user has entered profile id");
			showMoreInfoDialog(profileId);
		}
		else
		{
			OmLogger.uiInfo(TAG, "user has entered activation code");
			submitActivationCode(profileId);
		}
	}

	/**
	 * Shows a notification dialog when the user has left the field blank.
	 */
	private void showBlankInputDialog()
	{
		// The response key string names this dialog for NotificationsManager; the listener passed
		// is null, so this screen takes no action when it is dismissed.
		NotificationBuilder notification = new NotificationBuilder(new ResponseKey("profile_ID_activation_code_blank"), NotificationType.Dialog);
		notification.addMessage(new Message2(R.string.profile_id_or_activation_code_blank))
			.addButton(new Button2(Button2.ResponseType.Accept, R.string.Ok));
		NotificationsManager.getInstance().postNotification(notification, null);
	}
	
	/**
	 * Handles an activation code entered by the user.
	 */
	private void submitActivationCode(String activationCode)
	{
		// Nothing beyond the non-blank, non-numeric test is checked here; the code is passed on as
		// entered.
		openActivationBrowser(activationCode);
	}
	
	/**
	 * Hides the keyboard from the user's view.
	 */
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// getCurrentFocus is null when no view has focus, and then there is no window token to
		// hide the keyboard from.
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Shows a notification dialog when the user has entered a profile id.
	 */
	private void showMoreInfoDialog(final String profileId)
	{
		NotificationBuilder notification = new NotificationBuilder(new ResponseKey("profile_ID_need_more_data"), NotificationType.Dialog);
		notification.addMessage(new Message2(R.string.profile_id_require_more_info))
			.addButton(new Button2(Button2.ResponseType.Accept, R.string.strContinue));
		NotificationsManager.getInstance().postNotification(notification, new NotificationListener() {

			@Override
			public void onNotificationDismissed(Button2 button)
			{
				// Only an Accept dismissal continues to ActivationActivity; any other button type
				// leaves the user on this screen with the input intact.
				switch(button.getType())
				{
					case Accept:
						openActivationActivity(profileId);
						break;
						
					default:
						break;
				}
			}
			
		});
	}
	
	/**
	 * Opens the activation browser activity.
	 */
	private void openActivationBrowser(String activationCode)
	{
		hideKeyboard();
		Intent browser = new Intent(ActivationCodeVerificationActivity.this, ActivationBrowser.class);
		// The code is appended as the value of the code query parameter; for example, "AB12" ends
		// the URI with code=AB12.
		Uri uri = Uri.parse("clientx://dyncred?code="+activationCode);
		browser.setData(uri);
		// CLEAR_TOP closes any activities above an existing ActivationBrowser in the task; this
		// screen then finishes, so back does not return to it.
		browser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(browser);
		finish();
	}
	
	/**
	 * Opens the activation activity.
	 */
	private void openActivationActivity(String profileId)
	{
		hideKeyboard();
		Intent activation = new Intent(ActivationCodeVerificationActivity.this, ActivationActivity.class);
		activation.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activation.putExtra("profile_id", profileId);
		startActivity(activation);
		finish();
	}
	
	/**
	 * Returns true if the user input resembles a numeric profile id
	 */
	private boolean isNumericProfileId(String profileId)
	{
		boolean isNumeric = false;
		if (!StringUtil2.isNullOrEmpty(profileId))
			isNumeric = profileId.matches("[0-9]+");
		return isNumeric;
	}
	
	/**
	 * Acts only when an event is both PROVISION_COMPLETED and SUCCESS; other states and failed
	 * results keep the screen open.
	 */
	private class ProvisionSuccessListener extends EventSubscriber<OMProvisionEvent>
	{
		@Override
		public void onEvent(OMProvisionEvent provisionEvent)
		{
			if (provisionEvent.getOperationState() == ProvisionManager.ProvisionState.PROVISION_COMPLETED)
			{
				if (provisionEvent.getResult() == ProvisionManager.ProvisionResult.SUCCESS)
				{
					OmLogger.info(TAG, "Received provision success, finishing the activation code input screen");
					finish();
				}
			}
		}
	}
}
