/*
 * Waits between service checks. onEnter copies the last used auth service's airline portal URL to
 * the network when it parses as an HTTP URL, broadcasts PERIODIC_SERVICE_CHECK and subscribes to
 * status result events, and onExit unsubscribes. A status result for a network that does not
 * support authentication posts a PreAmIonEvent early. onTimeout posts one built with an extra true
 * argument. The payload must be an AuthServicesResult on both paths.
 */
package com.sollevel.conn.states;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.inflight.InflightUrlType;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.result.AuthServicesResult;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.subscriber.EventSubscriber;

import okhttp3.HttpUrl;

public class ServiceWaitState extends BaseConnectionState2
{
    /**
     * Non-null only between onEnter and onExit. Keeping the instance lets onExit unsubscribe
     * exactly what was subscribed.
     */
    private ThemisStatusSubscriber themisSubscriber = null;

    /**
     * Creates a new instance of ServiceWaitState with the given ConnectionManager.
     * @param mgr ConnectionManager
     */
    public ServiceWaitState(ConnectionManager mgr)
    {
        super("ServiceWaitState", mgr);
    }

    private void handleNonIpassNetwork(WifiNetwork wifiNetwork)
    {
        // Networks that support authentication keep waiting. The instanceof check keeps any other
        // payload type away from the cast in logNetworkProperties.
        if (!wifiNetwork.supportsAuthentication())
        {
            ConnectionLog.info("ServiceWaitState","Moving to AmIon state as Themis says network non ipass");
            if (super.getPayload() instanceof AuthServicesResult)
                logNetworkProperties();
        }
    }

    /**
     * Creates an PreAmIonEvent object and posts it to the local event bus.
     */
    private void logNetworkProperties()
    {
        // Builds the event from the payload's connection mode and network and attaches this
        // state's accumulator.
        AuthServicesResult result = (AuthServicesResult)super.getPayload();
        PreAmIonEvent postEvent = new PreAmIonEvent(result.getConnectionMode(), (WifiNetwork)result.getNetwork());
        postEvent.setAccumulator(super.getAccumulator());
        super.postEvent(postEvent);
    }

    @Override
    public void onEnter()
    {
        AuthServicesResult authResult = (AuthServicesResult)super.getPayload();

        // Set the redirection url of the last used auth service to wifiNetwork
        AuthServiceConfig authService = authResult.getLastUsedAuthService();
        WifiNetwork wifiNetwork = (WifiNetwork) authResult.getNetwork();

        // A null last-used service leaves the network's redirection URL as it was.
        if(authService != null)
        {
            final AuthServiceConfig.Api api = authService.getApi(InflightUrlType.AirlinePortal);

            // Set the redirection url only if it is a valid URL
            if ((api != null) && (HttpUrl.parse(api.url) != null))
            {
                wifiNetwork.setRedirectionUrl(api.url);
            }
        }

        // Broadcast with sub-code 0 and the payload's extras.
        broadcastConnectionEvent(ConnectionStatus.PERIODIC_SERVICE_CHECK, wifiNetwork, 0, authResult.getExtras());

        // A new subscriber is created on each entry, and onExit unsubscribes it and clears the
        // field.
        themisSubscriber = new ThemisStatusSubscriber();

        EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, themisSubscriber);
    }

    @Override
    public void onExit()
    {
        super.onExit();
        if (themisSubscriber != null)
        {
            EventCenter.getInstance().unsubscribe(themisSubscriber);
            themisSubscriber = null;
        }
    }

    @Override
    public void onTimeout()
    {
        AuthServicesResult authResult = (AuthServicesResult) super.getPayload();
        // Unlike the early path, this event is built with a third argument of true.
        PreAmIonEvent event = new PreAmIonEvent(authResult.getConnectionMode(), (WifiNetwork) authResult.getNetwork(), true);
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    private class ThemisStatusSubscriber extends EventSubscriber<OMFindThemisStatusResultEvent>
    {
        @Override
        public void onEvent(OMFindThemisStatusResultEvent event)
        {
            // Results where no status was found are ignored. The network checked is the one
            // carried by the event, not the payload's network.
            if (event.isThemisStatusFound())
            {
                handleNonIpassNetwork(event.getNetwork());
            }
        }
    }
}
