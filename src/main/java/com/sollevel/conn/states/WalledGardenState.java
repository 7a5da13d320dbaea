/*
 * Handles a network judged to be walled or captive, branching on the payload type. With an
 * AuthServicesResult it posts a PreAmIonEvent once Themis reports the network does not support
 * authentication, either at entry or when a status result arrives. With a ConnectivityState it
 * records accumulator data, broadcasts a Wi-Fi DISCONNECTED connectivity event and a
 * CONNECTED_WALLED status. For networks without authentication support, unless connectivity was
 * lost, it starts a periodic AmIOn check. The check runs through a Handler every 30 seconds;
 * success posts a WifiConnectedEvent, and a dozing device gets a NetworkAccessSuspendedEvent
 * instead of a test. onExit unsubscribes the listener and clears pending handler messages.
 */
package com.sollevel.conn.states;

import android.os.Handler;
import android.os.Message;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.ConnectionState;
import com.sollevel.activation.ErrorDetail;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.result.AuthServicesResult;
import com.sollevel.conn.result.ConnectionResult2;
import com.sollevel.conn.result.ConnectivityState;
import com.sollevel.conn.status.ConnectionFlags;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.DateUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class WalledGardenState extends BaseConnectionState2
{
    /**
     * Created lazily once with its callback, then reused for every check.
     */
    private AmIOnTester amIOnTester;
    /**
     * Non-null only after a periodic check is scheduled; onExit clears its queue and nulls it, and
     * the callback checks for null before sending.
     */
    private WalledGardenHandler amIOnHandler;
    /**
     * Non-null only while subscribed, so onExit unsubscribes only what was subscribed.
     */
    private ThemisStatusListener themisListener = null;

    public WalledGardenState(ConnectionManager conn)
    {
        super("WalledGardenState", conn);
    }
    
    @Override
    public void onEnter()
    {
        super.onEnter();
        
        // The payload type selects the path: AuthServicesResult comes before authentication, any
        // other payload is treated as a ConnectivityState.
        if(getPayload() instanceof AuthServicesResult)
        {        
            WifiNetwork associatedNetwork = (WifiNetwork) ((AuthServicesResult) getPayload()).getNetwork();
            
            // Known status with no authentication support goes straight to PreAmIon without
            // waiting for a result.
            if(associatedNetwork.isThemisStatusKnown() && !associatedNetwork.supportsAuthentication())
            {
                postPreAmIonEvent();
            }
            else
            {
                themisListener = new ThemisStatusListener();
                EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, themisListener);
                
                // The tester is created here but no periodic check is scheduled on this path.
                ensureAmIOnTester();
            }
        }
        else
        {
            ConnectivityState state = (ConnectivityState) getPayload();
            WifiNetwork associated = (WifiNetwork) state.getNetwork();

            boolean isInternetConnectivityLost = false;
            // With connectivity lost, only the disconnect end time is recorded; the session id,
            // end times and periodic check are skipped.
            if(state.internetConnectivityLost())
            {
                ConnectionLog.info("WalledGardenState", "entering WalledGardenState because internet connectivity is lost");
                ConnectionAccumulatorHelper.getInstance(appContext).setDisconnectEndTime();
                isInternetConnectivityLost = true;
            }
            else 
            {
                // The same leaf is added to this state's accumulator and, when present, to its
                // nested connectionFlow group.
                LeafAccumulator baseSessionId = new LeafAccumulator("baseSessionId", connectionManager
                        .getCurrentSessionId());
                super.addLeafAccumulator(baseSessionId);
                GroupAccumulator connectionFlow = super.getAccumulator().getAccumulator(
                        "connectionFlow");
                if (connectionFlow != null)
                    connectionFlow.addLeafAccumulator(baseSessionId);
    
                // For networks not identified as iPass, a status is set and the connection end
                // time is recorded both as a formatted time and in milliseconds.
                if (!associated.isIpassIdentifiedNetwork())
                {
                    setConnectionStatus(0, 19113);
                    // is not ipass network -> stop the connection timer
                    super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", DateUtil.getCurrentTime()));
                    super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System
                            .currentTimeMillis())));
                }
                
                if (!associated.supportsAuthentication())
                {
                    ConnectionLog.info("WalledGardenState", "starting periodic AmIOn check for walled network: ", associated.ssid);
                    schedulePeriodicAmIOnCheck();
                }
            }

            // Flags carry the captive-portal result and whether connectivity was lost, and go out
            // with the CONNECTED_WALLED broadcast.
            ConnectionFlags flags = buildCaptivePortalCapabilities(state.isBehindCaptivePortal());
            flags.setInternetConnectivityLost(isInternetConnectivityLost);
            EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionState.DISCONNECTED, "wifi"));
            broadcastConnectionEvent(ConnectionStatus.CONNECTED_WALLED, associated, 0, flags);
        }        
    }

    @Override
    public void onExit()
    {
        super.onExit();
        
        if(themisListener != null)
        {
            EventCenter.getInstance().unsubscribe(themisListener);
            themisListener = null;
        }

        if(amIOnHandler != null)
        {
            // Passing null removes every pending callback and message, including a queued delayed
            // test.
            amIOnHandler.removeCallbacksAndMessages(null);
            amIOnHandler = null;
        }
    }
    
    private class ThemisStatusListener extends EventSubscriber<OMFindThemisStatusResultEvent>
    {
        @Override
        public void onEvent(OMFindThemisStatusResultEvent aEvent)
        {
            onThemisStatusResult(aEvent.getNetwork(), aEvent.isThemisStatusFound());
        }
    }
    
    private void onThemisStatusResult(WifiNetwork network, boolean found)
    {
        // A "not found" result is ignored, so the state keeps waiting.
        if(found)
        {
            moveToAmIon(network);
        }
    }
    
    private void moveToAmIon(WifiNetwork network)
    {
        if(!network.supportsAuthentication())
        {
            ConnectionLog.info("WalledGardenState", "Moving to AmIon state as Themis says network non ipass");
            
            // Only the AuthServicesResult payload can move to PreAmIon; the cast in
            // postPreAmIonEvent depends on this check.
            if(super.getPayload() instanceof AuthServicesResult)
            {
                postPreAmIonEvent();
            }
        }
    }
        
    private void postPreAmIonEvent()
    {
        AuthServicesResult callback = (AuthServicesResult) super.getPayload();
        PreAmIonEvent event = new PreAmIonEvent(callback
                    .getConnectionMode(), (WifiNetwork) callback.getNetwork());
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }
    
    private void schedulePeriodicAmIOnCheck()
    {
        ensureAmIOnTester();

        ConnectionLog.info("WalledGardenState", "initiated periodic AmIOn check..");

        // The handler is reused; the first test runs after a 30,000 ms delay, not at once.
        if(amIOnHandler == null)
            amIOnHandler = new WalledGardenHandler(this);

        // kick off AmiOn test every 30 seconds until success
        amIOnHandler.sendEmptyMessageDelayed(1, 30 * 1000);
    }

    private void ensureAmIOnTester()
    {
        if (amIOnTester == null)
        {
            amIOnTester = new AmIOnTester();
            amIOnTester.registerCallback(new AmIOnCallbackListener());
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep the state object alive.
     */
    private static class WalledGardenHandler extends Handler
    {
        private final WeakReference<WalledGardenState> owner;

        private WalledGardenHandler(WalledGardenState walledGarden)
        {
            owner = new WeakReference<WalledGardenState>(walledGarden);
        }

        @Override
        public void handleMessage(Message msg)
        {
            WalledGardenState walledGarden = owner.get();
            // Messages arriving after the state has been collected are dropped.
            if (walledGarden == null)
                return;

            if (msg == null)
            {
                ConnectionLog.error("WalledGardenState", "Message is null!");
                return;
            }
            // Message 1 runs a test and message 2 reports success; other codes are ignored.
            switch (msg.what)
            {
                // run the AmIOn test
                case 1:
                    if (walledGarden.amIOnTester == null)
                    {
                        ConnectionLog.error("WalledGardenState", "mTestAmIOn is null!");
                        return;
                    }

                    // While dozing no test runs, so no callback follows to schedule the next
                    // check.
                    if (walledGarden.isDozing())
                    {
                        walledGarden.logNetworkProperties();
                    }
                    else
                    {
                        ConnectionLog.info("WalledGardenState", "testing AmIOn start...");
                        walledGarden.amIOnTester.testConnection(walledGarden.appContext, 109);
                    }
                    break;

                // AmIOn succeeded
                case 2:
                    walledGarden.postWifiConnected();
                    break;

                default:
                    // do nothing
            }
        }
    }
    
    /**
     * Success is handed to the handler as message 2; failures re-queue a test 30 seconds later,
     * except with an AuthServicesResult payload, where they are ignored.
     */
    private class AmIOnCallbackListener implements AmIOnTester.AmIOnCallback
    {
        @Override
        public void onTestAmIOnCallback(AmIOnTester.AmIOnState state, int error)
        {
            if (state == AmIOnTester.AmIOnState.CONNECTED)
            {
                ConnectionLog.info("WalledGardenState", "AmIOn is true, sending connected event");
                // Without a handler, because it was never scheduled or onExit cleared it, the
                // success is dropped.
                if(amIOnHandler != null)
                {
                    amIOnHandler.sendEmptyMessage(2);
                }
            }
            else
            {
                if ((WalledGardenState.super.getPayload() instanceof AuthServicesResult))
                    return;
                ConnectionLog.info("WalledGardenState", "AmIOn is false, will check after 30 seconds");
                if(amIOnHandler != null)
                {
                    // resend the AmIOn test message after a 30 seconds delay
                    amIOnHandler.sendEmptyMessageDelayed(1, 30 * 1000);
                }
            }
        }
    }
    
    private void postWifiConnected()
    {
        // The payload must be a ConnectionResult2 for this cast to hold.
        ConnectionResult2 result = (ConnectionResult2) super.getPayload();
        ConnectionSource source = result.getConnectionMode();
        WifiNetwork network = (WifiNetwork) result.getNetwork();
        AuthMethod authMethod = network.getAccessType();

        // Example: a network with no authentication support reached through a mode other than
        // OS_CONN or UNINITIALIZED gets 23000; an EAP network identified as iPass gets 21050;
        // otherwise 14407 stays.
        int status = 14407;

        if(network.supportsEap() && network.isIpassIdentifiedNetwork())
            status = 21050;
        else if(!network.supportsAuthentication() && result.getConnectionMode() != ConnectionSource.OS_CONN && 
                result.getConnectionMode() != ConnectionSource.UNINITIALIZED)
            status = 23000;
        
        WifiConnectedEvent wifiEvent = new WifiConnectedEvent(status, source, authMethod,
                network, ErrorDetail.WALLED_GARDEN, null);

        wifiEvent.setAccumulator(this.accumulator);
        super.postEvent(wifiEvent);
    }
    
    /**
     * Posts a NetworkAccessSuspendedEvent with the AmIOn entries, source and network from either
     * payload type; any other payload posts nothing.
     */
    void logNetworkProperties()
    {
        List<AmIOnEntry> amIOnEntries = null;
        ConnectionSource source = null;
        WifiNetwork network = null;
        boolean eventReady = false;
        
        ConnectionLog.info("WalledGardenState", "posting network suspended event");
        if (getPayload() instanceof AuthServicesResult)
        {
            AuthServicesResult callback = (AuthServicesResult) super.getPayload();
            amIOnEntries = callback.getAmIOnEntries();
            source = callback.getConnectionMode();
            network = (WifiNetwork) callback.getNetwork();
            eventReady = true;
        }
        else if (getPayload() instanceof ConnectivityState)
        {
            ConnectivityState state = (ConnectivityState) getPayload();
            amIOnEntries = state.getAmIOnEntries();
            source = state.getConnectionMode();
            network = (WifiNetwork) state.getNetwork();
            eventReady = true;
        }
        if (eventReady)
        {
            NetworkAccessSuspendedEvent event = new NetworkAccessSuspendedEvent(amIOnEntries, source, network);
            event.setAccumulator(accumulator);
            super.postEvent(event);
        }
    }
}
