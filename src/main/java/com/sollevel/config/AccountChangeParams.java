package com.sollevel.config;

/**
 * What the user changed when saving the account screen, and from where it was opened; carried
 * by OMAccountChangeEvent to the analytics.
 */
public class AccountChangeParams
{
	public enum AccountChangeSource
	{
		SETTINGS,
		DIALOG_PROMPT,
		NOTIFICATION
	}

	public AccountChangeSource source;
	public boolean rememberPassword;

	public boolean usernameChanged;
	public boolean passwordChanged;
	public boolean domainChanged;
	public boolean prefixChanged;
	public boolean credentialsChanged;

	public boolean usernameEntered;
	public boolean passwordEntered;
	public boolean domainValid;
}
