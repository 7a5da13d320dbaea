/*
 * Reports a user marking or unmarking a network as a false positive. handleEvent accepts only
 * false-positive events. reportFalsePositive packs network and location details into one custom
 * parameter string. It sends that string with a connection-category event whose action names the
 * add or remove choice and whose label is the SSID. The instance is created lazily and keeps the
 * first tracker.
 */
package com.fendaTro.OpenMobile.analytics.helper;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.constants.CustomDimension;
import com.sollevel.analytics.constants.EventCategory;
import com.sollevel.analytics.util.AnalyticsUtils;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFalsePositiveActionEvent;
import com.sollevel.util.OmLogger;

import java.util.LinkedHashMap;
import java.util.Map;

public class FalsePositiveAnalyticsHelper
{

    private ClientTracker tracker;
    /**
     * Lowercase form of the CONNECTION constant, used as the event category for every hit this
     * helper sends.
     */
    private String connectionCategory = EventCategory.CONNECTION.toString().toLowerCase();
    private static FalsePositiveAnalyticsHelper instance;

    private FalsePositiveAnalyticsHelper(ClientTracker tracker)
    {
        this.tracker = tracker;
    }

    private void reportFalsePositive(OMFalsePositiveActionEvent event)
    {
        OMFalsePositiveActionEvent.Action action = event.getAction();
        String ssid = event.getSsid();
        String macAddress = event.getMacAddress();
        String profileId = event.getProfileId();
        String lat = event.getmLat();
        String lon = event.getmLon();
        // Remains empty for any action other than ADD or REMOVE, so such an event is sent with an
        // empty action.
        String actionLabel = "";
        if (action == OMFalsePositiveActionEvent.Action.ADD)
        {
            actionLabel = "false+ve";
        }
        else if (action == OMFalsePositiveActionEvent.Action.REMOVE)
        {
            actionLabel = "false+veRemoved";
        }
        OmLogger.debug("OM.FalsePositiveAnalyticsHelper", "Sending False positive analytics event");
        OmLogger.debug("OM.FalsePositiveAnalyticsHelper", "False Positive action = ", action, " ssid = ", ssid, " profileId = ", profileId);

        // Insertion order fixes the encoded string's order as ssid, mac, profileId, Lat, Lon.
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("ssid", ssid);
        map.put("mac", macAddress);
        map.put("profileId", profileId);
        map.put("Lat", lat);
        map.put("Lon", lon);

        String lenearValue = AnalyticsUtils.getCustomParam(map);
        OmLogger.debug("OM.FalsePositiveAnalyticsHelper", lenearValue);
        // The SSID travels twice: inside the Connection_Params dimension and again as the event
        // label.
        tracker.sendCustomDimensionWithEvent(CustomDimension.Connection_Params.index(), lenearValue, connectionCategory, actionLabel, ssid, 1L);
    }

    public static FalsePositiveAnalyticsHelper getInstance(ClientTracker tracker)
    {
        if (instance == null)
        {
            instance = new FalsePositiveAnalyticsHelper(tracker);
        }

        return instance;
    }

    public void handleEvent(OMEvent event)
    {
        if (event instanceof OMFalsePositiveActionEvent)
        {
            reportFalsePositive((OMFalsePositiveActionEvent)event);
        }
    }
}
