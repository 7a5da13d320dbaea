/*
 * Shared base for FHIS states that keeps the owning machine as an FhisContext and gives subclasses
 * helpers for recording outcomes. The result and error helpers write leaf entries into the state's
 * own accumulator, and result entries also go into the context's main accumulator. The final
 * getters read shared lookup data from that context, and foundRegexMatch is the check states use
 * to decide whether a response holds the expected content.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.fhis.FhisContext;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.DateUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base state for all Fhis related states
 *
 */
public abstract class FhisBaseState extends State
{
	/**
	 * Same object as the owner, viewed as FhisContext; every final getter below reads from it.
	 */
	FhisContext session;
	
	public FhisBaseState(String baseName, StateMachine owner)
	{
		super(baseName, owner);
		// The owner must be an FhisContext, otherwise this cast throws ClassCastException while
		// the state is being built.
		session = (FhisContext)owner;
	}
	
	/**
	 * The code is written under two keys here, connectionStatusCode and sqmFhisErrorCode; the main
	 * accumulator gets every entry except sqmFhisErrorCode, and the SQM code is logged once for
	 * each accumulator.
	 */
	protected void addAuthenticationResult (int sqmFhisCode, String state)
    {
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(sqmFhisCode)));
        OmLogger.info(ownerName, new Object[]{ "SQM_CODE: ", sqmFhisCode });
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", state));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", DateUtil.getCurrentTime()));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        accumulator.addLeafAccumulator(new LeafAccumulator("sqmFhisErrorCode", Integer.toString(sqmFhisCode)));

        addAuthenticationResultInMainAccumulator (sqmFhisCode, state);
    }
	
	protected void addAuthenticationResultInMainAccumulator(int code, String state)
    {
        GroupAccumulator mainAccumulator = getMainAccumulator();
        mainAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(code)));
        OmLogger.info(ownerName, new Object[]{ "SQM_CODE: ", code });
        mainAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", state));
        mainAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", DateUtil.getCurrentTime()));
        mainAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
    }
	
	protected void addErrorTrace(String statusCode, String errorMessage)
    {
        // Each call adds a separate ErrorTrace group, so two failures in one state leave two
        // traces.
        GroupAccumulator errorTrace = new GroupAccumulator("ErrorTrace");
        errorTrace.addLeafAccumulator(new LeafAccumulator("Code", statusCode));
        errorTrace.addLeafAccumulator(new LeafAccumulator("Detail", errorMessage));
        accumulator.addAccumulator(errorTrace);
    }

    protected boolean foundRegexMatch(String responseBody, String responseRegex)
    {
        // A null or empty regex or body counts as no match, so the pattern is never compiled or
        // run on empty input.
        if (StringUtil2.isNullOrEmpty(responseRegex) || StringUtil2.isNullOrEmpty(responseBody))
            return false;
        
        // An invalid regex makes compile throw PatternSyntaxException, which this method does not
        // catch.
        Pattern pattern = Pattern.compile(responseRegex);
        Matcher matcher = pattern.matcher(responseBody);
        // find accepts a match anywhere in the body: regex "Welcome" finds a hit in
        // "<h1>Welcome</h1>" without matching the whole string.
        return matcher.find();
    }
	
	public final ArrayList<AmIOnEntry> getAmIOnList()
	{
		return session.getAmIOnList();
	}

	public final GroupAccumulator getFhisAccumulator()
	{
		return session.getFhisAccumulator();
	}

	public final String getLookUpUrl()
	{
		return session.getLookUpUrl();
	}

	public final GroupAccumulator getMainAccumulator()
	{
		return session.getMainAccumulator();
	}
}
