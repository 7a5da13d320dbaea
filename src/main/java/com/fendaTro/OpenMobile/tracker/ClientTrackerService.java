/*
 * Runs one background analytics service that listens on the app-wide event bus and routes each
 * analytics event to a matching helper. registerReceivers subscribes one forwarder per concrete
 * event type. Each forwarder reposts its event through postEvent, and onEvent then picks a helper
 * by runtime type and calls its handleEvent with the shared tracker. initialize must run before
 * events arrive, because it stores the context and tracker the helpers are built from and then
 * starts the service. Exceptions from a helper are logged inside onEvent and do not propagate.
 */
package com.fendaTro.OpenMobile.tracker;

import android.content.Context;

import com.fendaTro.OpenMobile.analytics.helper.AccountAnalyticsHelper;
import com.fendaTro.OpenMobile.analytics.helper.AnalyticsEventHandler;
import com.fendaTro.OpenMobile.analytics.helper.AppLaunchAnalyticsHelper;
import com.fendaTro.OpenMobile.analytics.helper.FalsePositiveAnalyticsHelper;
import com.fendaTro.OpenMobile.analytics.helper.TravelPreferenceAnalyticsHelper;
import com.fendaTro.OpenMobile.analytics.helper.UsageAnalyticsHelper;
import com.fendaTro.OpenMobile.analytics.helper.WearableAnalyticsHelper;
import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.EventService;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMAccountEvent;
import com.sollevel.events.OMActivityEvent;
import com.sollevel.events.OMAppLaunchedEvent;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMButtonTappedEvent;
import com.sollevel.events.OMDomainATUsernameEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFalsePositiveActionEvent;
import com.sollevel.events.OMGearEvent;
import com.sollevel.events.OMGearNetworkConnectEvent;
import com.sollevel.events.OMGearNetworkNotifyEvent;
import com.sollevel.events.OMGearPairedEvent;
import com.sollevel.events.OMManualNetworkChangeEvent;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.events.OMTakeATourViewedEvent;
import com.sollevel.events.OMTravelPreferenceEvent;
import com.sollevel.events.OMTravelPreferenceHomeCountryRegionsSelectedEvent;
import com.sollevel.events.OMTravelPreferenceRegionDownloadedEvent;
import com.sollevel.events.OMUsageLimitEvent;
import com.sollevel.events.OMUsageLimitReachedEvent;
import com.sollevel.events.OMUsageLimitSetEvent;
import com.sollevel.events.OMVisibleWifiNetworksEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.OmLogger;

public class ClientTrackerService extends EventService
{
    private Context context;
    private ClientTracker tracker;
    /**
     * Lazily created; every caller of getInstance shares this one service.
     */
    private static ClientTrackerService instance;

    private ClientTrackerService()
    {
        super("ClientTrackerService");
    }

    public static ClientTrackerService getInstance()
    {
        if (instance == null)
        {
            instance = new ClientTrackerService();
        }

        return instance;
    }

    /**
     * Helpers are singletons built from these fields on first use and keep the values they got
     * then. A later initialize with a different tracker does not reach helpers already created.
     */
    public void initialize(Context context, ClientTracker tracker)
    {
        this.context = context;
        this.tracker = tracker;
        // The service is started only after both fields are stored, so helpers are not built from
        // unset values.
        super.start();
    }

