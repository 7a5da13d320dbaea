package com.sollevel.themis;

import android.content.Context;
import android.location.Location;

import com.sollevel.activation.NetworkType;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.network.NetworkService;
import com.sollevel.network.OMNetwork;
import com.sollevel.osplugin.location.LocationSettingsRequester;
import com.sollevel.provision.ProvisionManager.ProvisionState;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.themis.cellular.CellularNetwork;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.CellularNetworkInfoProvider;
import com.sollevel.themis.settings.UsePreference;
import com.sollevel.themis.cache.CacheManager;
import com.sollevel.themis.dns.APQueryResponseProcessor;
import com.sollevel.themis.dns.DnsQueryHandler;
import com.sollevel.themis.probe.ThemisProbeManager;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StateMachineThread;
import com.sollevel.util.StateMachineThread.StateMachineEvent2;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class handles themis processing.
 */
public class ThemisHandler extends StateMachineThread {
    private static String logTag = "OM.ThemisHandler";
    /**
     * Minimum tag overlap, in percent, for a network to count as the same pending network.
     */
    private static int matchPercentThreshold = 60;
    /**
     * Number of consecutive processing attempts, made while not activated and connected, before
     * pending networks are processed anyway.
     */
    private static int maxNotProcessedCount = 3;
    private static DisabledFlags disabledFlags;
    private ArrayList<NetworkEntry> pendingNetworks;
    private int notProcessedCount;

    private ThemisProbeManager themisProbe;
    private ConnectionProgressListener connectionProgressListener;
    private FindStatusListener findStatusListener;
    private ProvisionListener provisionListener;
    private PolicyLoadedListener policyListener;

    private CacheManager responseCache;

    private DnsQueryHandler dnsProcessor = null;
    private DnsResponseReceiver dnsResponseReceiver;
    private ThemisRestHelper restProcessor;
    private CellularNetworkInfoProvider cellularInfoProvider;
    private UsePreference kronosState = UsePreference.use;
    private ApplicationPrefs settings;

