/*
 * Sends a logoff for the network in the payload and, once an authenticator replies, posts a
 * LogoutCompleteEvent. onEnter broadcasts LOGGING_OUT and passes the payload's auth method and
 * network to logoutByMethod, which picks an authenticator and sends the logoff request. The reply
 * comes back through one of the on...AuthNotification callbacks. Only the GIS, DS and FLT2
 * callbacks call postLogoutComplete; the others do nothing. The payload is read at entry and read
 * again when the completion event is built, so it has to stay an AuthMethodResult for as long as
 * the state is active.
 */
package com.sollevel.conn.states;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.conn.result.AuthMethodResult;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.LogOffUrlStore;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.network.NetworkService;
import com.sollevel.policy.CMPolicyManager;

/**
 * State sends logout request and receives logout result. Posts LogoutCompleteEvent.
 * 
 */
public class LoggingOutState extends BaseConnectionState
{
	
	public LoggingOutState(ConnectionManager cm)
	{
        super("LoggingOutState", cm);
    }
	
    @Override
    protected void onGisAuthNotification(GisAuthNotification result)
    {
    	// A null result is only logged. The code still reaches postLogoutComplete below, so the
    	// logout completes either way.
    	if(result == null)
    	{
    		ConnectionLog.e(ownerName, "received null gis auth result during logoff");
    	}
    	else
    	{
    		int rcode = result.getResponseCode();
    		String msg = null;
    		// Only code 150 gets the success message. Any other code is logged with its value, and
    		// the logout is still reported complete.
    		if(rcode == 150)
    			msg = "GIS logoff success";
    		else
    		{
    			msg = String.format("Sending logout succes for unhandled GIS response code= %d",rcode);
    		}
    		ConnectionLog.i(ownerName, msg);
    	}		
		postLogoutComplete();
    }
    
	@Override
    protected void onFHISAuthNotification(FHISAuthNotification result)
    {
    	//nothing for FHIS
	}
	
	@Override
	protected void onFHIS2AuthNotification(FHIS2AuthNotification result)
	{
		//nothing for FHIS
	}
		
	@Override
    protected void onDSAuthNotification(DSAuthNotification result)
    {
    	if(result == null)
    	{
    		ConnectionLog.e(ownerName, "received null Ixvirio auth result during logff");
    	}
    	else
    	{
    		int rcode = result.getResponseCode();
    		String msg = null;
    		
    		// Code 20 is the only one logged as success. Every other code leads to the same
    		// completion.
    		if(rcode == 20) //success
    			msg = "Ixvirio logof success";
    		else
    			msg = String.format("Sending logout succes for unhandled Ixvirio response code= %d",rcode);
    		
    		ConnectionLog.i(ownerName, msg);
    	}    		
		postLogoutComplete();
    }
	
	@Override
	protected void onFLT1AuthNotification(FLT1AuthNotification result)
	{
		//nothing for flt1
	}
	
	@Override
	protected void onFLT2AuthNotification(FLT2AuthNotification result)
	{
		// This follows the same flow as the GIS handler: a null result or any response code still
		// ends in postLogoutComplete. Only 150 gets the success message.
		if(result == null)
    	{
    		ConnectionLog.e(ownerName, "received null gis auth result during logoff");
    	}
		else {
			int rcode = result.getResponseCode();
			String msg = null;
			if (rcode == 150) {
				msg = "FLT2 logoff success";
			} else {
				msg = String
						.format("Sending logout success for unhandled GIS response code= %d",
								rcode);
			}
			ConnectionLog.i(ownerName, msg);
		}
		postLogoutComplete();
		
	}
	
	@Override
	protected void onPRP1AuthNotification(PRPAuthNotification result)
	{
		//nothing for PRP
	}
	
	@Override
	protected void onCaptchaNotification(CaptchaNotification result)
	{
		//nothing for captcha
	}
	
	private void logoutNetwork(AuthMethodResult payload)
	{
		WifiNetwork network	= (WifiNetwork) payload.getNetwork();
		AuthMethod authMet	= payload.getAuthenticationMethod();
		
		logoutByMethod(authMet,network);
	}
	
	private void logoutByMethod(AuthMethod authMet,WifiNetwork nw)
	{
		AuthController authCtrl = null;
		
		// The authenticator is created before the method is checked, so it is created even for
		// methods that the switch below rejects.
		authCtrl = AuthenticatorFactory.getAuthenticator(authMet,appContext);
		
		switch(authMet)
		{
			// DS logoff does not use a URL, so null is passed.
			case DS:
				authCtrl.logoff(null);
                ConnectionLog.i(ownerName, "initiated logout for method: DS");
				break;
			case CG:
			case FLT2:
			case GIS:
			case GC:
				// These methods log off against a URL stored per SSID, which is loaded from app
				// storage again on every logout. Before the request is sent, the authenticator is
				// given the TLS protocol list that the policy manager holds for the same SSID.
				LogOffUrlStore urls = new LogOffUrlStore();
				urls.load(appContext);
				String url = urls.getLogOffUrl(nw.ssid);
				CMPolicyManager cmp = CMPolicyManager.getInstance();
				String[] tlsArr = cmp.getTLSProtocols(nw.ssid);
				authCtrl.setTLSProtocols(tlsArr);
				authCtrl.logoff(url);
                ConnectionLog.i(ownerName, String.format("initiated logout for method: %s", authMet));
				break;
			// Any other method only logs an error, and no logoff request is sent from here.
			default:
				ConnectionLog.e(ownerName, String.format("invalid logout call for method: %s",authMet));
		}
	}

	private void postLogoutComplete()
	{
		// The connection source comes from the payload. The network, however, is the one
		// NetworkService reports as active now, not the payload's network.
		AuthMethodResult pl = (AuthMethodResult) super.getPayload();
        NetworkService ns = NetworkService.getInstance(appContext);
            
		ConnectionSource source = pl.getConnectionMode();
		WifiNetwork nw = ns.getActiveNetwork();		
        LogoutCompleteEvent ev = new LogoutCompleteEvent(source,nw);

        ev.setAccumulator(accumulator);
        super.postEvent(ev);
	}
	
    @Override
    public void onEnter()
    {
        super.onEnter();
        
        AuthMethodResult payload = (AuthMethodResult)super.getPayload();
        
        //check the payload
        if(payload == null)
        {
			// With no payload the state logs and stops: there is no LOGGING_OUT broadcast, no
			// logoff, and no completion event.
			ConnectionLog.e(ownerName, "received null LoginResultPayload");
			return;
        }  
        
        WifiNetwork nw = (WifiNetwork) payload.getNetwork();
        //broadcast event
        broadcastConnectionEvent(ConnectionStatus.LOGGING_OUT,nw);
        // The LOGGING_OUT broadcast above goes out before the logoff request is started.
        logoutNetwork(payload);
    }
}
