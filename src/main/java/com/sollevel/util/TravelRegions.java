package com.sollevel.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The travel regions whose hotspot data can be downloaded, and their display names (region name
 * -> name shown and reported).
 */
public final class TravelRegions {

    public enum Region {
        AF,
        AM,
        AME,
        AO,
        EU
    }

    public static final Map<String, String> regionNames;

    static {
        Map<String, String> names = new HashMap<>();
        names.put(Region.AF.name(), "Africa");
        names.put(Region.AM.name(), "Americas");
        names.put(Region.AME.name(), "Asia and Middle East");
        names.put(Region.AO.name(), "Australia and Oceania");
        names.put(Region.EU.name(), "Europe");
        regionNames = Collections.unmodifiableMap(names);
    }

    private TravelRegions() {
    }
}
