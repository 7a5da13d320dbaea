package com.sollevel.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The offline hotspot databases, one pair per region: the primary and the secondary file, used in
 * turn as the live and the update copy (like hotspots_a.db / hotspots_b.db before regions).
 */
public final class HotspotDbFiles {

    public enum Region {
        AF,
        AM,
        AME,
        AO,
        EU
    }

    /** region name -> file name of the primary database */
    public static final Map<String, String> primaryFileNames;
    /** region name -> file name of the secondary database */
    public static final Map<String, String> secondaryFileNames;

    static {
        Map<String, String> primary = new HashMap<>();
        Map<String, String> secondary = new HashMap<>();
        for (Region region : Region.values()) {
            primary.put(region.name(), "hotspots_" + region.name() + "_a.db");
            secondary.put(region.name(), "hotspots_" + region.name() + "_b.db");
        }
        primaryFileNames = Collections.unmodifiableMap(primary);
        secondaryFileNames = Collections.unmodifiableMap(secondary);
    }

    private HotspotDbFiles() {
    }
}
