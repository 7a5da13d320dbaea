package com.sollevel.conn.database.history;

import com.google.gson.annotations.SerializedName;

/**
 * @Description :                     JSON Representation:
 *              ttl - time to live    {
 *              cloc - hashed cloc        "ttl": 123234,
 *              kloc - hashed kloc        "cloc": "orhc/911+x3vlzjpdzbjne1r6lci=",
 *              ssid - service provider   "kloc": "2df0ed951a2094548e3c0d226002c0045b4917be",
 *                                        "ssid": "Example Hotspot",
 */
public class LoginHistory {
	// time to live from last login
	private long ttl;

	// hashed values
	@SerializedName("cloc")
	private String clocHash;
	/**
	 * Like clocHash, this field is stored under a short JSON key; renaming the Java field keeps
	 * stored JSON readable, renaming the key does not.
	 */
	@SerializedName("kloc")
	private String klocHash;
	// ssid name for a particular service provider
	private String ssid;

	// last login error code
	private int errorCode;

	// classfication on auth method
	private String authMethod;
	// timestamp of the last login
	private long   timestamp;
	
	/**
	 * Argument order differs from the field and JSON order: ssid and authMethod come first, the
	 * two hashes last, so match arguments by name rather than by JSON layout.
	 */
	public LoginHistory( String ssid, String authMethod, long timestamp, long ttl,
			int errorCode, String clocHash, String klocHash) {
		this.ssid      = ssid;
		this.timestamp = timestamp;
		this.ttl       = ttl;
		this.errorCode = errorCode;
		this.clocHash  = clocHash;
		this.klocHash  = klocHash;
		this.authMethod = authMethod;
	}
	
	public String getAuthMethod() {
		return authMethod;
	}
	
	public String getClocHash() {
		return clocHash;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getKlocHash() {
		return klocHash;
	}	
	
	public String getSsid() {return ssid;}
	
	public long getTimestamp() {
		return timestamp;
	}

	public long getTtl() {
		return ttl;
	}

	@Override
	public String toString() {
		// timestamp is left out of this text, so two entries that differ only in timestamp print
		// the same.
		StringBuilder builder = new StringBuilder();

		builder.append("LoginHistory{");
		builder.append("ttl=").append(ttl);
		builder.append(", clocHash=\"").append(clocHash).append("\"");
		builder.append(", klocHash=\"").append(klocHash).append("\"");
		builder.append(", ssid=\"").        append(ssid).append("\"");
		builder.append(", errorCode=").     append(errorCode);
		builder.append(", authMethod=\"").       append(authMethod).append("\"");
		builder.append("}");

		return builder.toString();
	}
}
