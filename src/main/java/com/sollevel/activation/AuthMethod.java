/*
 * Authentication method constants; X8021 prints as "8021x" rather than its name, and five form a
 * premium group.
 */
package com.sollevel.activation;

import java.util.Arrays;
import java.util.List;

public enum AuthMethod 
{
	Unknown,
	Other,
	FHIS,
	FHIS2,
	GIS,
	DS,
	FLT2,
	GC,
	CG,
	PRP1,
	CUSTOM,
	X8021 {@Override public String toString() { return "8021x"; } },
	FLT1;
	
	/**
	 * Builds a new fixed-size list on each call.
	 */
	public static List<AuthMethod> getPremiumAuthMethods() {
		return Arrays.asList(new AuthMethod[] {GIS, GC, CG, FLT1, FLT2});
	}
}
