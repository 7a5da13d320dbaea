package com.sollevel.f.blacklist;

import java.util.HashMap;

/**
 * The in-memory cache of blacklist hits, keyed by SSID, MAC and filter.
 */
class BlacklistEntryCache extends HashMap<String, BlacklistEntry>
{
    private static final long serialVersionUID = 1L;
}
