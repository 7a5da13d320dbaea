/*
 * Keeps a queue of Wi-Fi networks worth probing and, on its own state-machine thread, decides when
 * to hand which of them to ConnectionManager. Three EventCenter subscribers catch bus events
 * (find-AP responses, probe eligibility changes and probe progress) and re-post them as internal
 * events, so onEvent handles them all through one dispatcher. Find-AP responses add or update
 * probeQueue entries keyed by prefix, skipping any whose tags already map to ids in cachedSsids.
 * Entering the idle state schedules a delayed SendProbeEvent, and leaving it cancels that event. A
 * probe run picks up to two visible candidates in priority order; STARTED and ASSOCIATED outcomes
 * then use up retries or retire entries into probeStore and cachedSsids.
 */
package com.sollevel.themis.probe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.text.format.DateUtils;

import com.sollevel.activation.AuthMethod;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.themis.ThemisApResponse;
import com.sollevel.themis.ThemisNetworkResponse;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.themis.cache.CacheManager;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StateMachineThread;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

@SuppressLint("StaticFieldLeak")
public class ThemisProbeManager extends StateMachineThread {

    /**
     * Pending networks keyed by ThemisApResponse.prefix, one entry per prefix; tags from later
     * responses for the same prefix are merged in or replace the earlier ones.
     */
    ConcurrentHashMap<String, ProbeEntry> probeQueue;

    /**
     * Ids built by probeStore.createId(prefix, tag) for networks already dealt with; a response
     * with any tag whose id is present is not queued again. The set also serves as the lock object
     * for cache reads and writes.
     */
    ConcurrentSkipListSet<String> cachedSsids;
    private Context context;
    private CacheManager probeStore;

    /**
     * False until the first load in this instance, which makes createHandler read probeStore even
     * when the saved timestamp is recent.
     */
    private boolean cacheLoaded = false;

    private FindApListener findApResponseListener;
    private ProbeEligibleListener probeEligibleListener;
    private ThemisProbeListener themisProbeListener;

    /**
     * Drops null events and forwards the scan-list response to the state machine, where the list
     * may still be null or empty.
     */
    private class FindApListener extends EventSubscriber<OMThemisFindAPResponseEvent> {
        @Override
        public void onEvent(OMThemisFindAPResponseEvent findAPEvent) {
            if (findAPEvent != null) {
                FindApResponseEvent apEvent = new FindApResponseEvent(findAPEvent.getScanListResponse());
                ThemisProbeManager.super.postEvent(apEvent);
            }
        }
    }

    /**
     * isEntered becomes ConnectionIdleEvent.entered, which handleIdleEvent uses to schedule or
     * cancel a probe.
     */
    private class ProbeEligibleListener extends EventSubscriber<OMProbeEligibleEvent> {
        @Override
        public void onEvent(OMProbeEligibleEvent clientEvent) {
            ConnectionIdleEvent idleEvent = new ConnectionIdleEvent(clientEvent.isEntered());
            ThemisProbeManager.super.postEvent(idleEvent);
        }
    }

    /**
     * Only STARTED and ASSOCIATED outcomes are forwarded; other completion types leave the queue
     * untouched.
     */
    private class ThemisProbeListener extends EventSubscriber<OMThemisProbeEvent> {
        @Override
        public void onEvent(OMThemisProbeEvent probeEvent) {
            if ((probeEvent.getCompletionType() == OMThemisProbeEvent.CompletionType.ASSOCIATED)
                || (probeEvent.getCompletionType() == OMThemisProbeEvent.CompletionType.STARTED)) {
                ProbeCompletedEvent completedEvent = new ProbeCompletedEvent(probeEvent.getProbingNetwork(), probeEvent.getThemisAPResponse(),
                        probeEvent.getCompletionType());
                ThemisProbeManager.super.postEvent(completedEvent);
            }
        }
    }

