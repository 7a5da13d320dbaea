/*
 * Keeps the device's GCM registration id current on the push server. A singleton subscribes to
 * app-activated, service, status and locale events and to connection availability; each trigger
 * calls register. register is throttled by a one-day failure timestamp; it remembers the old id,
 * clears the stored one and, when Play Services is present, starts registerInBackground. That task
 * obtains a token, posts a JSON payload built by buildRegistrationPayload and GcmMessageFormatter,
 * and stores the token. The HTTP callback then either removes the connection listener on 200 or
 * re-arms it, stamping the failure time for 4xx and 5xx.
 */
package com.fendaTro.OpenMobile.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.fendatro.smartconnect.autoconnect.ConnectionManager.ConnectionListener;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.a.UiPreferences;
import com.lycadigital.lycawifi.R;
import com.sollevel.bus.BasicEvent;
import com.sollevel.bus.EventCenter;
import com.sollevel.bus.EventManager;
import com.sollevel.bus.ServiceEvent;
import com.sollevel.bus.StatusEvent;
import com.sollevel.bus.TypedEventListener;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.AppConstants;
import com.sollevel.util.AppInfo;
import com.sollevel.util.AppUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmRegistrar 
{
	
	private Context context;
	private GoogleCloudMessaging cloudMessaging;
	/**
	 * Created lazily by getInstance, so the context passed on the first call is the one every
	 * later use works with.
	 */
	private static GcmRegistrar instance = null;
	private String registrationId;
	/** The last id stored before register() cleared it; sent as the id the new one replaces. */
	private String previousRegistrationId = "";
	private ConnectionCallback connectionListener;
	AtomicInteger attemptCount = new AtomicInteger();
	private TypedEventListener <BasicEvent> appActivatedListener;
	TypedEventListener<StatusEvent> profileListener;
	TypedEventListener<ServiceEvent> networkListener;
	private class LocaleEventListener extends EventSubscriber<OMLocaleEvent>
	{
		@Override
		public void onEvent(OMLocaleEvent event) 
		{
			OmLogger.info("OM.PushNotification", "received local change");
			register();
		}

	}

	/**
	 * Constructing the registrar attaches all four event listeners, so the first getInstance call
	 * is what wires up automatic registration.
	 */
	private GcmRegistrar(Context context) 
	{
		this.context  = context;
		connectionListener = new ConnectionCallback();
		
		// Registration is triggered on app activation, network, profile and locale events
		registerAppActivatedListener();	
		registerNetworkListener();
		registerProfileListener();
		subscribeLocaleEvents();
	}
	
	/**
	 * Later calls ignore their context argument and return the existing instance.
	 */
	public static GcmRegistrar getInstance(Context context)
	{
		if ( instance == null )
		{
			instance = new GcmRegistrar(context);
		}		
		return instance;
	}
	/**
	 * Return time passed in milliseconds since start until end.
	 */
    private long elapsedMillis(long start, long end)
    {
        // If the clock is set back below the stored timestamp, the result is negative.
        // isRetryAllowed then stays false until the clock passes the stored time plus a day.
        return end - start; // millisecond;
    }
    
	/**
	 * Reads regId, platform and profileId back from the JSON assembled in sendRegistration and
	 * fills the rest from build constants, resources, config and user preferences.
	 * previousRegistrationId goes in as the old id, which GcmMessageFormatter sends as prevToken
	 * only when it is non-empty.
	 */
	private String buildRegistrationPayload(JSONObject jsonObj)
	{
		String regid = jsonObj.optString("regId");
		String platForm = jsonObj.optString("platform");
		String profileId = jsonObj.optString("profileId");
		String compantID = ConfigManager.getInstance(context).getCompanyID();
		String productVersion = context.getString(R.string.ipass_internal_version_number);
		String model = android.os.Build.MODEL;
		String guid = "";
		String manufacturer = android.os.Build.MANUFACTURER;
		String userId="";
		String osVersion = android.os.Build.VERSION.RELEASE;
		String prodName = context.getString(com.bramevel.ui.R.string.entity_name);
		String language = Locale.getDefault().toString();
		String old_id = previousRegistrationId;
		String bundleClass = context.getString(R.string.target_class);
		userId =UserPreferences.getInstance(context).getUserName();		
		guid = DeviceInfo.getSecuredDeviceId(context);
		String domain = UserPreferences.getInstance(context).getDomain();
		String prefix = UserPreferences.getInstance(context).getPrefix();
		RegistrationInfo.RegistrationInfoBuilder registrationBuilder = new RegistrationInfo.RegistrationInfoBuilder(regid, profileId, compantID)
		.manufacturer(manufacturer).model(model)
		.osVersion(osVersion).bundleClass(bundleClass).productVersion(productVersion)
		.oldId(old_id).userId(userId).guid(guid).language(language).platform(platForm).prodName(prodName).domain(domain).prefix(prefix);
		RegistrationInfo info = registrationBuilder.build();
		
		String jsonString = new GcmMessageFormatter(info).toJson();	
		return jsonString;
	}
	private void storeRegistrationId(String regId) 
	{
		UserPreferences prefs = UserPreferences.getInstance(context);
	    int appVersion = getAppVersion();
	    prefs.storeRegistrationId(regId, appVersion);
	    OmLogger.info("OM.PushNotification", "Saving regId on app version " + appVersion);
	}
	
	private void sendRegistrationToServer(String serverUrl,JSONObject jsonObject) throws IOException
	{
		OmLogger.info("OM.PushNotification","sendHttpRequest with GCMRegistration id"); 
		String message = buildRegistrationPayload(jsonObject); 
		// The payload goes only to the filtered debug channel, and the request is told not to log
		// its post data.
		OmLogger.debugFiltered(1, "OM.PushNotification", AppUtil.addEncDelimiter(message));
		RegistrationHttpCallback httpCallback = new RegistrationHttpCallback(AppConstants.appName);
		httpCallback.getHttpRequest().setContentType("application/json");
		httpCallback.getHttpRequest().setLogPostData(false);
		httpCallback.sendRequest(serverUrl,1,message);
		
	}
	
	private class RegistrationHttpCallback implements HttpCallback
    {
        OMHttpClient httpRequest = null;

        RegistrationHttpCallback(String name)
        {
            // Create HTTP requester.
            httpRequest = new OMHttpClient(this, name);
        }

        OMHttpClient getHttpRequest()
        {
            return httpRequest;
        }

        void sendRequest(String uri, int method, String payload)
        {
            httpRequest.sendHttpRequest(uri, method, payload);
        }

        /**
         * A 200 response removes the connection listener, which ends connection-driven retries.
         * Any other status re-arms the listener so the next connection calls register again. A 4xx
         * or 5xx status also stamps the failure time, but only while isRetryAllowed holds, so a
         * stamp from within the last day is not pushed forward.
         */
        @Override
        public void httpInterfaceCallback(HttpRequest2 req)
        {
            if (httpRequest.getStatusCode() == 200)
            {
            	ConnectionUtil2.unregisterConnectionAvailableListener(connectionListener);
                OmLogger.info("OM.PushNotification","Successfully sent GCM registration id");
            }
            else
            {
            	if (isServerErrorStatus(httpRequest.getStatusCode())) 
            	{
					
            		if(isRetryAllowed())
            		{            		
            			UiPreferences.setTimestamp(context,System.currentTimeMillis());
            			
            			OmLogger.info("OM.PushNotification","Added timestamp for registration failure");
            		}
				}
            	reRegisterConnectionListener();
	        	OmLogger.error("OM.PushNotification","Failed to send GCM registration id");            
            }
        }
    }
	/**
	 * <p>Checks the https response codes.</p>
	 * @param httpResponseCode the http response code
	 * @return true if response code is in the range 400-599, otherwise false.
	 */
	private boolean isServerErrorStatus(int httpResponseCode)
	{
		// Example: 404 and 503 return true; 200 and 302 return false.
		return (400 <= httpResponseCode && httpResponseCode < 600);
	}
	private boolean isPlayServicesAvailable()
	{
		int availabilityCheck =  com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		return availabilityCheck == com.google.android.gms.common.ConnectionResult.SUCCESS;
	}
	
	/**
	 * A stored timestamp of 0 means no recorded failure and always allows a retry. Otherwise at
	 * least 86,400,000 ms (24 hours) must have passed. Example: with a failure stamped at T,
	 * register at T+23h is ignored and register at T+24h proceeds.
	 */
	private boolean isRetryAllowed()
	{
		long previous = UiPreferences.getTimestamp(context);
        if (previous == 0)
        {
        	return true;
        }

        long now = System.currentTimeMillis();
        long elapsed = elapsedMillis(previous, now);
        
        // check if at least one day has passed
        boolean retry = (elapsed >= 86400000L);
        return retry;
	}
	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() 
	{
	    // Runs GCM registration off the main thread and creates the GoogleCloudMessaging client
	    // only once, reusing it afterwards. An exception from the register call skips both sending
	    // and storing and only logs its message.
	    new AsyncTask<Void, Void, String>() 
	    {   
	    	// Builds the small JSON that buildRegistrationPayload reads back. JSON and I/O errors
	    	// are logged here and not rethrown, so storeRegistrationId still runs after a failed
	    	// send.
	    	private void sendRegistration(Context context, String deviceType, String profileID, String regId) 
    		{
    	    	OmLogger.info("OM.PushNotification","registering device (regId = " + regId + ")");
    	        String serverUrl = AppInfo.getGcmRegistrationUrl();
    	        
    	        try 
    	        {
    	        	final JSONObject jsonObject = new JSONObject();
					jsonObject.put("regId",regId);
					jsonObject.put("platform",deviceType);
					jsonObject.put("profileId",profileID);
					try 
    	        	{	
    	        		sendRegistrationToServer(serverUrl,jsonObject);
        	        }
                    catch (IOException e)
                    {
                    	OmLogger.error("OM.PushNotification",e.toString());
                    }
				} 
    	        catch (JSONException e) 
    	        {
					OmLogger.error("OM.PushNotification",e.getMessage());
				}
            }


			@Override
	        protected String doInBackground(Void... params)
	        {
	            String msg = "";
	            
	            try
	            {
	            	if(cloudMessaging == null)
	            	{
	            		cloudMessaging = GoogleCloudMessaging.getInstance(context);
	            	}
	                // A blocking network call, which is why it runs in doInBackground. The id is
	                // stored right after the send is issued, without waiting for the server's HTTP
	                // result. Any exception is logged and swallowed.
	                // A local copy: register() on the main thread resets the field while this runs.
	                String token = cloudMessaging.register("GCM_SENDER_ID_PLACEHOLDER");
	                registrationId = token;
	                msg = "Device registered, registration ID=" + token;
	                String profileID = ConfigManager.getInstance(context).getProfileID();
	            	sendRegistration(context,"Android", profileID, token);
	                // Persist the regID
	                storeRegistrationId(token);
	            }
	            catch (Exception ex)
	            {
	                msg = "Error :" + ex.getMessage();
	            }
	            
	            OmLogger.debug("OM.PushNotification", msg);
	            return msg;
	        }
	
	        @Override
	        protected void onPostExecute(String msg)
	        {
	        	// The result message, which includes the token on success, is written only through
	        	// the filtered debug log, wrapped by addEncDelimiter.
	        	OmLogger.debugFiltered(1, "OM.PushNotification", AppUtil.addEncDelimiter(msg));
	        }
	    }.execute(null, null, null);
	}
	/**
	 * Gets the current registration ID for application on GCM service.
	 *
	 * @return registration ID, or empty string if the app version changed
	 *         since it was stored.
	 */
	private String getStoredRegistrationId() 
	{
	    // A stored id is returned only for the versionCode it was saved under. After an app update
	    // the result is empty, which makes register request a new token.
	    UserPreferences prefs = UserPreferences.getInstance(context);
	    String storedId = "";
	    int registeredVersion = prefs.getAppVersion();
	    int currentVersion = getAppVersion();
	    if (registeredVersion != currentVersion) 
	    {
	        OmLogger.info("OM.PushNotification","App version changed.");
	        return storedId;
	    }
		OmLogger.info("OM.PushNotification","registration id" + prefs.getRegistrationId() );
	    return prefs.getRegistrationId();
	}
	/** Returns the application version**/
	private int getAppVersion()
	{
	    try 
	    {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Failing to find its own package is treated as unrecoverable and reaches the caller,
	        // register or storeRegistrationId, as a RuntimeException.
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	/**
	 * 
	 * Re-registers the connection listener so registration is retried on the next connection
	 * 
	 */
	private void reRegisterConnectionListener()
	{
		ConnectionUtil2.unregisterConnectionAvailableListener(connectionListener);
		ConnectionUtil2.registerConnectionAvailableListener(connectionListener);
		
	}
	
 	/*
	 * Listens for the app activated event and triggers registration
	 */
	private void registerAppActivatedListener() 
	{
		// Every BasicEvent delivered by EventManager triggers register, whatever its content.
		appActivatedListener  = new TypedEventListener<BasicEvent>(BasicEvent.class) 
		{
			@Override
			public void onEvent(BasicEvent event) 
			{
				register();
			}

		};
		EventManager.getInstance().attachListener(appActivatedListener);
	}
	/*
	 * Listens for service events and triggers registration
	 */
	private void registerNetworkListener()
	{
		// Every ServiceEvent triggers register; the throttle in register decides whether anything
		// happens.
		networkListener = new TypedEventListener<ServiceEvent>(ServiceEvent.class) 
		{
			@Override
			public void onEvent(ServiceEvent event) 
			{
				register();
			}

		};
		EventManager.getInstance().attachListener(networkListener);
	}

	private void registerProfileListener()
	{
		// Every StatusEvent triggers register in the same way.
		profileListener = new TypedEventListener<StatusEvent>(StatusEvent.class) 
		{
			@Override
			public void onEvent(StatusEvent event) 
			{
				register();
			}

		};
		EventManager.getInstance().attachListener(profileListener);
	}
	private void subscribeLocaleEvents()
	{
        // Locale changes re-register, so the language field sent to the server follows
        // Locale.getDefault().
        EventCenter.getInstance().subscribe(OMLocaleEvent.class,new LocaleEventListener());
    }
	
	private class ConnectionCallback implements ConnectionListener
	{

		@Override
		public void onConnection(boolean connected, Network2 network) 
		{
			// Disconnection callbacks are ignored; only a connected network triggers register.
			if(connected)
			{
				register();
			}
			
		}
		
	}
	
	/**
	 * The public entry point used by every trigger. When the throttle allows, the stored id is
	 * cleared before the Play Services check, so it is left empty even when Play Services is
	 * missing. registerInBackground then runs only if getStoredRegistrationId returns null or
	 * empty.
	 */
	public void register()
	{
		if(isRetryAllowed())
		{
			String storedId = UserPreferences.getInstance(context).getRegistrationId();
			// An empty stored id leaves previousRegistrationId unchanged. This way the last real
			// token survives attempts that failed before storing a new one.
			if (!StringUtil2.isNullOrEmpty(storedId))
			{
				previousRegistrationId = storedId;
			}
			storeRegistrationId("");
			if (isPlayServicesAvailable())
			{
				registrationId = getStoredRegistrationId();
				if(StringUtil2.isNullOrEmpty(registrationId))
				{
					registerInBackground();
				}		     
			}
			else
			{
			    OmLogger.info("OM.PushNotification","No valid Google Play Services APK found.");
			} 
		}
		else
		{
			OmLogger.info("OM.PushNotification", "Registration retry attempt ignored since time not elapsed.");
		}
	}
}
