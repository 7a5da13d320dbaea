/*
 * Requests an AmIOn test over a list of entries for a given source and network, wrapped in an
 * AmIOnUrlResult. The timeout policy, auth service, auto-redirect flag and non-portal vicinity are
 * set on that payload afterwards through setters.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.result.AmIOnUrlResult;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.policy.TimeoutPolicy;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

public class TestAmIOnEvent extends ConnectivityEvent{

	/**
	 * The public entry point always starts with auto-redirect off; setAutoRedirectEnabled can
	 * switch it on later.
	 */
	public TestAmIOnEvent(List<AmIOnEntry> amIonEntryList, ConnectionSource connSrc, WifiNetwork wifiNetwork) {
		this(amIonEntryList, connSrc, wifiNetwork, false);
	}

	/**
	 * Kept private, so only the delegating constructor chooses autoReDirect at construction time.
	 */
	private TestAmIOnEvent(List<AmIOnEntry> amIonEntryList, ConnectionSource connSrc,
			   WifiNetwork wifiNetwork, boolean autoReDirect) {
		super("TestAmIOnEvent");
		payload = new AmIOnUrlResult(amIonEntryList, connSrc, wifiNetwork, autoReDirect);
	}

	/**
	 * Like every setter here, this casts the payload to AmIOnUrlResult and depends on the
	 * constructor's payload still being present.
	 */
	public void setTimeoutPolicy(TimeoutPolicy.Timeout timeout)
	{
		((AmIOnUrlResult)payload).setTimeout(timeout);
	}

	public void setAuthService(AuthServiceConfig authService)
	{
		((AmIOnUrlResult)payload).setAuthService(authService);
	}


	public void setAutoRedirectEnabled(boolean isAutoRedirectEnabled)
	{
		((AmIOnUrlResult)payload).setAutoRedirectEnabled(isAutoRedirectEnabled);
	}

	public void setNonPortalVicinity(double nonPortalVicinity) {
		((AmIOnUrlResult)payload).setNonPortalVicinity(nonPortalVicinity);
	}

}
