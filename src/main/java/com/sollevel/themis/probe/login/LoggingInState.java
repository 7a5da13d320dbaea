/*
 * Runs one probe login on a Wi-Fi network and reports the outcome as a DisassociateEvent. onEnter
 * reads the AmIOnPayload, gives the probe a new session id and an NAI, and records login details
 * in an "Authentication" accumulator group. It then starts a login suited to the auth method. The
 * on*AuthNotification callbacks receive the result, and for chosen response codes they run an
 * am-i-on HTTP check on a background thread, which can write status 25001 into every auth group.
 * postDisassociate then sends the session id stored in onEnter, with a success flag that depends
 * only on whether the probe was aborted.
 */
package com.sollevel.themis.probe.login;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis.FHISLoginRequest;
import com.sollevel.auth.fhis.db.Fhis2DbHelper;
import com.sollevel.auth.fhis.db.NetworkId;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.fhis2.FHISAuthResult;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthRequest;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.result.AmIOnResponse;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.themis.probe.ThemisProbeStateMachine;
import com.sollevel.themis.probe.payload.AmIOnPayload;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This state handles getting the payloads for login and performing login
 */
public class LoggingInState extends AuthenticatingState implements HttpCallback
{
    /**
     * Set from the first configured am-i-on entry. It is overwritten only when the list has
     * entries, so an entry from an earlier check stays in use if the list is later empty.
     */
    private AmIOnEntry amIOnEntry;

    /**
     * Kept so the post-auth thread can check whether the probe was aborted.
     */
    private ThemisProbeStateMachine probe;
    /**
     * Empty until onEnter assigns a new session id. postDisassociate reads it, so an event posted
     * before onEnter carries "".
     */
    private String sessionId = "";

    public LoggingInState(ThemisProbeStateMachine probe)
    {
        super("LoggingInState: ", probe);
        this.probe = probe;
    }
    
    
    /**
     * Maps each auth method to a fixed directory id for the accumulator, for example FHIS2 gives
     * "FH.2".
     */
    private String getDirectoryId(AuthMethod authMethod){
    	String directoryId;
       switch (authMethod)
        {
            case DS:
            	directoryId ="-109";
                break;

            case GIS:
            	directoryId ="-108";
                break;

            case FHIS:
            	directoryId ="-111";
            	break;
            	
            case FHIS2:
            	directoryId = "FH.2";
            	break;

            // Unmapped methods are logged and get an empty id, so the accumulator still has a
            // directoryId leaf.
            default:
            {
                OmLogger.i(ownerName, baseName, "Unknown auth method : ", authMethod);
            	directoryId = "";
            }
        }
        return directoryId;
    }

    /**
     * Fetches the am-i-on URL after login and sets status 25001 on the auth groups unless the
     * reply passes. responseCode is not read here.
     */
    private void performAmIOnCheck(int responseCode)
    {
        boolean success = false;
        List<AmIOnEntry> amIOnList = ConfigManager.getInstance(appContext).getAmIOnList();
        if (amIOnList.size() > 0) {
            amIOnEntry = amIOnList.get(0);
        }
        OmLogger.i(ownerName, baseName, "starting post-auth am-i-on check");
        // With no entry there is no URL to fetch, so the check counts as failed.
        if (amIOnEntry == null)
        {
            OmLogger.i(ownerName, baseName, "post auth success am-i-on failed");
            setConnectionStatusCode(super.getAccumulator(), 25001);
            return;
        }
        OMHttpClient httpClient = new OMHttpClient(this, amIOnEntry.getUserAgent());
        httpClient.setAllowHtmlRedirect(true);
        // The call is read synchronously. Status and body come straight from the client once it
        // returns, not through httpInterfaceCallback.
        httpClient.sendHttpRequest(amIOnEntry.getUrl(), 0, "", true, 20);
        if (httpClient.getStatusCode() == 200)
        {
            String response = httpClient.getResponseData();
            // Passes only on HTTP 200 with a non-empty body that contains the entry's expected
            // response text. A redirect page or other content fails.
            if (!StringUtil2.isNullOrEmpty(response) && response.contains(amIOnEntry.getResponse()))
            {
                success = true;
                OmLogger.i(ownerName, baseName, "post auth success am-i-on check succeeded");
            }
        }
        if (!success)
        {
            OmLogger.i(ownerName, baseName, "post auth success am-i-on failed");
            setConnectionStatusCode(super.getAccumulator(), 25001);
        }
    }

  
    /**
     * Runs the optional check and then posts the disassociate event on a new NamedThread, so the
     * HTTP request does not block the thread that delivered the notification.
     */
    private void startPostAuthProcessing(final int responseCode, final boolean performCheck)
    {
        final Runnable r = new Runnable()
        {
            public void run()
            {
                try {
                    if (performCheck) {
                        performAmIOnCheck(responseCode);
                    }
                    
                    // The check always finishes before the abort test. Its failure only changes
                    // the accumulator, and the success flag depends on abort alone: true when not
                    // aborted or when probe is null.
                    if (probe != null && probe.isThemisProbeAborted()) {
                    	OmLogger.i(ownerName, baseName, "probe is aborted");
                    	postDisassociate(false);
                    } else {
                    	OmLogger.i(ownerName, baseName, "probe is not aborted");
                        postDisassociate(true);
                    }                                      
                } catch (Exception e) {

                	// Any exception is logged only. No DisassociateEvent is posted on this path.
                	OmLogger.e(ownerName,baseName,e.getMessage());
                }
            }
        };
        new NamedThread(r).start();
    }

