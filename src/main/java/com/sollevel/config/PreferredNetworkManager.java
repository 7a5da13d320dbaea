/*
 * Holds the preferred network names in one shared instance: they are loaded from ApplicationPrefs
 * on first creation and replaced whenever an OMPreferredNetworksEvent arrives through EventCenter.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.subscriber.EventSubscriber;

import java.util.List;

public class PreferredNetworkManager {

    private static PreferredNetworkManager instance = null;
    private List<String> preferredNetworks;


    private PreferredNetworkManager(Context ctx) {
        preferredNetworks = ApplicationPrefs.getInstance(ctx).getPreferredNetworks();
        EventCenter.getInstance().subscribe(OMPreferredNetworksEvent.class, new PreferredNetworksListener());
    }

    /**
     * Only the first call's context is used; later calls return the existing instance.
     */
    public static synchronized PreferredNetworkManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new PreferredNetworkManager(ctx);
        }
        return instance;
    }

    /**
     * False when no list is loaded; otherwise List.contains requires an exact string match.
     */
    public boolean isNetworkPreferred(String ssid) {
        return preferredNetworks != null && preferredNetworks.contains(ssid);
    }

    private class PreferredNetworksListener extends EventSubscriber<OMPreferredNetworksEvent> {
        @Override
        public void onEvent(OMPreferredNetworksEvent e) {
            // A null event leaves the current list in place.
            if(e != null) {
                preferredNetworks = e.getPreferredList();
            }
        }
    }
}
