package com.sollevel.network;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorts networks by priority.
 *
 */
class NetworkSorter {

    private static final String TAG = "SMC.NetworkSorter";

    // comparator used for sorting available networks.
    private Comparator<WifiNetwork> comparator;

    /**
     * Used for comparing the rank of network.
     * not thread safe, callers synchronize access
     * to the list being sorted.
     */
    private class PriorityComparator implements Comparator<WifiNetwork> {
        /**
         * Compares lhs with rhs.
         */
        @Override
        public int compare(WifiNetwork lhs, WifiNetwork rhs) {
            // identified networks are placed ahead of others.
            if(lhs.isIpassIdentifiedNetwork() &&
                    rhs.isIpassIdentifiedNetwork()) {
                // both identified, check predicted success
                // from themis and use that for ordering.
                if(lhs.getBestThemisPredictedSuccess() <
                        rhs.getBestThemisPredictedSuccess())
                    return 1;
                else if(lhs.getBestThemisPredictedSuccess() >
                        rhs.getBestThemisPredictedSuccess())
                    return -1;
                else // both has same predicted success, fallback to signal.
                    return compareByRank(lhs, rhs);
            } else if(lhs.isIpassIdentifiedNetwork()
                    && !rhs.isIpassIdentifiedNetwork())
                return -1;
            else if(!lhs.isIpassIdentifiedNetwork()
                    && rhs.isIpassIdentifiedNetwork())
                return 1;
            else
                return compareByRank(lhs, rhs);
        }
    }

    /**
     * Default constructor.
     */
    NetworkSorter() {
        comparator = new PriorityComparator();
    }

    /**
     * Check if a network rank is higher than network on rhs.
     *
     * @param lhs
     *          network to compare.
     * @param rhs
     *          network to compare with.
     * @return
     *          non-zero if the rank is different.
     */
    private int compareByRank(WifiNetwork lhs, WifiNetwork rhs) {
        int lhsLevel = lhs.signalLevel;
        int rhsLevel = rhs.signalLevel;

        if (lhsLevel < rhsLevel)
            return 1;
        else if (lhsLevel == rhsLevel)
            return 0;
        else
            return -1;
    }

    /**
     * Sorts networks.
     */
    void sort(ArrayList<WifiNetwork> availableNetworks) {
        try {
            Collections.sort(availableNetworks, comparator);
        } catch(IllegalArgumentException e) {
            OmLogger.error(TAG, e.getMessage());
        }
    }
}
