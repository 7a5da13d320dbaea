/*
 * Reports travel-preference choices as events in the travel-preference category. handleEvent
 * routes a home-country selection to reportRegionsSelected. That method builds a label of the home
 * country followed by the bracketed display names of the chosen regions. A region download goes to
 * reportRegionDownloaded, which sends that region's display name. Display names come from the
 * TravelRegions.regionNames lookup, and the instance is created lazily with the first tracker.
 */
package com.fendaTro.OpenMobile.analytics.helper;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.constants.EventCategory;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMTravelPreferenceHomeCountryRegionsSelectedEvent;
import com.sollevel.events.OMTravelPreferenceRegionDownloadedEvent;
import com.sollevel.util.OmLogger;
import com.sollevel.util.TravelRegions;

import java.util.Map;

public class TravelPreferenceAnalyticsHelper
{
    private ClientTracker tracker;

    /**
     * Static, so the lowercase category string is computed once when the class loads.
     */
    private static final String travelCategory = EventCategory.TRAVEL_PREFERENCE.toString().toLowerCase();

    private static TravelPreferenceAnalyticsHelper instance;

    private TravelPreferenceAnalyticsHelper(ClientTracker tracker)
    {
        this.tracker = tracker;
    }

    //Travel Preference - homecountry and a list of regions Selected
    private void reportRegionsSelected (OMTravelPreferenceHomeCountryRegionsSelectedEvent event)
    {
        String homeCountry = event.getHomeCountry();
        Map<String, Boolean> hashMap = event.getRegionsSelectedMap();
        StringBuilder sb = new StringBuilder(homeCountry);
        sb.append(" [ ");
        // Walks the regions in enum declaration order rather than map order. For home country X
        // with regions A and B selected, the label is "X [ A B ]", with a space after each name.
        for (int i=0; i<TravelRegions.Region.values(). length; i++)
        {
            // The selection map is keyed by each enum constant's name, and the same name is the
            // key into regionNames.
            if (hashMap.get(TravelRegions.Region.values()[i].name()))
            {
                sb.append(TravelRegions.regionNames.get(TravelRegions.Region.values()[i].name()));
                sb.append(" ");
            }
        }
        sb.append("]");
        String label = sb.toString();
        OmLogger.debug("OM.TravelPreferenceAnalyticsHelper", "sending TP homeCountry and regionsSelected analytics = ", label);
        tracker.sendEvent(travelCategory, "region_download_selection", label, 1L);
    }

    // Travel Preference - region that was downloaded
    private void reportRegionDownloaded (OMTravelPreferenceRegionDownloadedEvent event)
    {
        // The event carries the region key, and the label sent is the display name looked up for
        // it.
        String labelKey = event.getRegion();
        String regionName = TravelRegions.regionNames.get(labelKey);
        OmLogger.debug("OM.TravelPreferenceAnalyticsHelper", "sending TP region downloaded analytics = ", regionName);
        tracker.sendEvent(travelCategory, "region_download", regionName, 1L);
    }

    public static TravelPreferenceAnalyticsHelper getInstance(ClientTracker tracker)
    {
        if (instance == null)
            instance = new TravelPreferenceAnalyticsHelper(tracker);
        return instance;
    }

    public void handleEvent(OMEvent event)
    {
        if (event instanceof OMTravelPreferenceHomeCountryRegionsSelectedEvent)
        {
            reportRegionsSelected((OMTravelPreferenceHomeCountryRegionsSelectedEvent) event);
        }
        else if (event instanceof OMTravelPreferenceRegionDownloadedEvent)
        {
            reportRegionDownloaded((OMTravelPreferenceRegionDownloadedEvent) event);
        }
    }
}
