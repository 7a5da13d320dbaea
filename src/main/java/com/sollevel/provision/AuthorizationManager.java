/*
 * Checks whether the user is authorized for the current profile each time a client-initiated Wi-Fi
 * connection comes online. It sends the profile id and formatted NAI to the configured
 * authorization URL and parses the XML reply into a ProbePolicy. One lazily created instance
 * subscribes to connectivity events in its constructor. An authorized reply whose action is
 * "switch" registers for provision callbacks and provisions the new profile; those callbacks are
 * unregistered again when provisioning completes or cannot start. A rejected reply notifies the
 * deactivation handler and disconnects, and getAuthorizationResult exposes the last outcome.
 */
package com.sollevel.provision;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.activation.ActivationMode;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ProbePolicy;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.network.NetworkService;
import com.sollevel.notification.NotificationHandler;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;
import com.sollevel.provision.ProvisionManager.ProvisionStatus;
import com.sollevel.util.AppConstants;
import com.sollevel.util.CredentialUtils;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * <b>Title:</b> AuthorizationManager.java<br>
 * <b>Description:</b> check user authorization
 */
public class AuthorizationManager extends ProvisionListener
{
    /**
     * Only the Context passed on the first getInstance call is kept, because later calls never
     * rebuild the instance.
     */
    private Context context;
    /**
     * Copied from the latest provision event in onProvisionCallback and set back to NONE by
     * resetAuthorizationState.
     */
    private ProvisionResult provisionResult = ProvisionResult.NONE;
    private ProvisionState operationState = ProvisionState.NONE;
    /**
     * Starts as Pending and is then overwritten by each parsed reply. resetAuthorizationState does
     * not touch it, so the last outcome stays readable after a reset.
     */
    private AuthorizationState authorizationState = AuthorizationState.Pending;    
    private static AuthorizationManager instance = null;
    /**
     * Static and shared by every caller; each call to the two-argument getInstance replaces it,
     * even with null.
     */
    private static NotificationHandler deactivationHandler;
    
    public enum AuthorizationState
    {        
        Pending,
        Rejected,
        Authorized,
        AuthorizedSwitchProfile,
    }
    