    /**
     * Subscribes to the three bus events and then starts the thread; uninitialize undoes both in
     * reverse.
     */
    public ThemisProbeManager(Context context, CacheManager _probeStore)
    {
        super("SMC.ThemisProbeManager");

        this.context = context;
        probeQueue = new ConcurrentHashMap<>();
        probeStore = _probeStore;
        cachedSsids = new ConcurrentSkipListSet<>();
        findApResponseListener = new FindApListener();
        probeEligibleListener = new ProbeEligibleListener();
        themisProbeListener = new ThemisProbeListener();

        EventCenter eventCenter = EventCenter.getInstance();

        eventCenter.subscribe(OMThemisFindAPResponseEvent.class, findApResponseListener);
        eventCenter.subscribe(OMProbeEligibleEvent.class, probeEligibleListener);
        eventCenter.subscribe(OMThemisProbeEvent.class, themisProbeListener);

        super.setEventLoggingEnabled(false);
        super.start();
    }

    // sort so that networks with a higher predicted success go first
    private List<ThemisApResponse> sortByPriority(List<ThemisApResponse> responses) {
        // Sorts the given list in place, highest first by the predictedSuccess of each response's
        // best network, and returns the same list; e.g. best values of 0.5 and 0.8 put the 0.8
        // response first. Collections.sort is stable, so equal values keep their order.
        // selectBestNetwork is not null here because only responses with a predictedBytes == 1
        // network are queued.
        Collections.sort(responses, new Comparator<ThemisApResponse>() {
            @Override
            public int compare(ThemisApResponse first, ThemisApResponse second) {
                if (selectBestNetwork(first).predictedSuccess < selectBestNetwork(second).predictedSuccess) {
                    return 1;
                } else if (selectBestNetwork(first).predictedSuccess > selectBestNetwork(second).predictedSuccess) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return responses;
    }

    /**
     * Refreshes cachedSsids from probeStore when isCacheStale says so. Expired rows are purged
     * first so their ids are not loaded, the set is replaced under its own lock, and the load time
     * is saved. Example: after a load at 08:00, a response 25 hours later triggers a reload and
     * one 23 hours later does not.
     */
    private void createHandler() {
        if (isCacheStale()) {
            probeStore.deleteExpiredProbeRows(); // purge stale probe results
            List<String> cachedNetworks = probeStore.getCachedSsids();
            synchronized (cachedSsids) {
                cachedSsids.clear();
                if (cachedNetworks.size() > 0) {
                    for (String cachedNetwork : cachedNetworks) {
                        cachedSsids.add(cachedNetwork);
                    }
                }
                // releaseHandler only formats the loaded ids for this log line.
                OmLogger.info("SMC.ThemisProbeManager", new Object[]{String.format("Loaded networks from cache.. NetworkCache = %s", releaseHandler())});
            }
            ApplicationPrefs.getInstance(context).setThemisProbeCacheTs(System.currentTimeMillis());
            cacheLoaded = true;
        }
    }

    private void handleIdleEvent(ConnectionIdleEvent idleEvent) {
        if (idleEvent.entered) {
            scheduleProbe();
        } else {
            cancelScheduledProbe();
        }
    }

    /**
     * Queues each usable response that has networks and no cached tag id, but only if at least one
     * of its networks has predictedBytes == 1; the inner loop stops at the first such network. For
     * a prefix already queued, overlapping tags (per BssidFilter) are merged into the entry.
     * Otherwise the entry takes the new response, with its tags as the BSSID set and retries reset
     * to 3.
     */
    private void handleFindApResponse(FindApResponseEvent apResponse) {
        List<ThemisApResponse> responses = apResponse.probeResponses;

        if ((responses != null) && (responses.size() > 0)) {
            // The cache is refreshed before isAlreadyCached runs, so ids older than a day cannot
            // keep blocking new entries.
            createHandler();
            ThemisApResponse response;
            ProbeEntry entry;
            for (int i = 0; i < responses.size(); i++) {
                response = responses.get(i);
                if ((response != null) && (response.canUse() == true)) {
                    if ((response.networks.size() > 0) && (!isAlreadyCached(response))) {
                        for (ThemisNetworkResponse network : response.networks) {
                            if (network.predictedBytes == 1) {
                                if (probeQueue.containsKey(response.prefix)) {
                                    entry = probeQueue.get(response.prefix);
                                    if (!BssidFilter.hasAllowedBssid(entry.bssids, response.tags)) {
                                        entry.response = response;
                                        entry.bssids = new HashSet<>(response.tags);
                                        entry.retriesLeft = 3;
                                    } else {
                                        entry.bssids.addAll(response.tags);
                                    }
                                } else {
                                    entry = new ProbeEntry(response);
                                    probeQueue.put(response.prefix, entry);
                                }
                                break;
                            }
                        }
                    }
                }
                // This check sits inside the loop and so runs once per response; scheduleProbe
                // does nothing while a delayed event is pending, so repeated calls still add at
                // most one.
                if (isProbeAllowed() && !probeQueue.isEmpty()) {
                    scheduleProbe();
                }
            }
        }
}

    /**
     * Exceptions from runProbe are logged here so they do not escape the event handler.
     */
    private void handleSendProbe(SendProbeEvent sendEvent) {
        try {
            runProbe();
        } catch (Exception e) {
            OmLogger.error("SMC.ThemisProbeManager", e.getMessage());
        }
    }

    /**
     * STARTED counts one attempt: a fresh entry goes 3, 2, 1, 0 over three starts and is removed
     * on the fourth without being cached, unless runProbe's removeExhaustedEntries removes it
     * first, which does cache it. ASSOCIATED removes the entry and caches it, so isAlreadyCached
     * keeps it from being queued again.
     */
    private void handleProbeEvent(ProbeCompletedEvent probeCompletedEvent) {
        if (probeCompletedEvent.completionType == OMThemisProbeEvent.CompletionType.STARTED) {
            ProbeEntry entry = probeQueue.get(probeCompletedEvent.response.prefix);
            if (entry != null) {
                if (entry.retriesLeft > 0) {
                    OmLogger.info("SMC.ThemisProbeManager", new Object[]{String.format("Decrementing retries for %s", probeCompletedEvent.response.prefix)});
                    entry.retriesLeft--;
                } else {
                    probeQueue.remove(probeCompletedEvent.response.prefix);
                }
            }

        } else if (probeCompletedEvent.completionType == OMThemisProbeEvent.CompletionType.ASSOCIATED) {
            OmLogger.info("SMC.ThemisProbeManager", new Object[]{String.format("Removing %s from probeQueue because association is complete", probeCompletedEvent.response.prefix)});
            probeQueue.remove(probeCompletedEvent.response.prefix);
            storeProbeResponse(probeCompletedEvent.response);
        }
    }

    /**
     * Removes spent entries through the values-view iterator, which ConcurrentHashMap allows
     * during iteration, and caches each removed response so it is not queued again.
     */
    private void removeExhaustedEntries(ConcurrentHashMap<String, ProbeEntry> probeQueue) {
        ProbeEntry entry;
        Iterator<ProbeEntry> iterator = probeQueue.values().iterator();
        while (iterator.hasNext()) {
            entry = iterator.next();
            if ((entry != null) && (entry.retriesLeft <= 0)) {
                iterator.remove();
                storeProbeResponse(entry.response);
                OmLogger.info("SMC.ThemisProbeManager", new Object[]{"Removing ", entry.response.prefix, " from the probe queue because it has reached max retries"});
            }
        }
    }

    /**
     * True when any tag of the response, joined with its prefix through createId, is already in
     * cachedSsids; a response with no tags is never treated as cached.
     */
    private boolean isAlreadyCached(ThemisApResponse response) {
        synchronized (cachedSsids) {
            for (String tag : response.tags) {
                String id = probeStore.createId(response.prefix, tag);
                if (cachedSsids.contains(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Joins the cached ids with a space after each, for logging; an empty set gives an empty
     * string.
     */
    private String releaseHandler() {
        synchronized (cachedSsids) {
            StringBuilder builder = new StringBuilder();

            if (cachedSsids != null) {
                for (String ssid : cachedSsids) {
                    builder.append(ssid).append(" ");
                }
            }

            return builder.toString();
        }
    }

    /**
     * Entries with a recovery probe come first, then the rest, each group sorted by
     * sortByPriority; entries with no response are skipped.
     */
    private LinkedHashSet<ThemisApResponse> collectProbeTargets(ConcurrentHashMap<String, ProbeEntry> probeQueue) {
        LinkedHashSet<ThemisApResponse> probeTargets = new LinkedHashSet<>(); // we want to preserve order
        List<ThemisApResponse> recoveryProbes = new ArrayList<>();
        List<ThemisApResponse> standardProbes = new ArrayList<>();

        for (ProbeEntry entry : probeQueue.values()) {
            if (entry.response != null) {
                if (entry.response.getRecoveryProbe() != null) {
                    recoveryProbes.add(entry.response);
                } else {
                    standardProbes.add(entry.response);
                }
            }
        }

        // sort by prediction
        probeTargets.addAll(sortByPriority(recoveryProbes));
        probeTargets.addAll(sortByPriority(standardProbes));

        return probeTargets;
    }

    /**
     * Persists the response and adds its ids to cachedSsids while holding both this object's lock
     * and the set's lock, so other code that locks the set sees both steps together.
     */
    private synchronized void storeProbeResponse(ThemisApResponse apResponse) {
        synchronized (cachedSsids) {
            probeStore.addProbeResponse(apResponse);
            recordCachedIds(apResponse);
        }
    }

    /**
     * Adds one id per tag; a response with no tags adds nothing.
     */
    private void recordCachedIds(ThemisApResponse apResponse) {
        synchronized (cachedSsids) {
            String id = "";
            for (String tag : apResponse.tags) {
                id = probeStore.createId(apResponse.prefix, tag);
                cachedSsids.add(id);
            }
        }
    }

    /**
     * Stale means not yet loaded by this instance, or more than DAY_IN_MILLIS since the saved load
     * time.
     */
    private boolean isCacheStale() {
        long currentTs = System.currentTimeMillis();
        long loadTs = ApplicationPrefs.getInstance(context).getThemisProbeCacheTs();

        return !cacheLoaded ||
                (currentTs > (loadTs + DateUtils.DAY_IN_MILLIS));
    }

    /**
     * Returns the network with predictedBytes == 1 and the highest predictedSuccess, keeping the
     * earlier one on ties, or null if none qualifies. networks must not be empty, because the
     * first iterator.next() would otherwise throw NoSuchElementException; handleFindApResponse
     * checks the size before queuing.
     */
    private ThemisNetworkResponse selectBestNetwork(ThemisApResponse apResponse) {
        Iterator<ThemisNetworkResponse> iterator = apResponse.networks.iterator();
        ThemisNetworkResponse response = iterator.next();

        ThemisNetworkResponse bestResponse = null;
        if (response.predictedBytes == 1) {
            bestResponse = response;
        }

        while (iterator.hasNext()) {
            response = iterator.next();
            if ((response.predictedBytes == 1)
                    && ((bestResponse == null) || (response.predictedSuccess > bestResponse.predictedSuccess))) {
                bestResponse = response;
            }
        }
        return bestResponse;
    }

    /**
     * Posts at most one delayed SendProbeEvent: nothing happens while one is pending, and none is
     * posted unless some entry has a recovery probe or a probe auth entry. The delay comes from
     * ProbeDelay and depends on whether any recovery probe is queued. Errors are logged, not
     * thrown.
     */
    private synchronized void scheduleProbe() {
        try {
            if(!hasDelayedEvent()) {
                boolean isRecoveryProbe = false;
                boolean hasProbeAuthEntries = false;
                ProbeEntry probeEntry;
                Collection<ProbeEntry> probeEntries = probeQueue.values();
                Iterator<ProbeEntry> iterator = probeEntries.iterator();
                while (iterator.hasNext()) {
                    probeEntry = iterator.next();
                    if (probeEntry.response != null && (probeEntry.response.getRecoveryProbe() != null)) {
                        isRecoveryProbe = true;
                        break;
                    }
                }
                iterator = probeEntries.iterator();
                while (iterator.hasNext()) {
                    probeEntry = iterator.next();
                    if (probeEntry.response != null && (probeEntry.response.getProbeAuthEntry() != null)) {
                        hasProbeAuthEntries = true;
                        break;
                    }
                }
                if (isRecoveryProbe || hasProbeAuthEntries) {
                    Message message = new Message();
                    message.what = 100;
                    long delay = ProbeDelay.getProbeDelay(isRecoveryProbe);
                    OmLogger.info("SMC.ThemisProbeManager", new Object[]{String.format("Adding probe message to queue with delay = %s, recoveryProbe = %s",
                            delay, isRecoveryProbe)});
                    super.postDelayedEvent(new SendProbeEvent(), delay);
                }
            }
        } catch (Exception e) {
            OmLogger.error("SMC.ThemisProbeManager", e.getMessage());
        }
    }

    /**
     * Only when a delayed probe was pending is it removed and ProbeDelay.resetFibonacci called;
     * with nothing pending, the delay state is left unchanged.
     */
    private synchronized void cancelScheduledProbe() {
        try {
            if(hasDelayedEvent()) {
                OmLogger.info("SMC.ThemisProbeManager", new Object[]{"Removing pending messages from handler.."});
                removeDelayedEvent();
                ProbeDelay.resetFibonacci();
            }
        }
        catch (Exception e) {
            OmLogger.error("SMC.ThemisProbeManager", e.getMessage());
        }
    }

    /**
     * Runs when the delayed SendProbeEvent fires; the connection state is checked again because it
     * may have changed during the delay.
     */
    private synchronized void runProbe() {
        if (isProbeAllowed()) {
            if (!probeQueue.isEmpty()) {
                // This is the live queue, not a copy, so removals here and below change probeQueue
                // itself.
                ConcurrentHashMap<String, ProbeEntry> networksToProbe = probeQueue;
                removeExhaustedEntries(networksToProbe);
                LinkedHashSet<ThemisApResponse> responses = collectProbeTargets(networksToProbe);

                LinkedHashSet<ProbeCandidate> probeCandidates = new LinkedHashSet<>();
                for (ThemisApResponse response : responses) {

                    String ssid = response.prefix;
                    // The string given to getAccessType is the upper-cased timeStamp field of the
                    // probe auth entry.
                    String authType = response.getProbeAuthEntry().timeStamp.toUpperCase();
                    AuthMethod authMethod = NetworkUtil.getAccessType(authType);

                    // A candidate needs a visible network under this prefix with security "Open"
                    // and a non-empty BSSID, plus a current associated BSSID that BssidFilter
                    // accepts against the response's tags; failing either check removes the prefix
                    // from the queue.
                    WifiNetwork network = NetworkService.getInstance(context).getNetwork(ssid, "Open");
                    if ((network != null) && (!StringUtil2.isNullOrEmpty(network.getBSSID()))) {

                        if (BssidFilter.hasAllowedBssid(NetworkService.getInstance(context).getAssociatedBSSIDs(ssid), response.tags)) {
                            probeCandidates.add(new ProbeCandidate(network, authMethod, response));
                            OmLogger.info("SMC.ThemisProbeManager", new Object[]{String.format("Adding network %s to be probed with %s authMethod", network.getSSID(), authMethod)});
                        } else {
                            OmLogger.info("SMC.ThemisProbeManager", new Object[]{String.format("Removing %s from probeQueue because no overlapping BSSIDs are present", ssid)});
                            probeQueue.remove(response.prefix);
                        }

                    } else { // network isn't visible, remove from probequeue
                        OmLogger.info("SMC.ThemisProbeManager", new Object[]{String.format("Removing %s from probeQueue because network is not visible", ssid)});
                        probeQueue.remove(response.prefix);
                    }

                    // At most two candidates are sent per run; the rest stay queued for a later
                    // run.
                    if (probeCandidates.size() >= 2) {
                        break; // break out of the for-loop
                    }
                }

                // With no candidate, scheduleProbe posts another delayed run, but only while some
                // remaining entry still has a recovery probe or a probe auth entry.
                if (probeCandidates.size() > 0) {
                    StartThemisProbeEvent startProbeEvent = new StartThemisProbeEvent(probeCandidates);
                    ConnectionManager.getInstance(context).postEvent(startProbeEvent);
                } else {
                    scheduleProbe(); // re-schedule because we still have networks to probe
                }
            }
        } else {
            OmLogger.info("SMC.ThemisProbeManager", new Object[]{"probe queue is empty"});
        }
    }

    /**
     * Called both when responses are queued and when the delayed probe fires.
     */
    private boolean isProbeAllowed() {

        ConnectionManager connectionManager = ConnectionManager.getInstance(context);
        // the condition to probe should be that connection manager is idle OR (Android is Lollipop or above AND MDS is connected)

        return ((connectionManager.isIdle() == true) || ((ThemisUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
                                                        && (connectionManager.isMdsConnected() == true)));
    }

    /**
     * Per-prefix queue entry holding the latest response, the tags seen for that prefix, and the
     * attempts left, starting at 3.
     */
    private class ProbeEntry {
        private ThemisApResponse response;
        private HashSet<String> bssids;
        private int retriesLeft;

        private ProbeEntry(ThemisApResponse response) {
            retriesLeft = 3;
            this.response = response;
            this.bssids = new HashSet<>(response.tags);
        }
    }


    /**
     * probeResponses may be null or empty; handleFindApResponse ignores such events.
     */
    private class FindApResponseEvent extends StateMachineEvent2 {
        private final List<ThemisApResponse> probeResponses;

        private FindApResponseEvent(List<ThemisApResponse> probeResponses) {
            super("FindApResponseEvent");
            this.probeResponses = probeResponses;
        }
    }

    /**
     * Carries the response, whose prefix is the queue key, and the outcome that handleProbeEvent
     * uses.
     */
    private class ProbeCompletedEvent extends StateMachineEvent2 {
        private final WifiNetwork network;
        private final ThemisApResponse response;
        private final OMThemisProbeEvent.CompletionType completionType;

        private ProbeCompletedEvent(WifiNetwork network, ThemisApResponse response, OMThemisProbeEvent.CompletionType completionType) {
            super("ThemisProbeEvent");
            this.network = network;
            this.response = response;
            this.completionType = completionType;
        }
    }

    private class ConnectionIdleEvent extends StateMachineEvent2 {
        /**
         * True when the idle or eligible state was entered, false when it was left.
         */
        private final boolean entered;

        private ConnectionIdleEvent(boolean entered) {
            super("ConnectionManagerIdleEvent");
            this.entered = entered;
        }
    }

    /**
     * Delayed event that triggers probing of the queued networks.
     */
    private class SendProbeEvent extends StateMachineEvent2 {
        public SendProbeEvent() {
            super("SendProveEvent");
        }
    }

    @Override
    protected void onEvent(StateMachineEvent2 e) {
        if (e instanceof SendProbeEvent) {
            handleSendProbe((SendProbeEvent) e);
        } else if (e instanceof FindApResponseEvent) {
            handleFindApResponse((FindApResponseEvent) e);
        } else if (e instanceof ConnectionIdleEvent) {
            handleIdleEvent((ConnectionIdleEvent) e);
        } else if (e instanceof ProbeCompletedEvent) {
            handleProbeEvent((ProbeCompletedEvent) e);
        }
    }

    /**
     * Unsubscribes first so no new events are posted, drops any pending probe without resetting
     * ProbeDelay, then shuts the thread down.
     */
    public void uninitialize() {

        EventCenter eventCenter = EventCenter.getInstance();

        eventCenter.unsubscribe(findApResponseListener);
        eventCenter.unsubscribe(probeEligibleListener);
        eventCenter.unsubscribe(themisProbeListener);

        if(hasDelayedEvent()) {
            removeDelayedEvent();
        }

        super.shutdown();
    }
}
