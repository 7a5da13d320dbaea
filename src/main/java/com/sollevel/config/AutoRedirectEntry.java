package com.sollevel.config;

import com.sollevel.policy.AutoRedirectPolicy.RedirectType;

/**
 * Whether a network follows the redirect of one kind of request.
 */
public class AutoRedirectEntry
{
	private final RedirectType type;
	private final boolean enabled;

	public AutoRedirectEntry(RedirectType type, boolean enabled)
	{
		this.type = type;
		this.enabled = enabled;
	}

	public RedirectType getType()
	{
		return type;
	}

	public boolean getIsEnabled()
	{
		return enabled;
	}
}
