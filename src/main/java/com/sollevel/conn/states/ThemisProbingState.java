/*
 * Works through an ordered set of probe candidates from the payload, one at a time. A candidate is
 * probed only when NetworkService holds an "Open" entry for its SSID with a BSSID. Probing builds
 * a fresh accumulator, replaces any running ThemisProbeStateMachine with a new one, asks the Wi-Fi
 * state machine to connect, and broadcasts STARTED. Probe events from the bus either advance to
 * the next candidate (THEMIS_CONTINUE_PROBING) or go to the live probe machine, and LINK_CONNECTED
 * is also broadcast as ASSOCIATED. When candidates run out, an abort event is posted and the
 * network config is kept on exit. The lock orders probe creation against onExit's shutdown.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.conn.result.ThemisProbePayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.network.NetworkService;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.themis.ThemisApResponse;
import com.sollevel.themis.probe.ProbeCandidate;
import com.sollevel.themis.probe.ThemisProbeStateMachine;
import com.sollevel.util.StringUtil2;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class ThemisProbingState extends BaseConnectionState2
{    
    private WifiNetwork network;
    private AuthMethod accessType;
    private ThemisApResponse themisApResponse;
    private ThemisProbeStateMachine themisProbe;
    /**
     * Created once per state object but subscribed on every onEnter and unsubscribed on every
     * onExit.
     */
    private ThemisProbeListener probeListener = new ThemisProbeListener();
    private ConnectionManager connectionManager2;
    /**
     * Guards themisProbe and exited, so a probe is never created after onExit has shut the
     * previous one down.
     */
    private final Object lock = new Object();
    private boolean exited;
    /**
     * When true at exit, the config of the last probed network is removed or disabled; cleared
     * when candidates run out, and can be overridden through shouldDisconnect.
     */
    private boolean disconnectOnExit = true;
    GroupAccumulator probeAccumulator;
    /**
     * Position in the payload's candidate set, shared by startProbing and the listener so both
     * advance the same sequence.
     */
    private Iterator<ProbeCandidate> probeIterator;
    
    public ThemisProbingState(ConnectionManager conn)
    {
        super("ThemisProbingState", conn);
    }
    
    public boolean canProcessDisconnect()
    {
        // False whenever no probe machine exists, including before the first probe and after exit.
        return (themisProbe != null && themisProbe.isDisconnectInitiatedByProbe());
    }
    
    public WifiNetwork getProbingNetwork()
    {
        return network;
    }
    
    @Override
    public void onEnter()
    {
        super.onEnter();
        connectionManager2 = ConnectionManager.getInstance(appContext);
        exited = false;
        // Cleared so that onExit does not touch a network from an earlier entry when no candidate
        // is started this time.
        network = null;
        disconnectOnExit = true;
        // Subscribed before the first probe starts, so probe events raised from then on reach the
        // listener.
        EventCenter.getInstance().subscribe(ThemisProbeEvent.class, probeListener);
        // The payload must be a ThemisProbePayload, or this cast throws ClassCastException.
        ThemisProbePayload payload = (ThemisProbePayload) getPayload();

        LinkedHashSet<ProbeCandidate> probeObjects = payload.getProbeObjects();
        
        // With a null or empty set no probe starts and no abort event is posted from here.
        if (probeObjects != null)
        {
        	probeIterator = probeObjects.iterator();
            
            // kick off the first probe
            if (probeIterator.hasNext())
            {
            	probeNext(probeIterator.next());
            }
        }
        
    }
    
    @Override
    public void onExit()
    {
        super.onExit();
        
        probeIterator = null;
        
        // Uses the network of the most recent candidate that passed the open-entry check.
        if(disconnectOnExit && network != null)
        {
            ConnectionManager.getInstance(appContext).getWifiSM().removeNetworkConfigOrDisable(network);
        }
        
        // Reset after use so each entry starts with the default of disconnecting.
        disconnectOnExit = true;
    
        EventCenter.getInstance().unsubscribe(probeListener);
        // Setting exited under the lock makes a concurrent startProbing skip creating a new probe.
        synchronized(lock)
        {
                exited = true;
                if (themisProbe != null)
                {    
                        themisProbe.shutdown();
                        themisProbe = null;
                }
        }
    }
    
    public void setAbortingThemisProbe()
    {
        // Does nothing when no probe exists or its thread has finished.
        if (themisProbe != null && themisProbe.isAlive())
        {
            themisProbe.setAbortingThemisProbe();
        }
    }
    
    public void shouldDisconnect(boolean shouldDisconnect)
    {
        disconnectOnExit = shouldDisconnect;
    }

    /**
     * Kick off ThemisProbeStateMachine
     * 
     * @param aNetwork
     *            Network to probe
     * @param aThemisApResponse
     *            AP response payload from Themis
     */
    private void startProbing(WifiNetwork aNetwork, AuthMethod authMethod, ThemisApResponse aThemisApResponse)
    {
        // Example: three candidates whose first two lack an open entry with a BSSID; the first two
        // are skipped through the else-if branch and only the third is probed.
        if (hasOpenNetworkEntry(aNetwork))
        {    
            network = aNetwork;
            accessType = authMethod;
            themisApResponse = aThemisApResponse;
    
            // A new accumulator for each candidate, so STARTED and ASSOCIATED events carry only
            // this probe's information.
            probeAccumulator = new GroupAccumulator("ThemisProbingInfo");
            ConnectionAccumulatorHelper.getInstance(appContext).setConnectionInfo(network,
                    ConnectionSource.THEMIS_PROBE, appContext, probeAccumulator, connectionManager.getCurrentSessionId());
    
            synchronized(lock)
            {
            // The previous candidate's probe is shut down before the next one is created.
            if (themisProbe != null)
            {
                themisProbe.shutdown();
                themisProbe = null;
            }
                        // Skipped after onExit, so a late candidate never starts a probe or a
                        // connect.
                        if (!exited)
                        {
                                themisProbe = new ThemisProbeStateMachine(appContext, network, probeAccumulator, authMethod);
                                themisProbe.start();
                                Credentials c = new Credentials("", "dummy", "dummy", "dummy", false);
    
                                ConnectionLog.info("OM.ThemisProbingState", 
                                        "Initiating connection for Themis probe on :", network.getSSID());
                                connectionManager2.getWifiSM().connect(network, c);
                                // Broadcast only after the connect request has been issued.
                                broadcastProbeCompletion(OMThemisProbeEvent.CompletionType.STARTED);
                        }
                
                
            }
        }
        else if(probeIterator != null && probeIterator.hasNext())
        {
            // Skipping recurses through probeNext, so each skipped candidate adds one nested call.
            probeNext(probeIterator.next());
        }
        else
        {
            // Keeps the probed network's config on exit, since onExit sees disconnectOnExit false.
            disconnectOnExit = false;
            super.postEvent(new AbortThemisProbeEvent());
        }

    }

    private void broadcastProbeCompletion(OMThemisProbeEvent.CompletionType completion)
    {
        // Uses the fields of the candidate probed most recently.
        OMThemisProbeEvent event = new OMThemisProbeEvent(network, accessType, probeAccumulator);
        event.setThemisAPResponse(themisApResponse);
        event.setCompletionType(completion);
        EventCenter.getInstance().broadcast(event);
    }

    private class ThemisProbeListener extends EventSubscriber<ThemisProbeEvent>
    {
        @Override
        public void onEvent(ThemisProbeEvent event)
        {
            ConnectionStatus status = event.getStatus();
            if (status == ConnectionStatus.THEMIS_CONTINUE_PROBING)
            {
            	// Same advance-or-abort rule as startProbing uses for a skipped candidate.
            	if(probeIterator != null && probeIterator.hasNext())
                {
                    probeNext(probeIterator.next());
                }
                else
                {
                	disconnectOnExit = false;
                    ThemisProbingState.super.postEvent(new AbortThemisProbeEvent());
                }
            } 
            else
            {
                // LINK_CONNECTED is both broadcast as ASSOCIATED and still forwarded to the probe
                // machine below.
                if(status == ConnectionStatus.LINK_CONNECTED)
                    broadcastProbeCompletion(OMThemisProbeEvent.CompletionType.ASSOCIATED);
                // Events are dropped once the probe thread is no longer alive.
                if (themisProbe != null && themisProbe.isAlive()) 
                    themisProbe.postThemisProbeEvent(event);
            }
        }

    }
    private void probeNext(ProbeCandidate probeObject)
    {
        startProbing(probeObject.getWiFiNetwork(), probeObject.getAuthMethod(), probeObject.getThemisAPResponse());
    }

    private boolean hasOpenNetworkEntry(WifiNetwork aNetwork)
    {
        // Looks the SSID up as an "Open" network; a missing entry or an empty BSSID makes the
        // candidate ineligible.
        WifiNetwork n = NetworkService.getInstance(appContext).getNetwork(aNetwork.getSSID(), "Open");
        return (n != null) && !StringUtil2.isNullOrEmpty(n.getBSSID());
    }
}
