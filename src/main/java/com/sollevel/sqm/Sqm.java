package com.sollevel.sqm;

/**
 * Names shared by the SQM record writers.
 */
public class Sqm
{
	/**
	 * Outcome of a connection attempt as written into an SQM connection record.
	 */
	public enum ConnectionResult
	{
		SUCCESS, FAILURE, CANCEL
	}
}
