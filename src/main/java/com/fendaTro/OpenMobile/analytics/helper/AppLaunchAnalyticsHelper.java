/*
 * Reports app launches to the shared tracker. handleEvent passes only launch events to
 * reportAppLaunched. That method sends one event carrying an activation flag as a custom
 * dimension. When the app is activated, it also sends a second hit with the client, profile and
 * install identifiers. The instance is created lazily and keeps the first tracker it receives.
 */
package com.fendaTro.OpenMobile.analytics.helper;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.constants.CustomDimension;
import com.sollevel.analytics.constants.EventCategory;
import com.sollevel.events.OMAppLaunchedEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.util.OmLogger;

import java.util.HashMap;
import java.util.Map;

public class AppLaunchAnalyticsHelper
{
    private ClientTracker tracker;
    private static AppLaunchAnalyticsHelper instance;

    private AppLaunchAnalyticsHelper(ClientTracker tracker)
    {
        this.tracker = tracker;
    }

    private void reportAppLaunched(OMAppLaunchedEvent event)
    {
        OmLogger.debug("OM.AppLaunchAnalyticsHelper", "sending App launch analytic event ");

        String events = EventCategory.APP_LAUNCH.toString().toLowerCase();
        String launchType = event.getLaunchType();
        long lastLaunch = event.getLastLaunch();
        long currentTime = System.currentTimeMillis();

        // days since the last launch
        long days = (currentTime - lastLaunch) / (1000 * 60 * 60 * 24);
        // Integer division truncates to whole days, and the count is used both as the label text
        // and as the event value; for example, a 36-hour gap (129,600,000 ms) gives 1.
        long label = days;

        Map<Integer, String> map = new HashMap<Integer, String>();
        String act = "";
        // The flag is sent as the query-style fragment &act=1 or &act=0, which becomes the
        // Activation_Params dimension value.
        if (event.isAppActivatedState())
        {
            act = "&act=1";
        }
        else
        {
            act = "&act=0";
        }
        tracker.sendCustomDimensionWithEvent(CustomDimension.Activation_Params.index(), act, events, launchType,String.valueOf(days), label);
        // The identifier dimensions are collected in one map keyed by dimension index and sent
        // together, only for activated apps.
        if (event.isAppActivatedState())
        {
            String clientId = event.getClientId();
            String profileId = event.getProfileId();
            String installId = event.getInstallId();

            map.put(CustomDimension.Client_ID.index(), clientId);
            map.put(CustomDimension.Profile_ID.index(), profileId);
            map.put(CustomDimension.Install_ID.index(), installId);
            tracker.sendCustomDimension(map);
        }
    }

    public static AppLaunchAnalyticsHelper getInstance(ClientTracker tracker)
    {
        if (instance == null)
        {
            instance = new AppLaunchAnalyticsHelper(tracker);
        }

        return instance;
    }

    public void handleEvent(OMEvent event)
    {
        if (event instanceof OMAppLaunchedEvent)
        {
            reportAppLaunched((OMAppLaunchedEvent)event);
        }
    }
}
