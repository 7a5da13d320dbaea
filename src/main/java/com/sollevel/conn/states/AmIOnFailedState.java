/*
 * Handles the state entered after an AmIOn internet check fails on a Wi-Fi network. onEnter
 * records the end time, session and a failure status in the accumulators and broadcasts
 * AMION_FAILED. It then does one of two things: it demotes the network and, for auto connections,
 * posts a disconnect request, or it schedules a delayed AmIOn retest. The retest runs through
 * AmIOnHandler messages: message 1 runs a test after 30 seconds, and a CONNECTED result from
 * PeriodicAmIOnCallback queues message 2, which builds and posts a WifiConnectedEvent. onExit
 * drops pending messages and the tester callback, so neither fires after the state is left.
 */
package com.sollevel.conn.states;

import android.os.Handler;
import android.os.Message;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.ErrorDetail;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.result.ConnectionResult2;
import com.sollevel.conn.result.TimeoutConnectionResult;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.DateUtil;

public class AmIOnFailedState extends BaseConnectionState2
{
    /**
     * Created on the first start of the periodic check and released in stopPeriodicAmIOn; its
     * registered callback is a PeriodicAmIOnCallback.
     */
    private AmIOnTester amIOnTester;
    /**
     * Number of AmIOn tests run since the last startPeriodicAmIOn; incremented before each test
     * and read by the callback to cap retries.
     */
    private int testCounter;
    /**
     * Posts message 1 (run a test) and message 2 (send the connected event); null whenever no
     * periodic check is active, which the callback checks before posting.
     */
    private AmIOnHandler amIOnHandler;

    public AmIOnFailedState(ConnectionManager cm)
    {
        super("AmIOnFailedState", cm);
        this.testCounter = 0;
    }

    /**
     * Chooses between giving up on the network and watching it. Networks for which
     * isIpassIdentifiedNetwork is true are demoted, and any other network gets the delayed retest.
     */
    private void handleAmIOnFailure(ConnectionResult2 result)
    {
        WifiNetwork wifiNetwork = (WifiNetwork)result.getNetwork();
        ConnectionLog.info(super.ownerName, new Object[] { "AmIOn failed for network: ", wifiNetwork.ssid });
        ConnectionSource connectionMode = result.getConnectionMode();

        if(wifiNetwork.isIpassIdentifiedNetwork())    {
            // Only AUTO_CONN triggers a disconnect; OS_CONN or any other mode leaves the link up
            // after the demotion is recorded.
            boolean initiateDisconnectEvent = connectionMode == ConnectionSource.AUTO_CONN ;
            recordConnectionEvent(wifiNetwork, ConnectionManager.SwitchMode.DEMOTE);

            if(initiateDisconnectEvent) {
                //as we have failed to connect initiated for autoconnect, start disconnection flow
                ConnectionLog.info(super.ownerName, new Object[] { "Initiating disconnect as connectionMode= ",
                                            connectionMode } );
                DisconnectRequestEvent evt = new DisconnectRequestEvent(connectionMode, (WifiNetwork)result.getNetwork());
                // The disconnect event carries this state's accumulator so the disconnect flow
                // adds to the same record.
                evt.setAccumulator(accumulator);
                super.postEvent(evt);
            }
        } else {
            startPeriodicAmIOn(); //Start checking amion periodically
        }
    }

    /**
     * Fills connFlowAccum with the network, mode and current session id through the shared helper;
     * it is called only on the retest-success path.
     */
    private void storeConnectionInfo(ConnectionResult2 result, GroupAccumulator connFlowAccum)   {   
        ConnectionAccumulatorHelper.getInstance(super.appContext).setConnectionInfo((WifiNetwork)result.getNetwork(),
                    result.getConnectionMode(), super.appContext, connFlowAccum, connectionManager.getCurrentSessionId());
    }

