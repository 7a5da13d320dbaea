/*
 * Runs provisioning requests that arrive as intents whose data URI carries the parameters as query
 * values. onHandleWork reads and checks the parameters, converts an encoded password if asked, and
 * calls ProvisionManager.doProvision. It then maps any immediate status to an integer result code.
 * When the status is not final, the outcome arrives later through onProvisionCallback, which the
 * service registers for in onCreate through EventRegistry, and that outcome is mapped to the same
 * code space. Both paths send the result through sendProvisionResult, which reads the shared
 * silentMode field to pick a local or system-wide broadcast.
 */
package com.sollevel.service;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.activation.ActivationMode;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.listener.EventRegistry;
import com.sollevel.provision.Configuration2;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;
import com.sollevel.provision.ProvisionManager.ProvisionStatus;
import com.sollevel.util.CryptoUtils;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

public class ClientProvisioning extends JobIntentService implements EventRegistry.ProvisionCallback
{

	private static String LOG_TAG = "OM.ClientProvisioning";
	
	/**
	 * Action of every result broadcast; receivers read the integer code stored under
	 * EXTRA_RESULT_KEY.
	 */
	public static String PROVISION_RESULT_ACTION = "client_x.android.prov.result";
	
	public static String EXTRA_RESULT_KEY = "EXTRA_RESULT";
	
	// Whether the current provisioning runs in silent mode.
	Boolean silentMode = false;

	
	/**
	 * Called from both onHandleWork and onProvisionCallback, so the silentMode value set by the
	 * latest request also decides how a later callback result is delivered.
	 */
	private void sendProvisionResult (int provisionResult)
	{
		// Build a provision result.
		Intent intent = new Intent(PROVISION_RESULT_ACTION);
		intent.putExtra(EXTRA_RESULT_KEY, provisionResult);
		
		// In silent mode the result is only broadcast locally.
		if (silentMode) {
			OmLogger.info(LOG_TAG,"Notifying Provision Result in Silent Mode " + provisionResult);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		} else {
			sendBroadcast(intent);
		}
	}
	
	private EventRegistry provisionEvents;
	

	public ClientProvisioning()
	{
		super();
		provisionEvents = new EventRegistry();
	}
	
	
	@Override
	public void onCreate()
	{
		// Provisioning events reach onProvisionCallback only between this registration and the
		// unregister in onDestroy.
		provisionEvents.register (this);
		super.onCreate();
	}


