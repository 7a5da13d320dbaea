package com.sollevel.analytics.handlers;

import android.content.Context;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.constants.CustomDimension;
import com.sollevel.config.ConfigManager;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMProfileChangeEvent;

/**
 * Keeps the identity custom dimensions up to date: the client id when one is received, and the
 * profile id when the profile changes.
 */
public class AnalyticsDispatcher {

    private static AnalyticsDispatcher instance;
    private final Context context;
    private final ClientTracker tracker;

    private AnalyticsDispatcher(Context context, ClientTracker tracker) {
        this.context = context;
        this.tracker = tracker;
    }

    /**
     * Later calls return the existing instance and ignore the arguments.
     */
    public static synchronized AnalyticsDispatcher getInstance(Context context, ClientTracker tracker) {
        if (instance == null) {
            instance = new AnalyticsDispatcher(context, tracker);
        }
        return instance;
    }

    public void handleEvent(OMEvent event) {
        if (event instanceof OMClientIDReceivedEvent) {
            tracker.sendCustomDimension(CustomDimension.Client_ID.index(),
                    ((OMClientIDReceivedEvent) event).getClientId());
        } else if (event instanceof OMProfileChangeEvent) {
            tracker.sendCustomDimension(CustomDimension.Profile_ID.index(),
                    ConfigManager.getInstance(context).getProfileID());
        }
    }
}
