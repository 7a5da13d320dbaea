/*
 * Checks whether the probed network already reaches the internet by sending one HTTP request to
 * the first configured AmIOn entry, then posts either a StartLoginEvent or a DisassociateEvent. On
 * entry it records the DHCP details first and disassociates at once if there are none. On SDK 21
 * and later it requests a Wi-Fi transport and starts the check right away when the request reports
 * AVAILABLE, or later from the transport listener, which first binds the process to that network.
 * The HTTP client calls back into httpInterfaceCallback, where the status code and body decide the
 * outcome, and the request's trace is added to the state's accumulator. On exit the end time is
 * recorded and the transport listener is removed.
 */
package com.sollevel.themis.probe.login;

import android.net.Network;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.NetworkTransport;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.NetworkHandle;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.result.AmIOnResponse;
import com.sollevel.conn.wlan.DhcpInfo2;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.themis.probe.payload.ProbePayload;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.events.StartLoginEvent;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * State representing a Themis Probe AmIOn state.
 * Sends an http request to the first AmIOn URL from the configuration
 * and, depending on the response, either starts the login or
 * disassociates from the probed network.
 * 
 */

public class AmIOnState extends State implements HttpCallback
{
	/**
	 * Created anew for each check in startAmIOnCheck; it is attached to the state's accumulator
	 * only once a response arrives.
	 */
	private GroupAccumulator trace;
	private OMHttpClient httpRequester;
	/**
	 * The entry being checked; its URL is requested and its response text is the marker that means
	 * the device is already online.
	 */
	private AmIOnEntry amIOnTarget;
	/**
	 * Set by the transport listener after it starts a check, so later transport events for the
	 * same state do not start another one.
	 */
	private boolean amIOnStarted;

	private NetworkTransportHelper networkRequester;
	private TransportAvailableListener transportListener;

	public AmIOnState(StateMachine sm)
	{
		super("AmIOnState: ", sm);
	}

	private void addTraceStart(GroupAccumulator trace, long startTime)
	{
		LeafAccumulator traceStart = new LeafAccumulator("traceStartMillis", String.valueOf(startTime));
		trace.addLeafAccumulator(traceStart);
	}

	/**
	 * Packs the entry's URL and expected response together with the actual response into an
	 * AmIOnResponse, and passes the state's accumulator on with the StartLoginEvent.
	 */
	private void postLoginEvent(WifiNetwork probingNetwork, AuthMethod auth, HttpResponse2 response2, AmIOnEntry amIOnEntry)
	{
		AmIOnResponse amIOnResponse = new AmIOnResponse(amIOnEntry.getUrl(), amIOnEntry.getResponse(), response2);
		
		StartLoginEvent startLoginEvent = new StartLoginEvent(probingNetwork, auth, response2, amIOnResponse);
		startLoginEvent.setAccumulator(super.getAccumulator());
		super.postEvent(startLoginEvent);
	}

	/**
	 * Handles the AmIOn response. A redirect, or a body without the expected
	 * AmIOn response, starts the login; otherwise the probe disassociates.
	 *
	 * @param request the completed AmIOn request
	 */
	private void handleHttpResponse(HttpRequest2 request)
	{
		// Read before the trace is written so the trace and the branch below use the same status
		// code.
		int rc = httpRequester.getStatusCode();

		ProbePayload payLoad = (ProbePayload) super.getPayload();

		// add trace accumulators
		addTraceAccumulators(request.getRequestUrl(), httpRequester.getUserAgent(), httpRequester.getResponseData(),
				rc, false, true, System.currentTimeMillis(), trace);

		WifiNetwork probingNetwork = payLoad.getProbingNetwork();
		// Worked cases: 200 with a body containing the marker disassociates; 200 with another
		// non-empty body starts the login; 302 or 301 starts the login; any other code, for
		// example 404 or 500, disassociates.
		switch (rc)
		{
			case HttpURLConnection.HTTP_OK:
				String responseData = httpRequester.getResponseData();
				if (!StringUtil2.isNullOrEmpty(responseData))
				{
					// A substring match, so the marker may appear anywhere in the body.
					if (responseData.contains(amIOnTarget.getResponse()))
					{
						OmLogger.info(ownerName, baseName, "Connected to internet");
						postDisassociate();
					}
					else
					{
						postLoginEvent(probingNetwork, payLoad.getAuthMethod(), httpRequester.getHttpResponse(request), amIOnTarget);
					}
				}
				else
				{
					// A null or empty 200 body is treated as no usable answer and ends the probe,
					// unlike a non-empty body that lacks the marker.
					postDisassociate();
				}
				break;
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_MOVED_PERM:
				postLoginEvent(probingNetwork, payLoad.getAuthMethod(), httpRequester.getHttpResponse(request), amIOnTarget);
				break;
			default:
				postDisassociate(); // error handling
				break;
		}
	}

