/*
 * A named network with an insertion-ordered set of tags and an active flag, plus a helper that
 * formats a list of entries for logs.
 */
package com.sollevel.themis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class NetworkEntry {
    public Set<String> tags = new LinkedHashSet<String>();
    public boolean active = false;
    public String name;

    /**
     * Example: an entry "a" with tags x and y followed by an entry "b" with no tags gives
     * "[a(x,y),b()]"; a null list gives "null".
     */
    public static synchronized String getLogString(ArrayList<NetworkEntry> netEntries) {
        if (netEntries == null)
            return "null";

        StringBuilder builder = new StringBuilder();
        builder.append('[');
        Iterator<NetworkEntry> neit = netEntries.iterator();
        while (neit.hasNext()) {
            NetworkEntry e = neit.next();
            builder.append(e.toString());
            builder.append('(');
            Iterator<String> iter = e.tags.iterator();
            while (iter.hasNext()) {
                builder.append(iter.next());
                if (iter.hasNext())
                    builder.append(',');
            }
            builder.append(')');
            if (neit.hasNext())
                builder.append(',');
        }
        builder.append(']');
        return builder.toString();
    }

    @Override
    public NetworkEntry clone() {
        NetworkEntry newClone = new NetworkEntry();
        // The clone shares the same tags set, so a tag added to either entry shows up in both.
        newClone.tags = this.tags;
        newClone.name = this.name;
        newClone.active = this.active;
        return newClone;
    }

    @Override
    public String toString() {
        return name;
    }
}
