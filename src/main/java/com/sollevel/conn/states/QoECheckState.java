/*
 * Measures connection quality after login and decides whether to keep the network. onEnter creates
 * a SpeedTestRunner and, based on the manager's speed test mode, starts a full or mini speed test,
 * starts a latency test, or skips testing. Listeners turn a test's final state into a QoEResult
 * through the manager and pass it to processQoE. processQoE disconnects connections not started by
 * the user whose result is below cellular or below threshold; otherwise it re-evaluates and posts
 * a WifiConnectedEvent with a QoE action code. onExit cancels the runner.
 */
package com.sollevel.conn.states;

import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.nettest.LatencyTestStats;
import com.fendatro.smartconnect.nettest.SpeedTestRunner;
import com.fendatro.smartconnect.nettest.SpeedTestStats;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.ErrorDetail;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.result.ConnectionStatusResult;
import com.sollevel.conn.status.ConnectionCodes;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * Checks inserted in the connection flow to verify if the connection to the
 * provided network can really offer Internet access.
 */
public class QoECheckState extends BaseConnectionState2
{

    // Runs the speed or latency test used to judge the quality of the connection
    private SpeedTestRunner speedTestClient;

    public QoECheckState(ConnectionManager connectionManager)
    {
        super("QoECheckState", connectionManager);
    }

    /**
     * Maps results to action codes: 1 above threshold, 2 above cellular, 21 below threshold and 22
     * below cellular. NONE and any other value give null, which is passed on unchanged to the
     * disconnect call or the event.
     */
    private Integer toQoeCode(ConnectionManager.QoEResult result)
    {
        switch (result)
        {
            case ABOVE_THRESHOLD:
                return new Integer(1);

            case ABOVE_CELLULAR:
                return new Integer(2);

            case LESS_THAN_CELLULAR:
                return new Integer(22);

            case LESS_THAN_THRESHOLD:
                return new Integer(21);

            default:
                return null;
        }
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionStatusResult payload = (ConnectionStatusResult)super.getPayload();
        WifiNetwork currentNetwork = (WifiNetwork) payload.getNetwork();
        int connectionStatus = payload.getConnectionStatus();
        // A new runner is created on each entry, and onExit cancels the one created by the latest
        // entry.
        speedTestClient = new SpeedTestRunner(appContext, false);
        switch (connectionManager.getSpeedTestMode())
        {
            case FULL_TEST:
                ConnectionLog.info(ownerName,"Starting Full Speed test for QoE");
                speedTestClient.startTest(new SpeedTestListener(payload), SmartConnectConfig.SpeedTestMode.FULL_TEST);
                break;

            case MINI_TEST:
                ConnectionLog.info(ownerName,"Starting Mini Speed test for QoE");
                speedTestClient.startTest(new SpeedTestListener(payload),SmartConnectConfig.SpeedTestMode.MINI_TEST);
                break;

            case LATENCY_ONLY:
                speedTestClient.startLatencyTest(new LatencyTestListener(payload));
                break;

            // Any other mode is processed at once with NONE. That means the connected event is
            // posted before the CHECKING_QOE broadcast below.
            default:
                ConnectionLog.info("QoE check is not required, processing for connection");
                processQoE(payload, ConnectionManager.QoEResult.NONE);
                break;
        }

        // For the tested modes, this broadcast goes out after the test starts, and the result
        // arrives later through a listener.
        broadcastConnectionEvent(ConnectionStatus.CHECKING_QOE, currentNetwork, connectionStatus);
    }

    @Override
    public void onExit()
    {
        super.onExit();
        // Relies on onEnter having created the runner, which it does before choosing a branch.
        speedTestClient.cancel();
    }

