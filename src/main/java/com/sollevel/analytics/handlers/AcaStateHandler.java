package com.sollevel.analytics.handlers;

import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.constants.CustomDimension;
import com.sollevel.analytics.constants.EventCategory;
import com.sollevel.events.OMEvent;

/**
 * Sends ACA state changes to the tracker in the ACCOUNT category (label the new state) with the
 * credential type as the Credential_State custom dimension.
 */
public class AcaStateHandler {

    private static AcaStateHandler instance;
    private final ClientTracker tracker;

    private AcaStateHandler(ClientTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Later calls return the existing instance and ignore the tracker passed in.
     */
    public static synchronized AcaStateHandler getInstance(ClientTracker tracker) {
        if (instance == null) {
            instance = new AcaStateHandler(tracker);
        }
        return instance;
    }

    public void handleEvent(OMEvent event) {
        if (event instanceof OMAcaStateChangeEvent) {
            OMAcaStateChangeEvent aca = (OMAcaStateChangeEvent) event;
            tracker.sendCustomDimensionWithEvent(CustomDimension.Credential_State.index(),
                    String.valueOf(aca.getCredType()), EventCategory.ACCOUNT.toString(), "ACA_State",
                    String.valueOf(aca.getAcaState()), 1L);
        }
    }
}
