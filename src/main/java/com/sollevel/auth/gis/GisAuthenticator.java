package com.sollevel.auth.gis;

import android.content.Context;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.gis.lookup.AuthenticateState;
import com.sollevel.auth.gis.lookup.GisFinalState;
import com.sollevel.auth.gis.lookup.GisInitialState;
import com.sollevel.auth.gis.lookup.GisLoggedInState;
import com.sollevel.auth.gis.lookup.LogoffState;
import com.sollevel.auth.gis.lookup.LookupState;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.ExitEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.model.AuthenticateRequest;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ConfigManager;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.sqm.LookupTask;
import com.sollevel.statemachine.GisExitState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;

/**
 * Lookup leads to authenticate, then logged in, then logoff. Each outcome is broadcast through
 * EventCenter as a GisAuthNotification.
 */
public class GisAuthenticator extends StateMachine implements AuthenticatorApi	{

	protected LookupState lookupState;
	protected AuthenticateState authenticateState;
	protected LogoffState logoffState;
	protected GisInitialState gisInitialState;
	protected GisLoggedInState loggedInState;
	protected GisFinalState gisFinalState;
	protected GisExitState exitState;
	protected LookupTask lookupRequest = null;
	private GroupAccumulator connectionFlowAccumulator;

	/**
	 * The GISAuthenticator is a state machine that orchestrates lookup and authentication
	 * @param context
	 */
	public GisAuthenticator(Context context) {
		super(context, "GISAuthenticator", "GISAuthenticator");
	}

	protected GisAuthenticator(Context context, String ownerName, String statemachineName) {
		super(context, ownerName, statemachineName);
	}

	/** Handles the LookupEvt; there is nothing to do here.
	 */
	private boolean quitLooper() {
		return true;
	}

	/**
	 * This method is used to handle the AuthFailureEvt. It notifies the connection manager
	 * of the failure
	 */
	private boolean handleAuthFailure(AuthFailureEvt event)	{
		// Only the failure path attaches credentials. They are the values from the last
		// setUserCreds call, or null if it never ran.
		GisAuthNotification notification = new GisAuthNotification(event.getErrorCode());
		notification.setPerformPostAuthAmIOn(event.isPerformPostAuthAmIOn());
		notification.setCreds(userName, password);
		notifyConnectionManager(notification);
		return true;
	}
	
	/**
	 * This method is used to handle the AuthSuccessEvt. It sets the logoff URL
	 * and notifies the connection manager.
	 */
	private boolean handleAuthSuccess(AuthSuccessEvt event)
	{
		// Stored for getLogOffURL(); logoff() takes its URL as a parameter and does not read this
		// field.
		logoffUrl = event.getLogoffURL();
		GisAuthNotification notification = new GisAuthNotification(event.getResponseCode());
		// Success notifications never carry credentials.
		notification.setRedirectionUrl(event.getRedirectionURL());
		notifyConnectionManager(notification);
		return true;
	}

	/**
	 * This method is used to handle the AuthenticateEvt. It sets the login URL and passes the
	 * user credentials to the request
	 * @param evt the AuthenticatEvent that is being handled
	 * @return feedback on whether the evt was handled successfully
	 */
	private boolean handleAuthenticate(AuthenticateEvt evt)
	{
		boolean bRet = false;
		if(evt.getPayload() instanceof AuthenticateRequest) {
			AuthenticateRequest request = (AuthenticateRequest)evt.getPayload();
			// A null login URL becomes "" so trim() cannot throw. The URL is recorded under
			// AuthLoginURLTrace before the request is filled in.
			loginUrl = StringUtil2.null2Empty(request.getLoginURL()).trim();
			GroupAccumulator groupAccLoginURL = new GroupAccumulator("AuthLoginURLTrace");
			LeafAccumulator loginURL = new LeafAccumulator("URL", loginUrl);
			groupAccLoginURL.addLeafAccumulator(loginURL);
			accumulator.addAccumulator(groupAccLoginURL);
			// The credentials, secure-login flag and retry flag are whatever the setters held when
			// this event was handled.
			request.setUserCreds(userName, password, secureLoginRequested);
			request.setAuthRetry(authRetry);
			bRet = true;
		} else {
			// Returning false leaves the request without credentials or the retry flag.
			ConnectionLog.e("GISAuthenticator", "invalid payload object received");
		}
		return bRet;
	}

	/**
	 * This method is used to handle the LogoffEvt.
	 * @param event the logoff event that is being handled
	 * @return feedback if the event was handled successfully
	 */
	private boolean handleLogoff(LogoffEvt event) {	return true; }
	
	/**
	 *  This method is used to handle a failed lookup request. It notifies the connection manager.
	 */
	private boolean handleLookupFailed(LookupFailedEvt event) {
		notifyConnectionManager(new GisAuthNotification(event.getErrorCode()));
		return true;
	}

