/*
 * Runs an in-flight service check before the URL test. onEnter stores an iterator over the
 * payload's auth service configs. If the device is neither dozing nor in standby, it takes the
 * first config, binds the process to the network and starts a test, and InflightCallback reports
 * architecture and service status back. An OLD architecture or an UNKNOWN status advances the
 * shared iterator and tests the next config, so the iterator and the authService field carry state
 * across callbacks. Most outcomes post TestAmIOnEvent, ServiceWaitEvent or
 * NetworkAccessSuspendedEvent, and onExit clears callback so that results reaching an earlier
 * entry's callback are dropped.
 */
package com.sollevel.conn.states;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.ServiceWaitEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.result.AuthServicesResult;
import com.sollevel.conn.status.ServiceFailureInfo;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.util.inflight.ArchitectureStatus;
import com.sollevel.conn.util.inflight.InflightService;
import com.sollevel.conn.util.inflight.InflightServiceFactory;
import com.sollevel.conn.util.inflight.ServiceStatus;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.StringUtil2;

import java.util.Iterator;

public class PreAmIonState extends BaseConnectionState2 {

    /**
     * Service for the current test, replaced each time startInflightTest gets one from the
     * factory.
     */
    private InflightService inflightService;
    /**
     * Identity token for the current entry. Callbacks compare themselves with it and drop status
     * and architecture results once it has been replaced or cleared.
     */
    private InflightCallback callback;
    /**
     * Config currently under test. postServiceWait receives it, and the TestAmIOnEvent takes it
     * from this field.
     */
    private AuthServiceConfig authService;
    /**
     * Shared cursor over the payload's configs. Each fallback consumes one entry, so within one
     * entry a config is tried at most once.
     */
    private Iterator<AuthServiceConfig> authServiceIterator;
	
    /**
     * Creates a new instance of PreAmIonState with the given ConnectionManager.
     * @param mgr ConnectionManager
     */
    public PreAmIonState(ConnectionManager mgr) {
        super("PreAmIonState", mgr);
    }

    /**
     * Translates an inflight status code to a ServiceFailureInfo field to be
     * sent back in a ServiceWaitEvent upon a FAILURE result by the service check.
     *
     * @param statusCode inflight status code, -1 if there is no error
     * @return service failure info (null if there is no error code)
     */
    private ServiceFailureInfo buildServiceFailureStatus(int statusCode)
    {
        ServiceFailureInfo failureInfo = null;

        // Any code other than -1 gets a ServiceFailureInfo. For example, 128 sets status 0 and 129
        // sets status 1, while any other code leaves the status unset by this method.
        if (statusCode != -1)
        {
            failureInfo = new ServiceFailureInfo();
            switch (statusCode)
            {
                case 128:
                    failureInfo.setServiceFailureStatus(0);
                    break;
                case 129:
                    failureInfo.setServiceFailureStatus(1);
                    break;
            }
        }

        return (failureInfo);
    }

    /**
     * Used in place of any service check when the device is dozing or in standby. It attaches the
     * accumulator field directly.
     */
    private void postNetworkSuspended(AuthServicesResult authResult,WifiNetwork network)
    {
        ConnectionLog.info("PreAmIonState","Posting network suspended event");
        NetworkAccessSuspendedEvent networkAccessSuspendedEvent= new NetworkAccessSuspendedEvent(authResult.getAmIOnEntries(),
                authResult.getConnectionMode(), network);
        networkAccessSuspendedEvent.setAccumulator(accumulator);

        super.postEvent(networkAccessSuspendedEvent);
    }

