/*
 * Holds the fields of an authentication request, which Gson writes under the lowercase keys in the
 * SerializedName annotations, and builds a log line that hides the credentials. Username and
 * password can be replaced after construction through the setters, and the log line reflects
 * whatever values they hold when it is built.
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

public class AuthRequestParams implements NonObfuscateable {

	/**
	 * Gson reads and writes the annotation value, not the field name, so changing the annotation
	 * changes the JSON key.
	 */
	@SerializedName("sessionid")
	protected String sessionId;
	@SerializedName("ssid")
	protected String ssid;
	@SerializedName("bssid")
	protected String bssid;
	@SerializedName("authtype")
	protected String authType;
	@SerializedName("localtime")
	protected String localTime;
	@SerializedName("username")
	protected String username;
	@SerializedName("password")
	private String password;

	public AuthRequestParams(String sessionId, String ssid, String bssid, String authType, String localTime, String username, String password) {
		this.sessionId = sessionId;
		this.ssid = ssid;
		this.bssid = bssid;
		this.authType = authType;
		this.localTime = localTime;
		this.username = username;
		this.password = password;
	}

	/**
	 * Reports only whether username and password are empty, never their text; for example a
	 * username of "" shows as mUsername='Empty'. Both must be non-null because isEmpty is called
	 * on them.
	 */
	public String getLogString() {

		String usernameStatus = username.isEmpty() ? "Empty" : "Not empty";
		String passwordStatus = password.isEmpty() ? "Empty" : "Not empty";
		StringBuilder builder = new StringBuilder();
		builder.append("AuthRequestParams{");
		builder.append("mSessionId='").append(sessionId).append('\'');
		builder.append(", mSsid='").append(ssid).append('\'');
		builder.append(", mBssid='").append(bssid).append('\'');
		builder.append(", mAuthType='").append(authType).append('\'');
		builder.append(", mLocalTime='").append(localTime).append('\'');
		builder.append(", mUsername='").append(usernameStatus).append('\'');
		builder.append(", mPassword='").append(passwordStatus).append('\'');
		builder.append('}');
		return builder.toString();
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
