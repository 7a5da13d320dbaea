/*
 * Holds one open-access session record as a plain Gson bean with getters and setters only. The
 * SerializedName keys, not the Java field names, fix the JSON names, so records keep reading back
 * as long as those keys stay the same.
 */
package com.sollevel.oaa.data;

import com.cytaren.proguard.NonObfuscateable;
import com.google.gson.annotations.SerializedName;

/**
 * One stored open-access session record: the session and dialer it belongs to, when it was stored, and the
 * auth request and/or session stop report still to be uploaded.
 */
public class SessionData implements NonObfuscateable {

	/**
	 * The keys are lowercase without separators; changing one means JSON written with the old key
	 * no longer fills that field on reading.
	 */
	@SerializedName("sessionid")
	private String sessionId;
	@SerializedName("dialerid")
	private String dialerId;
	@SerializedName("dialercounter")
	private String dialerCounter;
	/**
	 * Milliseconds; under Gson a missing key leaves this at 0.
	 */
	@SerializedName("timecreatedinms")
	private long timeCreatedInMs;
	/**
	 * Either request object may be null when only the other is still to be uploaded.
	 */
	@SerializedName("authrequestparams")
	private AuthRequestParams authRequestParams;
	@SerializedName("sessionstoprequestparams")
	private SessionStopRequestParams sessionStopRequestParams;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getDialerId() {
		return dialerId;
	}

	public void setDialerId(String dialerId) {
		this.dialerId = dialerId;
	}

	public String getDialerCounter() {
		return dialerCounter;
	}

	public void setDialerCounter(String dialerCounter) {
		this.dialerCounter = dialerCounter;
	}

	public long getTimeCreatedInMs() {
		return timeCreatedInMs;
	}

	public void setTimeCreatedInMs(long timeCreatedInMs) {
		this.timeCreatedInMs = timeCreatedInMs;
	}

	public AuthRequestParams getAuthRequestParams() {
		return authRequestParams;
	}

	public void setAuthRequestParams(AuthRequestParams authRequestParams) {
		this.authRequestParams = authRequestParams;
	}

	public SessionStopRequestParams getSessionStopRequestParams() {
		return sessionStopRequestParams;
	}

	public void setSessionStopRequestParams(SessionStopRequestParams sessionStopRequestParams) {
		this.sessionStopRequestParams = sessionStopRequestParams;
	}
}
