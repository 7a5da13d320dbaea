package com.sollevel.auth.fhis.payload;

import com.sollevel.statemachine.StateMachineData;

/**
 * Payload of the connectivity test: the code of the step that asked for it (-1 for a plain check after a
 * successful action), which the test maps to its success code or reports back on failure.
 */
public class TestAmIOnPayload extends StateMachineData
{
	private final int mErrorCode;

	public TestAmIOnPayload()
	{
		this(-1);
	}

	public TestAmIOnPayload(int errorCode)
	{
		mErrorCode = errorCode;
	}

	public int getmErrorCode()
	{
		return mErrorCode;
	}
}
