package com.sollevel.analytics.handlers;

import android.content.Context;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.constants.EventCategory;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;

/**
 * Sends the Themis events to the tracker in the CONNECTION category: access-point lookups (label
 * the response code, value the number of answers), false positives (label the SSID) and finished
 * probes (label the completion type).
 */
public class ThemisHandler {

    private static ThemisHandler instance;
    private final ClientTracker tracker;

    private ThemisHandler(ClientTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Later calls return the existing instance and ignore the arguments.
     */
    public static synchronized ThemisHandler getInstance(Context context, ClientTracker tracker) {
        if (instance == null) {
            instance = new ThemisHandler(tracker);
        }
        return instance;
    }

    public void handleEvent(OMEvent event) {
        String category = EventCategory.CONNECTION.toString();
        if (event instanceof OMThemisFindAPResponseEvent) {
            OMThemisFindAPResponseEvent response = (OMThemisFindAPResponseEvent) event;
            long answers = response.getScanListResponse() == null ? 0 : response.getScanListResponse().size();
            tracker.sendEvent(category, "Themis_Find_AP", String.valueOf(response.getResponseCode()), answers);
        } else if (event instanceof OMThemisFalsePositiveResponseEvent) {
            OMThemisFalsePositiveResponseEvent falsePositive = (OMThemisFalsePositiveResponseEvent) event;
            String ssid = falsePositive.getNetwork() != null ? falsePositive.getNetwork().getSSID() : "";
            tracker.sendEvent(category, "Themis_False_Positive", ssid, 1L);
        } else if (event instanceof OMThemisProbeEvent) {
            OMThemisProbeEvent probe = (OMThemisProbeEvent) event;
            if (probe.getCompletionType() != null) {
                tracker.sendEvent(category, "Themis_Probe", probe.getCompletionType().toString(), 1L);
            }
        }
    }
}
