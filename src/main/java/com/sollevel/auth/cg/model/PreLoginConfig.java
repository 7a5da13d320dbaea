/*
 * Wraps a pre-login message as poll info, passing its results URL to AuthPollInfo. It answers URL
 * and retry-limit queries from that message, returning null and 0 when it is absent.
 */
package com.sollevel.auth.cg.model;

import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.model.AuthPollInfo;

public class PreLoginConfig extends AuthPollInfo
{
	private final PreLoginMessage gisInfo;

	public PreLoginConfig(PreLoginMessage info)
	{
		super(info.getPreLoginResultsURL());
        gisInfo = info;
	}
	
	public String getPreLoginResultsURL()
	{
		return (gisInfo == null ? null : gisInfo.getPreLoginResultsURL());
	}

	public int getPreLoginRetryLimit()
	{
		return (gisInfo == null ? 0 : gisInfo.getPreLoginRetryLimit());
	}
}