	/**
	 * Adds seven leaves to the trace in a fixed order and then attaches the trace group to the
	 * state's accumulator; with a null trace nothing at all is recorded.
	 */
	private void addTraceAccumulators(String urlString, String userAgent,
		String responseData, int responseCode, boolean usingProxy, boolean manualRedirect, long traceEndMillis, GroupAccumulator trace)
	{
		if (trace != null)
		{
			LeafAccumulator url = new LeafAccumulator("URL", urlString);
			trace.addLeafAccumulator(url);

			LeafAccumulator userAgentReq = new LeafAccumulator("UserAgent", userAgent);
			trace.addLeafAccumulator(userAgentReq);

			LeafAccumulator resp = new LeafAccumulator("ResponseData", responseData);
			trace.addLeafAccumulator(resp);

			LeafAccumulator rc = new LeafAccumulator("StatusCode", String.valueOf(responseCode));
			trace.addLeafAccumulator(rc);

			LeafAccumulator useProxy = new LeafAccumulator("ProxyUsed", String.valueOf(usingProxy));
			trace.addLeafAccumulator(useProxy);

			LeafAccumulator urlLeaf = new LeafAccumulator("manualRedirect", String.valueOf(manualRedirect));
			trace.addLeafAccumulator(urlLeaf);

			LeafAccumulator traceEndLeaf = new LeafAccumulator("traceEndMillis", String.valueOf(traceEndMillis));
			trace.addLeafAccumulator(traceEndLeaf);

			super.addAccumulator(trace);
		}
	}

	/**
	 * Returns false only when the Wi-Fi state machine has no DHCP info, and in that case records
	 * nothing. Otherwise the client IP goes into the state's accumulator twice: as clientIPAddress
	 * and as the NIC leaf of the DHCPInfo group.
	 */
	private boolean recordDhcpInfo()
	{
		boolean dhcpInfoAvailable = true;

		ConnectionManager connMgr = ConnectionManager.getInstance(appContext);
		WifiStateMachine wifiSM = connMgr.getWifiSM();
		String clientIPAddress = wifiSM.getIpAddress();
		DhcpInfo2 dhcpRawInfo = wifiSM.getDhcpInfo();
		if (dhcpRawInfo == null)
		{
			dhcpInfoAvailable = false;
		}
		else
		{

			String primaryDns = null;
			String secondaryDns = null;
			String dhcpServer = null;
			String defaultGateway = null;

			primaryDns = dhcpRawInfo.getDns1();
			secondaryDns = dhcpRawInfo.getDns2();
			dhcpServer = dhcpRawInfo.getServerAddress();
			defaultGateway = dhcpRawInfo.getGateway();

			GroupAccumulator accum = super.getAccumulator();
			// add in dhcp accumulator
			LeafAccumulator clientIp = new LeafAccumulator("clientIPAddress", clientIPAddress);
			accum.addLeafAccumulator(clientIp);
			LeafAccumulator dhcpAcquired = new LeafAccumulator("dhcpAcquiredMillis", Long.toString(System.currentTimeMillis()));
			accum.addLeafAccumulator(dhcpAcquired);

			GroupAccumulator dhcpInfo = new GroupAccumulator("DHCPInfo");
			LeafAccumulator nic = new LeafAccumulator("NIC", clientIPAddress);
			dhcpInfo.addLeafAccumulator(nic);
			LeafAccumulator dns1 = new LeafAccumulator("DNS1", primaryDns);
			dhcpInfo.addLeafAccumulator(dns1);
			LeafAccumulator dns2 = new LeafAccumulator("DNS2", secondaryDns);
			dhcpInfo.addLeafAccumulator(dns2);
			LeafAccumulator dhcp = new LeafAccumulator("DHCP", dhcpServer);
			dhcpInfo.addLeafAccumulator(dhcp);
			LeafAccumulator gateway = new LeafAccumulator("Gateway", defaultGateway);
			dhcpInfo.addLeafAccumulator(gateway);
			accum.addAccumulator(dhcpInfo);
		}
		return dhcpInfoAvailable;
	}

