/*
 * Starts a probe run by wrapping an ordered set of probe candidates in a ThemisProbePayload.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.result.ThemisProbePayload;
import com.sollevel.themis.probe.ProbeCandidate;

import java.util.LinkedHashSet;

/**
 * THEMIS: SENSE_NET_QUALITY (SNQ) feature
 */

public  class StartThemisProbeEvent extends ConnectivityEvent
{
	/**
	 * The LinkedHashSet keeps candidates in insertion order and holds no duplicates by equals.
	 */
	public StartThemisProbeEvent(LinkedHashSet<ProbeCandidate> inputList) {
		super("StartThemisProbeEvent");
		payload = new ThemisProbePayload(inputList);
	}
}