	@Override
	public void onDestroy()
	{
		provisionEvents.unregister ();
		super.onDestroy();
	}
	
	
	/**
	 * A null intent or a URI-less intent returns without broadcasting anything. finished marks
	 * that a final code was already sent, and only then is the service stopped at the end;
	 * otherwise it waits for onProvisionCallback.
	 */
	@Override
	protected void onHandleWork (Intent intent)
	{
		// Handle the provisioning intent.

		if (intent == null)
		{
			return;
		}
		Uri uri = intent.getData();
		if (uri == null)
		{
			return;
		}

		boolean finished = false;

		/* All extra parameters that come after profile id are optional. */

		String pid = 		uri.getQueryParameter("pid");
		String pin = 		uri.getQueryParameter("pin");
		String test = 		uri.getQueryParameter("test");
		String obfuscate = 	uri.getQueryParameter("obfuscation");
		String username = 	uri.getQueryParameter("username");
		String password = 	uri.getQueryParameter("password");
		String domain = 	uri.getQueryParameter("domain");
		String prefix = 	uri.getQueryParameter("prefix");
		String autologin = 	uri.getQueryParameter("autologin");
		String silentmode = uri.getQueryParameter ("silentmode");
		String version = uri.getQueryParameter("version");

		// Default values indicate normal provision mode.
		silentMode = false; // Indicates silent mode.
		boolean enableUi = true; // Enables/disables progress and error dialogs.

		// Only "Y", in any case, turns on silent mode; any other value keeps normal mode with
		// dialogs enabled.
		if (silentmode!=null && silentmode.equalsIgnoreCase("Y"))
		{
			silentMode=true;
			enableUi = false;
			OmLogger.info(LOG_TAG,"Provisioning started  in Silent Mode");
		}

		/* Obfuscation is optional: an obfuscation flag other than Y or a blank
		 * password is not an invalid parameter. */
		boolean unobfuscate = false;
		if (obfuscate != null && obfuscate.equalsIgnoreCase("Y"))
		{
			unobfuscate = true;
		}
		
		/* Determine if the password can be unobfuscated. */
		if ((unobfuscate==true) && (!StringUtil2.isNullOrEmpty(password)))
		{
			// The value is URI-decoded first, then converted by CryptoUtils.
			password = Uri.decode(password);
			
			//check if the protocol version number is in the uri 
			String deobfuscatedPwd = null;
			// Only version "2" selects the v2 routine; a missing or other version uses the first
			// routine.
			if(!StringUtil2.isNullOrEmpty(version) && version.equals("2")) {
				deobfuscatedPwd = CryptoUtils.unObfuscateDatav2(password);
			}
			else {
				deobfuscatedPwd = CryptoUtils.unObfuscateData(password);
			}
			// A null result from either routine means the password could not be converted, which
			// is reported as code 11.
			if(deobfuscatedPwd == null) {
				OmLogger.info(LOG_TAG, "invalid parameter");
				finished = true;
				sendProvisionResult (11);
			}
			else {
				password = deobfuscatedPwd;
			}
		}
		

        /* autologin is an optional parameter; if it's null it is passed as not set. */

		if(autologin != null && !autologin.equalsIgnoreCase("Y") && !autologin.equalsIgnoreCase("N")) {
            OmLogger.info(LOG_TAG, "invalid parameter");
            finished = true;
            sendProvisionResult (11);
        }
        else if (((StringUtil2.isNullOrEmpty(pid)==false) && (test!=null) && (test.equalsIgnoreCase("Y")==false) && (test.equalsIgnoreCase("N")==false))) {
            OmLogger.info(LOG_TAG, "invalid parameter");
            finished = true;
            sendProvisionResult (11);
        }
		
		if (finished==false)
		{

			// The first flag records whether autologin was given at all, the second whether it is
			// Y: absent gives (false, false), "n" gives (true, false), "Y" gives (true, true).
			Configuration2 conf = new Configuration2(prefix, username, domain, password, autologin!=null?true:false,
					autologin==null?false:autologin.equalsIgnoreCase("Y"));
			// A missing pin is passed as an empty string, test mode is on only for "Y", and
			// enableUi is false in silent mode.
			ProvisionStatus result = ProvisionManager.getInstance(getApplicationContext()).doProvision(pid, pin==null?"":pin, "", 
					test==null?false:test.equalsIgnoreCase("Y"), conf, enableUi/* show UI */, ActivationMode.URL_DRIVEN);
			// Immediate statuses map to codes: busy to 34 in silent mode or 1 otherwise, invalid
			// profile to 10, not possible to 32, success to 0. Any other status leaves finished
			// false, so the code comes from onProvisionCallback.
			if (result == ProvisionStatus.STATUS_BUSY)
			{
				// In silent mode the service keeps running while busy.
				if (silentMode)
				{
					sendProvisionResult(34);
				}
				else
				{
					sendProvisionResult(1);
					finished = true;
				}
			}
			else if (result==ProvisionStatus.STATUS_INVALID_PROFILE)
			{
				sendProvisionResult (10);
				finished = true;
			}
			else if (result==ProvisionStatus.STATUS_NOT_POSSIBLE)
			{
				sendProvisionResult (32);
				finished = true;
			}
			else if (result==ProvisionStatus.STATUS_PROVISION_SUCCESSFUL)
			{
				sendProvisionResult(0);
				finished=true;
			}
		}

		if (finished) {
			stopSelf();
		}
	}

	@Override
	public void onProvisionCallback (OMProvisionEvent event)
	{
		// Locks the service instance so result mapping and stopSelf run one callback at a time.
		synchronized (this)
		{
			int code = 0;
			ProvisionState state = event.getOperationState();
			ProvisionResult result = event.getResult();
			OmLogger.info(LOG_TAG, "state:", state, "result:", result);
			// Events in any other state are only logged; no code is sent and the service keeps
			// running.
			if (state == ProvisionState.PROVISION_COMPLETED)
			{
				switch (result)
				{
				case INVALID_PROFILEID:
					code = 10;
					break;
				// code keeps its starting value 0, so success is broadcast as 0, matching the
				// immediate success code.
				case SUCCESS:
					break;
				case ACTIVATION_ERROR:
					code = 31;
					break;
				case FAILED:
					code = 1;
					break;
				case INTERNAL_ERROR:
					code = 2;
					break;
				case SERVER_ERROR:
					code = 30;
					break;
				case INCOMPATIBLE_PREFIX:
					code = 21;
					break;
				case INCOMPATIBLE_DOMAIN:
					code = 20;
					break;
				case NO_INTERNET_CONNECTION:
					code = 32;
					break;
				case INCOMPATIBLE_AUTO_CONNECT:
					code = 22;
					break;
				case INCOMPATIBLE_PASSWORD:
				case INCOMPATIBLE_USERNAME:
					code = 23;
					break;
				// INVALID_PIN and INVALID_PROFILE_MODE share code 33, and unlisted results fall
				// back to 1.
				case INVALID_PIN:
					code = 33;
					break;
				case INVALID_PROFILE_MODE:
					code = 33;
					break;
				default:
					code = 1;
					break;
				}
				sendProvisionResult (code);
				stopSelf();
			}
		}
	}
}
