package com.bramevel.ui.util;

import com.bramevel.ui.R;
import com.bramevel.ui.activity.HotspotUtils;

/**
 * Helpers of the map screen's views.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Icon of a hotspot's site type (HotspotUtils.RESTAURANT, AIRPORT, HOTEL, CONVENTION, any
     * case); the Wi-Fi icon for other or missing types.
     */
    public static int getSiteTypeIcon(String siteType) {
        if (siteType == null) {
            return R.drawable.icon_wifi;
        }
        switch (siteType.toUpperCase(java.util.Locale.US)) {
            case HotspotUtils.RESTAURANT:
                return R.drawable.icon_restaurant;
            case HotspotUtils.AIRPORT:
                return R.drawable.icon_airport;
            case HotspotUtils.HOTEL:
                return R.drawable.icon_hotel;
            case HotspotUtils.CONVENTION:
                return R.drawable.icon_convention;
            default:
                return R.drawable.icon_wifi;
        }
    }
}