    @Override
    protected void onEvent(OMEvent event)
    {
        // A null event is skipped without logging.
        if (event != null)
        {
            try
            {
                // Checks run top to bottom and the first matching type wins. Where event types
                // overlap, reordering these branches changes which helper receives an event.
                if (event instanceof OMFalsePositiveActionEvent)
                {
                    FalsePositiveAnalyticsHelper.getInstance(tracker).handleEvent(event);
                }
                else if (event instanceof OMAppLaunchedEvent)
                {
                    AppLaunchAnalyticsHelper.getInstance(tracker).handleEvent(event);
                }
                else if (event instanceof OMAccountEvent)
                {
                    // Only the account helper takes the context, which it uses to read the stored
                    // authentication result.
                    AccountAnalyticsHelper.getInstance(context, tracker).handleEvent(event);
                }
                else if (event instanceof OMTakeATourViewedEvent
                        || event instanceof OMButtonTappedEvent
                        || event instanceof OMPreferenceCheckedEvent
                        || event instanceof OMActivityEvent
                        || event instanceof OMVisibleWifiNetworksEvent)
                {
                    // Five unrelated event types share one general handler, which also receives
                    // the context.
                    AnalyticsEventHandler.getInstance(context, tracker).handleEvent(event);
                }
                else if (event instanceof OMUsageLimitEvent)
                {
                    UsageAnalyticsHelper.getInstance(tracker).handleEvent(event);
                }
                else if (event instanceof OMTravelPreferenceEvent)
                {
                    TravelPreferenceAnalyticsHelper.getInstance(tracker).handleEvent(event);
                }
                else if (event instanceof OMGearEvent)
                {
                    WearableAnalyticsHelper.getInstance(tracker).handleEvent(event);
                }
            }
            catch (Exception e)
            {
                // Only the exception's message is logged, under the service name; the event is
                // dropped.
                OmLogger.error(serviceName, e.getMessage());
            }
        }
    }

    @Override
    protected void registerReceivers()
    {
        // Each subscription pairs an event class with a forwarder of the same type. An event type
        // not subscribed here does not reach onEvent through the bus.
        EventCenter.getInstance().subscribe(OMAccountChangeEvent.class, new AccountChangeForwarder());
        EventCenter.getInstance().subscribe(OMActivityEvent.class, new ActivityForwarder());
        EventCenter.getInstance().subscribe(OMAppLaunchedEvent.class, new AppLaunchedForwarder());
        EventCenter.getInstance().subscribe(OMAuthCheckedEvent.class, new AuthCheckedForwarder());
        EventCenter.getInstance().subscribe(OMButtonTappedEvent.class, new ButtonTappedForwarder());
        EventCenter.getInstance().subscribe(OMDomainATUsernameEvent.class, new DomainATUsernameForwarder());
        EventCenter.getInstance().subscribe(OMFalsePositiveActionEvent.class, new FalsePositiveActionForwarder());
        EventCenter.getInstance().subscribe(OMManualNetworkChangeEvent.class, new ManualNetworkChangeForwarder());
        EventCenter.getInstance().subscribe(OMPreferenceCheckedEvent.class, new PreferenceCheckedForwarder());
        EventCenter.getInstance().subscribe(OMTakeATourViewedEvent.class, new TakeATourViewedForwarder());
        EventCenter.getInstance().subscribe(OMUsageLimitReachedEvent.class, new UsageLimitReachedForwarder());
        EventCenter.getInstance().subscribe(OMUsageLimitSetEvent.class, new UsageLimitSetForwarder());
        EventCenter.getInstance().subscribe(OMVisibleWifiNetworksEvent.class, new VisibleWifiNetworksForwarder());

        // Wearable Events
        EventCenter.getInstance().subscribe(OMGearPairedEvent.class, new GearPairedForwarder());
        EventCenter.getInstance().subscribe(OMGearNetworkNotifyEvent.class, new GearNetworkNotifyForwarder());
        EventCenter.getInstance().subscribe(OMGearNetworkConnectEvent.class, new GearNetworkConnectForwarder());

        //Travel Preference Events
        EventCenter.getInstance().subscribe(OMTravelPreferenceHomeCountryRegionsSelectedEvent.class, new TravelPreferenceHomeCountryForwarder());
        EventCenter.getInstance().subscribe(OMTravelPreferenceRegionDownloadedEvent.class, new TravelPreferenceRegionDownloadedForwarder());

    }

    /**
     * Forwarders are inner classes so they can call the service's postEvent. Each one only reposts
     * and leaves routing to onEvent.
     */
    private class AccountChangeForwarder extends EventSubscriber<OMAccountChangeEvent>
    {
        @Override
        public void onEvent(OMAccountChangeEvent event)
        {
            postEvent(event);
        }
    }

    private class ActivityForwarder extends EventSubscriber<OMActivityEvent>
    {
        @Override
        public void onEvent(OMActivityEvent event)
        {
            postEvent(event);
        }
    }

    private class AppLaunchedForwarder extends EventSubscriber<OMAppLaunchedEvent>
    {
        @Override
        public void onEvent(OMAppLaunchedEvent event)
        {
            postEvent(event);
        }
    }