	/**
	 *  This method is post logoff handler to notify the connection manager.
	 */
	private boolean createHandler() {
		
		ConnectionLog.logDiagInfoEx("GISAuthenticator", "LogOff Success");
		ConnectionLog.logDiagInfoEx("GISAuthenticator", "***************************** LOGOFF END *****************************\n");
		
		// Sent with the fixed response code 150 after the logoff-success log lines, with no
		// credentials or URL attached.
		notifyConnectionManager(new GisAuthNotification(150));
		return true;
	}
	/**
	 * This method is the implementation of the StateMachine.createStates() abstract method. It initializes
	 *  the individual states. This MUST be called before the transitions are set.
	 */
	@Override
	protected void createStates() {
		gisInitialState = new GisInitialState(this);
		lookupState = new LookupState(this);
		authenticateState = new AuthenticateState(this);
		loggedInState = new GisLoggedInState(this);
		logoffState = new LogoffState(this);
		gisFinalState = new GisFinalState(this);
		exitState = new GisExitState(this);
	}

	/**
	 * This method is used to retrieve the state machine's final (i.e. exit) state.
	 * @return State exit
	 */
	@Override
	public com.sollevel.statemachine.State getFinalState() {
		return gisFinalState;
	}

	/**
	 * This method is used to retrieve the state machine's initial state.
	 * @return State initial
	 */
	@Override
	public com.sollevel.statemachine.State getInitialState() {
		return gisInitialState;
	}

	/**
	 * getLogOffURL - State implmenetation of a AuthenticarApi method
	 */
	@Override
	public String getLogOffURL() {
		return logoffUrl;
	}

	/**
	 * This method is used to retrieve the Login Info GroupAccumulator
	 * @return loginInfoAccumulator
	 */
	public GroupAccumulator getLoginInfoAccumulator() {	return connectionFlowAccumulator; }

	/**
	 * This method is used to retrieve the owner name of the state machine
	 * @return the ower name
	 */
	@Override
	public String getOwnerName() {
		return "GISAuthenticator";
	}
	/**
	 * This method is used to retrieve the TLS protocols that were set.
	 * @return the TLS protocols
	 */
	public String[] getTLSProtocols() {
		return tlsProtocols;
	}
	
	/**
	 * initialize - start the gis authenticator infrastructure
	 */
	@Override
	public void initialize() {
		super.start();
	}
	
	/**
	 * This method is used to initialize the transition table.
	 */
	@Override
	protected void initializeTransitionTable() {
		// Each entry names the only source state this table gives for that event. For example,
		// AuthenticateEvt appears only from lookupState.
		addTransition(LookupEvt.class, gisInitialState, lookupState);
		addTransition(LookupFailedEvt.class, lookupState, gisInitialState);
		addTransition(AuthenticateEvt.class, lookupState, authenticateState);
		
		// In case an Auth-Success message is received from the GIS server
		// in response to a LookupEvt, there is no opportunity to login.
		addTransition(AuthSuccessEvt.class, lookupState, loggedInState);
		
		addTransition(AuthSuccessEvt.class, authenticateState, loggedInState);
		addTransition(AuthFailureEvt.class, authenticateState, gisInitialState);
		addTransition(LogoffEvt.class, loggedInState, logoffState);
		addTransition(LogoffDoneEvt.class, logoffState, gisInitialState);
		// exitState has its own entries: ExitEvt leads to gisFinalState, and LogoffEvt still allows
		// a logoff from it.
		addTransition(ExitEvt.class, exitState, gisFinalState);
		addTransition(LogoffEvt.class, exitState, logoffState);
		
		//  timeout for authenticate state
		this.setStateTimeout(authenticateState, 50);
	}

	public boolean isAllowedInSecureLogin()  {
		return allowedInSecureLogin;
	}
	
	/**
	 * login - posts a LookupEvt built from the given result, or from the first AmIOn entry
	 * of the configuration
	 */
	@Override
	public void login(AuthResult lookupResult) {
		LookupEvt lookupEvt;
		ConnectionLog.logDiagInfoEx("GISAuthenticator", "******** LOGIN ********");

		// A GisAuthRequest supplies the response and config response from the detection result.
		// Anything else, including null, falls back to the configured AmIOn list.
		if (lookupResult != null && lookupResult instanceof GisAuthRequest) {
			GisAuthRequest gisAuthRequest = (GisAuthRequest)lookupResult;
			lookupEvt = new LookupEvt(gisAuthRequest.getResponse(),
									  gisAuthRequest.getConfigResponse(),
									  this.tlsProtocols, allowedInSecureLogin);
		}
		else {
			ConfigManager configManager = ConfigManager.getInstance(context);
			ArrayList<AmIOnEntry> amIOnList = configManager.getAmIOnList();
			// Only the first entry is used; get(0) throws IndexOutOfBoundsException if the list is
			// empty.
			AmIOnEntry amIOnEntry = amIOnList.get(0);
			lookupEvt = new LookupEvt(amIOnEntry.getUrl(), amIOnEntry.getResponse(), this.tlsProtocols, allowedInSecureLogin);
		}

		// The accumulator is attached before posting, so the event carries it when it is handled.
		lookupEvt.setAccumulator(accumulator);
		super.postEvent(lookupEvt);
	}
	