	/**
	 * Records the AmIOn start time and a new trace start before looking at the configuration, so
	 * these appear even when the list is empty and the probe disassociates without sending a
	 * request.
	 */
	private void startAmIOnCheck()
	{
		GroupAccumulator accum = super.getAccumulator();
		LeafAccumulator amIOnStart = new LeafAccumulator("AmIOnStartMillis", Long.toString(System.currentTimeMillis()));
		accum.addLeafAccumulator(amIOnStart);

		trace = new GroupAccumulator("AmIOnTrace");
		addTraceStart(trace, System.currentTimeMillis());

		List<AmIOnEntry> amIOnList = ConfigManager.getInstance(appContext).getAmIOnList();
		if (amIOnList.size() > 0)
		{
			amIOnTarget = amIOnList.get(0);
		}
		else
		{
			postDisassociate();
			return;
		}

		// The client is given this state as its callback; the finished request comes back through
		// httpInterfaceCallback.
		httpRequester = new OMHttpClient(this, amIOnTarget.getUserAgent());
		httpRequester.setAllowHtmlRedirect(true);

		HttpRequest2 amIOnRequest = new HttpRequest2(1,
				amIOnTarget.getUrl(), 0, "", 0, false);
		httpRequester.sendHttpRequest(amIOnRequest);
	}

	/**
	 * Disassociate by posting <code>DisassociateEvent</code> to ThemisProbeStateMachine
	 */
	private void postDisassociate()
	{
		ProbePayload payLoad = (ProbePayload) super.getPayload();
		DisassociateEvent disassociateEvent = new DisassociateEvent(payLoad.getProbingNetwork(), payLoad.getAuthMethod(), false);
		disassociateEvent.setAccumulator(super.getAccumulator());
		super.postEvent(disassociateEvent);
	}

	/**
	 * Subscribes a fresh listener and keeps it in transportListener so unregisterTransportListener
	 * can remove that same instance.
	 */
	private void registerTransportListener()
	{
		transportListener = new TransportAvailableListener();
		EventCenter.getInstance().subscribe(OMTransportAvailableEvent.class, transportListener);
	}

	private void unregisterTransportListener()
	{
		EventCenter.getInstance().unsubscribe(transportListener);
		transportListener = null;
	}

	@Override
	public void httpInterfaceCallback(HttpRequest2 amIOnRequest)
	{
		handleHttpResponse(amIOnRequest);
	}

	@Override
	public void onEnter()
	{
		super.onEnter();

		boolean ok = recordDhcpInfo();
		if (ok)
		{
			// The listener is registered before the network request so that an availability event
			// raised while requesting can still reach it.
			if (DeviceInfo.getAndroidSdkVersion() >= 21)
			{
				registerTransportListener();
				networkRequester = NetworkTransportHelper.getInstance(appContext);
				// When no helper is returned, no check and no disassociate is posted from here.
				if (networkRequester != null)
				{
					// NetworkRequestState.AVAILABLE could occur synchronously calling startAmIOnCheck()
					NetworkTransportHelper.NetworkRequestState requestState = networkRequester.requestNetwork(NetworkTransport.TRANSPORT_NETWORK_WIFI);
					// Any state other than AVAILABLE leaves starting the check to
					// TransportAvailableListener.
					if (requestState == NetworkTransportHelper.NetworkRequestState.AVAILABLE)
					{
						startAmIOnCheck();
					}
					else
					{
						OmLogger.info(ownerName, baseName, "Request network transport to Wi-Fi");
					}
				}
			}
			else
			{
				startAmIOnCheck();
			}
		}
		else
		{
			postDisassociate();
		}
	}

	@Override
	public void onExit()
	{
		super.onExit();
		GroupAccumulator accumulator = super.getAccumulator();
		LeafAccumulator amIOnEnd = new LeafAccumulator("AmIOnEndMillis", Long.toString(System.currentTimeMillis()));
		accumulator.addLeafAccumulator(amIOnEnd);

		// Uses the same SDK check as onEnter, so the listener is only unsubscribed on versions
		// where it could have been subscribed.
		if (DeviceInfo.getAndroidSdkVersion() >= 21)
		{
			unregisterTransportListener();
		}
	}

	/**
	 * Lollipop network transport available listener.
	 * Once a transport network is available, binds the process to the
	 * network and then starts the AmIOnCheck.
	 */
	private class TransportAvailableListener extends EventSubscriber<OMTransportAvailableEvent>
	{
		@Override
		public void onEvent(final OMTransportAvailableEvent event)
		{
			// Null events are ignored, and so is every event after this listener has already
			// started a check.
			if (event != null && !amIOnStarted)
			{
				NetworkHandle transportNetwork = event.getTransportNetwork();
				if (transportNetwork != null)
				{
					Network network = transportNetwork.getNetwork();
					// Binding comes before the check so the AmIOn request goes over the probed
					// network; the result is only logged, and the check starts even if binding
					// failed.
					boolean boundSuccess = networkRequester.bindProcessToNetwork(); // bind Java sockets to the network.
					OmLogger.info(ownerName, baseName, "onAvailable: ", network, ", ProcessBound = ", boundSuccess);
					startAmIOnCheck();
					amIOnStarted = true;
				}
				else
				{
					OmLogger.error(ownerName, baseName, "invalid active transport");
				}
			}
		}
	}
}