    /**
     * Writes the status code as a string into the connectionStatusCode value of every child of the
     * "Authentication" group. Nothing happens if that group is missing, and null children are
     * skipped.
     */
    private void setConnectionStatusCode(GroupAccumulator groupAccumulator, int statusCode)
    {
        GroupAccumulator accumulator = groupAccumulator.getAccumulator("Authentication");
        if (accumulator != null)
        {
            // Raw cast: the children are assumed to be GroupAccumulators.
            List<GroupAccumulator> list = (List<GroupAccumulator>) (List) accumulator.getList();
            for (GroupAccumulator tempAcc: list)
            {
                if (tempAcc != null)
                {
                    tempAcc.updateValue("connectionStatusCode", String.valueOf(statusCode));
                }
            }
        }
    }

    /**
     * Builds the accumulator tree Authentication → <authMethod> → leaves, and gives the method
     * group to the authenticator.
     */
    private void addAuthAccumulators(GroupAccumulator parentAcc, AuthMethod authMethod, String naiString,  String sessionId ,  AuthController authenticator){ 
              
    	    // check for existing "Authentication" group accumulator ...
            GroupAccumulator authAccum = parentAcc.getAccumulator("Authentication");
            // Reuses an existing "Authentication" group, so repeated logins add method groups
            // beside earlier ones.
            if (authAccum == null ) {
                authAccum = new GroupAccumulator("Authentication");
              
            }
            
            String keyString = authMethod.toString() ;
            GroupAccumulator authMethodAccum = new GroupAccumulator(keyString);
         
            // A new method group is added on each call, even if one with the same name already
            // exists.
            authAccum.addAccumulator(authMethodAccum);

            parentAcc.addAccumulator(authAccum);
  
        		
            // The login start time is recorded here, before the authenticator's login call in
            // onEnter.
            authMethodAccum.addLeafAccumulator(new LeafAccumulator("loginStartTimeMillis", Long.toString(System.currentTimeMillis())));           
            authMethodAccum.addLeafAccumulator(new LeafAccumulator("NAIString", naiString));   	
        	String directoryId = getDirectoryId( authMethod);            
            authMethodAccum.addLeafAccumulator(new LeafAccumulator("directoryId", directoryId));
            authMethodAccum.addLeafAccumulator(new LeafAccumulator("sessionId", sessionId));
            String accessProcedure = NetworkUtil.getAccessProcedure(authMethod);

            authMethodAccum.addLeafAccumulator(new LeafAccumulator("accessProcedure", accessProcedure));

            authMethodAccum.addLeafAccumulator(new LeafAccumulator("authMethod",authMethod.toString()));
              
            // Must run before login so the authenticator already holds the method group when login
            // starts.
            authenticator.setAccumulator(authMethodAccum);
    }
    
    /**
     * Rebuilds the event from the current payload's network and method plus the stored session id,
     * and attaches the state's accumulator so the recorded data goes with the event.
     */
    private void postDisassociate(boolean probeSucceeded){
    	 AmIOnPayload payload = (AmIOnPayload)super.getPayload();
         DisassociateEvent event = new DisassociateEvent(payload.getProbingNetwork(),payload.getAuthMethod(),sessionId,probeSucceeded);
         event.setAccumulator(super.getAccumulator());
         super.postEvent(event);
    }

