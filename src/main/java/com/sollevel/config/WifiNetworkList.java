/*
 * An ArrayList of WifiNetworkRecord entries that also carries a last access time, zero until
 * updateAccessTime runs, and an exclusive flag.
 */
package com.sollevel.config;

import java.util.ArrayList;
import java.util.ListIterator;

public class WifiNetworkList extends ArrayList<WifiNetworkRecord>
{
    private long lastAccessTime;
    private boolean exclusive = false;

    @Override
    public WifiNetworkList clone()
    {
        // Copies both flags and clones the records one by one, so the copy's records can change
        // independently; null entries are dropped, so the copy may be shorter.
        WifiNetworkList cloned = new WifiNetworkList();
        cloned.lastAccessTime = this.lastAccessTime;
        cloned.exclusive = this.exclusive;
        ListIterator<WifiNetworkRecord> li = listIterator();
        if (li != null)
        {
            while (li.hasNext())
            {
                WifiNetworkRecord next = li.next();
                if (next != null) cloned.add(next.clone());
            }
        }
        return cloned;
    }

    public long getLastAccessTime()
    {
        return lastAccessTime;
    }

    public boolean isExclusive()
    {
        return exclusive;
    }

    public void setExclusive(boolean hasExclusionPolicy)
    {
        exclusive = hasExclusionPolicy;
    }

    public void updateAccessTime()
    {
        lastAccessTime = System.currentTimeMillis();
    }
}