	/**
	 * logoff - posts a LogoffEvt for the given logoff URL
	 */
	@Override
	public void logoff(String logoffURL) {
		ConnectionLog.logDiagInfoEx("GISAuthenticator", "******** LOGOUT ********");
		// A null or empty URL changes only the log line; the LogoffEvt is still posted with that
		// URL.
		if (logoffURL != null && logoffURL.length() > 0)
			ConnectionLog.logDiagInfoEx("GISAuthenticator", "logOut LogOut URL: " + logoffURL);
		else
			ConnectionLog.logDiagInfoEx("GISAuthenticator", "WARNING: logoff URL not available");

		LogoffEvt logoffEvt = new LogoffEvt(logoffURL, this.tlsProtocols);
		logoffEvt.setAccumulator(accumulator);
		super.postEvent(logoffEvt);
	}

	public void notifyConnectionManager(AuthNotification notification)
	{
		OMAuthenticatorEvent omAuthEvt = new OMAuthenticatorEvent(notification);
		EventCenter.getInstance().broadcast(omAuthEvt);
	}

	/**
	 * onEvent - an internal method called to handle an incoming event. This implementation is called by
	 * the StateMachine class
	 *
	 * @param event - the event that has arrived
	 */
	@Override
	protected boolean onEvent(StateMachineEvent event) {
		// getClass().equals matches exact classes only, so a subclass of any of these events
		// matches no branch and returns false.
		Class<? extends StateMachineEvent> eventClass = event.getClass();
		boolean bRet = false;

		// Handler Implementations - Add Event specific handlers here
		
		if (eventClass.equals(LookupEvt.class)) {
			// LookupEvt needs no work here; returning true only reports it as handled.
			bRet = quitLooper();
			
		} else if (eventClass.equals(LookupFailedEvt.class)) {
			bRet = handleLookupFailed((LookupFailedEvt)event);
			
		} else if (eventClass.equals(AuthenticateEvt.class)) {
			bRet = handleAuthenticate((AuthenticateEvt)event);
			
		} else if (eventClass.equals(AuthSuccessEvt.class)) {
			bRet = handleAuthSuccess((AuthSuccessEvt)event);
			
		} else if (eventClass.equals(AuthFailureEvt.class)) {
			bRet = handleAuthFailure((AuthFailureEvt)event);
			
		} else if (eventClass.equals(LogoffEvt.class)) {
			bRet = handleLogoff((LogoffEvt)event);
			
		} else if (eventClass.equals(LogoffDoneEvt.class)) {
			bRet = createHandler();
		}

		//  Add new event handlers above this line

		return bRet;
	}

	@Override
	public void setAccumulator(GroupAccumulator accumulator) {
		this.accumulator = accumulator;
	}
	
	@Override
	public void setAllowedInSecureLogin(boolean allow) {
		this.allowedInSecureLogin = allow;
	}
	/**
	* This method is used to enable / disable authentication retry in case of network error.
	* @param authRetry
	*/
	@Override
	public void setAuthRetryEnabled(boolean authRetry) {
		this.authRetry = authRetry;
	}

	/**
	 * This method is used to set the auth timeout dynamically 
	 * @param authTimeout
	 */
	@Override
	public void setAuthTimeout(int authTimeout) {
		
		// Values of 50 or less are ignored, keeping the current timeout. For example, 30 leaves
		// the default at 50, while 90 sets 90.
		if(authTimeout > 50)
			this.setStateTimeout(authenticateState, authTimeout);
	}
	
	/**
	 * This method is used to set the Login Info GroupAccumulator
	 * @param connectionFlowAccumulator
	 */
	@Override
	public void setConnectionFlowAccumulator(GroupAccumulator connectionFlowAccumulator) { this.connectionFlowAccumulator = connectionFlowAccumulator; }

	/**
	 * This method sets the sessionId.
	 * @param sessionId
	 */
	@Override
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * This method is used to set the TLS protocols.
	 * @param TLS_n
	 */
	@Override
	public void setTLSProtocols(String[] TLS_n) {
		// The array reference is stored as given and passed to every later LookupEvt and
		// LogoffEvt.
		this.tlsProtocols = TLS_n;
	}

	/**
	 * setUserCreds - State implmenetation of a AuthenticarApi method
	 * @param userName
	 * @param password
	 */
	@Override
	public void setUserCreds(String userName, String password, boolean secureLoginRequested) {
		// handleAuthenticate and handleAuthFailure read these later. Calling this after an
		// AuthenticateEvt was handled does not change that request.
		this.userName = userName;
		this.password = password;
		this.secureLoginRequested = secureLoginRequested;
	}

	/**
	 * uninitialize - cleanup the authenticator
	 */
	@Override
	public void uninitialize() {
		super.shutdown();
	}
	
	protected GroupAccumulator accumulator;
	protected String logoffUrl;
	protected String loginUrl;
	protected String password;
	protected String sessionId;
	protected String userName;
	private boolean allowedInSecureLogin;
	private boolean authRetry;
	protected boolean secureLoginRequested;
	private String[] tlsProtocols;
}