    /**
     * Private, so construction goes through getInstance, which creates only one instance and
     * therefore one connectivity subscription.
     */
    private AuthorizationManager(Context context)
    {
        OmLogger.info("OM.AuthorizationManager", 
                String.format("Authorizationmanager instance %d", this.hashCode()));
        this.context = context;
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, new ConnectionEventListener());        
    }
    
    /**
     * Registers for call backs from eventRegistry
     */
    private void registerProvisionListener() {
        // eventRegistry is inherited from ProvisionListener. Registering here makes provision
        // events reach onProvisionCallback, and it happens only when a profile switch starts.
        this.eventRegistry.register(this);
        OmLogger.info("OM.AuthorizationManager", "registered ProvisionManager notifications");
    }
    
    /**
     * method for handling authorization responses
     */
    private void handleAuthorizationResponse(ProbePolicy probePolicy)
    {
        // isAuthorized alone picks the path; the action field is looked at only on the success
        // path.
        if (probePolicy.isAuthorized())
        {
            handleAuthorizationSuccess(probePolicy);
        }
        else
        {
            handleAuthorizationRejected(probePolicy);
        }
    }
    
    /**
     * Sets athorizationState. This is used for telling the dashboard that authorization is complete.
     */
    private void setAuthorizationState(AuthorizationState authState)
    {
        this.authorizationState = authState;
    }
    
    /**
     * An IOException on close is logged and swallowed, so a close failure never stops parsing or
     * handling.
     */
    private void closeStream(InputStream inputStream)
    {
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
        }
        catch (IOException e)
        {
            OmLogger.error("OM.AuthorizationManager", "IOException: ", e.getMessage());
        }
    }
    
    /**
     * Parse the authorization response xml and look for any messages that require
     * profile switch (action = switch).
     * @param responseData XML response data
     */
    private void parseAuthorizationResponse(String responseData)
    {
        // A fresh ProbePolicy per reply, so values from an earlier reply cannot leak into this
        // one.
        ProbePolicy probePolicy = new ProbePolicy();
        ByteArrayInputStream dataStream = null;
        try {
            // getBytes uses the platform default charset to turn the reply back into bytes for the
            // XML reader.
            dataStream = new ByteArrayInputStream(responseData.getBytes());
            probePolicy.readXML(dataStream);
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            OmLogger.error("OM.AuthorizationManager", "Error parsing authorizationResponse");
            // On any parse failure nothing is handled and authorizationState keeps its previous
            // value; the finally block still closes the stream.
            return;
        }
        finally
        {
            closeStream(dataStream);
        }

        OmLogger.info("OM.AuthorizationManager", probePolicy.toString());
        handleAuthorizationResponse(probePolicy);
    }

    /**
     * Start profile switch
     *
     */
    private void startProfileSwitch(String profileId, String pin)
    {
        // The pin itself is never logged, only whether it is empty.
        OmLogger.info("OM.AuthorizationManager",
            String.format("profile switch: new ProfileId=%s, Pin=%s", profileId, (StringUtil2.isNullOrEmpty(pin) ? "empty":"not empty") )); 
        
        // Registration comes before switchProfile so the events of the provisioning it starts are
        // delivered to onProvisionCallback.
        registerProvisionListener();
        switchProfile(profileId, pin);
    }
    
    /**
     * Unregisters for call backs from eventRegistry
     */
    private void unregisterProvisionListener() {        
        // resetAuthorizationState calls this even when no switch was started in this round.
        eventRegistry.unregister();
        OmLogger.info("OM.AuthorizationManager", "unregistered ProvisionManager notifications");
    }
    
    /**
     * Authorization request successful, checks if profile switch is required.
     * @param probePolicy
     */
    private void handleAuthorizationSuccess(ProbePolicy probePolicy)
    {
        OmLogger.info("OM.AuthorizationManager","authorization success, checking for profile switch");
        // Set before the action is examined. For a "switch" action it is immediately replaced by
        // AuthorizedSwitchProfile.
        setAuthorizationState(AuthorizationState.Authorized);
        String action = probePolicy.getAction();
        if (StringUtil2.isNullOrEmpty(action))
        {
            OmLogger.info("OM.AuthorizationManager","profile switch not required");
        }
        else
        {
            // Case-insensitive, so "Switch" or "SWITCH" also start a switch. Any other non-empty
            // action ends the round with a reset.
            if (action.equalsIgnoreCase("switch"))
            {
                setAuthorizationState(AuthorizationState.AuthorizedSwitchProfile);

                //start profile switch
                startProfileSwitch(probePolicy.getProfileId(), probePolicy.getPin());
            }
            else
            {
                OmLogger.info("OM.AuthorizationManager", "profile switch not required - authorization complete");
                resetAuthorizationState();
            }
        }
        
    }
    
    /**
     * Authorization request failed, tear down connection if necessary.
     * @param probePolicy
     */
    private void handleAuthorizationRejected(ProbePolicy probePolicy)
    {
        OmLogger.info("OM.AuthorizationManager", "authorization rejected with action ",
                probePolicy.getAction());
        // The Rejected state is recorded even when no disconnect follows, that is, when the
        // connection manager's network check is false.
        setAuthorizationState(AuthorizationState.Rejected);
        ConnectionManager connectionManager = ConnectionManager.getInstance(context);
        
        if (connectionManager.isConnectedToiPassNetwork())
        {
            if (deactivationHandler != null)
            {
                // The handler is told before the disconnect is requested.
                deactivationHandler.handleDeactivated();
            }
            disconnectFromNetwork(); 
        }
    }
    
    /**
     * Checks to see if the prerequisites for authorization are met. These are:
     * 1. client is activated.
     * 2. credentials are set.
     * @return true or false
     */
    private boolean arePrerequisitesMet()
    {
        boolean result = false;
        // State 0 is treated as not activated; with any other value the check moves on to the
        // stored credentials.
        if (ApplicationPrefs.getInstance(context).getAppActivatedState() == 0)
        {
            OmLogger.error("OM.AuthorizationManager", "application not activated");
        }
        else if (!CredentialUtils.areCredentialsSet(context))
        {
            OmLogger.error("OM.AuthorizationManager", "account information missing");
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Returns the formatted NAI 
     * @return NAI
     */
    private String getNai()
    {
        return CredentialUtils.getFormattedNai(context);
    }
     
    /**
     * resets operation state and provisioning result. Authorization manager will be ready to start
     * another authorization process.
     */
    private void resetAuthorizationState()
    {
        // Unregistering here ends any pending profile switch tracking. authorizationState is left
        // as is, so callers still see the last result.
        unregisterProvisionListener();
        provisionResult = ProvisionManager.ProvisionResult.NONE;
        operationState = ProvisionManager.ProvisionState.NONE;
    }
    
    /**
     * disconnects from the network. this happens when client is deactivated and
     * has failed to authorize.
     */
    private void disconnectFromNetwork()
    {
        ConnectionManager con = ConnectionManager.getInstance(context);
        NetworkService networkService = NetworkService.getInstance(context);
        
        WifiNetwork currentNetwork = networkService.getActiveNetwork();
        // The disconnect is requested only when an active network exists, and Rejected is passed
        // to it as the state.
        if (currentNetwork != null)
        {
            OmLogger.info("OM.AuthorizationManager", "disconnecting from network " + currentNetwork.ssid);
            con.disconnect(ConnectionManager.SwitchMode.NONE, true, AuthorizationState.Rejected);
        }
        else
        {
            OmLogger.error("OM.AuthorizationManager", "network is null, will not call disconnect");
        }        
    }

    /**
     * Lazy creation without synchronization; the Context argument matters only on the call that
     * creates the instance.
     */
    public static AuthorizationManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new AuthorizationManager(context);
        }

        return instance;
    }
    
    public static AuthorizationManager getInstance(Context context, NotificationHandler listener)
    {
        if (instance == null)
        {
            instance = new AuthorizationManager(context);
        }
        
        AuthorizationManager.deactivationHandler = listener;
        return instance;
    }
    
    /**
     * Do authorization for the currently active profile.
     */
    protected void doAuthorization()
    {
        // Runs the full request path: prerequisites, then NAI and profile id, then URL, then an
        // asynchronous GET-style send. The reply is handled later in
        // AuthorizationHttpListener.httpInterfaceCallback.
        if (!arePrerequisitesMet())
        {
            OmLogger.error("OM.AuthorizationManager", 
                    "prerequisites not met. Will check user authorization on next connection.");
            return;
        }
        
        String nai = getNai();
        String profileId = ConfigManager.getInstance(context).getProfileID();
        // Without a profile id there is nothing to authorize, so the request is skipped until the
        // next qualifying connection.
        if (profileId == null)
        {
            OmLogger.error("OM.AuthorizationManager", "profile id is null");
            return;
        }
  
        String url = null;
        try 
        {
            url = getAuthorizationUrl(profileId, nai);
        } 
        catch (UnsupportedEncodingException e)
        {
            OmLogger.error("OM.AuthorizationManager", "error formatting URL parameters");
            e.printStackTrace();
            return;
        }
        // A new listener, with its own HTTP client, is created for each authorization request.
        AuthorizationHttpListener authorizationHttpListener = new AuthorizationHttpListener(AppConstants.appName);
        // The URL carries the user name, and both URL and response logging are switched off for
        // this request.
        authorizationHttpListener.getHttpClient().setLogResponseData(false);
        authorizationHttpListener.getHttpClient().setLogUrl(false);
        authorizationHttpListener.sendHttpRequest(url, 0, null);
    }

    /**
     * Returns the results of the authorization manager operation.
     * @return authorization state
     */
    public AuthorizationState getAuthorizationResult()
    {
        return authorizationState;
    }
     
    /**
     * Both profile id and NAI are URL-encoded as UTF-8, while the target class string is inserted
     * as is. For example, profile id "12 34" and NAI "user@dom" give
     * "?profileid=12+34&username=user%40dom&targetplatform=Android&targetclass=" followed by the
     * target_class resource. That suffix is appended directly to the configured authorization URL.
     */
    protected String getAuthorizationUrl(String profileId, String nai)  throws UnsupportedEncodingException
    {
        String params = "?profileid=%s&username=%s&targetplatform=Android&targetclass=%s";
        String urlparams = String.format(params,
                URLEncoder.encode(profileId, "UTF-8"),
                URLEncoder.encode(nai, "UTF-8"),
                context.getString(R.string.target_class)
                );
            
        return ConfigManager.getInstance(context).getAuthorizationUrl() + urlparams;
    }
    
    /**
     * Connection state has changed.
     * if ONLINE and if the network is WiFi, do authorization check.
     * if DISCONNECTED from WiFi, reset the authorization state.
     * @param connectivityEvent
     */
    public void onConnectionEvent(OMConnectivityEvent connectivityEvent)
    {
        // Other connection states are ignored.
        switch(connectivityEvent.getConnectionState())
        {
        case ONLINE:
            // The network type must equal "wifi" exactly, since the comparison is case-sensitive.
            if (connectivityEvent.getNetworkType().equals("wifi"))
            {
                // Connections the client did not start itself are not checked.
                if (!ConnectionManager.getInstance(context).isClientInitiatedConnection())
                {
                    OmLogger.debug("OM.AuthorizationManager", "Inherited connection - skipped user authorization check");
                }
                else
                {
                    doAuthorization();
                }
            }
            break;
        case DISCONNECTED:
            if (connectivityEvent.getNetworkType().equals("wifi"))
            {
                // Leaving Wi-Fi drops provisioning tracking and unregisters from provision events,
                // so a later connection starts a fresh round.
                resetAuthorizationState();
            }
            break;
        default:
            break;
        }
    }
    
    
    /**
     * Inner class, so each event is forwarded to this singleton's onConnectionEvent. Null events
     * are dropped.
     */
    private class ConnectionEventListener extends EventSubscriber<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent connectivityEvent)
        {
            if (connectivityEvent != null)
            {
                onConnectionEvent(connectivityEvent);
            }
        }
    }
    
    /**
     * Callback method from the provision registry.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent provisionEvent)
    {
        // Every event's state and result are stored, including intermediate ones such as
        // DOWNLOADED_RESOURCES.
        operationState = provisionEvent.getOperationState();
        provisionResult = provisionEvent.getResult();

        if (operationState == ProvisionState.PROVISION_COMPLETED)
        {
            switch (provisionResult)
            {
                case SUCCESS:
                    OmLogger.info("OM.AuthorizationManager", "profile replaced successfully");
                    break;

                case SERVER_ERROR:
                    OmLogger.info("OM.AuthorizationManager", "server error");
                    break;
                    
                case NO_INTERNET_CONNECTION:
                    OmLogger.info("OM.AuthorizationManager", "no internet connection");
                    break;
                    
                case INVALID_PROFILEID:
                case INVALID_PROFILE_MODE:
                case INVALID_PIN:
                    OmLogger.error("OM.AuthorizationManager", "error - invalid profileid/pin");
                    break;

                default:
                    OmLogger.error("OM.AuthorizationManager", "unknown error - ", provisionResult);
                    break;
            }
            // Any completed provisioning, successful or not, ends the switch round and unregisters
            // this listener.
            resetAuthorizationState();
        }
        else if (operationState == ProvisionState.DOWNLOADED_RESOURCES)
        {
            //downloaded profile, now proceeding to replace profile.
            OmLogger.info("OM.AuthorizationManager", "downloading profile");
        } 
        // ProvisionListener's version of this callback does nothing.
        super.onProvisionCallback(provisionEvent);
    } 

     /**
     * Switch to a new profile.
     * 
     * @param profileId The new profile id.
     * @param passcode The passcode
     */
    protected void switchProfile(String profileId, String passcode)
    {
        ConfigManager configManager = ConfigManager.getInstance(context);
        // Ids are compared case-insensitively. For example, a current id "abc" and a target "ABC"
        // count as the same profile, so no provisioning happens.
        if (configManager.getProfileID().compareToIgnoreCase(profileId) == 0)
        {
            OmLogger.info("OM.AuthorizationManager",
                    "not switching profile - current profile and configured profile are same");
            resetAuthorizationState();
        }
        else
        {
            try
            {
                // Provisions the new profile with the passcode, keeping the current profile's test
                // flag and using ActivationMode.NONE.
                ProvisionStatus provisionStatus = ProvisionManager.getInstance(context).doProvision( 
                    profileId, passcode, null, configManager.isTestProfile(), null, false, ActivationMode.NONE);
                // On IN_PROGRESS the listener stays registered and waits for PROVISION_COMPLETED
                // in onProvisionCallback. BUSY and NOT_POSSIBLE end the round at once, and any
                // other status is only logged.
                if (provisionStatus == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS)
                {
                    OmLogger.info("OM.AuthorizationManager", "provisioning in progress");
                }
                else if (provisionStatus == ProvisionStatus.STATUS_BUSY)
                {
                    OmLogger.info("OM.AuthorizationManager", "a provisioning is already in progress");
                    resetAuthorizationState();
                }
                else if (provisionStatus == ProvisionStatus.STATUS_NOT_POSSIBLE)
                {
                    OmLogger.error("OM.AuthorizationManager", "provisioning failed - " + provisionStatus);
                    resetAuthorizationState();
                }
                else
                {
                    OmLogger.info("OM.AuthorizationManager", "provisioning status - " + provisionStatus);
                }
            }
            catch (Exception ex)
            {
                OmLogger.error("OM.AuthorizationManager", 
                    "error downloading profile, will try on next connection");
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Owns one OMHttpClient that was created with this listener as its callback. The status code
     * and body are therefore read from that client, not from the request argument.
     */
    private class AuthorizationHttpListener implements HttpCallback  
    {
        
        OMHttpClient httpClient = null;
        
        public AuthorizationHttpListener(String userAgent)
        {
            httpClient = new OMHttpClient(this, userAgent);
        }
        
        public OMHttpClient getHttpClient()
        {
            return httpClient;
        }

        /**
         * Handles the response of the authorization request.
         */
        @Override
        public void httpInterfaceCallback(HttpRequest2 request)
        {
            // Locks this listener only. Since each request has its own listener, callbacks of
            // different requests are not serialized against each other.
            synchronized (this)
            {
                int code = httpClient.getStatusCode();

                switch(code)
                {
                // Only a 200 reply is parsed; a success or rejection depends on the XML body, not
                // on the status.
                case HttpURLConnection.HTTP_OK:
                    OmLogger.info("OM.AuthorizationManager", "processing authorization resposne stream");
                    parseAuthorizationResponse(httpClient.getResponseData());
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    OmLogger.info("OM.AuthorizationManager", "not authorized");
                    resetAuthorizationState();
                    break;
                // A 403 leaves both authorizationState and provisioning tracking untouched.
                case HttpURLConnection.HTTP_FORBIDDEN:
                    // forbidden responses are ignored
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    OmLogger.info("OM.AuthorizationManager", "not found");
                    resetAuthorizationState();
                    break;
                // Any other code, including redirects and server errors, resets and waits for the
                // next connection.
                default:
                    OmLogger.error("OM.AuthorizationManager", "http error code " + code);
                    resetAuthorizationState();
                    break;
                }
            }
        }

        public void sendHttpRequest(String url, int method, String message )
        {
            httpClient.sendHttpRequest(url, method, message);
        }
    }
}
