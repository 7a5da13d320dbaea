/*
 * Registers the device with a registration service, using credentials built from a device ID.
 * register makes an email and password from the ID. Then, under a lock shared by all instances, it
 * asks IxviRioHelper for registration data and waits for that data to arrive as a local broadcast.
 * It hands the assembled DsRegistrationData to IxviRioRegistrationHelper, which posts it over
 * HTTP. The post's outcome comes back through RegistrationResultHandler, which stores the state in
 * DsPrefs; once that flag is set, later attempts skip the whole fetch and post.
 */
package com.sollevel.auth.ixvirio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.config.DsPrefs;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class IxviRioRegistrar implements ServiceConnection
{
	private static String logTag = "OM.DSRegistrar";
	private Context appContext = null;
	private Bundle regResponse = null;
	/**
	 * Replaced by a new count-one latch on each fetch in getDSRegData, then released once by
	 * signalDataAvailable when the data broadcast arrives.
	 */
	private CountDownLatch dataAvailableLatch;
	
	/**
	 * Static, so registrations from every instance of this class run one at a time.
	 */
	private static final Object registerLock = new Object();

	public IxviRioRegistrar(Context context)
	{
		appContext = context;
	}

	/**
	 * Appends one mask letter per character of the ID: 'L' for a lowercase ASCII letter and 'X'
	 * for anything else, including uppercase letters and digits. For example "ab1C" yields
	 * "ab1CLLXX". The result serves as both the password and the email's local part.
	 */
	private String appendCaseMask(String dialerId)
	{
		StringBuffer sb = new StringBuffer(20);
		for (int i = 0; i < dialerId.length(); i++)
		{
			if (dialerId.charAt(i) >= 'a' && dialerId.charAt(i) <= 'z')
				sb.append('L');
			else
				sb.append('X');
		}
		return dialerId + sb.toString();
	}

	private void awaitRegData(long timeout)
	{
		try
		{
			ConnectionLog.debug(logTag, "Waiting for Regdata Result...");
			// Returns on the signal or at the timeout, whichever comes first; the result is not
			// checked, so a timeout leaves regResponse null and getDSRegData returns no data.
			dataAvailableLatch.await(timeout, TimeUnit.MILLISECONDS);	
			ConnectionLog.debug(logTag, "Waiting for Regdata Result Done");
		}
		catch (InterruptedException ie)
		{
			ConnectionLog.error(logTag, ie);
		}
		catch (Exception e)
		{
			ConnectionLog.error(logTag, e);
		}
	}
	/**
	 * Active only while getDSRegData is waiting; it stores the broadcast extras and releases the
	 * waiting thread.
	 */
	private BroadcastReceiver dsRegReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			ConnectionLog.info(logTag, "onReceive: " + intent.getAction());
			if (action.equals("com.fendaTro.intent.DSRegData_Available"))
			{
				Bundle data = intent.getExtras();
				// Written on the receiver's thread and read by the waiting thread once the latch
				// is released.
				regResponse = data;
				signalDataAvailable();
				ConnectionLog.info(logTag, "response bundle received");
			}
		}
	};

	/**
	 * Returns -1 when already registered or when no registration data arrived; otherwise it
	 * returns the helper's status, which is 1 once the request was sent, while the real outcome
	 * reaches RegistrationResultHandler.
	 */
	private int registerWithRegData(String email, String passwd)
	{
		int retVal = -1;

		DsPrefs dsPrefs = DsPrefs.getInstance(appContext);
		if (!dsPrefs.isDsRegistered())
    	{
			DsRegistrationData regData = getDSRegData(email, passwd);
			if (regData != null)
			{
				IxviRioRegistrationHelper registrationHelper = new IxviRioRegistrationHelper();
				// The handler stores the result, and the helper calls it during the send, so it
				// must be set before registerDSUsingAs.
				registrationHelper.registerCallback(new RegistrationResultHandler());
				retVal = registrationHelper.registerDSUsingAs(appContext, regData);
			}
    	    else
    	    	ConnectionLog.error(logTag, "DS Registration data is null, registration cannot proceed!!!");		
    	}
		return retVal;
	}

	public DsRegistrationData getDSRegData(String username, String password)
	{	
		DsRegistrationData regData = null;
		DsPrefs dsPrefs = DsPrefs.getInstance(appContext);
		if (!dsPrefs.isDsRegistered())
		{
			/*
			 * Setup data received receiver
			 */
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fendaTro.intent.DSRegData_Available");		
			// Registered before startRetrieveRegData so that a reply broadcast sent straight away
			// is not missed.
			LocalBroadcastManager.getInstance(appContext).registerReceiver(dsRegReceiver, filter);
			
			// Cleared so that a timed-out wait cannot pick up data from an earlier fetch.
			regResponse = null;
			dataAvailableLatch = new CountDownLatch(1);
			IxviRioHelper.getInstance(appContext).startRetrieveRegData();
			
			/*
			 * Wait on response from DS
			 */
			awaitRegData(5000);
			LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dsRegReceiver);
			
			if (regResponse != null)
			{
				String uuid = regResponse.getString("uuid");
				String sig = regResponse.getString("sig");
				String encKey = regResponse.getString("enckey");
				String key = regResponse.getString("key");
				String type = regResponse.getString("type");
				String model = regResponse.getString("model");			
				String countryCode = regResponse.getString("country");
				String locale = regResponse.getString("locale");

				regData = new DsRegistrationData(type, uuid, encKey, key, locale, model, countryCode, username, password, sig);
				if (regData != null)
				{
					try
					{
						// The uuid is URL-decoded only for this log line; regData keeps the
						// encoded value.
						ConnectionLog.info(logTag, "Registration data:uuid=", regData.uuid != null ? URLDecoder.decode(regData.uuid,
								"UTF-8") : "",
								"Email=", regData.email != null ? regData.email : "");
					}
					catch (UnsupportedEncodingException e)
					{
						ConnectionLog.error(logTag, e.getMessage());
					}
					catch (Exception e){}
				}
			}
		}
		return regData;
	}

	private void signalDataAvailable()
	{
		ConnectionLog.debug(logTag, "Setting Data Available Signal");
		dataAvailableLatch.countDown();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		ConnectionLog.info(logTag, "service connected");
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		ConnectionLog.info(logTag, "service disconnected");
	}

	/**
	 * Returns false for a null ID, for an email starting with "00000", on any exception, and
	 * whenever registerWithRegData does not return 1.
	 */
	public boolean register(String deviceId)
	{
		boolean registered = false;
		try
		{
			if (deviceId == null)
			{
				ConnectionLog.error(logTag, "dialerId cannot be null");
				return registered;
			}

			String email = appendCaseMask(deviceId) + "@registrar.example";
			String password = appendCaseMask(deviceId);

			// The email begins with the ID itself, so for IDs of five or more characters this
			// tests the ID's own prefix.
			if (email.startsWith("00000"))
			{
				ConnectionLog.error(logTag, "default dialer ID, skipping registration");
				return registered;
			}

			registered = registerUsingAs(email, password);
		}
		catch (Exception ex)
	    {
	    	registered = false;
		}
		return registered;
	}
	
	private boolean registerUsingAs(String email, String password)
    {
		boolean isSuccess = false;
		synchronized(registerLock)
		{
	    	ConnectionLog.info(logTag, "registerDSUsingAS called");
	    	int regStatus = registerWithRegData(email, password);
	    	ConnectionLog.info(logTag, "registerDSUsingAS return=", regStatus);

	    	if (1 == regStatus)
	    	{
	    		isSuccess = true;
	    	}
    	}
        return isSuccess;
    }

	private class RegistrationResultHandler implements IxviRioRegistrationHelper.RegistrationCallback
	{
		@Override
		public void onDSRegistrationCallback(boolean success) 
		{
			setDSRegistered(success);
			if (success) 
				DemeterManager.getInstance(appContext).updateDeviceRecord();
		}
	}
	
	/**
	 * Called by RegistrationResultHandler with the parsed result; a false result only stores the
	 * flag and leaves IxviRioHelper untouched.
	 */
	public void setDSRegistered(boolean regState)
    {
		// STEP 1 - Signal the DS helper
		if (regState)
		{
			IxviRioHelper dsHelper = IxviRioHelper.getInstance(appContext);
			dsHelper.setRegistered();
		}
		
		// STEP 2 - Persist the registration state
		ConnectionLog.info(logTag, "DSService regState ", regState);
		DsPrefs.getInstance(appContext).setDsRegistered(regState);
	}
}
