/*
 * Runs an FHIS login as a state machine. login checks the request and records the lookup URL in a
 * fresh accumulator group, then posts a LookupEvt that moves the machine from idle (or done) into
 * lookup. From lookup the machine moves to authentication or straight to the connectivity test,
 * and every path ends in doneState. onEvent turns each of the three ending events into an
 * FHISAuthNotification broadcast through EventCenter. initialize starts the machine and
 * uninitialize shuts it down; most credential and TLS settings are accepted and ignored.
 */
package com.sollevel.auth.fhis;

import android.content.Context;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.fhis.db.NetworkId;
import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.LookupEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.auth.fhis.states.AuthenticateState;
import com.sollevel.auth.fhis.states.DoneState;
import com.sollevel.auth.fhis.states.ExitState;
import com.sollevel.auth.fhis.states.IdleState;
import com.sollevel.auth.fhis.states.LookupState;
import com.sollevel.auth.fhis.states.TestAmIOnState;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * The FHIS (footprint) login: looks up the network's portal page from the AmIOn URL, matches it against the
 * footprints stored for the SSID in fhis.sqlite, runs the matched action (an http request here, a script in
 * FHISWebViewActivity) and ends with a connectivity test. The outcome goes to the connection manager as an
 * FHISAuthNotification.
 */
public class FhisContext extends StateMachine implements AuthController
{
    private static final String TAG = "FHISContext";

    /**
     * The states are created in createStates, and the transition table refers to these fields.
     */
    private IdleState idleState;
    private LookupState lookupState;
    private AuthenticateState authenticateState;
    private TestAmIOnState testAmIOnState;
    private DoneState doneState;
    private ExitState exitState;

    /**
     * mainAccumulator is the outer group; it comes from setAccumulator or is created on the first
     * login. fhisAccumulator is replaced on every login and added under mainAccumulator.
     */
    private GroupAccumulator mainAccumulator;
    private GroupAccumulator fhisAccumulator;
    private ArrayList<AmIOnEntry> amIOnList;
    /**
     * Set on each login from the first AmIOn entry.
     */
    private String lookUpUrl;

    public FhisContext(Context context)
    {
        // TAG is passed as both names the StateMachine constructor takes.
        super(context, TAG, TAG);
    }

    @Override
    protected void createStates()
    {
        idleState = new IdleState(this);
        lookupState = new LookupState(context, this);
        authenticateState = new AuthenticateState(this);
        testAmIOnState = new TestAmIOnState(this);
        doneState = new DoneState(this);
        exitState = new ExitState(this);
    }

    @Override
    protected void initializeTransitionTable()
    {
        // A LookupEvt starts a login from idle. The second entry also starts one from doneState,
        // so the machine can run another login after a finished one.
        addTransition(LookupEvt.class, idleState, lookupState);
        addTransition(LookupEvt.class, doneState, lookupState);
        addTransition(LookupFailedEvt.class, lookupState, doneState);
        addTransition(AuthenticateEvt.class, lookupState, authenticateState);
        // The connectivity test is reached either straight from the lookup or after the http
        // action.
        addTransition(TestAmIOnReqEvt.class, lookupState, testAmIOnState);
        addTransition(TestAmIOnReqEvt.class, authenticateState, testAmIOnState);
        addTransition(AuthenticationFailedEvt.class, authenticateState, doneState);
        // Both failure events and the test result lead to doneState, where a new LookupEvt can
        // start over.
        addTransition(TestAmIOnResultEvt.class, testAmIOnState, doneState);
        // the web view may take the user through several pages
        setStateTimeout(lookupState, 120);
    }

    @Override
    public com.sollevel.statemachine.State getInitialState()
    {
        return idleState;
    }

    @Override
    public com.sollevel.statemachine.State getFinalState()
    {
        return exitState;
    }

    @Override
    public String getOwnerName()
    {
        return TAG;
    }

    @Override
    protected boolean onEvent(StateMachineEvent event)
    {
        // Only these three event types produce a notification to the connection manager. The
        // method returns true for every event.
        if (event instanceof LookupFailedEvt)
            notifyConnectionManager(((LookupFailedEvt) event).getErrorCode());
        else if (event instanceof AuthenticationFailedEvt)
            notifyConnectionManager(((AuthenticationFailedEvt) event).getErrorCode());
        else if (event instanceof TestAmIOnResultEvt)
            notifyConnectionManager(((TestAmIOnResultEvt) event).getErrorCode());
        return true;
    }