    private void handleArchitecture(ArchitectureStatus architectureStatus)
    {
        ConnectionLog.info("PreAmIonState", String.format("Architecture = %s", architectureStatus.toString()));
        // OLD moves to the next config and tests again. With no configs left it only logs an error
        // and posts no event. Any other architecture goes straight to the URL test.
        if (architectureStatus == ArchitectureStatus.OLD)
        {
            if (authServiceIterator.hasNext())
            {
                authService = authServiceIterator.next();
                ConnectionLog.info("PreAmIonState", "Next authService = ", authService.authMethod);
                startInflightTest();
            }
            else
            {
                ConnectionLog.error("PreAmIonState", "Incorrect configuration present. Please check CMPolicy");
            }

        }
        else
        {
            logNetworkProperties();
        }
    }

    private void handleServiceStatus(ServiceStatus serviceStatus, int inflightErrorStatus, int retryTime)
    {
        ConnectionLog.info("PreAmIonState", "InflightService available = ", serviceStatus);

        // SUCCESS goes to the URL test and FAILURE waits on the same config. UNKNOWN tries the
        // next config and waits only once the list is used up, using the last config it tried. Any
        // other value does nothing.
        switch (serviceStatus)
        {
            case SUCCESS:
            {
                logNetworkProperties();
                break;
            }

            case FAILURE:
            {
                postServiceWait(authService, inflightErrorStatus, retryTime);
                break;
            }

            case UNKNOWN:
            {
                if (authServiceIterator.hasNext())
                {
                    authService = authServiceIterator.next();
                    ConnectionLog.info("PreAmIonState", "Next authService = ", authService.authMethod);
                    startInflightTest();
                } else
                {
                    postServiceWait(authService, inflightErrorStatus, retryTime);
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    private void applyPolicyAuth(WifiNetwork wifiNetwork, String policyAuthMethod)
    {
        // A null or empty policy method leaves the network unchanged. Otherwise the method is
        // applied, the network fields are rebuilt, the network is marked, and then the
        // accumulator's auth-method info is refreshed from the updated network.
        if (!StringUtil2.isNullOrEmpty(policyAuthMethod))
        {
                ConnectionLog.info("PreAmIonState", String.format("Applying %s from policy to %s that has %s authMethod",
                        policyAuthMethod, wifiNetwork.getSSID(), wifiNetwork.getAuthMethod()));
                wifiNetwork.applyPolicyAuthMethod(policyAuthMethod);
                wifiNetwork.initNetworkFields();
                wifiNetwork.setPolicyAuthApplied(true);
                ConnectionAccumulatorHelper.getInstance(appContext).updateAuthMethodInfo(wifiNetwork,
                        getConnectionFlowAccumulator(getAccumulator()), accumulator.getAccumulator("NetworkInfo"));
        }
    }

    /**
     * Creates a ServiceWaitEvent object and posts it to the local event bus.
     */
    private void postServiceWait(AuthServiceConfig authService, int inflightErrorStatus, int retryTime)
    {
        // Connection mode and the retry flag come from the payload. inflightErrorStatus is
        // translated, so -1 produces a null failure info.
        AuthServicesResult result = (AuthServicesResult)getPayload();
        ServiceWaitEvent serviceWaitEvent = new ServiceWaitEvent(result.getConnectionMode(),
                result.getNetwork(), result.isRetry(), retryTime, authService,
                buildServiceFailureStatus(inflightErrorStatus));
        serviceWaitEvent.setAccumulator(super.getAccumulator());
        super.postEvent(serviceWaitEvent);
    }

    /**
     * Creates a TestAmIOnEvent object and posts it to the local event bus.
     */
    private void logNetworkProperties()
    {
        AuthServicesResult result = (AuthServicesResult)super.getPayload();
        // The payload must be an AuthServicesResult holding a WifiNetwork. The config currently
        // held in authService is attached to the event.
        TestAmIOnEvent testAmIOnEvent = new TestAmIOnEvent(result.getAmIOnEntries(), result.getConnectionMode(), (WifiNetwork)result.getNetwork());
        testAmIOnEvent.setAccumulator(super.getAccumulator());
        testAmIOnEvent.setAuthService(authService);
        super.postEvent(testAmIOnEvent);
    }


    private void startInflightTest()
    {

        WifiNetwork wifiNetwork = (WifiNetwork)((AuthServicesResult)super.getPayload()).getNetwork();

        // Start the service check only for networks that support authentication

        if (wifiNetwork.supportsAuthentication())
        {
            // Policy auth is applied before the access type is derived, so the factory sees the
            // auth method that the policy set.
            applyPolicyAuth(wifiNetwork,authService.authMethod);
            // The factory may return null, and that case falls back to the URL test with no
            // service check.
            inflightService = InflightServiceFactory.createInflightServiceInstance(NetworkUtil.getAccessType(wifiNetwork.getAuthMethod()), authService, appContext);
            if(inflightService != null)
            {
                ConnectionLog.info("PreAmIonState", "Starting InflightService test");
                // The callback is attached before the checks start, so any result goes to this
                // entry's callback.
                inflightService.setServiceStatusCallback(callback);
                inflightService.checkInflightStatus();
                inflightService.getFlightInformation();
            }

            else
            {
                ConnectionLog.error("PreAmIonState", "inflight service check not present ");
                logNetworkProperties();
            }
        }
        else
        {
            logNetworkProperties();
        }
    }

    /**
     * Service results arrive through these methods. A status or architecture result from a
     * callback that is no longer the current one is ignored.
     */
    private class InflightCallback implements InflightService.StatusCallback
    {
        public void onArchitectureStatus(ArchitectureStatus architectureStatus)
        {
            if (this != callback)
            {
                return;
            }
            handleArchitecture(architectureStatus);
        }

        public void onParseException()
        {
            // Unlike the other two methods, this one has no identity check. It broadcasts
            // SERVICE_CHECK_EXCEPTION only when the payload is not a retry, and it posts no event.
            AuthServicesResult authServicesResult = (AuthServicesResult)PreAmIonState.super.getPayload();
            if (!authServicesResult.isRetry())
            {
                ConnectionLog.info("PreAmIonState","onParseException");
                broadcastConnectionEvent(ConnectionStatus.SERVICE_CHECK_EXCEPTION, authServicesResult.getNetwork());
            }
        }

        public void onServiceStatus(ServiceStatus serviceStatus, int inflightErrorStatus, int retryTime)
        {
            if (this != callback)
            {
                return;
            }
            handleServiceStatus(serviceStatus, inflightErrorStatus, retryTime);
        }

    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        AuthServicesResult payload = (AuthServicesResult) super.getPayload();

        // A null payload logs and returns before any broadcast is sent or the iterator is set.
        if (payload == null)
        {
            ConnectionLog.error("PreAmIonState", "received null payload - failure to start Service check");
            return;
        }

        // PRE_AMION is broadcast before the power check, so it goes out even when the service
        // check is skipped.
        broadcastConnectionEvent(ConnectionStatus.PRE_AMION, payload.getNetwork());
        WifiNetwork wifiNetwork = (WifiNetwork)payload.getNetwork();
        // The iterator is rebuilt on every entry with a non-null payload, so each entry starts
        // again from the first config.
        authServiceIterator = payload.getAuthServices().iterator();
        if (isDozing() || isStandByMode())
        {
            postNetworkSuspended(payload, wifiNetwork);
            return;
        }

        // The process is bound to the network only when at least one config exists. With no
        // configs, the flow goes straight to the URL test.
        if(authServiceIterator.hasNext())
        {
            authService = authServiceIterator.next();
            NetworkTransportHelper.getInstance(appContext).bindProcessToNetwork();
                // A fresh callback on each entry makes callbacks from earlier entries fail their
                // identity check.
                callback = new InflightCallback();
                startInflightTest();
        }
        else
        {
            logNetworkProperties();
        }
    }

    @Override
    public void onExit()
    {
            // Clearing the field makes a callback from an earlier entry ignore status and
            // architecture results. A service already started keeps the reference it was given.
            callback = null;
    }
}
