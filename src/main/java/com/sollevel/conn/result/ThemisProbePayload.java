package com.sollevel.conn.result;

import com.sollevel.statemachine.StateMachineData;
import com.sollevel.themis.probe.ProbeCandidate;

import java.util.LinkedHashSet;

/**
 * Payload of a Themis probe start: the candidates to probe, in order.
 */
public class ThemisProbePayload extends StateMachineData
{
    private final LinkedHashSet<ProbeCandidate> probeObjects;

    public ThemisProbePayload(LinkedHashSet<ProbeCandidate> probeObjects)
    {
        this.probeObjects = probeObjects;
    }

    public LinkedHashSet<ProbeCandidate> getProbeObjects()
    {
        return probeObjects;
    }
}
