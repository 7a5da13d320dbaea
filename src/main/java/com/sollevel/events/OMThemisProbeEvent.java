/*
 * Describes one Themis probe of a Wi-Fi network as it moves through stages. The network, auth
 * method, accumulator and optional session id are fixed at construction. The Themis answer and the
 * completion stage start as null and are filled in later through setters, so a listener may see
 * the event before either is set. getSessionId prefers the explicit id and otherwise reads it from
 * the accumulator.
 */
package com.sollevel.events;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.themis.ThemisApResponse;

/**
 * A Themis probe of a network changed state; carries the probe accumulator and the answer.
 */
public class OMThemisProbeEvent extends OMEvent {

    private final WifiNetwork probingNetwork;
    private final AuthMethod authMethod;
    private final GroupAccumulator accumulator;
    private final String sessionId;
    /**
     * Both mutable fields stay null until their setters run, so readers must treat null as not yet
     * reported.
     */
    private ThemisApResponse themisAPResponse = null;
    private CompletionType completionType = null;

    public OMThemisProbeEvent(WifiNetwork probingNetwork, AuthMethod authMethod, GroupAccumulator accumulator) {
        // This passes a null session id, so getSessionId falls back to the accumulator.
        this(probingNetwork, authMethod, accumulator, null);
    }

    public OMThemisProbeEvent(WifiNetwork probingNetwork, AuthMethod authMethod, GroupAccumulator accumulator, String sessionId) {
        this.probingNetwork = probingNetwork;
        this.authMethod = authMethod;
        this.accumulator = accumulator;
        this.sessionId = sessionId;
    }

    public WifiNetwork getProbingNetwork() {
        return probingNetwork;
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public GroupAccumulator getAccumulator() {
        return accumulator;
    }

    public ThemisApResponse getThemisAPResponse() {
        return themisAPResponse;
    }

    public CompletionType getCompletionType() {
        return completionType;
    }

    public void setThemisAPResponse(ThemisApResponse themisAPResponse) {
        this.themisAPResponse = themisAPResponse;
    }

    public void setCompletionType(CompletionType completionType) {
        this.completionType = completionType;
    }

    /**
     * The probe's session id: the one given, else the one its accumulator holds as baseSessionId.
     */
    public String getSessionId() {
        if (sessionId != null) {
            return sessionId;
        }
        // For example, with the three-argument constructor and an accumulator holding
        // baseSessionId "s1", this returns "s1". Without an accumulator it returns null.
        return accumulator == null ? null : accumulator.getValue("baseSessionId");
    }

    public enum CompletionType {
        STARTED,
        ASSOCIATED,
        SUCCESSFUL,
        FAILED,
        ABORTED
    }
}