    private void notifyConnectionManager(int code)
    {
        ConnectionLog.i(TAG, new Object[] {"FHIS result: ", code});
        // The code goes out wrapped in an FHISAuthNotification inside an OMAuthenticatorEvent.
        EventCenter.getInstance().broadcast(new OMAuthenticatorEvent(new FHISAuthNotification(code)));
    }

    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        return amIOnList;
    }

    public GroupAccumulator getFhisAccumulator()
    {
        return fhisAccumulator;
    }

    /** the URL the lookup starts from: the first AmIOn URL */
    public String getLookUpUrl()
    {
        return lookUpUrl;
    }

    public GroupAccumulator getMainAccumulator()
    {
        return mainAccumulator;
    }

    /**
     * Needs an FHISLoginRequest (network and AmIOn entries); anything else ends at once with 17001.
     */
    @Override
    public void login(AuthResult authResult)
    {
        // A null request fails the instanceof test, so it also ends with 17001. In each of these
        // cases no event is posted and the machine stays in its current state.
        if (!(authResult instanceof FHISLoginRequest) || authResult.getAmIOnList() == null
                || authResult.getAmIOnList().isEmpty())
        {
            ConnectionLog.e(TAG, "FHIS login needs a network and an AmIOn URL");
            notifyConnectionManager(17001);
            return;
        }
        FHISLoginRequest request = (FHISLoginRequest) authResult;
        amIOnList = request.getAmIOnList();
        // Only the first entry's URL starts the lookup. The whole list stays available to the
        // states through getAmIOnList.
        lookUpUrl = amIOnList.get(0).getUrl();
        // mainAccumulator is kept across logins while fhisAccumulator is new each time, so two
        // logins leave two FHISLogin groups under one FHIS group.
        if (mainAccumulator == null)
            mainAccumulator = new GroupAccumulator("FHIS");
        fhisAccumulator = new GroupAccumulator("FHISLogin");
        fhisAccumulator.addLeafAccumulator(new LeafAccumulator("lookupURL", lookUpUrl));
        mainAccumulator.addAccumulator(fhisAccumulator);
        NetworkId id = request.getNetworkId();
        // A missing network id sends the lookup with null BSSID and SSID.
        LookupEvt evt = new LookupEvt(id != null ? id.getBssid() : null, id != null ? id.getSsid() : null);
        // Attaching the group lets the lookup record its steps in this login's group.
        evt.setAccumulator(fhisAccumulator);
        // The result arrives later through onEvent, not from this call.
        postEvent(evt);
    }

    /** FHIS hotspots have no logoff; the session ends when the network is left. */
    @Override
    public void logoff(String reason)
    {
        // Only logs; no state changes and nothing is sent.
        ConnectionLog.i(TAG, new Object[] {"no FHIS logoff: ", reason});
    }

    @Override
    public void setAccumulator(GroupAccumulator accumulator)
    {
        // Replaces the outer group; the next login adds its FHISLogin group to this one.
        this.mainAccumulator = accumulator;
    }

    @Override
    public void setConnectionFlowAccumulator(GroupAccumulator accumulator)
    {
        // FHIS records its steps in the authentication accumulator only
    }

    @Override
    public void initialize()
    {
        // Starts the state machine that login posts its events to.
        super.start();
    }

    @Override
    public void uninitialize()
    {
        super.shutdown();
    }

    @Override
    public void setSessionId(String sessionId)
    {
        // The session id is only logged, not stored.
        ConnectionLog.i(TAG, new Object[] {"session: ", sessionId});
    }

    @Override
    public void setUserCreds(String logonData, String getUrl, boolean rememberMe)
    {
        // FHIS portals take no credentials
    }

    @Override
    public void setAllowedInSecureLogin(boolean allow)
    {
        // the portal's own scheme is used
    }

    @Override
    public void setAuthRetryEnabled(boolean authRetryEnabled)
    {
        // the connectivity test retries by itself
    }

    @Override
    public void setAuthTimeout(int timeoutSeconds)
    {
        // Only the lookup state gets this timeout, and it replaces the 120 set in
        // initializeTransitionTable. A zero or negative value keeps the previous timeout.
        if (timeoutSeconds > 0)
            setStateTimeout(lookupState, timeoutSeconds);
    }

    @Override
    public void setTLSProtocols(String[] tlsVersionNames)
    {
        // the platform's protocols are used
    }
}
