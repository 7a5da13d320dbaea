/*
 * Receives analytics events from the EventCenter bus, queues each one onto this service's own
 * thread, and there routes it by type to a handler singleton built from the shared context and
 * ClientTracker, or applies an app opt-out itself. The single instance comes from getInstance.
 * initialize must then be called on it to store the context and tracker and start the thread, and
 * onEvent relies on both being set. The nested listeners registered in registerReceivers are the
 * entry points: they call postEvent, so the routing in onEvent runs later on the service thread
 * rather than inside the bus callback.
 */
package com.sollevel.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMConnectionAnalyticsBaseEvent;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMProfileChangeEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMUpdateNetworkEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.OmLogger;

/**
 * Singleton service that receives analytics related events on its own thread and
 * passes them, with its ClientTracker, to the matching handlers.
 */
public class TrackerService extends EventService {

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static TrackerService instance;
    /**
     * Set in initialize before the thread starts, so every onEvent call on the service thread sees
     * this and the tracker below.
     */
    private Context context;
    private ClientTracker clientTracker;

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private TrackerService() {
        super("CoreTrackerService");
    }

    /**
     * Sets up this service with a context and a client tracker and starts its thread.
     */
    public void initialize(Context context, ClientTracker background_helper) {
        // The fields are assigned before super.start() so that the started thread already sees
        // them when it runs onEvent. Starting first would leave a window in which handlers could
        // be built with null references.
        this.context = context;
        this.clientTracker = background_helper;
        super.start();
    }

    public static TrackerService getInstance() {
        // The first call only creates the service; it is neither initialized nor started until
        // initialize is called on it.
        if (instance == null) {
            instance = new TrackerService();
        }
        return instance;
    }

    /**
     * Routes each Analytics event to the handler for its type; an app opt-out event
     * updates the opt-out setting.
     * @param event the received event; null is ignored
     */
    @Override
    protected void onEvent(OMEvent event) {
        if (event != null) {
            try {
                // Branches are tested top to bottom and only the first matching one runs. An event
                // matching none of them is passed over without logging.
                if ((event instanceof OMConnectionAnalyticsBaseEvent) || (event instanceof OMPreferredNetworksEvent)) {
                    // Preferred-networks events share the connection analytics handler with the
                    // connection event types.
                    com.sollevel.analytics.handlers.ConnectionAnalyticsHandler.getInstance(this.context, this.clientTracker).handleEvent(event);
                } else if(event instanceof OMProfileChangeEvent) {
                    com.sollevel.analytics.handlers.AnalyticsDispatcher.getInstance(this.context, this.clientTracker).handleEvent(event);
                } else if(event instanceof OMAppOptOutEvent) {
                    // Opt-out is applied here directly, using the flag carried by the event,
                    // rather than through a handler.
                    setAppOptOut(((OMAppOptOutEvent) event).getAppOptOut());
                } else if(event instanceof OMClientIDReceivedEvent) {
                    com.sollevel.analytics.handlers.AnalyticsDispatcher.getInstance(this.context, this.clientTracker).handleEvent(event);
                } else if((event instanceof OMThemisFindAPResponseEvent) || (event instanceof OMThemisFalsePositiveResponseEvent)
                        ||(event instanceof OMThemisProbeEvent)) {
                    // All three Themis event types go to one handler.
                    com.sollevel.analytics.handlers.ThemisHandler.getInstance(this.context, this.clientTracker).handleEvent(event);
                } else if(event instanceof OMAcaStateChangeEvent) {
                    // Unlike the other handlers, this one is obtained from the tracker alone,
                    // without the context.
                    com.sollevel.analytics.handlers.AcaStateHandler.getInstance(this.clientTracker).handleEvent(event);
                }
            } catch(Exception e) {
                // Any exception from a handler is caught and logged, so it does not propagate out
                // of onEvent on the service thread.
                OmLogger.error(LOG_TAG, "Failed to send Analytics Tracker data ", e.getMessage());
            }
        }
    }