    /**
     * Called directly from onEnter when no test runs, or from a listener once a test ends.
     */
    protected void processQoE(ConnectionStatusResult payload, ConnectionManager.QoEResult qoeResult)
    {
        WifiNetwork currentNetwork = (WifiNetwork) payload.getNetwork();
        int connectionStatus = payload.getConnectionStatus();
        ConnectionSource connectionSource = payload.getConnectionMode();
        AuthMethod authMethod = payload.getAuthMethod();
        Integer qoeActionCode = toQoeCode(qoeResult);
        // if the QoE of the connection is very low (slower than Cellular or lower than the installed
        // threshold), then we should disconnect from this AP.
        // don't do this for user initiated connection though.

        boolean bDoDisconnect = false;
        // Either low result sets the flag, while the ABOVE results and NONE leave it false.
        bDoDisconnect |= (qoeResult == ConnectionManager.QoEResult.LESS_THAN_CELLULAR);
        bDoDisconnect |= (qoeResult == ConnectionManager.QoEResult.LESS_THAN_THRESHOLD);

        // USER_CONN connections are kept even at low quality. For example, AUTO_CONN with
        // LESS_THAN_THRESHOLD disconnects in SUSPEND mode with code 21, while USER_CONN with the
        // same result posts a WifiConnectedEvent with code 21.
        if (connectionSource != ConnectionSource.USER_CONN &&
            bDoDisconnect)
        {
            ConnectionLog.info(ownerName,"Disconnecting the network because of low QoE : ", currentNetwork.ssid);
            connectionManager.disconnect(ConnectionManager.SwitchMode.SUSPEND,
                                            false,
                                            qoeActionCode);
        }
        else
        {
            ConnectionCodes cc = new ConnectionCodes();
            cc.setQoeActionCode(qoeActionCode);

            // Evaluation is requested before the connected event is posted.
            connectionManager.evaluate(true);

            WifiConnectedEvent wifiConnectedEvent = new WifiConnectedEvent(connectionStatus, connectionSource, authMethod,
                    currentNetwork, ErrorDetail.LOGIN_SUCCESS, qoeActionCode);
            wifiConnectedEvent.setAccumulator(accumulator);
            super.postEvent(wifiConnectedEvent);
        }
    }

    /**
     * Holds the payload captured when the test started, so the result is processed against that
     * connection's data.
     */
    private class SpeedTestListener implements SpeedTestRunner.TestResultListener
    {
        ConnectionStatusResult payload;

        SpeedTestListener(ConnectionStatusResult payload)
        {
            this.payload = payload;
        }

        private void evaluateConnectionQoE(SpeedTestStats stats, boolean bTestSuccess)
        {
            // A completed test and a failed test are handled the same way: the stats go to
            // checkQoEofConnection, and its result goes to processQoE.
            WifiNetwork currentNetwork = (WifiNetwork) payload.getNetwork();
            ConnectionManager.QoEResult qoeStatus = connectionManager.checkQoEofConnection(stats);
            ConnectionLog.info(ownerName,"checkQoEofConnection status ", qoeStatus.toString());
            processQoE(payload, qoeStatus);
        }

        @Override
        public void onNotify(SpeedTestStats speedTestStats)
        {
            String testState = speedTestStats.getState();
            // Only the completed and failed states lead to evaluation, and any other state is
            // ignored.
            if (testState.equals("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED"))
            {
                ConnectionLog.info(ownerName,"Speed test completed");
                evaluateConnectionQoE(speedTestStats, true);
            }
            else if (testState.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED"))
            {
                ConnectionLog.info(ownerName,"Speed test failed");
                evaluateConnectionQoE(speedTestStats, false);
            }
        }
    }

    /**
     * Same flow as SpeedTestListener, but for the latency-only mode and its own completed-state
     * string.
     */
    private class LatencyTestListener implements SpeedTestRunner.LatencyTestCallback
    {
        ConnectionStatusResult payload;

        LatencyTestListener(ConnectionStatusResult payload)
        {
            this.payload = payload;
        }

        private void evaluateConnectionQoE(LatencyTestStats stats, boolean bTestSuccess)
        {
            WifiNetwork currentNetwork = (WifiNetwork) payload.getNetwork();
            ConnectionManager.QoEResult qoeStatus = connectionManager.checkQoEofConnection(stats);
            ConnectionLog.info(ownerName,"checkQoEofConnection status ", qoeStatus.toString());
            processQoE(payload, qoeStatus);
        }

        @Override
        public void onNotify(LatencyTestStats latencyTestStats)
        {
            String testState = latencyTestStats.getState();
            // Only the latency-completed state or the shared failure state leads to evaluation,
            // and other states are ignored.
            if (testState.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED"))
            {
                ConnectionLog.info(ownerName,"Speed test completed");
                evaluateConnectionQoE(latencyTestStats, true);
            }
            else if (testState.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED"))
            {
                ConnectionLog.info(ownerName,"Speed test failed");
                evaluateConnectionQoE(latencyTestStats, false);
            }
        }
    }
}
