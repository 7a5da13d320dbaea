/*
 * Chooses a Wi-Fi network to auto-connect to from a set of geofenced priority SSIDs. Geofence
 * entry and exit events from the EventCenter add or remove WifiPoiItems in a map keyed by SSID,
 * and an entry may also disconnect an auto-connected network that is not on that list.
 * selectAndConnect pairs each geofence with a scan result of the same SSID, sorts the pairs by
 * weight and then by signal level, and hands the top pair to tryConnect if it has a scan result.
 * Otherwise it arms a five-minute Timer for the highest-ranked pair that does have one, and the
 * timer task later calls tryConnect itself. The map is guarded by geofenceLock, the timer fields
 * by timerLock, and onSuspendState stops event delivery.
 */
package com.fendatro.smartconnect.autoconnect;

import android.content.Context;

import com.fendatro.smartconnect.SmcException;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.jsonlog.SmcJsonLog;
import com.sollevel.network.NetworkService;
import com.sollevel.osplugin.location.geofence.TransitionType;
import com.sollevel.osplugin.location.geofence.WifiPoiItem;
import com.sollevel.subscriber.EventSubscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PoiAutoConnectHandler
{

    private final Context context;
    private ConnectionManager connectionManager;
    private NetworkProcessor connectionCallback;

    /**
     * Guards replacement and cancellation of delayTimer and delayTask.
     */
    private final Object timerLock = new Object();
    private Timer delayTimer;
    private DelayTimerTask delayTask;

    /**
     * Static, so one lock is shared by every handler instance even though each instance has its
     * own map.
     */
    private static final Object geofenceLock = new Object();
    /**
     * Priority networks keyed by SSID, holding at most one WifiPoiItem per SSID: the one from the
     * latest entry event that named it.
     */
    private HashMap<String, WifiPoiItem> geofenceNetworks = new HashMap<String, WifiPoiItem>();


    private GeofenceEventListener geofenceListener;


    /**
     * Subscribes for geofence events immediately; the subscription lasts until onSuspendState
     * removes it.
     */
    PoiAutoConnectHandler(Context context, ConnectionManager connectionManager, NetworkProcessor callback)
    {
        this.context = context;
        this.connectionManager = connectionManager;
        this.connectionCallback = callback;

        geofenceListener = new GeofenceEventListener();
        EventCenter.getInstance().subscribe(OMPoiGeofenceEvent.class, geofenceListener);
    }

    /**
     * Keeps the priority map in step with geofence transitions delivered by the EventCenter.
     */
    private class GeofenceEventListener extends EventSubscriber<OMPoiGeofenceEvent>
    {
        @Override
        public void onEvent(OMPoiGeofenceEvent geofenceEvent)
        {
            // On entry the items are added before disconnectIfNotPriority runs, so its check
            // already sees the new SSIDs. Other transition types leave the map unchanged but are
            // still logged below.
            if (geofenceEvent.getTransitionType() == TransitionType.ENTRY)
            {
                addGeofences(geofenceEvent.getPoiItems());
                disconnectIfNotPriority();
            }
            else
            if (geofenceEvent.getTransitionType() == TransitionType.EXIT)
            {
                removeGeofences(geofenceEvent.getPoiItems());
            }

            // The map is logged under the lock because toString iterates over its values.
            synchronized (geofenceLock)
            {
                SmcJsonLog.ConnectionLog.info("SMCPOIHandler",
                        new Object[] {"Priority List ", geofenceNetworks.values().toString()});
            }
        }

        private void addGeofences(List<WifiPoiItem> poiItems)
        {
            synchronized (geofenceLock)
            {
                for (WifiPoiItem item : poiItems)
                {
                    // update old item with fresh transition
                    if (geofenceNetworks.containsKey(item.getSsid()))
                    {
                        geofenceNetworks.remove(item.getSsid());
                    }

                    geofenceNetworks.put(item.getSsid(), item);
                }
            }
        }

        /**
         * SSIDs that are not in the map are skipped, so an exit for an unknown geofence has no
         * effect.
         */
        private void removeGeofences(List<WifiPoiItem> poiItems)
        {
            synchronized (geofenceLock)
            {
                for (WifiPoiItem item: poiItems)
                {
                    if (geofenceNetworks.containsKey(item.getSsid()))
                    {
                        geofenceNetworks.remove(item.getSsid());
                    }
                }
            }
        }
    }


    /**
     * One-shot task created by scheduleConnect for a single network. When the delay ends it looks
     * that network up again by SSID and security and hands any match to tryConnect.
     */
    private class DelayTimerTask extends TimerTask
    {
        /**
         * Turns false once run finishes; scheduleConnect then starts a new timer even if the SSID
         * is the same.
         */
        private boolean active = true;

        private final com.sollevel.conn.wlan.WifiNetwork network;

        DelayTimerTask(com.sollevel.conn.wlan.WifiNetwork network) {
            this.network = network; 
        }

        boolean isActive() {
            return active;
        }

        com.sollevel.conn.wlan.WifiNetwork getNetwork() {
            return this.network;
        }

        @Override
        public void run() {
            if (this.network != null)
            {
                SmcJsonLog.ConnectionLog.info("AutoConnectMgr.DelayTimerTask",
                        new Object[] {"Timed out! Attempting connection to ", network.getSSID()});

                // tryConnect receives the record that fetchNetwork returns, not the stored one. A
                // null result means no connection attempt is made.
                com.sollevel.conn.wlan.WifiNetwork match = NetworkService.getInstance(context).fetchNetwork(network.getSSID(),
                                                                                     network.getSecurity());

                if (match != null)
                {
                    tryConnect(match);
                }
            }

            // set inactive once the task has run
            this.active = false;
        }     
    }

    /**
     * Each of these helpers takes geofenceLock around a single map access. Java monitors are
     * reentrant, so the helpers can also be called while the lock is already held.
     */
    private boolean containsGeofenceSsid(String ssid)
    {
        boolean contains = false;
        synchronized (geofenceLock)
        {
            contains = geofenceNetworks.containsKey(ssid);

        }
        return contains;
    }

    private WifiPoiItem getGeofenceBySsid(String ssid)
    {
        WifiPoiItem item = null;
        synchronized (geofenceLock)
        {
            item = geofenceNetworks.get(ssid);
        }

        return item;
    }

    /**
     * True when at least one SSID is in the map.
     */
    private boolean hasGeofences()
    {
        boolean hasGeofences = false;
        synchronized (geofenceLock)
        {
            if (geofenceNetworks != null && geofenceNetworks.size() > 0)
                hasGeofences = true;
        }

        return hasGeofences;
    }

    private void removeGeofenceSsid(String ssid)
    {
        synchronized (geofenceLock)
        {
            if (geofenceNetworks.containsKey(ssid))
            {
                geofenceNetworks.remove(ssid);
            }
        }
    }

   

    
    /**
     * Pairs a geofence with its scan result; network is null when no scan result with that SSID
     * was supplied.
     */
    private class CandidateNetwork
    {
        private final com.sollevel.conn.wlan.WifiNetwork network;
        private final WifiPoiItem geofence;

        private CandidateNetwork(com.sollevel.conn.wlan.WifiNetwork network, WifiPoiItem geofence)
        {
            this.network = network;
            this.geofence = geofence;
        }
    }

    /**
     * Orders candidates ascending by geofence weight, then by signal level, then puts one with a
     * scan result above one without. Example: weights 3 and 5 give -1, so after sorting and
     * reversing the weight-5 entry comes first. With equal weights and signal levels -60 and -70,
     * the -60 side compares as 1.
     */
    private class WeightComparator implements Comparator<CandidateNetwork>
    {

        @Override
        public int compare(CandidateNetwork lhs, CandidateNetwork rhs)
        {
            // Every path that does not set a value below keeps -1, meaning lhs ranks lower; this
            // includes any lhs with a smaller weight.
            int compareTo = -1;
            if (lhs.geofence.getWeight() >= rhs.geofence.getWeight())
            {
                if (lhs.geofence.getWeight() > rhs.geofence.getWeight())
                {
                    compareTo = 1;
                }
                else
                if (lhs.network != null && rhs.network != null)
                {
                    if (lhs.network.getSignalLevel() >= rhs.network.getSignalLevel())
                    {
                        compareTo = (lhs.network.getSignalLevel() > rhs.network.getSignalLevel()) ? 1 : 0;
                    }
                }
                else
                if (lhs.network != null)
                {
                    compareTo = 1;
                }
            }
            return compareTo;
        }
    }

    /**
     * Returns true only when initiateConnection accepts an automatic request for the candidate. A
     * candidate with no saved configuration is instead removed from the priority map.
     */
    private boolean tryConnect(com.sollevel.conn.wlan.WifiNetwork candidate)
    {
        boolean connected = false;
        boolean geofenceNetwork = false;
        // The active network is read once, at the start, and the checks below use that value.
        Network2 current = connectionManager.getActiveNetwork();

        // With no saved configuration for this SSID and security, the geofence is announced
        // through an OMPoiUpdateEvent and dropped from the map, and the method returns false
        // without attempting a connection.
        if (!connectionManager.hasSavedWifiConfigurations(candidate.getSSID(), candidate.getSecurity()))
        {
            broadcastPoiUpdate(getGeofenceBySsid(candidate.getSSID()));
            removeGeofenceSsid(candidate.getSSID());
        }
        else
        {
            // A switch is considered only while the manager reports isConnecting with a Wi-Fi
            // network active, the callback accepts the candidate, and the current request did not
            // come from the user. Otherwise connected stays false.
            if (connectionManager.isConnecting()
                    && candidate != null
                    && current != null
                    && current instanceof WifiNetwork
                    && connectionCallback.canConnectTo(candidate)
                    && connectionManager.getConnectionRequestSource() != ConnectionSource.USER_CONN)
            {
                // If the current network is itself geofenced, only a secured candidate may replace
                // it; from a non-geofenced network any accepted candidate may.
                geofenceNetwork = containsGeofenceSsid(((WifiNetwork) current).getSsid());
                if ( geofenceNetwork )
                {
                    connected = candidate.isSecured()
                            && connectionManager.hasSavedWifiConfigurations(candidate.getSSID(),
                            candidate.getSecurity());
                }
                else
                {
                    connected = true;
                }
            }

            if (connected)
            {
                SmcJsonLog.ConnectionLog.info("SMCPOIHandler",
                        new Object[] {"Priority network : ", candidate.toString()});

                // Overwrites connected with the result of initiateConnection, requested as
                // AUTO_CONN.
                connected = connectionManager.initiateConnection(ConnectionSource.AUTO_CONN, candidate);
            }
        }
        return connected;
    }
    
    /**
     * When a number of candidate networks are returned, this method select the first one
     * that should be the highest priority to interconnect with.   If we have a match then
     * we initiate connection and return, else we schedule a look 5 min in the future for
     * a connection based on the Geofence SSID
     * @param results - fetched networks that are in range that match results of the Wifi probe
     *                  returned from OS
     * @return -1 when a connection was initiated, 2 when geofences exist but no candidate
     *         matched, 0 otherwise
     */
    int selectAndConnect(List<com.sollevel.conn.wlan.WifiNetwork> results)
    {
        int status = 0;
        // Locking on the handler serialises whole selections, so the search and the connection
        // attempt of two calls cannot interleave; geofenceLock is taken inside this, in
        // findBestCandidate.
        synchronized (this)
        {
            com.sollevel.conn.wlan.WifiNetwork candidate = findBestCandidate(results);
            if (candidate != null)
            {
                // A candidate that tryConnect refuses leaves status at 0, not 2, even though
                // geofences exist.
                if (tryConnect(candidate))
                    status = -1;
            }
            else
            if (hasGeofences())
            {
                status = 2;    // we have Geofences, but no scans to talk to
            }
        }
        return status;
    }

    /**
     * Returns the top-ranked geofence's scan result if it has one. Otherwise it returns null and
     * may arm the delay timer for the best-ranked geofence that does have a scan result. The whole
     * search holds geofenceLock.
     */
    private com.sollevel.conn.wlan.WifiNetwork findBestCandidate(List<com.sollevel.conn.wlan.WifiNetwork> results)
    {
        synchronized (geofenceLock)
        {
            com.sollevel.conn.wlan.WifiNetwork bestCandidate = null;
            CandidateNetwork candidate = null;
            List<CandidateNetwork> candidates = new ArrayList<CandidateNetwork>();

            if (geofenceNetworks != null && geofenceNetworks.size() > 0)
            {
                for (WifiPoiItem summary : geofenceNetworks.values())
                {
                    // Only the first scan result with a matching SSID is used for each geofence. A
                    // geofence without a scan result yet stays a candidate, with no network.
                    com.sollevel.conn.wlan.WifiNetwork match = findMatchingNetwork(results, summary);
                    candidate = new CandidateNetwork(match, summary);
                    candidates.add(candidate);
                }

                // Sorting ascending and then reversing puts the highest weight first: weights 2,
                // 7, 4 end as 7, 4, 2. Within equal weights, the higher signal level comes first.
                Collections.sort(candidates, new WeightComparator());
                Collections.reverse(candidates);

                if (candidates.size() > 0)
                {
                    candidate = candidates.get(0);
                    // A top entry with a scan result is returned at once, and no timer is touched.
                    if (candidate != null && candidate.network != null)
                    {
                        bestCandidate = candidate.network;
                    }
                    else
                    {
                        // Index 0 was already rejected, so the search for the next entry with a
                        // network starts at 1.
                        int first = 1;
                        while ((first < candidates.size()) && (candidates.get(first).network == null))
                        {
                            first++;
                        }
                        // Null when no geofence has a matching scan result; in that case no timer
                        // is set and null is returned.
                        candidate = ((first < candidates.size()) ? candidates.get(first) : null);

                        if (candidate != null)
                        {
                            // check if we can connect
                            if (connectionCallback.canConnectTo(candidate.network))
                            {
                                // assume this will/should work, and set a timer to kick off connection
                                // if user probe does not return quickly
                                scheduleConnect(candidate.network);
                            }
                        }
                    }
                }
            }
            return bestCandidate;
        }
    }
    
    /**
     * Called from findBestCandidate while geofenceLock is held, so timerLock is taken inside
     * geofenceLock.
     */
    void scheduleConnect(com.sollevel.conn.wlan.WifiNetwork candidate)
    {
        // don't restart the timer if the incoming best candidate is the same
        if (delayTask == null
                || !delayTask.isActive()
                || !delayTask.getNetwork().isSsidSame(candidate.getSSID()))
        {
            // The previous timer is cancelled first, which discards its still-scheduled task so
            // that task does not also fire.
            cancelDelayTimer();

            synchronized (timerLock)
            {
                delayTimer = new Timer();
                delayTask = new DelayTimerTask(candidate);

                SmcJsonLog.ConnectionLog.info("SMCPOIHandler",
                        new Object[] {"Starting timer for ", candidate.getSSID()});

                // 300000 ms is five minutes; the task runs once, on the Timer's own background
                // thread.
                delayTimer.schedule(delayTask, 300000L);
            }
        }
    }
    
    /**
     * Returns the first entry whose SSID matches according to isSsidSame; a null list or no match
     * gives null.
     */
    private com.sollevel.conn.wlan.WifiNetwork findMatchingNetwork(List<com.sollevel.conn.wlan.WifiNetwork> results, WifiPoiItem candidate)
    {
        if (results != null)
        {
            for (com.sollevel.conn.wlan.WifiNetwork result : results)
            {
                if (result.isSsidSame(candidate.getSsid()))
                    return result; // return the network based on ssid
            }
        }
        return null;
    }

    /**
     * Also clears delayTask, so the next scheduleConnect always starts a fresh timer. purge
     * removes the cancelled task from the queue. Does nothing when no timer exists.
     */
    void cancelDelayTimer()
    {
        synchronized (timerLock)
        {
            if (delayTimer != null)
            {
                SmcJsonLog.ConnectionLog.info("SMCPOIHandler",
                        new Object[] {"Resetting timer"});
                delayTask = null;
                delayTimer.cancel();
                delayTimer.purge();
                delayTimer = null;
            }
        }
    }

    /**
     * Counts a connection attempt against the matching geofenced network
     * @param connRecord which was just attempted
     */
    void onConnectionAttempt(ConnectionRecord connRecord)
    {
        synchronized (geofenceLock)
        {
            // Only Wi-Fi records are counted, and only when their SSID is in the priority map; any
            // other record is ignored.
            if (connRecord instanceof com.sollevel.conn.wlan.WifiNetwork)
            {
                com.sollevel.conn.wlan.WifiNetwork network = (com.sollevel.conn.wlan.WifiNetwork) connRecord;
                if (geofenceNetworks.containsKey(network.getSSID()))
                {
                    WifiPoiItem poi = geofenceNetworks.get(network.getSSID());
                    poi.incrementAttempts();
                }
            }
        }
    }

    /**
     * Only stops geofence events; the map and any pending delay timer are left as they are.
     */
    public void onSuspendState()
    {
        EventCenter.getInstance().unsubscribe(geofenceListener);
    }

    /**
     * poi is passed to the event as given, with no null check; getGeofenceBySsid returns null for
     * an SSID that is not in the map.
     */
    private void broadcastPoiUpdate(WifiPoiItem poi)
    {
        OMPoiUpdateEvent poiUpdateEvent = new OMPoiUpdateEvent(poi);
        EventCenter.getInstance().broadcast(poiUpdateEvent);
    }

    /**
     * When entering a geofence region, disconnect from the current Wi-Fi network if it was
     * auto-connected and is not in the geofence list
     */
    private void disconnectIfNotPriority()
    {
        Network2 current = connectionManager.getActiveNetwork();
        if (current instanceof WifiNetwork)
        {
            // Acts only when both the active network is Wi-Fi and isConnecting returns true.
            if (connectionManager.isConnecting())
            {
                // disconnect from auto-connected networks that are not geofenced
                if (!containsGeofenceSsid(((WifiNetwork) current).getSsid())
                            && (connectionManager.getConnectionRequestSource() == ConnectionSource.AUTO_CONN))
                {
                    try
                    {
                        // The true flag and the value 20 are passed to disconnect as given. An
                        // SmcException is only logged, so handling of the entry event still
                        // completes.
                        connectionManager.disconnect(true,
                                new Integer(20));
                    }
                    catch (SmcException se)
                    {
                        SmcJsonLog.ConnectionLog.error("SMCPOIHandler",
                                "Exception ", se.toString());
                    }
                }
            }
        }
    }
}
