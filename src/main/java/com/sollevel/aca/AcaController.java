package com.sollevel.aca;

import android.content.Context;

import com.sollevel.activation.NetworkType;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.mds.MdsNetworkInfo;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMAcaSuspendedEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

/*
 * AcaController shall maintain the state of the Aca Workflow.
 * It tracks authentication failures on unique bssids and decides when the Aca Credentials should be verified.
 */
public class AcaController
{
	private Context context;
	private ApplicationPrefs preferences;
	
	private NamedThread credentialCheckThread;
	
	/**
	 * Created lazily by getInstance. Calls after the first ignore their context argument.
	 */
	private static AcaController instance = null;
	
	/**
	 * AcaController is a singleton.
	 */
    private AcaController(Context context)
    {
        this.context = context;
        preferences = ApplicationPrefs.getInstance(this.context);
         
        // Subscriptions are made only here, so each event type gets one handler per instance.
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new ConnectionProgressSubscriber());
        EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class, new StateChangeSubscriber());
        EventCenter.getInstance().subscribe(OMAcaSuspendedEvent.class, new SuspendedSubscriber());
    }
    
    /**
     * Handles connection progress status events.
     * This method is responsible for verifying Aca credentials and clearing out the Unique failure bssid list
     * @param progressEvent
     */
    private void handleConnectionProgress(OMConnectionProgressEvent progressEvent)
    {
		switch(progressEvent.getStatus())
		{
		    case CONNECTED:
	
		        // Wi-Fi, or a non-roaming MDS network
		        if (progressEvent.getNetworkType() == NetworkType.WIFI || (progressEvent.getNetworkType() == NetworkType.MDS && !((MdsNetworkInfo)progressEvent.getNetwork()).isRoaming()))
                {
	                // The count is read with the same status code that LOGIN_FAILED records, so
	                // the two values must change together.
	                int uniqueBssidCount = preferences.getUniqueBssidCount(17505);
	                // Four or more failures on distinct bssids start a check. For example, a count
	                // of 3 does nothing and the list keeps growing.
	                if (uniqueBssidCount >= 4)
	                {
	                	OmLogger.info("SMC.AcaController", new Object[] {"Total connections failed on unique bssids:", uniqueBssidCount });
	                	
	                	// At most one check thread runs at a time. A connection that arrives while
	                	// a check is alive starts nothing new.
	                	if (credentialCheckThread==null || !credentialCheckThread.isAlive())
	                	{
	                		credentialCheckThread = new NamedThread  ( 
			                        new Runnable()
			                        {
			                            @Override
			                            public void run() {
			                            	// Runs on its own thread because
			                            	// performAcaCredentialCheck blocks until the HTTP
			                            	// request returns.
			                            	String credentialStatus = AcaCredentialCheck.getInstance(context).performAcaCredentialCheck();
			                                handleCredentialStatus(credentialStatus);
			                            }
			                        },
			                        "OM.AcaController.PerformCredentialCheck");
	
	                        credentialCheckThread.start();
	                	}
	                }
		        }
		        else
		            OmLogger.info("SMC.AcaController", new Object[] {"connected to network type other than Wi-Fi" });
	
		        break;
		        
	        case LOGIN_FAILED:
	            if (progressEvent.getStatusCode() == 17505)
	            {
	                // The cast requires failures with this code to carry a WifiNetwork. Any other
	                // network type throws ClassCastException here.
	                WifiNetwork wifiNetwork = (WifiNetwork)progressEvent.getNetwork();
	                preferences.setErrorCodeWithBssid(progressEvent.getStatusCode(), wifiNetwork.getSSID(), wifiNetwork.getBSSID());
	            }
	        
	            break;
	            
	        case LOGIN_SUCCESS:
			    // Only these two success codes clear the list. Other successful logins leave the
			    // failure count as it is.
			    if (progressEvent.getStatusCode() == 17050 ||
			    	progressEvent.getStatusCode() == 26050 )
			    {
			    	preferences.clearUniqueBssidList();
			    }
			    break;
		}
	}
        
	/**
	 * Clears the unique bssid list if the credentials are authenticated,
	 * sends a OMRequestAcaReissue if the credential status is Rejected
	 * @param credentialStatus
	 */
	private void handleCredentialStatus(String credentialStatus)
	{
		// Guards against null, which would throw in the String switch. An empty status, from a
		// non-200 reply or a body without a status, triggers no action.
		if(!StringUtil2.isNullOrEmpty(credentialStatus))
		{
			OmLogger.info("SMC.AcaController", new Object[] {"Aca Credential status:", credentialStatus });
			
			// Any other status leaves the list untouched, so the next qualifying connection checks
			// again.
			switch(credentialStatus)
			{
			case "AUTHENTICATED" :
				preferences.clearUniqueBssidList(); 
				break;
				
			case "REJECTED" :
				OmLogger.info("SMC.AcaController", new Object[] {"Credentials are rejected.Sending Aca reissue event" });
				EventCenter.getInstance().broadcast (new OMRequestAcaReissueEvent());
				break;
			}
		}
	}
		
    /**
     * returns the singleton instance of the AcaController
     * @return AcaController instance
     */
    public static AcaController getInstance(Context context)
    {
    	// The first context passed is kept for every later caller.
    	if(instance==null)
    		instance = new AcaController(context);
        return instance;
    }
	
    /**
     * Event subscriber for Connection Progress status events.
     */
	private class ConnectionProgressSubscriber extends EventSubscriber<OMConnectionProgressEvent>
	{
		@Override
	    public void onEvent(OMConnectionProgressEvent progressEvent)
	    {
		    if(progressEvent != null)
		        handleConnectionProgress(progressEvent);
		}
	}
	
	/**
	 * Event subscriber for ACA State change status events.
	 * On receiving an Aca State change of type aca_reissue_success , this subscriber clears the unique bssid's
	 */
	private class StateChangeSubscriber extends EventSubscriber<OMAcaStateChangeEvent>
	{
		@Override
		public void onEvent(OMAcaStateChangeEvent stateEvent)
		{
			if(stateEvent != null)
			{
				OMAcaStateChangeEvent.AcaState acaStateType = stateEvent.getAcaState();
				if(acaStateType == OMAcaStateChangeEvent.AcaState.aca_reissue_success)
				{
					OmLogger.info("SMC.AcaController", new Object[] {"received OMAcaStateChangeEvent AcaStateType = ", acaStateType });
					preferences.clearUniqueBssidList(); 
				}
			}
		}
	}

	/**
	 * Event subscriber for ACA Suspended status events.
	 * On receiving an Aca suspended event , this subscriber clears the unique bssid's
	 */	
	 private class SuspendedSubscriber extends EventSubscriber<OMAcaSuspendedEvent> {
	      
	     @Override
	     public void onEvent(OMAcaSuspendedEvent suspendedEvent) {
	         OmLogger.info("SMC.AcaController", new Object[] {"Receieved Aca Suspended Event" });
	         // Clears the list on every suspended event without looking at its contents.
	         preferences.clearUniqueBssidList();
	     }
	 }
}
