package com.sollevel.sqm;

/**
 * Result of writing an SQM record.
 */
public enum ResultCode
{
	ERR_SUCCESS, ERR_FAIL, ERR_FAIL_INVALID_INPUT_PARAMS
}
