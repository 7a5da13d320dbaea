package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the open-access session stop report: the session, the network, the traffic and duration of the session,
 * the auth method, the UTC time of the report and the NAI: the fields of the auth request but the password.
 */
public class SessionStopRequestParams extends AuthRequestParams {

	@SerializedName("rxbytes")
	private long rxBytes;
	@SerializedName("txbytes")
	private long txBytes;
	@SerializedName("duration")
	private long duration;

	public SessionStopRequestParams(String sessionId, String ssid, String bssid, long rxBytes, long txBytes, long duration,
									String authType, String localTime, String username) {
		super(sessionId, ssid, bssid, authType, localTime, username, null);
		this.rxBytes = rxBytes;
		this.txBytes = txBytes;
		this.duration = duration;
	}

	/**
	 * The user name is reduced to "Empty" or "Not empty", so it never reaches the log.
	 */
	public String getLogString() {
		String usernameStatus = (username == null || username.isEmpty()) ? "Empty" : "Not empty";
		StringBuilder builder = new StringBuilder();
		builder.append("SessionStopRequestParams{");
		builder.append("mSessionId='").append(sessionId).append('\'');
		builder.append(", mSsid='").append(ssid).append('\'');
		builder.append(", mBssid='").append(bssid).append('\'');
		builder.append(", mRxBytes=").append(rxBytes);
		builder.append(", mTxBytes=").append(txBytes);
		builder.append(", mDuration=").append(duration);
		builder.append(", mAuthType='").append(authType).append('\'');
		builder.append(", mLocalTime='").append(localTime).append('\'');
		builder.append(", mUsername='").append(usernameStatus).append('\'');
		builder.append('}');
		return builder.toString();
	}
}
