/*
 * Handles a failed login. It records the failure, informs listeners, and decides from the error
 * code and the connection source whether to mark the result final and whether to post a
 * DisconnectRequestEvent. onEnter passes an InflightLoginResult payload to handleLoginFailed,
 * which does the shared bookkeeping and then routes to blacklistNetwork, handleConnectionFailure,
 * handleUserFailure or handleFinalFailure. When an automatic connection fails with 17100, the
 * disconnect is delayed for two minutes on a Timer. A user-notified event from the EventCenter
 * cancels that timer, and so does leaving the state. The lock guards only the loginTimer field;
 * notificationListener is read and written without it.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.ConnectionManager.SwitchMode;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.result.InflightLoginResult;
import com.sollevel.conn.status.LoginStatus;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.UserPreferences;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMUserNotifiedEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineData;
import com.sollevel.subscriber.EventSubscriber;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * State is called when logins fail. It notifies that login failed and it can also post DisconnectRequestEvent
 * if auto login failed but no user interaction
 * 
 */
public class LoginFailedState extends BaseConnectionState2
{
    /**
     * Every read and write of loginTimer happens inside a synchronized block on this object.
     */
    private final Object lock = new Object();
    /**
     * Non-null only while a delayed disconnect is pending. logNetworkProperties cancels the timer
     * and sets this back to null.
     */
    private Timer loginTimer;
    /**
     * Holds the current OMUserNotifiedEvent subscription. It is replaced on each
     * subscribeUserNotified call and cleared on timeout or on exit.
     */
    private UserNotifiedListener notificationListener;
	
    public LoginFailedState(ConnectionManager cm)
    {
        super("LoginFailedState", cm);
    }
    
    /**
     * Ends the wait after an automatic 17100 failure once the user has been told. It unsubscribes
     * itself and cancels the pending timer, so the timeout never posts its disconnect. The field
     * still holds the reference; unsubscribeUserNotified later unsubscribes it again and sets it
     * to null.
     */
    private class UserNotifiedListener extends EventSubscriber<OMUserNotifiedEvent>
    {
        @Override
        public void onEvent(final OMUserNotifiedEvent ev)
        {
            /**
             *  User has been notified that his/her login has failed
             * Stop the login timer, and unsubscribe the user notified event listener
             */
        	EventCenter.getInstance().unsubscribe(notificationListener);
            ConnectionLog.i("LoginFailedState", "Received user interaction event. Cancelling timer");
            logNetworkProperties();
        }
    }
    
	private void handleLoginFailed(InflightLoginResult payload)
	{
        WifiNetwork network = (WifiNetwork)payload.getNetwork();
        int err = payload.getLoginResult();
        ConnectionSource connectionMode = payload.getConnectionMode();
        try
		{
			// The steps run in a fixed order: false-positive check, connection manager told of the
			// failure, CONNECTION_FAILED broadcast, history saved, network demoted, status reset,
			// and only then the per-code handling. An exception at any step is logged, and every
			// step after it is skipped.
			super.evaluatePossibleFalsePositive(network);
	        
			//notify connection manager of login failure
	        connectionManager.evaluate(false);
			
	        // Only 17100 and 17505 set invalidCreds, which goes into LoginStatus.
	        boolean invalidCreds = (err == 17100 || err == 17505);
	        List<Integer> failoverErrorList = payload.getFailoverErrorList();
	        boolean IsCredFromApi = payload.IsCredFromApi();
	        
	        //check to see if there is auto assigned  creds
	        boolean loginFailedWithAutoAssignedCreds = false;
	        UserPreferences userPrefs = UserPreferences.getInstance(appContext);
            // The failure counts as auto-assigned only when the preference says so and the
            // credentials did not come from the API.
            if(userPrefs.isAutoAssignedCredentials() && !IsCredFromApi )
                loginFailedWithAutoAssignedCreds = true;
            
            LoginStatus ls = new LoginStatus(invalidCreds, loginFailedWithAutoAssignedCreds,failoverErrorList);
	        
	        broadcastConnectionResultEvent(ConnectionStatus.CONNECTION_FAILED, network, err);
	        saveLoginHistory(network.getThemisLocation(), connectionManager.getLocation(),
	                        network.getAccessType(), err, network.getSSID());
	        
	        recordConnectionEvent(network, SwitchMode.DEMOTE);
	        
	        // Reset the connection status
	        super.setConnectionStatus(0, err);
	        
	    	// Example: err 17103 on a GIS or DS network blacklists it, while the same code on any
	    	// other access type goes to handleFinalFailure. 17100 goes to handleUserFailure, 17505
	    	// goes to handleConnectionFailure, and every code not listed goes to
	    	// handleFinalFailure.
	    	switch (err) 
	        {
		        case 17100:
		        {
		        	handleUserFailure(network, err, connectionMode, loginFailedWithAutoAssignedCreds, ls);
		        	break;
		        }
		        case 17103:
		        case 17105:
		        case 17300:
		        case 18100:
		        case 27515:
		        {
		        	if(network.getAccessType() == AuthMethod.GIS || network.getAccessType() == AuthMethod.DS)
		        	{
		        		blacklistNetwork(network,err,connectionMode,ls);
		        	}
		        	else 
		        		handleFinalFailure(network, err, connectionMode, loginFailedWithAutoAssignedCreds, ls);
		        	break;
		        }
		        case 17505:
		        {
		        	handleConnectionFailure(network, err, connectionMode, loginFailedWithAutoAssignedCreds, ls);
		        	break;
		        }

		        default:
		        {
		        	handleFinalFailure(network, err, connectionMode, loginFailedWithAutoAssignedCreds, ls);
		        }
	        }
		}
		catch(Exception e)
		{
			ConnectionLog.e("LoginFailedState", e.getMessage());
		}
	}
	
