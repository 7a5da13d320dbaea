package com.sollevel.oaa.data;

import com.cytaren.proguard.NonObfuscateable;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the open-access server to a session start or stop: status "accept" or "reject", and a message.
 */
public class OAAResponse implements NonObfuscateable {

	@SerializedName("status")
	private String status;
	@SerializedName("message")
	private String message;

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
