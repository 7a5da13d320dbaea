/*
 * Read-only holder for a user name, password, prefix and domain. Nothing in the class assigns the
 * fields.
 */
package com.fendatro.smartconnect.credentials;

public class Credentials {

	private String password;
	private String userName;
	private String prefix;
	private String domain;
	
	public String getDomain() {
		return domain;
	}
	public String getPassword() {
		return password;
	}
	public String getPrefix() {
		return prefix;
	}
	public String getUserName() {
		return userName;
	}
}