	/**
	 * Loads the network's personal directory record and sets its ranking status to 100. It then
	 * marks the result final and broadcasts LOGIN_FAILED. Only an automatic connection is then
	 * asked to disconnect.
	 */
	private void blacklistNetwork(WifiNetwork nw, int reason,ConnectionSource source, LoginStatus loginStatus)
	{
		ConnectionLog.i("LoginFailedState", "Blacklisting network : ", nw.toString(), " authMethod = ", nw.getAuthMethod());
		
		nw.loadPersonalDirectoryRecord(appContext);
		nw.setThemisRankingStatus(100);
		
		ConnectionLog.i("LoginFailedState", "Successfully blacklisted network : ", nw.toString(), " authMethod = ", nw.getAuthMethod());
		
		loginStatus.setFinalState(true);
		broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED, nw,reason,loginStatus);
		
		switch(source)
		{
			case AUTO_CONN:
				postDisconnectRequest(nw,source);
				break;
			case OS_CONN:
				break;
			case USER_CONN:
				break;
		}
	}
	
	/**
	 * Only OS_CONN marks the result final here. USER_CONN keeps the connection while the inflight
	 * service still reports service status, and disconnects otherwise. AUTO_CONN and any other
	 * source always disconnect.
	 */
	private void handleConnectionFailure(WifiNetwork nw,int reason,ConnectionSource source,boolean autoAssignedCreds, LoginStatus loginStatus)
	{
		switch(source)
		{
			case AUTO_CONN:
				broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED,nw,reason,loginStatus);
				postDisconnectRequest(nw,source);
			break;
			case OS_CONN:
				loginStatus.setFinalState(true);
				broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED,nw,reason,loginStatus);
				break;
			case USER_CONN:
				broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED,nw,reason,loginStatus);
				InflightLoginResult pl = (InflightLoginResult) getPayload();
				boolean hasService = hasServiceStatus(pl.getInflightService());
				
				if(!hasService) {
					postDisconnectRequest(nw,source);
				}
				break;
			default:
				broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED,nw,reason,loginStatus);
				postDisconnectRequest(nw,source);
				break;
		}
	}
	
	private void postDisconnectRequest(WifiNetwork nw, ConnectionSource source)
	{
		DisconnectRequestEvent discEv = new DisconnectRequestEvent(source,nw);		
		discEv.setAccumulator(accumulator);
		postEvent(discEv);
	}
	
	/**
	 * Always marks the result final and broadcasts LOGIN_FAILED. Only sources other than OS_CONN
	 * and USER_CONN also get a disconnect request.
	 */
	private void handleFinalFailure(WifiNetwork nw,int reason, ConnectionSource source,boolean autoAssignedCreds, LoginStatus loginStatus)
	{
		switch(source)
		{
			case OS_CONN:
				loginStatus.setFinalState(true);
				broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED,nw,reason,loginStatus);
				break;
			case USER_CONN:
				loginStatus.setFinalState(true);
				broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED,nw,reason,loginStatus);
				break;
			default:
				loginStatus.setFinalState(true);
				broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED,nw,reason,loginStatus);
				postDisconnectRequest(nw,source);
			break;
		}
	}
	
	/**
	 * For AUTO_CONN the disconnect is not posted at once. Instead a disconnect follows after two
	 * minutes unless the user-notified event arrives first. USER_CONN and OS_CONN only report a
	 * final failure. The default path reports the failure without marking it final and disconnects
	 * immediately.
	 */
	private void handleUserFailure(WifiNetwork nw,int reason, ConnectionSource source,boolean autoAssignedCreds, LoginStatus loginStatus)
	{
		switch(source)
		{
			case AUTO_CONN:
				//subscribe to the user notified event once the connection has failed
				subscribeUserNotified();
				//start the login timer once the the connection has failed
				startLoginTimer(true);
				loginStatus.setFinalState(true);
				broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED,nw,reason,loginStatus);
			break;
			case USER_CONN:
				loginStatus.setFinalState(true);
				broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED,nw,reason,loginStatus);
				break;
			case OS_CONN:
				loginStatus.setFinalState(true);
				broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED,nw,reason,loginStatus);
				break;
			default:
				broadcastConnectionEvent(ConnectionStatus.LOGIN_FAILED,nw,reason,loginStatus);
				postDisconnectRequest(nw,source);
				break;
		}
	}
	
	private void startLoginTimer(final boolean shouldDisconnectAfterTimeout)
	{
        try
		{
        	// Any earlier timer is cancelled first, so a repeated start does not leave an older
        	// timer running.
        	logNetworkProperties();
        	//2 minutes
	        long loginFailedTimerTimeout = 120000L; 

			ConnectionLog.i("LoginFailedState",
					String.format("Starting login timer for %s ms",
							loginFailedTimerTimeout));

			synchronized (lock)
			{
				// A new Timer is created each time, because a java.util.Timer that has been
				// cancelled cannot schedule tasks again.
				loginTimer = new Timer();
				loginTimer.schedule(new TimerTask() {
					@Override
					public void run()
					{
						// This runs on the Timer's own background thread, not on the thread that
						// entered the state.
						onLoginTimeout(shouldDisconnectAfterTimeout);
					}
				}, loginFailedTimerTimeout);
			}
		} catch (Exception e) {
			ConnectionLog.e("LoginFailedState", e.getMessage());
		}
	}
	
	/**
	 * Cancels the pending login timer, purges its task queue and clears the field. It does nothing
	 * when no timer is pending, so the listener, startLoginTimer and onExit can all call it.
	 */
	private void logNetworkProperties()
	{
        try
		{
			synchronized (lock) {
				if (loginTimer != null) {
					loginTimer.cancel();
                    loginTimer.purge();
					loginTimer = null;
				}
			}
		} catch (Exception e) {
			ConnectionLog.e("LoginFailedState", e.getMessage());
		}
	}
	
	/**
	 * Any previous listener is removed first, so repeated failures do not leave two subscriptions
	 * receiving the same event.
	 */
	private void subscribeUserNotified()
	{
        try
		{
			//we need to subscribe to the notified event so we can cancel the timer
			if (notificationListener != null) {
				EventCenter.getInstance().unsubscribe(notificationListener);
			}
			
			notificationListener = new UserNotifiedListener();
			EventCenter.getInstance().subscribe(OMUserNotifiedEvent.class,notificationListener);
		} catch (Exception e) {
			ConnectionLog.e("LoginFailedState", e.getMessage());
		}
	}
	
	private void unsubscribeUserNotified()
	{
        try
		{
			if(notificationListener != null)
				EventCenter.getInstance().unsubscribe(notificationListener);
			notificationListener = null;
		} catch (Exception e) {
			ConnectionLog.e("LoginFailedState", e.getMessage());
		}
	}

	/**
	 * Runs on the timer thread after the delay. The listener is removed first so it stops
	 * receiving events. The disconnect then uses the connection mode from the current payload.
	 */
	private void onLoginTimeout(boolean shouldDisconnectAfterTimeout)
	{
        try
		{
			//unsubscribe from the notified event (as we've now timed out)
			unsubscribeUserNotified();
			
			//get the login info, post disconnect event if needed
			InflightLoginResult loginPayload = (InflightLoginResult) super.getPayload();
			WifiNetwork nw = (WifiNetwork) loginPayload.getNetwork();
			
			ConnectionLog.i(
					"LoginFailedState",
					String.format(
							"Login timer timed out.. ShouldDisconnectAfterTimeout = %s",
							shouldDisconnectAfterTimeout));

			if (shouldDisconnectAfterTimeout)
				postDisconnectRequest(nw, loginPayload.getConnectionMode());
		} catch (Exception e) {
			ConnectionLog.e("LoginFailedState", e.getMessage());
		}
		
	}

    @Override
    public void onEnter()
    {
		super.onEnter();

		ConnectionLog.d("LoginFailedState", getName(), " enter");

		StateMachineData pl = super.getPayload();

		// instanceof is false for null, so a missing payload, or one of another type, skips all
		// failure handling.
		if(pl instanceof InflightLoginResult)
			handleLoginFailed((InflightLoginResult) pl);
    }

    @Override
    public void onExit()
    {
        super.onExit();
        // Leaving the state removes the listener and cancels the timer, so a pending timeout
        // cannot post a disconnect after the machine has moved on.
        unsubscribeUserNotified();
        logNetworkProperties();
    }

}