    /**
     * Intentionally empty; see performAmIOnCheck for how the request result is read.
     */
    public void httpInterfaceCallback(HttpRequest2 request)
    {
    }

    @Override
    protected void onGisAuthNotification(GisAuthNotification notification)
    {

        // A null notification is ignored and posts no event. Only code 17050 triggers the am-i-on
        // check.
        if (notification != null) {
            OmLogger.i(ownerName, baseName, String.format("GIS Auth result : StatusCode - %s", notification.getResponseCode()));
            int responseCode = notification.getResponseCode();
            startPostAuthProcessing(responseCode, responseCode == 17050);
        }
    }
    
    /**
     * A null notification is logged as an error and posts no event. Codes 50–53 trigger the check.
     */
    @Override
    protected void onDSAuthNotification(DSAuthNotification notification)
    {
        if (notification == null)
        {
            OmLogger.e(ownerName, baseName, "received null Ixvirio auth notification during login");
        }
        else
        {
            int responseCode = notification.getResponseCode();
            OmLogger.i(ownerName, baseName, String.format("received Ixvirio code=%d", responseCode));
            startPostAuthProcessing(responseCode, isRetryableResponseCode(responseCode));
        }
    }

    /**
     * Posts a successful disassociate at once, even when the notification is null. No am-i-on
     * check or abort test is done.
     */
    @Override
    protected void onFHISAuthNotification(FHISAuthNotification notification)
    {
        if (notification != null) {
            OmLogger.i(ownerName, baseName, String.format("FHIS Auth result : StatusCode - %s", notification.getResponseCode()));
        }

        postDisassociate(true);
    }
    
    @Override
    protected void onFHIS2AuthNotification(FHIS2AuthNotification notification)
    {
        int responseCode = notification.getResponseCode();
        boolean performCheck = false;
        // Codes 27050, 27051 and 27056 trigger the check. Any other code still posts the
        // disassociate event, just without the check.
        switch(responseCode)
        {
        case 27050:
        case 27051:
        case 27056:

        	 performCheck = true;
        
        	 break;
        	
        default:
            break;
        	
        }
        startPostAuthProcessing(responseCode, performCheck);
    }
    

    
    /**
     * Captcha notifications are ignored and post no event.
     */
    @Override
    protected void onCaptchaNotification(CaptchaNotification notification) { }

    /**
     * Returns true only for codes 50 to 53. For example, 52 gives true and 54 gives false.
     */
    private boolean isRetryableResponseCode(int responseCode)
    {
        boolean retryable = false;
        switch (responseCode)
        {
            case 50:
            case 51:
            case 52:
            case 53:
                retryable = true;
                break;
        }
        return retryable;
    }