    /**
     * Analytics specific events
     */
    @Override
    protected void registerReceivers() {
        // Each subscription maps one event class to a listener that forwards matching events to
        // this service's queue.
        EventCenter.getInstance().subscribe(OMActivationEvent.class, new ActivationListener());
        EventCenter.getInstance().subscribe(OMAppOptOutEvent.class, new AppOptOutListener());
        EventCenter.getInstance().subscribe(OMConnectionCaptchaEvent.class, new CaptchaListener());
        EventCenter.getInstance().subscribe(OMPreConnectEvent.class, new PreConnectListener());
        EventCenter.getInstance().subscribe(OMPreferredNetworksEvent.class, new PreferredNetworksListener());
        EventCenter.getInstance().subscribe(OMUpdateNetworkEvent.class, new UpdateNetworkListener());
        EventCenter.getInstance().subscribe(OMReplaceProfileEvent.class, new ReplaceProfileListener());
        EventCenter.getInstance().subscribe(OMClientIDReceivedEvent.class, new ClientIdListener());
        EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class, new AcaStateChangeListener());
        EventCenter.getInstance().subscribe(OMThemisFindAPResponseEvent.class, new ThemisFindApListener());
        EventCenter.getInstance().subscribe(OMThemisFalsePositiveResponseEvent.class, new ThemisFalsePositiveListener());
        EventCenter.getInstance().subscribe(OMThemisProbeEvent.class, new ThemisProbeListener());
    }

    /**
     * Sets the app to opt out of data collection.  No hits are sent if true.
     * @param disableTracking whether to opt out
     */
    protected void setAppOptOut(boolean disableTracking)
    {
        OmLogger.debug(LOG_TAG, new Object[]{"OptOut=", Boolean.toString(disableTracking)});
        GoogleAnalytics ga = GoogleAnalytics.getInstance(this.context);
        boolean trackerOptedOut;
        trackerOptedOut = ga.getAppOptOut();
        // Only a change of state does anything. For example, if the SDK is not opted out and
        // disableTracking is true, it opts out and stops periodic dispatch. If the value already
        // matches, nothing is called beyond the read.
        if(trackerOptedOut != disableTracking) {
            ga.setAppOptOut(disableTracking);
            if (disableTracking)
            {
                // The Analytics SDK treats a dispatch period of zero or less as no automatic
                // dispatch.
                ga.setLocalDispatchPeriod(-1);
            }
            else
            {
                // Hits already queued are dispatched at once, then periodic dispatch is restored
                // at every 60 seconds.
                ga.dispatchLocalHits();
                ga.setLocalDispatchPeriod(60);
            }
        }
    }

    /**
     * Each listener below calls postEvent, moving the event from the bus callback onto the service
     * thread, where onEvent routes it by type.
     */
    private class ThemisProbeListener extends EventSubscriber<OMThemisProbeEvent> {
        @Override
        public void onEvent(OMThemisProbeEvent event) {
            postEvent(event);
        }
    }

    private class ThemisFalsePositiveListener extends EventSubscriber<OMThemisFalsePositiveResponseEvent> {
        @Override
        public void onEvent(OMThemisFalsePositiveResponseEvent event) {
            postEvent(event);
        }
    }

    private class ThemisFindApListener extends EventSubscriber<OMThemisFindAPResponseEvent> {
        @Override
        public void onEvent(OMThemisFindAPResponseEvent event) {
            postEvent(event);
        }
    }

    private class AcaStateChangeListener extends EventSubscriber<OMAcaStateChangeEvent> {
        @Override
        public void onEvent(OMAcaStateChangeEvent event) {
            postEvent(event);
        }
    }

    private class ClientIdListener extends EventSubscriber<OMClientIDReceivedEvent> {
        @Override
        public void onEvent(OMClientIDReceivedEvent event) {
            postEvent(event);
        }
    }

    private class PreferredNetworksListener extends EventSubscriber<OMPreferredNetworksEvent> {
        @Override
        public void onEvent(OMPreferredNetworksEvent event) {
            postEvent(event);
        }
    }

    private class PreConnectListener extends EventSubscriber<OMPreConnectEvent> {
        @Override
        public void onEvent(OMPreConnectEvent event) {
            postEvent(event);
        }
    }

    private class CaptchaListener extends EventSubscriber<OMConnectionCaptchaEvent> {
        @Override
        public void onEvent(OMConnectionCaptchaEvent event) {
        }
    }

    private class ReplaceProfileListener extends EventSubscriber<OMReplaceProfileEvent> {
        @Override
        public void onEvent(OMReplaceProfileEvent event) {
            postEvent(event);
        }
    }

    private class UpdateNetworkListener extends EventSubscriber<OMUpdateNetworkEvent> {
        @Override
        public void onEvent(OMUpdateNetworkEvent event) {
            postEvent(event);
        }
    }


    /**
     * Opt-out requests also travel through the queue, so setAppOptOut runs on the service thread
     * in turn with the other queued events.
     */
    private class AppOptOutListener extends EventSubscriber<OMAppOptOutEvent> {
        @Override
        public void onEvent(OMAppOptOutEvent event) {
            postEvent(event);
        }
    }
    /**
     * Activation events are queued like the others. Since onEvent names no activation branch, they
     * reach a handler only if their type matches one of the classes tested there.
     */
    private class ActivationListener extends EventSubscriber<OMActivationEvent> {
        @Override
        public void onEvent(OMActivationEvent event) {
            postEvent(event);
        }
    }

}
