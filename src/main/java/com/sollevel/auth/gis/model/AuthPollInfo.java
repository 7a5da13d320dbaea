/*
 * Carries a GIS poll URL as state-machine data, fixed at construction, together with an AmIOnEntry
 * that can be set and read later.
 */
package com.sollevel.auth.gis.model;

import com.sollevel.statemachine.StateMachineData;
import com.sollevel.util.AmIOnEntry;

public class AuthPollInfo extends StateMachineData {
    private AmIOnEntry amIOnEntry;
    private final String pollURL;

    public AuthPollInfo(String pollURL) {
       this.pollURL = pollURL;
    }

    public AmIOnEntry getAmIOnEntry() {
        return amIOnEntry;
    }

    public String getPollURL() {
        return pollURL;
    }

    public void setAmIOnEntry(AmIOnEntry amIOnEntry) {
        this.amIOnEntry = amIOnEntry;
    }
}