    /**
     * Writes the failure into this state's accumulator: a baseSessionId leaf for OS_CONN or
     * UNINITIALIZED modes, then a status of 0 with code 19112 when the result timed out or 19106
     * otherwise. It also adds the end time in both formatted and millisecond form before checking
     * for a possible false positive.
     */
    private void recordConnectionEnd(WifiNetwork wifiNetwork, ConnectionSource connectionMode, TimeoutConnectionResult connResult)
    {
        LeafAccumulator leaf;
        GroupAccumulator connFlowAccum;
        if(connectionMode == ConnectionSource.OS_CONN ||
           (connectionMode == ConnectionSource.UNINITIALIZED))    {
            leaf = new LeafAccumulator("baseSessionId", connectionManager.getCurrentSessionId());
            super.addLeafAccumulator(leaf);
            // The same leaf object is also added to the connectionFlow group, but only when that
            // group exists, so a missing group is skipped without error.
            connFlowAccum = super.getAccumulator().getAccumulator("connectionFlow");
            if(connFlowAccum != null) {
                connFlowAccum.addLeafAccumulator(leaf);
            }
        }

        if(connResult.isTimeout()) {
            super.setConnectionStatus(Integer.parseInt("0"), 19112);
        } else {
            super.setConnectionStatus(Integer.parseInt("0"), 19106);
        }
        leaf = new LeafAccumulator("ConnectionEndTime", DateUtil.getCurrentTime());
        super.addLeafAccumulator(leaf);

        //Adding new accumulator to store the time in millis
        leaf = new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis()));
        super.addLeafAccumulator(leaf);
        super.evaluatePossibleFalsePositive(wifiNetwork);
    }

    private void stopPeriodicAmIOn()   {
        if(amIOnHandler != null)    {
            // Both message kinds are dropped so neither a queued test nor a queued connected event
            // runs once the state is left.
            amIOnHandler.removeMessages(1);
            amIOnHandler.removeMessages(2);
            amIOnHandler = null;
        }
        if(amIOnTester != null) {
            // Unregistering before dropping the reference keeps a late test result from reaching
            // PeriodicAmIOnCallback.
            amIOnTester.unregistercallback();
            amIOnTester = null;
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // The payload is cast here to ConnectionResult2 and below to TimeoutConnectionResult, so
        // it must be an instance of both or a ClassCastException is thrown.
        ConnectionResult2 result = (ConnectionResult2) super.getPayload();
        ConnectionSource connectionMode = result.getConnectionMode();
        WifiNetwork wifiNetwork = (WifiNetwork)result.getNetwork();

        TimeoutConnectionResult connResult = (TimeoutConnectionResult)super.getPayload();
        recordConnectionEnd(wifiNetwork, connectionMode, connResult);

        // Uses the same code choice as recordConnectionEnd, 19112 on timeout and 19106 otherwise,
        // with captive portal capabilities built as false.
        if(connResult.isTimeout()) {
            broadcastConnectionEvent(ConnectionStatus.AMION_FAILED, wifiNetwork, 19112 ,buildCaptivePortalCapabilities(false));
        } else {
            broadcastConnectionEvent(ConnectionStatus.AMION_FAILED, wifiNetwork, 19106,buildCaptivePortalCapabilities(false));
        }
        // Decides what follows the failure, after it has been recorded and broadcast: either
        // demote and possibly disconnect, or schedule the retest.
        handleAmIOnFailure(result);
    }

    @Override
    public void onExit() {
        super.onExit();
        stopPeriodicAmIOn();
    }

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that calls startPeriodicAmIOn, and tests and the connected event run there.
     */
    private class AmIOnHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what) {
                case 1:
                    // Counted before the test starts, so the callback for this test already sees
                    // the incremented value.
                    testCounter++;
                    ConnectionLog.info(ownerName, new Object[] {"testing AmIOn start..."} );
                    amIOnTester.testConnection(appContext, 119);
                    break;
                case 2:
                    sendConnectedEvent();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives each AmIOn test result. CONNECTED queues message 2, and any other state queues
     * another test after 30 seconds unless testCounter has reached 1. Because the counter is
     * raised before each test, a failure from the first test already sees 1 and stops.
     */
    private class PeriodicAmIOnCallback implements AmIOnTester.AmIOnCallback
    {
        @Override
        public void onTestAmIOnCallback(AmIOnTester.AmIOnState state, int statusCode)
        {
            if(state == AmIOnTester.AmIOnState.CONNECTED) {
                //send Connected to ConnMgmt
                ConnectionLog.info(ownerName, new Object[] {"AmIOn is true, sending connected event"} );
                // Copied to a local so the null check and the send use the same reference even if
                // stopPeriodicAmIOn clears the field in between.
                AmIOnHandler handler = amIOnHandler;
                if(handler != null)
                    handler.sendEmptyMessage(2);
            } else {
                //Re try AmION after timeout, max limit is 1
                if(testCounter >= 1) {
                    ConnectionLog.info(ownerName, new Object[] {"maximum AmIOn trials elapsed, will not test AmIOn further"} );
                    return;
                }
                ConnectionLog.info(ownerName, new Object[] {"AmIOn is false, will check after 30 seconds, current test counter:",
                            testCounter} );
                AmIOnHandler handler = amIOnHandler;
                if(handler != null)
                    handler.sendEmptyMessageDelayed(1, 30000L);
            }
        }
    }

    /**
     * Resets the counter, creates the tester and handler only if they are absent, and schedules
     * the first test 30 seconds out. Example: start at t=0 and test at t=30 s; a failed result
     * then ends the cycle, while a CONNECTED one queues message 2.
     */
    protected void startPeriodicAmIOn()
    {
        testCounter = 0;
        if(amIOnTester == null)  {
            amIOnTester = new AmIOnTester();
            AmIOnTester.AmIOnCallback callback = new PeriodicAmIOnCallback();
            amIOnTester.registerCallback(callback);
        }
        if(amIOnHandler == null)
            amIOnHandler = new AmIOnHandler();

        amIOnHandler.sendEmptyMessageDelayed(1,
                30000L);

        ConnectionLog.info(super.ownerName, new Object[] {"initiated periodic AmIOn check..."} );
    }

    /**
     * Turns a successful retest into a WifiConnectedEvent with an AMION_RETRY accumulator, reading
     * the network and mode from the same payload that onEnter used.
     */
    private void sendConnectedEvent()
    {
        try
        {
            ConnectionResult2 result = (ConnectionResult2)super.getPayload();
            ConnectionSource connectionMode = result.getConnectionMode();
            WifiNetwork wifiNetwork = (WifiNetwork)result.getNetwork();
            AuthMethod authMethod = wifiNetwork.getAccessType();

            GroupAccumulator connFlowAccum = ConnectionAccumulatorHelper.getInstance(super.appContext).getAccumulator(ConnectionAccumulatorHelper.ConnectionTrigger.AMION_RETRY);
            storeConnectionInfo(result, connFlowAccum);
            wifiNetwork.resetAuthRecordIteration();

            int errCode;
            // OS_CONN or UNINITIALIZED gets 14407 and any other mode gets 23000;
            // WifiConnectedState skips its open-access auth request for both codes.
            if(connectionMode == ConnectionSource.OS_CONN || connectionMode == ConnectionSource.UNINITIALIZED) {
                errCode = 14407;
            } else {
                errCode = 23000;
            }

            // The process is bound to the network before evaluate runs and before the event is
            // posted.
            NetworkTransportHelper.getInstance(appContext).bindProcessToNetwork();

            connectionManager.evaluate(true);
            WifiConnectedEvent wifiConnEvt = new WifiConnectedEvent(errCode, connectionMode, authMethod, wifiNetwork, ErrorDetail.AM_I_ON, null);
            wifiConnEvt.setAccumulator(connFlowAccum);
            super.postEvent(wifiConnEvt);
        }
        catch(Exception e)  {
            ConnectionLog.error(super.ownerName, "error while sending connected event: ", e.getMessage());
        }
    }
}