    /**
     * Starts a login for the payload's auth method. Each failure found here posts
     * disassociate(false) at once; otherwise the result arrives later through a notification
     * callback.
     */
    @Override
    public void onEnter()
    {
        super.onEnter();
        AmIOnPayload payload = (AmIOnPayload)super.getPayload();
        WifiNetwork probingNetwork = payload.getProbingNetwork();
        AuthMethod authMethod = payload.getAuthMethod();
        HttpResponse2 amIOnResponse = payload.getAmIOnResponse();
       
        // A new session id for each entry, shared by the NAI, the accumulator and the final event.
        this.sessionId = ThemisUtil.getIncrementedSessionId(appContext);
        // The NAI puts the session id between a fixed prefix and a fixed identity, for example
        // session "12" gives "VENDOR/12/" followed by that identity.
        String naiString = String.format("VENDOR/%s/%s", sessionId, "probe@vendor.example");
        
        
        AuthController authenticator = AuthenticatorFactory.getAuthenticator(authMethod, appContext);
        // Accumulators are added only when an authenticator exists. Otherwise the probe ends at
        // once without them.
        if (authenticator != null)       
        {       
              addAuthAccumulators( super.getAccumulator(),  authMethod,  naiString,  sessionId ,  authenticator);
        

            ArrayList<AmIOnEntry> amIOnList = ConfigManager.getInstance(appContext).getAmIOnList();
            AmIOnResponse amIOnResult = payload.getAmIOnResult();
            switch (authMethod)
            {
                case DS:               

                        // DS login uses the am-i-on response and entry list from the earlier
                        // check, with retry turned off.
                        AuthResult dsAuthResult = new AuthResult(amIOnResponse,amIOnList);
                        authenticator.setAuthRetryEnabled(false);
                        authenticator.login(dsAuthResult);
                        OmLogger.i(ownerName, baseName,
                                String.format("initiated themis probe login for network=%s with method: %s",
                                        probingNetwork.getSSID(), authMethod));

                        break;

                case GIS:               

                        // GIS needs the config response from the am-i-on result, plus the NAI and
                        // the fixed password also set as the user credentials.
                        GisAuthRequest request = new GisAuthRequest(probingNetwork.getSSID(), payload.getAmIOnResponse(),
                                amIOnResult.getConfigResponse(), naiString, "dummypwd", amIOnList);
                        authenticator.setUserCreds(naiString, "dummypwd", false);
                        // suppress retry for GIS
                        authenticator.setAuthRetryEnabled(false);
                        authenticator.login(request);

                        OmLogger.i(ownerName, baseName,
                                String.format("initiated themis probe login for network=%s with method: %s",
                                        probingNetwork.getSSID(), authMethod));

                    break;

                case FHIS:        
                    
                        try
                        {
                            // FHIS identifies the network by SSID and BSSID. Unlike DS and GIS,
                            // retry is left unchanged.
                            NetworkId networkId = new NetworkId();
                            networkId.setSsid(probingNetwork.getSSID());
                            networkId.setBssid(probingNetwork.getBSSID());
                            FHISLoginRequest fhisRequest = new FHISLoginRequest(networkId, amIOnList);
                            authenticator.login(fhisRequest);
                            OmLogger.i(ownerName, baseName,
                                    String.format("initiated themis probe login for network=%s with method: %s",
                                            probingNetwork.getSSID(), authMethod));
                        }
                        catch (Exception e)
                        {
                            OmLogger.e(ownerName, baseName, e.getMessage());
                            // A failure while building or starting the FHIS login ends the probe
                            // as unsuccessful.
                            postDisassociate(false);
                        }
                    break;
                    
                case FHIS2: 
                    FHISAuthResult authInfo = new FHISAuthResult();
                    authInfo.label = probingNetwork.getSSID();
                    // Stays an empty list when the network has no record, so the login then runs
                    // with no configs.
                    AbstractList config = new LinkedList<>();

                   if ( probingNetwork.networkRecord != null) {
                    	
                        // if auth config is specified, use the auth config from db
                        WifiNetworkRecord.Fhis2AuthConfig fhis2AuthConfig = probingNetwork.networkRecord.getFHIS2AuthConfig();
                        // With an FHIS2 auth config, the lookup uses its blob ids and wildcard
                        // flag.
                        if (fhis2AuthConfig != null) {

                            config = Fhis2DbHelper.getInstance(appContext).getFHISConfig(probingNetwork.getSSID(),
                                    fhis2AuthConfig.getBlobIds(), fhis2AuthConfig.useWildcard());

                        } else {

                            // Without an auth config, every config for the SSID is looked up: no
                            // blob ids, wildcard on.
                            config = Fhis2DbHelper.getInstance(appContext).getFHISConfig(probingNetwork.getSSID(), null , true);

                        }
                    }                   
                
                    
                    // Configs go into authInfo before login, since login receives only authInfo.
                    authInfo.configs.addAll(config);                  
                    authenticator.login(authInfo);
                    OmLogger.i(ownerName, String.format("Initiated probe for network = %s with authMethod = %s", probingNetwork.getSSID(), authMethod));                   
            
                    
                    break;


               
                // Methods with no login path end the probe as unsuccessful.
                default:

                        OmLogger.i(ownerName, baseName,
                                String.format("Will not initiate login for %s.. Disassociating", authMethod));
                        postDisassociate(false);

                    break;
            }
        } else {
            // No authenticator for this method, so the probe ends at once as unsuccessful.
            OmLogger.e(ownerName, "Invalid authenticator for authMethod = ", authMethod);
            postDisassociate(false);         
        }
    }

    @Override
    public void onExit()
    {
        super.onExit();
    }

}
