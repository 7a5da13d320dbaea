/*
 * Holds what a GIS lookup produced: the HTTP response and AmIOn list passed to the parent, the
 * network name, the raw configuration response and the URLs. The captcha request and validate APIs
 * are not constructor arguments, so their getters return null until the matching setters run.
 */
package com.sollevel.auth.gis;

import com.sollevel.auth.AuthResult;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

public class GisAuthRequest extends AuthResult {
	private final String configResponse;
	private final String url;
	private final String networkName;
	private final String redirectUrl;
	private AuthServiceConfig.Api captchaRequestApi;
	private AuthServiceConfig.Api captchaValidateApi;

	/**
	 * The configResponse is kept as given, and it is what GisAuthenticator.login passes into the
	 * LookupEvt it builds from this request.
	 */
	public GisAuthRequest(String networkName, HttpResponse2 authResponse, String configResponse, String gisUrl, String redirectUrl, ArrayList<AmIOnEntry> amIOnList) {
		super(authResponse, amIOnList);
		this.networkName = networkName;
		this.configResponse = configResponse;
		url = gisUrl;
		this.redirectUrl = redirectUrl;
	}

	public AuthServiceConfig.Api getCaptchaRequestApi() {
		return captchaRequestApi;
	}

	public AuthServiceConfig.Api getCaptchaValidateApi() {
		return captchaValidateApi;
	}

	public String getConfigResponse() {
		return configResponse;
	}

	public String getNetworkName()
	{
		return networkName;
	}

	public void setCaptchaRequestApi(AuthServiceConfig.Api api) {
		captchaRequestApi = api;
	}

	public void setCaptchaValidateApi(AuthServiceConfig.Api api) {
		captchaValidateApi = api;
	}
}

//  LocalWords:  url
