/*
 * Carries a GIS result code to the connection manager, along with optional credentials, a
 * redirection URL and a flag for running the post-auth AmIOn step. The user name and password are
 * kept together in one inner object, so both credential getters return null until setCreds has
 * been called.
 */
package com.sollevel.auth.gis;

import com.sollevel.auth.AuthNotification;

/**
 * This class is used as a notification object sent from the GISAuthenticator
 */
public class GisAuthNotification extends AuthNotification
{
	private Credentials creds = null;
	private String redirectionUrl;
	private boolean performPostAuthAmIOn = false;

	public GisAuthNotification(int responseCode)
	{
		super(responseCode);
	}

	public String getNAIString() { return creds != null ? creds.naiString : null; }

	public String getPassword() { return creds != null ? creds.password : null; }

	public String getRedirectionUrl() { return redirectionUrl; }

	public boolean isPerformPostAuthAmIOn() {
		return performPostAuthAmIOn;
	}

	/**
	 * Only the first call stores credentials; any later call is ignored, even if its values
	 * differ.
	 */
	public void setCreds(String naiString, String password)
	{
		if(creds == null)
			creds = new Credentials(naiString, password);
	}

	public void setPerformPostAuthAmIOn(boolean perform) {
		performPostAuthAmIOn = perform;
	}

	public void setRedirectionUrl(String url) { redirectionUrl = url; }

	private class Credentials
	{
		final String naiString;
		final String password;
		Credentials(String naiString, String password)
		{
			this.naiString = naiString;
			this.password = password;
		}
	}
}

//  LocalWords:  url