    private class AuthCheckedForwarder extends EventSubscriber<OMAuthCheckedEvent>
    {
        @Override
        public void onEvent(OMAuthCheckedEvent event)
        {
            postEvent(event);
        }
    }

    private class PreferenceCheckedForwarder extends EventSubscriber<OMPreferenceCheckedEvent>
    {
        @Override
        public void onEvent(OMPreferenceCheckedEvent event)
        {
            postEvent(event);
        }
    }

    private class ButtonTappedForwarder extends EventSubscriber<OMButtonTappedEvent>
    {
        @Override
        public void onEvent(OMButtonTappedEvent event)
        {
            postEvent(event);
        }
    }

    private class DomainATUsernameForwarder extends EventSubscriber<OMDomainATUsernameEvent>
    {
        @Override
        public void onEvent(OMDomainATUsernameEvent event)
        {
            postEvent(event);
        }
    }

    private class FalsePositiveActionForwarder extends EventSubscriber<OMFalsePositiveActionEvent>
    {
        @Override
        public void onEvent(OMFalsePositiveActionEvent event)
        {
            postEvent(event);
        }
    }

    /**
     * A reposted event of this type reaches a helper only if it also matches one of the type
     * checks in onEvent.
     */
    private class ManualNetworkChangeForwarder extends EventSubscriber<OMManualNetworkChangeEvent>
    {
        @Override
        public void onEvent(OMManualNetworkChangeEvent event)
        {
            postEvent(event);
        }
    }

    private class TakeATourViewedForwarder extends EventSubscriber<OMTakeATourViewedEvent>
    {
        @Override
        public void onEvent(OMTakeATourViewedEvent event)
        {
            postEvent(event);
        }
    }

    /**
     * Both usage-limit forwarders feed the usage branch of onEvent, which takes an event only when
     * it is an OMUsageLimitEvent.
     */
    private class UsageLimitReachedForwarder extends EventSubscriber<OMUsageLimitReachedEvent>
    {
        @Override
        public void onEvent(OMUsageLimitReachedEvent event)
        {
            postEvent(event);
        }
    }

    private class UsageLimitSetForwarder extends EventSubscriber<OMUsageLimitSetEvent>
    {
        @Override
        public void onEvent(OMUsageLimitSetEvent event)
        {
            postEvent(event);
        }
    }

    private class VisibleWifiNetworksForwarder extends EventSubscriber<OMVisibleWifiNetworksEvent>
    {
        @Override
        public void onEvent(OMVisibleWifiNetworksEvent event)
        {
            postEvent(event);
        }
    }

    // wearable event - pairing
    private class GearPairedForwarder extends EventSubscriber<OMGearPairedEvent>
    {
        /**
         * The three gear forwarders feed the wearable branch of onEvent, which takes an event only
         * when it is an OMGearEvent.
         */
        @Override
        public void onEvent(OMGearPairedEvent event)
        {
            postEvent(event);
        }
    }

    // wearable event - network notify
    private class GearNetworkNotifyForwarder extends EventSubscriber<OMGearNetworkNotifyEvent>
    {
        @Override
        public void onEvent(OMGearNetworkNotifyEvent event)
        {
            postEvent(event);
        }
    }

    // wearable event - network connect
    private class GearNetworkConnectForwarder extends EventSubscriber<OMGearNetworkConnectEvent>
    {
        @Override
        public void onEvent(OMGearNetworkConnectEvent event)
        {
            postEvent(event);
        }
    }

    //Travel Preference event - homeCountry and regionsSelected
    private class TravelPreferenceHomeCountryForwarder extends EventSubscriber<OMTravelPreferenceHomeCountryRegionsSelectedEvent>
    {
        /**
         * The two travel-preference forwarders feed the travel branch of onEvent, and that helper
         * then tells the two event types apart.
         */
        @Override
        public void onEvent(OMTravelPreferenceHomeCountryRegionsSelectedEvent event)
        {
            postEvent(event);
        }
    }

    //Travel preference event - Region Downloaded
    private class TravelPreferenceRegionDownloadedForwarder extends EventSubscriber<OMTravelPreferenceRegionDownloadedEvent>
    {
        @Override
        public void onEvent(OMTravelPreferenceRegionDownloadedEvent event)
        {
            postEvent(event);
        }
    }
}