    private Context context;
    /**
     * Constructs handler object.
     *
     * @param context application context
     */
    public ThemisHandler(Context context)
    {
        super(logTag);
        super.start();

        this.context = context;
        this.restProcessor = new ThemisRestHelper(context, this);
        this.responseCache = new CacheManager(context, this);
        this.dnsResponseReceiver = new DnsResponseReceiver();
        this.dnsProcessor = new DnsQueryHandler(context, this, dnsResponseReceiver);
        this.settings = ApplicationPrefs.getInstance(context);

        // Listeners are subscribed only after the REST, cache and DNS helpers and settings exist,
        // because their callbacks use those fields.
        connectionProgressListener = new ConnectionProgressListener();
        findStatusListener = new FindStatusListener();
        EventCenter.getInstance().subscribe(OMFindThemisStatusEvent.class, findStatusListener);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressListener);
        provisionListener = new ProvisionListener();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionListener);
        cellularInfoProvider = new CellularNetworkInfoProvider(context);
        policyListener = new PolicyLoadedListener();
        EventCenter.getInstance().subscribe(OMPolicyLoadedEvent.class, policyListener);
    }

    /**
     * Handles list of new access points found
     * which should be processed using DNS or REST.
     *
     * @param event NewNetworksFoundEvent
     */
    private void handleNewNetworksFound(NewNetworksFoundEvent event)
    {
        if(event != null)
        {
            ArrayList<NetworkEntry> networks = event.getNetworkList();
            if(!isListEmpty(networks))
            {
                ThemisQueryState request = new ThemisQueryState();
                request.setPendingAPRequestList(networks);
                request.setLocation(currentLocation());
                request.setPendingCNRequestList(event.getCNsList());
                processRequest(request);
            }else
            {
                OmLogger.info(logTag, "no networks to process");
            }
        }
    }

    /**
     * Processes newly available networks.
     *
     * @param event event holding the networks
     */
    private void processNetworksEvent(ProcessNetworksEvent event)
    {
        if(event != null)
        {
            ArrayList<OMNetwork> omNetworks = event.getNetworkList();
            if (omNetworks != null && omNetworks.size() > 0) {

                /* process the networks */
                processNetworks(omNetworks);

            } else {
                OmLogger.info(logTag, "no networks to process");
            }
        }
    }

    /**
     * This method process given networks.
     * It forwards request to DnsProcessor or REST Processor based of
     * network connectivity.
     *
     * @param request a transactional object
     *
     */
    private void processRequest(ThemisQueryState request)
    {
        if(request != null)
        {
            ConnectionManager connMgr = ConnectionManager.getInstance(context);
            // A Wi-Fi connection takes precedence and always goes to REST. DNS is tried only when
            // associated or on mobile data without Wi-Fi connectivity.
            if (connMgr.isWifiConnected())
            {
                //if connected to wifi then use REST
                boolean overMobileBroadband = false;
                boolean isOverWifi = false;
                sendRestQuery(request, overMobileBroadband, isOverWifi);
            }
            else if (connMgr.isAssociated() || connMgr.isMdsConnected())
            {
                boolean dnsInitiated = tryDnsQuery(dnsProcessor, request, dnsProcessor.resolver);
                if (!dnsInitiated)
                {
                    // When DNS could not start, REST is used only over mobile data that is not
                    // roaming. Otherwise an empty status -1 response is broadcast.
                    if(!connMgr.isMdsRoaming() && connMgr.isMdsConnected()) { //over mobile broadband and in home network
                        sendRestQuery(request, true, connMgr.isAssociated());
                    } else {
                        OMThemisFindAPResponseEvent responseEvent = new OMThemisFindAPResponseEvent(
                                request.getPendingAPRequestList(), null, -1, request.getDnsQueryTime(),
                                0, 0, 0);
                        EventCenter.getInstance().broadcast(responseEvent);
                    }
                }
            }
        }
    }

    private void sendRestQuery(ThemisQueryState request, boolean mbConnection, boolean overWifi) {
        long currentTime = System.currentTimeMillis();
        long ttml = settings.getThemisTtml("ThemisRestAPQueryTtml");
        long kexchangeTtml = settings.getThemisTtml("ThemisRestKeyExchangeTtml");
        boolean backOffTimerActive = restProcessor.isBackOffActive();
        // REST is skipped when its Ttml deadlines have not passed, REST is disabled, or the REST
        // helper is backing off. Listeners still get a response event with status -1 and no
        // responses, so they are never left waiting.
        if (!ThemisUtil.isFirstAtLeastBoth(currentTime, ttml, kexchangeTtml) || isRestDisabled() ||
                backOffTimerActive == true) { //suppressed through ttml, disabled through flags or backing off
            OMThemisFindAPResponseEvent responseEvent = new OMThemisFindAPResponseEvent(
                    request.getPendingAPRequestList(), null, -1,
                    request.getDnsQueryTime(), 0, 0, 0);
            EventCenter.getInstance().broadcast(responseEvent);
        } else {

            // The REST last-call time is recorded only when a query is actually sent.
            settings.setThemisLastCallTime("ThemisRestAPQueryLastCallTime", System.currentTimeMillis());
            restProcessor.processNewNetworks(request, mbConnection, overWifi);
        }
    }

    /**
     * Request process via DNS.
     * @param dns the DNS query handler
     * @param request ThemisQueryState
     * @param rp processor for the DNS responses
     * @return true if dns query is initiated successfully false otherwise, e.g. when the query is
     * suppressed through Ttml, DNS is disabled or the processor is not ready yet.
     */
    private boolean tryDnsQuery(DnsQueryHandler dns, ThemisQueryState request, APQueryResponseProcessor rp) {
        boolean result = false;
        long currentTime = System.currentTimeMillis();
        long ttml = settings.getThemisTtml("ThemisDnsAPQueryTtml");
        long kexchangeTtml = settings.getThemisTtml("ThemisDnsKeyExchangeTtml");

        // A missing response processor, an unexpired DNS or key-exchange Ttml, or disabled DNS all
        // return false without contacting anything. The caller then takes its fallback path.
        if (rp != null && ThemisUtil.isFirstAtLeastBoth(currentTime, ttml, kexchangeTtml) && !isDnsDisabled()) {
            OmLogger.debug(logTag, "processNewNetworks via dns called for networks= ",
                    request.getPendingAPRequestListString());
            // The call time is stored before the query starts because the Ttml update in
            // DnsResponseReceiver adds the server's delay to this value.
            settings.setThemisLastCallTime("ThemisDnsAPQueryLastCallTime", currentTime);
            result = dns.processNewNetworks(request, rp);
        }

        return result;
    }

    private class DnsResponseReceiver implements APQueryResponseProcessor.ResponseProcessingListener
    {
        /**
         * Handles the completed response processing from dns
         */
        @Override
        public void onResponseProcessingCompleted(ThemisQueryState results, int ttmlSeconds)
        {
            // An incomplete DNS result is queued back onto this state machine thread, so
            // handleDnsRequestFailed decides on the REST fallback. The Ttml update below still
            // runs in either case.
            if (results.isAnyPending())
            {
                postEvent(new DnsRequestFailedEvent(results));
            }
            else
            {
                setKronosState(results.getKronosState());
                OMThemisFindAPResponseEvent responseEvent = new OMThemisFindAPResponseEvent(results.getSucceededAPRequestList(),
                        results.getSucceededAPResponseList(), 200, results.getDnsQueryTime(),
                            0, results.getQueryStartTime(), results.getQueryEndTime());
                EventCenter.getInstance().broadcast(responseEvent);

                if (results.hasSuccessfulCNResponses())
                {
                    OMThemisFindCNResponseEvent CNEvent = new OMThemisFindCNResponseEvent(results.getSucceededCNRequestList(),
                            results.getSucceededCNResponseList(), 200);
                    EventCenter.getInstance().broadcast(CNEvent);
                }
            }

            if (ttmlSeconds > 0) {
                OmLogger.info(logTag, "DnsResponseReceiver: Received ttmlSeconds of : ", ttmlSeconds, " seconds");
            }

            // A zero delay clears the DNS suppression deadline. A negative value leaves the stored
            // deadline unchanged.
            if (ttmlSeconds == 0) { // reset the ttml value
                settings.setThemisTtml("ThemisDnsAPQueryTtml", 0);
            }
            else if (ttmlSeconds > 0)
            {
                final long lastRequestTime = settings.getThemisLastCallTime("ThemisDnsAPQueryLastCallTime");
                // The stored Ttml is an absolute time in milliseconds: the last DNS call time plus
                // the server's delay. For example, a last call at 1,000,000 with ttmlSeconds 30
                // gives 1,030,000. The 1000L keeps the multiplication in long, so a large seconds
                // value cannot overflow int.
                long newTtml = lastRequestTime + (ttmlSeconds * 1000L);
                settings.setThemisTtml("ThemisDnsAPQueryTtml", newTtml);
            }
        }
    }

    /**
     * Checks whether a newly found network matches one of the currently pending networks
     * by name and by enough overlap of its tags.
     */
    private boolean isAlreadyPending(NetworkEntry n) {

        if (!pendingNetworks.isEmpty()) {

            for (NetworkEntry p : pendingNetworks) {
                if (n.name.equals(p.name) &&
                        hasEnoughOverlap(p.tags, n.tags)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true if at least 60% of newTags values are present in pendingTags values set.
     *
     * @param pendingTags - first set
     * @param newTags - other set
     * @return true if newTags has enough commonality with pendingTags, false otherwise
     */
    private boolean hasEnoughOverlap(Set<String> pendingTags, Set<String> newTags) {

        int match = 0;
        int total = newTags.size();

        for(String newTag: newTags) {
            for (String pendingTag:pendingTags) {
                if (newTag.equals(pendingTag)) {
                    match++;
                    break;
                }
            }
        }

        // Integer percentage of the new entry's tags found in the pending entry. For example, 2 of
        // 3 tags matching gives 200 / 3 = 66, which passes the 60 threshold, while 1 of 2 gives 50
        // and fails. A zero total would throw ArithmeticException. Callers avoid that because only
        // entries with at least one tag are ever built.
        if ((match * 100) / total >= matchPercentThreshold) {
            return true;
        }

        return false;
    }

    /**
     * Verifies if we have something to process
     *
     * @param newNetworks new network list to check
     *
     * @return true if no access points found for processing
     */
    private boolean isListEmpty(ArrayList<NetworkEntry> newNetworks)
    {
        boolean result = false;
        if(null == newNetworks || newNetworks.size() <= 0)
        {
            result = true;
        }
        return result;
    }

    /**
     * Mark given networks for processing
     *
     * @param processNetworks list of networks to process
     * broadcast event for listeners of NewNetworksFoundEvent
     */
    private void markNetworksForProcessing(ArrayList<NetworkEntry> processNetworks) {

        /* keep track of which networks are being processed */
        for (NetworkEntry n : processNetworks) {
            // Status 1 makes isAlreadyRanked skip these networks on later passes until their
            // status changes again.
            NetworkService.getInstance(context).setThemisRankingStatus(n.name, 1);
        }

        /* get cellular info too */
        ArrayList<CellularNetworkHolder> cellularList = collectCellularInfo();
        OmLogger.info(logTag, "New networks for processing " + NetworkEntry.getLogString(processNetworks));
        postNewNetworksFound(processNetworks, cellularList);
    }

    /**
     * Checks if we should process networks.
     *
     * @return true if the app is activated and associated or online, false otherwise
     */
    private boolean isActivatedAndConnected()
    {
        boolean results = false;

        // Only activated state 2 counts as activated. Association alone is enough, even without
        // being online.
        if (settings.getAppActivatedState() == 2)
        {
            ConnectionManager mgr = ConnectionManager.getInstance(context);
            if (mgr.isAssociated() || (mgr.isOnline()))
            {
                results = true;
            }
        }
        else {
            OmLogger.info(logTag, "App is not activated, " +
                    "cant process, current state is = " +
                    ApplicationPrefs.getAppActivatedStateString(settings.getAppActivatedState()));
        }

        return results;
    }

    private Location currentLocation()
    {
        return LocationSettingsRequester.getInstance(context).getLastLocation();
    }

    /**
     * This function first checks if any cached result exists for the network.
     * If yes, then it creates a OMThemisFindAPResponseEvent with the cached result and posts it.
     * For those networks for whom we don't have any cached result, it creates a NetworkEntry
     * and adds it in the list below, which is then marked for processing.
     *
     * @param networks networks to process
     */
    private void processNetworks(ArrayList<OMNetwork> networks) {
        try {
            ArrayList<NetworkEntry> newNetworks = new ArrayList<NetworkEntry>();
            ArrayList<ThemisApResponse> themisResponseList = new ArrayList<ThemisApResponse>();
            boolean connectedAndActivated = isActivatedAndConnected();

            if (null != networks && networks.size() > 0) {
                for (OMNetwork omnw : networks) {

                    // Networks with no Wi-Fi entry in status -1 or 100 are skipped. This includes
                    // networks with no Wi-Fi entries at all and networks already marked 1 by
                    // markNetworksForProcessing.
                    if (isAlreadyRanked(omnw)) {
                        continue;
                    }

                    if (!isCacheDisabled())
                        /* check if we have cached response */
                    {
                        // When the app is not activated and connected, expired cached responses
                        // are still accepted, since no fresh query can be made.
                        ThemisApResponse response = responseCache.getResponse(omnw, !connectedAndActivated);
                        if (response != null) {
                            themisResponseList.add(response);
                            continue;
                        }
                    }

                    /* if no cached response ready, then process this network */
                    List<WifiNetwork> themisNetworks = omnw.getWifiNetworks();
                    if (themisNetworks.size() > 0) {

                        NetworkEntry netEntry = new NetworkEntry();
                        netEntry.active = false;
                        // All non-empty stripped BSSIDs become tags. The name comes from the last
                        // non-null entry. The entry is active if any of its Wi-Fi networks has no
                        // security.
                        for (WifiNetwork vnw : themisNetworks) {
                            if (vnw != null) {
                                netEntry.name = vnw.ssid;
                                if (!StringUtil2.isNullOrEmpty(vnw.strippedBssid))
                                    netEntry.tags.add(vnw.strippedBssid);

                                if (netEntry.active != true && !vnw.hasSecurity()) {

                                    /*
                                     * Checking security to determine
                                     * if we should mark the network active or not.
                                     */
                                    netEntry.active = true;
                                }
                            }
                        }
                        // Entries without tags are dropped. This keeps the divisor in
                        // hasEnoughOverlap non-zero.
                        if (netEntry.tags.size() > 0)
                            newNetworks.add(netEntry);
                    }
                }
            }

            if (newNetworks.size() > 0) {
                if (connectedAndActivated) {
                    /*
                     * if we found a list of networks to be processed when connected
                     * we reset our not processed counter and proceed with processing
                     */
                    notProcessedCount = 0;
                    markNetworksForProcessing(newNetworks);

                } else {
                    /*
                     * if we are not connected then we count consecutive attempts to process networks
                     * and we send those networks for processing when the counter reaches its maximum.
                     */
                    if (!isActivatedAndConnected()) {
		        	/*
		        	 * user is not activated or app is not connected.
		        	 * so we just send a failure event notifying clients
		        	 * that no results were found.
		        	 */
                        notProcessedCount = 0;
                        // Status 0 with no responses tells listeners that nothing was queried for
                        // these networks.
                        OMThemisFindAPResponseEvent responseEvent = new OMThemisFindAPResponseEvent(newNetworks, null,
                                0, 0, 0, 0, 0);
                        EventCenter.getInstance().broadcast(responseEvent);
                    } else {
		        	/* activated and connected since the first check,
		        	 * we store the networks and count the attempts
		        	 */
                        notProcessedCount += 1;

                        if (notProcessedCount == 1) {
                            // The snapshot is replaced only when a new counting cycle starts,
                            // never on the second or third attempt.
                            pendingNetworks = newNetworks;
                        }

                        if (notProcessedCount == maxNotProcessedCount) {
                            OmLogger.debug(logTag, "Counter for RequestNotProcessed reached maximum");

			        	/* process the networks that are still around */
                            ArrayList<NetworkEntry> movingWithUs =  new ArrayList<NetworkEntry>();
                            for(NetworkEntry n: newNetworks) {
                                if (isAlreadyPending(n)) {
                                    movingWithUs.add(n);
                                }
                            }

                            if (movingWithUs.size() > 0) {
                                OmLogger.info(logTag, "Request to Process moving networks");
                                markNetworksForProcessing(movingWithUs);
                            }

			        	/* reset not processed counter */
                            notProcessedCount = 0;
                        }
                    }
                }
            } else {
                OmLogger.debug(logTag, "no networks found to assess using Themis Server");
            }

            /* if we found cached responses above for some of the networks, then raise the event here */

            if (themisResponseList.size() > 0) {
                // Cached answers are sent with a null request list and status 200. They go out
                // regardless of whether any new networks were queued.
                OMThemisFindAPResponseEvent OMThemisApResponseEvent = new OMThemisFindAPResponseEvent(
                        null, themisResponseList,	200, 0, 0, 0, 0);
                EventCenter.getInstance().broadcast(OMThemisApResponseEvent);
            }
        } catch (Exception e) {
            if (e != null) {
                OmLogger.error(logTag, "Exception:", e.getMessage());
            }
        }
    }

    /**
     * Returns false if any wifi network of the given network has ranking status -1 or 100,
     * which are the statuses that still get processed.
     */
    private boolean isAlreadyRanked(OMNetwork omnw) {
        for (WifiNetwork vnw : omnw.getWifiNetworks()) {
            switch (vnw.getThemisRankingStatus()) {
                case -1:
                case 100:
                    return false;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Collects the cellular network info if we don't have a cache response for it
     * @return ArrayList of cellular networks that don't have a cache response
     */
    private ArrayList<CellularNetworkHolder> collectCellularInfo() {

        ArrayList<CellularNetworkHolder> uncachedNetworks = new ArrayList<CellularNetworkHolder>();

        ArrayList<CellularNetwork> cellularNetworks = cellularInfoProvider.getCellularNetworkInfo();
        if (null != cellularNetworks) {
            for (CellularNetwork cn : cellularNetworks) {
                // With the cache disabled, no cellular entries are collected and the returned list
                // is empty.
                if(!isCacheDisabled()) {
                    if (responseCache.getResponse(cn) == null) {
                        uncachedNetworks.add(new CellularNetworkHolder(cn));
                    }
                }
            }
        }

        return uncachedNetworks;
    }
    private boolean isRestDisabled() {
        return ((disabledFlags != null) && (disabledFlags.isRESTDisabled()));
    }

    private boolean isDnsDisabled() {
        return ((disabledFlags != null) && (disabledFlags.isDNSDisabled()));
    }

    private boolean isCacheDisabled() {
        return ((disabledFlags != null) && (disabledFlags.cacheUsageDisabled()));
    }

    /**
     * Called when Dns request failed.
     * This method will check to see if we should initiate REST request
     */
    void handleDnsRequestFailed(DnsRequestFailedEvent event)
    {
        ConnectionManager connMgr = ConnectionManager.getInstance(context);
        ThemisQueryState request = event.getRequest();
        // Same rule as in processRequest: REST fallback happens only over non-roaming mobile data.
        // Otherwise the still-pending access points are reported with status -1.
        if (connMgr.isMdsConnected() && !(connMgr.isMdsRoaming())) { //over HS
            boolean mbConnected = true;
            sendRestQuery(request, mbConnected, connMgr.isAssociated());

        } else {
	        /* not connected through MB or connected while roaming */
            OmLogger.info(logTag, String.format("Dns request failed, not forwarding to REST, " +
                    "MB connected = %s, MB Roaming = %s",
                    connMgr.isMdsConnected(), connMgr.isMdsRoaming()));

            OMThemisFindAPResponseEvent responseEvent = new OMThemisFindAPResponseEvent(
                    request.getPendingAPRequestList(), null, -1, request.getDnsQueryTime(),
                    0, 0, 0);
            EventCenter.getInstance().broadcast(responseEvent);
        }
    }

    /**
     * Dns request failed event from DnsProcessor.
     */
    class DnsRequestFailedEvent extends StateMachineEvent2
    {
        private final ThemisQueryState request;

        /**
         * Constructs object
         *
         * @param request the failed request
         */
        public DnsRequestFailedEvent(ThemisQueryState request) {
            super("OnDnsRequestFailedEvent");
            this.request = request;
        }

        ThemisQueryState getRequest() {
            return request;
        }
    }

    /* networks base event class */
    class NetworksEvent extends StateMachineEvent2
    {
        protected ArrayList<NetworkEntry> networks;
        protected ArrayList<CellularNetworkHolder> cnsList;

        /**
         * Constructs object
         *
         * @param eName event name
         */
        protected NetworksEvent(String eName) {
            super(eName);
        }

        public ArrayList<CellularNetworkHolder> getCNsList() {
            return cnsList;
        }
        public ArrayList<NetworkEntry> getNetworkList() {
            return networks;
        }
    }

    /*
     *	Posted when new networks should be queried
     *
     */
    class NewNetworksFoundEvent extends NetworksEvent {

        /**
         * initialize event object for new networks found
         */
        public NewNetworksFoundEvent(ArrayList<NetworkEntry> networks,
                                     ArrayList<CellularNetworkHolder> cnsList) {
            super("NewNetworksFoundEvent");
            this.networks = networks;
            this.cnsList = cnsList;
        }
    }

    class ProcessNetworksEvent extends StateMachineEvent2 {
        protected ArrayList<OMNetwork> networks;
        public ProcessNetworksEvent(ArrayList<OMNetwork> networks) {
            super("OMNetworksEvent");
            this.networks = networks;
        }

        public ArrayList<OMNetwork> getNetworkList() {
            return networks;
        }
    }

    /**
     * clear network passed in from local DB cache
     * @param networks list of networks that should be deleted
     * from cache.
     */
    public void clearFromCache(ArrayList<NetworkEntry> networks)
    {
        if (networks != null)
        {
            for (NetworkEntry n : networks)
            {
                if(n.tags != null)
                    for (String s : n.tags)
                    {
                        responseCache.delete(n.name, s);
                    }
            }
        }
    }

    /**
     * Deletes all Themis related cached data and reset preferences.
     */
    public void deleteAllCachedData() {
        responseCache.deleteAll();
        // Zero deadlines and call times remove any suppression, so the next DNS or REST query is
        // not held back.
        settings.setThemisTtml("ThemisDnsAPQueryTtml", 0);
        settings.setThemisTtml("ThemisRestAPQueryTtml", 0);
        settings.setThemisTtml("ThemisDnsKeyExchangeTtml", 0);
        settings.setThemisTtml("ThemisRestKeyExchangeTtml", 0);
        settings.setThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime", 0);
        settings.setThemisLastCallTime("ThemisDnsAPQueryLastCallTime", 0);
        settings.setThemisLastCallTime("ThemisRestAPQueryLastCallTime", 0);
        settings.setThemisLastCallTime("ThemisRestKeyExchangeTtml", 0);
    }
    /**
     * return cached response for the network object passed in
     * @param network
     * @param ignoreExpiry
     * @return ThemisApResponse for the network object passed in
     */
    public ThemisApResponse getCachedResponse(OMNetwork network, boolean ignoreExpiry)
    {
        ThemisApResponse result = null;
        if (!isCacheDisabled())
        {
            result = responseCache.getResponse(network, ignoreExpiry);
        }
        return result;
    }

    public UsePreference getKronosState()
    {
        return this.kronosState;
    }
    @Override
    protected void onEvent(StateMachineEvent2 event)
    {
        try
        {
            if (event != null)
            {
                Class eventClass = event.getClass();

                // Exact class comparison is used, so a subclass of these events would be ignored.
                // Each event matches at most one branch.
                if (eventClass.equals(NewNetworksFoundEvent.class))
                {
                    handleNewNetworksFound((NewNetworksFoundEvent)event);
                }
                if (eventClass.equals(ProcessNetworksEvent.class))
                {
                    processNetworksEvent((ProcessNetworksEvent) event);
                }
                if (eventClass.equals(DnsRequestFailedEvent.class))
                {
                    handleDnsRequestFailed((DnsRequestFailedEvent) event);
                }
            }
        }
        catch(Exception e)
        {
            OmLogger.error(logTag, "Network AssessHandler raised exception while processing event:", e.getMessage());
        }
    }

    public void performCacheMaintenance()
    {
        responseCache.doCacheMaintenance();
    }

    public void postNewNetworksFound(ArrayList<NetworkEntry> networks, ArrayList<CellularNetworkHolder> cNsList)
    {
        try
        {
            postEvent(new NewNetworksFoundEvent(networks, cNsList));
        }
        catch(Exception ex)
        {
            if (ex != null)
            {
                OmLogger.error(logTag, "Exception:", ex.getMessage());
            }
        }
    }

    public void postProcessNetworks(ArrayList<OMNetwork> omNetworks)
    {
        try
        {
            postEvent(new ProcessNetworksEvent(omNetworks));
        }
        catch(Exception ex)
        {
            if (ex != null)
            {
                OmLogger.error(logTag, "Exception:", ex.getMessage());
            }
        }
    }

    /**
     * The setter is synchronized because it is called from DNS and REST completion callbacks as
     * well as this thread.
     */
    synchronized public void setKronosState(UsePreference kronosState)
    {
        OmLogger.info(logTag, "Kronos state = " , kronosState);
        this.kronosState = kronosState;
    }

    public void uninitialize()
    {
        EventCenter.getInstance().unsubscribe(findStatusListener);
        EventCenter.getInstance().unsubscribe(connectionProgressListener);
        EventCenter.getInstance().unsubscribe(provisionListener);
        EventCenter.getInstance().unsubscribe(policyListener);
        if (themisProbe!=null) themisProbe.uninitialize();
        restProcessor.uninitialize();
        responseCache.uninitialize(context);
        super.shutdown();
    }

    /**
     * Add response to cache if it can be used.
     * @param network
     * @param apResponse ThemisApResponse
     */
    public void updateCache(WifiNetwork network, ThemisApResponse apResponse)
    {
        // Responses that came from the cache are not written back. Unusable ones are never stored.
        if(apResponse.getSource() != ThemisApResponse.ProbeSource.CACHE &&
                apResponse.canUse() == true)
        {
            responseCache.add(network, apResponse);
        }
    }

    public void updateThemisResponseFromCache(WifiNetwork network)
    {
        OMNetwork omNetwork = NetworkService.getInstance(context).getOMNetwork(network.ssid);
        if (omNetwork == null)
        {
            OmLogger.info(logTag, "Couldn't find OMNetwork for ", network.getSSID(),". Loading single BSSID OMNetwork");
            // When NetworkService has no entry for the SSID, the cache lookup uses an OMNetwork
            // built from this single network.
            omNetwork = new OMNetwork(network); // make a single BSSID omNetwork on the fly
        }
        if (!isCacheDisabled()) {
            ThemisApResponse response = responseCache.getResponse(omNetwork, true);
            if (response != null) {
                OmLogger.info(logTag, "Response for this network pair is updated", network.getSSID());
                // The network is put in status 2 while the cached response is applied, then in 50
                // once it is set. The same status goes to both the network object and
                // NetworkService.
                network.setThemisRankingStatus(2);
                NetworkService.getInstance(context).setThemisRankingStatus(network.ssid,
                        2);
                network.setThemisNetworksResponse(context, response);
                network.setThemisRankingStatus(50);
                NetworkService.getInstance(context).setThemisRankingStatus(network.ssid,
                        50);
            } else {
                OmLogger.info(logTag, "Themis response for this network is not present");
            }
        }
    }

    /**
     * Provision completed event.
     * Listener for provisionCompleted/updated event.
     * Deletes old cached responses after a successful provisioning update.
     */
    private class ProvisionListener extends EventSubscriber<OMProvisionEvent>
    {
        @Override
        public void onEvent(OMProvisionEvent event)
        {
            ProvisionState provisionState = event.getOperationState();
            ProvisionResult result = event.getResult();
            boolean startUp = event.isStartUp();
            // Old records are purged only after a successful provisioning that was not part of
            // startup.
            if (provisionState == ProvisionState.PROVISION_COMPLETED &&
                    result == ProvisionResult.SUCCESS && !startUp) {
                OmLogger.info(logTag, "Profile updated. Reset cached response expiry time");
                responseCache.deleteRecordsOlderThan30Days();
            }
        }
    }

    /**
     * Policy loaded event,
     * loads or unloads ThemisProbe
     */
    private class PolicyLoadedListener extends EventSubscriber<OMPolicyLoadedEvent>
    {
        @Override
        public void onEvent(OMPolicyLoadedEvent event)
        {
            // A probe manager is created only when none exists and both configuration and policy
            // allow it. An existing one is torn down only when policy disables it, so a later
            // policy event can create it again.
            if (themisProbe == null) {
                if (settings.allowThemisProbe()) {
                    if (!ThemisUtil.isProbeDisabledByPolicy()) {
                        OmLogger.info(logTag, "Loading ThemisProbe");
                        themisProbe = new ThemisProbeManager(context,
                                responseCache);
                    } else {
                        OmLogger.error(logTag, "ThemisProbe is disabled through policy");
                    }

                } else {
                    OmLogger.error(logTag, "ThemisProbe not allowed by configuration");
                }
            } else { // themisProbe reference is non-null
                if (ThemisUtil.isProbeDisabledByPolicy()) {
                    themisProbe.uninitialize();
                    themisProbe = null;
                }
            }
        }
    }

    /**
     * Listener for connection progress,
     * upgrades or downgrades cached responses of Wi-Fi networks.
     */
    private class ConnectionProgressListener extends EventSubscriber<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            if (event != null && event.getStatus() != null && event.getNetwork() != null) {
                ConnectionRecord network = event.getNetwork();
                if (network.getNetworkType() == NetworkType.WIFI) {
                    WifiNetwork wifiNetwork = (WifiNetwork) network;
                    switch (event.getStatus()) {
                        case LOGIN_SUCCESS:
                            // A successful login upgrades the Ttl only for user-probed
                            // connections. A plain connect upgrades only networks that are not
                            // user-probed.
                            if (wifiNetwork.isUserProbeEnabled()) {
                                OmLogger.info(logTag, "Upgrading TTL for user-probed connection");
                                responseCache.upgradeSuccessfulTtl(wifiNetwork.getSSID());
                            }
                            break;
                        case CONNECTED:
                            if (!wifiNetwork.isUserProbeEnabled()) {
                                responseCache.upgradeSuccessfullyConnectedNetwork(wifiNetwork);
                            }
                            break;
                        case LOGIN_FAILED:
                            // Only these three login failure codes downgrade the cached response.
                            // Other failures leave the cache as it is.
                            switch (event.getStatusCode()) {
                                case 17103:
                                case 17105:
                                case 18100:
                                    responseCache.downgradeFailedNetwork(wifiNetwork.getSSID());
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called from EventCenter when a single find themis request is received.
     * Handle the request by first checking if we have a cached response. If yes, we broadcast the response.
     * If no, we send a new query to the backend and broadcast the result of that query.
     * A separate DnsQueryHandler is created for each such request.
     */
    private class FindStatusListener extends EventSubscriber<OMFindThemisStatusEvent>
    {
        private void publishSuccess(WifiNetwork network, ThemisQueryState queryState)
        {
            if (queryState.hasSuccessfulResponses())
            {
                ArrayList<ThemisApResponse> responses = queryState.getSucceededAPResponseList();
                network.setThemisRankingStatus(2);
                // Only the first successful response is applied to the network and added to the
                // cache.
                ThemisApResponse apResponse = responses.get(0);

                network.setThemisNetworksResponse(context, apResponse);
                updateCache(network, responses.get(0));
                EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, true));
                OMThemisFindAPResponseEvent themisEvent = new OMThemisFindAPResponseEvent(queryState.getSucceededAPRequestList(),
                        queryState.getSucceededAPResponseList(), 200, queryState.getDnsQueryTime(),
                        0, queryState.getQueryStartTime(), queryState.getQueryEndTime());
                EventCenter.getInstance().broadcast(themisEvent);
                UsePreference kronosState = queryState.getKronosState();
                ThemisHandler.this.setKronosState(kronosState);
            } else {
                EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, false));
            }
        }

        @Override
        public void onEvent(OMFindThemisStatusEvent eventArg) {
            final WifiNetwork network = eventArg.getNetwork();

            OmLogger.info(logTag, "Finding themis status for ", network.getSSID());

            OMNetwork omNetwork = NetworkService.getInstance(context).getOMNetwork(network.ssid);
            // Only an unexpired cached response answers the request here. Expired entries lead to
            // a fresh query.
            if (omNetwork != null && !isCacheDisabled()) {
                ThemisApResponse apResponse = responseCache.getResponse(omNetwork, false);
                if (apResponse != null) {

                    network.setThemisNetworksResponse(context, apResponse);
                    EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, true));
                    ArrayList<ThemisApResponse> apResponseList = new ArrayList<ThemisApResponse>();
                    apResponseList.add(apResponse);
                    OMThemisFindAPResponseEvent themisAPEvent = new OMThemisFindAPResponseEvent(null,
                            apResponseList, 200, 0, 0, 0, 0);
                    EventCenter.getInstance().broadcast(themisAPEvent);
                    return;
                }
            }

            // Without activation and connectivity, no query is attempted and the request is
            // reported as failed.
            if (!isActivatedAndConnected()) {
                EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, false));
                return;
            }

            NetworkEntry netEntry = new NetworkEntry();
            netEntry.name = network.ssid;
            for (String bssid : NetworkService.getInstance(context).getAssociatedBSSIDs(network.ssid))
            {
                String stripped = network.stripBssid(bssid);
                if (!StringUtil2.isNullOrEmpty(stripped))
                    netEntry.tags.add(stripped);
            }
            netEntry.active = !network.hasSecurity();

            // A network with no usable BSSID cannot be queried, so it is reported as failed.
            if (netEntry.tags.size() == 0) {
                EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, false));
                return;
            }

            ArrayList<NetworkEntry> pendingNetworks = new ArrayList<NetworkEntry>();
            pendingNetworks.add(netEntry);
            ThemisQueryState queryState = new ThemisQueryState();
            queryState.setPendingAPRequestList(pendingNetworks);
            queryState.setLocation(currentLocation());

            // a separate DNS handler for this single request
            DnsQueryHandler queryHandler = new DnsQueryHandler(context,
                    ThemisHandler.this,
                    new APQueryResponseProcessor.ResponseProcessingListener() {
                        @Override
                        public void onResponseProcessingCompleted(ThemisQueryState queryState, int ttmlSeconds)
                        {
                            publishSuccess(network, queryState);
                        }
                    });

            ConnectionManager connMgr = ConnectionManager.getInstance(context);
            boolean mbEnabled = false;
            // Over non-roaming mobile data this request goes to REST and not DNS. DNS is tried
            // only otherwise, and a DNS query that does not start is reported as a failure at
            // once.
            if (connMgr.isMdsConnected() && !(connMgr.isMdsRoaming())) { //over HS
                mbEnabled = true;
                sendRestQuery(queryState, mbEnabled, connMgr.isAssociated());
            } else {
                if (!tryDnsQuery(queryHandler, queryState, queryHandler.resolver)) {
                    EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, false));
                }
            }
        }
    }

    /*
     * Configuration object to help disable one or many of the
     * themis modules.
     */
    public interface DisabledFlags
    {
        boolean isDNSDisabled();
        boolean isRESTDisabled();
        boolean cacheUsageDisabled();
    }
}
