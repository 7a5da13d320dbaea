/*
 * Sends Wi-Fi access point and cellular network lists to a REST endpoint as JSON and turns the
 * reply into broadcast events. processNewNetworks builds the request body and posts it either over
 * the default route or, when mobile data is preferred, over a cellular network obtained from
 * ThemisNetworkTransportHelper. If that network is still being requested, the query is queued;
 * MobileNetworkAvailableListener then sends it asynchronously, or a 10-second TimeoutTask fails
 * it. A 200 reply is parsed, merged with cache hits and posted as a ScanListResponseEvent to this
 * state-machine thread, whose onEvent rebroadcasts it through EventCenter. Other replies fall back
 * to the cache, broadcast a -1 result for what is left and drive ThemisBackoffManager.
 */
package com.sollevel.themis;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.Network;
import android.os.Build;

import com.sollevel.activation.NetworkTransport;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.NetworkTransportHelper.NetworkRequestState;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.IpassHttpClient;
import com.sollevel.http2.IpassHttpClient.IpassHttpClientBuilder;
import com.sollevel.http2.ResponseListener;
import com.sollevel.network.NetworkService;
import com.sollevel.network.OMNetwork;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.themis.settings.UsePreference;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StateMachineThread;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a StateMachineThread so parsed results are handed back to its own event loop through
 * postEvent and onEvent instead of being broadcast directly from the HTTP callback thread.
 */
public class ThemisRestHelper extends StateMachineThread
{
    /**
     * Response cache used to fill unanswered entries after a failure and to record the server's
     * use state; it is set to null by uninitialize.
     */
    private ThemisHandler cache;
    /**
     * Static, so every instance shares the context passed to the most recently constructed helper.
     */
    private static Context appContext;
    /**
     * Static lock guarding pendingMobileRequests; the timeout task, the network-available callback
     * and the queuing in processNewNetworks all take it, so a request is either sent or failed,
     * not both.
     */
    private static final Object callbackLock = new Object();
    private ThemisBackoffManager backOffManager;
    private Timer timer;
    /**
     * Guards the timer and timeoutTask pair, which startTimer replaces and createHandler cancels.
     */
    private final Object timerLock = new Object();
    private TimeoutTask timeoutTask;
    /**
     * Query states waiting for a cellular network that has been requested but is not yet
     * available; emptied either when the network arrives or when the timeout fires.
     */
    private List<ThemisQueryState> pendingMobileRequests = new ArrayList<ThemisQueryState>();
    /**
     * Starts the thread immediately, so the event loop is already running when the first result is
     * posted.
     */
    public ThemisRestHelper(Context context, ThemisHandler cache)
    {
        super("OM.ThemisRestHelper");
        super.start();
        appContext = context;
        this.cache = cache;
        backOffManager = new ThemisBackoffManager();
    }

    /**
     * Formats a list for logging only; each element is followed by a comma, so ["a","b"] gives
     * "[a,b,]", and a null list gives an empty string.
     */
    private String listToString(List<String> list)
    {
        if (list == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (String s : list) {
            sb.append(s);
            sb.append(',');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Maps an HTTP status, or a negative client code, to a back-off decision; a 200 leaves the
     * back-off state untouched, and the reset after success happens in handleResponse.
     */
    private void handleResponseCode(int respCode)
    {
        switch (respCode) {
        case 200:
            break;
        // These 5xx codes mark a server error and start exponential back-off; for example 503 sets
        // the 5XX flag and calls backOffThemisCall(true).
        case 501:
        case 502:
        case 500:
        case 503:
        case 504:
        case 505:
        case 506:
        case 507:
        case 508:
        case 510:
        case 511:
            OmLogger.info("OM.ThemisBackoff", "Exponential back off started for rest AP querry");
            backOffManager.set5XXError(true);
            backOffManager.backOffThemisCall(true);
            break;
        // Any other code first clears the 5XX flag, so a single non-5xx reply ends the
        // server-error state, even if it then starts general back-off.
        default:
            backOffManager.set5XXError(false);    
            // Code -3 starts general back-off only once the manager reports its threshold of 5
            // reached; the break skips the 4xx check below.
            if (respCode == -3 && backOffManager.isThresholdReached(5)) {
                OmLogger.info("OM.ThemisBackoff", "General back off started for rest AP querry");
                backOffManager.backOffThemisCall(false);
                break;
            }
            // Client errors from 400 to 451 start general back-off, for example 404; codes outside
            // this range, such as 302, cause no back-off.
            if (respCode >= 400 && respCode <= 451) {
                OmLogger.info("OM.ThemisBackoff", "General back off started for rest AP querry");
                backOffManager.backOffThemisCall(false);
            }
            break;
        }
        return;
    }

    /**
     * Failure path: recovers what it can from the cache, reports those entries as a normal success
     * and the remaining entries with response code -1, and only then updates back-off from the
     * original status.
     */
    private void handleFailedResponse(long startTime, int respCode,ThemisQueryState request)
    {
        long endTime = System.currentTimeMillis();
        OmLogger.info("OM.ThemisRestHelper", "Failed to get response from Themis server..., rechecking cache ");
        // Moves every pending entry that has a cached response into the succeeded lists of the
        // request, so the pending list below holds only entries with no answer at all.
        fillFromCache(request);
        // The success event also carries entries that had already succeeded before this query, not
        // just the cache hits found above.
        if (request.hasSuccessfulResponses()) {
            ScanListResponseEvent successEvent = new ScanListResponseEvent(request.getSucceededAPRequestList(),
                    request.getSucceededAPResponseList(), request.getDnsQueryTime(),
                    endTime - startTime, startTime, endTime);
            postEvent(successEvent);
        }

        // send the failed response event
        if (!request.getPendingAPRequestList().isEmpty()) {
            OMThemisFindAPResponseEvent respEvent = new OMThemisFindAPResponseEvent(request.getPendingAPRequestList(),
                    null, -1,
                    request.getDnsQueryTime(),
                    endTime - startTime, startTime, endTime);
            EventCenter.getInstance().broadcast(respEvent);
        }

        // Back-off is updated last, so the events above are still sent even when this reply
        // triggers back-off.
        handleResponseCode(respCode);
    }

    /**
     * Reports every pending access point with no response list, code -1 and zero timings; used
     * when a 200 body cannot be parsed.
     */
    private void broadcastPendingResponse(ThemisQueryState requestObj)
    {
        OMThemisFindAPResponseEvent respEvent = new OMThemisFindAPResponseEvent(requestObj.getPendingAPRequestList(),
                null, -1,
                requestObj.getDnsQueryTime(), 0L, 0L, 0L);
        EventCenter.getInstance().broadcast(respEvent);
    }

    /**
     * Runs on the state-machine thread via onEvent and turns the internal event into the public
     * response event, always with code 200.
     */
    private void broadcastSuccessResponse(ScanListResponseEvent e)
    {
        if (e != null) {
            ArrayList<ThemisApResponse> apResponses = e.getAPResponseList();

            // send rest endpoint response to caller
            OMThemisFindAPResponseEvent respEvent = new OMThemisFindAPResponseEvent(e.getNetworkRequestList(),
                    apResponses, 200, e.dnsQueryTime, e.requestDuration,
                    e.startTime, e.endTime);
            EventCenter.getInstance().broadcast(respEvent);
        }
    }

    /**
     * Only the cache entries for the given networks are cleared; the call is skipped once
     * uninitialize has set cache to null.
     */
    private void clearCachedNetworks(ArrayList<NetworkEntry> networks)
    {
        if (cache != null)
            cache.clearFromCache(networks);
    }

    /**
     * Merges cellular results already held by the request with the ones just parsed and broadcasts
     * them as one event with code 200.
     */
    private void broadcastCellularResponse(ArrayList<ThemisCNResponse> cnResponses,ThemisQueryState request)
    {
        ArrayList<CellularNetworkHolder> requestList = new ArrayList<CellularNetworkHolder>();
        ArrayList<ThemisCNResponse> responseList = new ArrayList<ThemisCNResponse>();

        if (request.hasSuccessfulCNResponses()) {
            requestList.addAll(request.getSucceededCNRequestList());
            responseList.addAll(request.getSucceededCNResponseList());
        }

        // Pending cellular requests are added only when this reply contained cellular entries, so
        // with no new results only earlier successes are reported.
        if (cnResponses.size() > 0) {
            requestList.addAll(request.getPendingCNRequestList());
            responseList.addAll(cnResponses);
        }
        OMThemisFindCNResponseEvent cnEvt = null;
        // No event is sent when both sources are empty; for example 0 earlier successes and 2 new
        // responses give one event with the pending requests and those 2 responses.
        if (responseList.size() > 0) {
            cnEvt = new OMThemisFindCNResponseEvent(requestList, responseList, 200);
            EventCenter.getInstance().broadcast(cnEvt);
        }
    }

    /**
     * Mutates the three lists owned by the request in place, so callers see the cache hits moved
     * from pending to succeeded.
     */
    private void fillFromCache(ThemisQueryState requestObj)
    {
        ArrayList<NetworkEntry> pendingList = requestObj.getPendingAPRequestList();
        ArrayList<NetworkEntry> succeededRequestList = requestObj.getSucceededAPRequestList();
        ArrayList<ThemisApResponse> succeededResponseList = requestObj.getSucceededAPResponseList();

        // Walks backwards so that removing index i does not shift the entries still to be visited.
        for (int i = pendingList.size() - 1; i >= 0; --i) {
            NetworkEntry ne = pendingList.get(i);
            String networkName = ne.name;
            // An entry is filled only if the network service knows the name and the cache holds a
            // response for that network; otherwise it stays pending.
            OMNetwork omNetwork = NetworkService.getInstance(appContext).getOMNetwork(networkName);
            if (omNetwork != null) {
                // fill in the success list with cached result and remove it from pending list
                ThemisApResponse cachedResponse = cache.getCachedResponse(omNetwork, true);
                if (cachedResponse != null) {
                    succeededRequestList.add(ne);
                    succeededResponseList.add(cachedResponse);
                    pendingList.remove(i);
                }
            }
        }
    }

    /**
     * Builds the "pv" value as profile id, ".V" and profile version, for example id 12 and version
     * 3 give "12.V3".
     */
    private String getProfileString()
    {
        String profId = ConfigManager.getInstance(appContext).getProfileID();
        String profileVersion = ConfigManager.getInstance(appContext).getProfileVersion();
        return profId + ".V" + profileVersion;
    }

    private String getDialerId()
    {
        return ApplicationPrefs.getInstance(appContext).getClientID();
    }

    /**
     * One-shot task that fails every queued mobile-data request when no cellular network arrived
     * within the scheduled delay.
     */
    private class TimeoutTask extends TimerTask
    {
        /**
         * True from creation until run completes; startTimer reads it to decide whether a new
         * timer is needed.
         */
        private boolean queued = true;
        public boolean isTimerQueued()
        {
            return queued;
        }

        @Override
        public void run()
        {
            OmLogger.info("OM.ThemisRestHelper", "Network Request Timed Out");
            // Held across release, broadcast and clear so the network-available callback cannot
            // send a request that is being failed here.
            synchronized (callbackLock) {
                ThemisNetworkTransportHelper.getInstance(appContext).releaseNetwork();
                for (ThemisQueryState pendingrequestState : pendingMobileRequests) {
                    if (!pendingrequestState.getPendingAPRequestList().isEmpty()) {
                        OMThemisFindAPResponseEvent respEvent = new OMThemisFindAPResponseEvent(pendingrequestState.getPendingAPRequestList(),
                                null, -1,
                                pendingrequestState.getDnsQueryTime(),
                                0L, 0L, 0L);
                        EventCenter.getInstance().broadcast(respEvent);
                    }
                }
                pendingMobileRequests.clear();
                queued = false;
            }
        }
    }

    /**
     * Schedules a timeout only when none is waiting, so several requests queued while one cellular
     * request is pending share one 10-second deadline.
     */
    private void startTimer()
    {
        if (timeoutTask == null || !timeoutTask.isTimerQueued()) {
            // Cancels an old timer whose task has already run before a new Timer is created, so no
            // earlier timer thread is left behind.
            createHandler();
            synchronized(timerLock) {
                OmLogger.info("OM.ThemisRestHelper", "Timer Started");
                timer = new Timer();
                timeoutTask = new TimeoutTask();
                // The delay is 10000 ms, that is 10 seconds, measured from the first queued
                // request.
                timer.schedule(timeoutTask, 10000L);
            }
        }
    }

    /**
     * Callback from ThemisNetworkTransportHelper once the requested cellular network is ready; it
     * sends every queued query through it.
     */
    private class MobileNetworkAvailableListener implements NetworkAvailableListener
    {
        @Override
        @TargetApi(21)
        public void OnNetworkAvailable(Network network)
        {
            // Same lock as TimeoutTask, so the queue cannot be failed and sent at the same time.
            synchronized (callbackLock) {
                // Cancels the pending timeout first, so the queued requests are not also reported
                // as failed while they are being sent.
                createHandler();
                for (ThemisQueryState request : pendingMobileRequests) {
                    if (network != null && request != null) {
                        OmLogger.info("OM.ThemisRestHelper", "Received mobile network. Sending request");
                        // Each query gets its own KronosRequest bound to the cellular network's
                        // socket factory, so the post goes over mobile data even when Wi-Fi is the
                        // default route.
                        KronosRequest reqObj = new KronosRequest("ExampleClient", network.getSocketFactory(), request);
                        ArrayList<NetworkEntry> pendingRequestList = request.getPendingAPRequestList();
                        JSONObject jsonObject = getJSONObjectforFindNetworks(pendingRequestList,
                                request.getPendingCNRequestList(),
                                request);
                        String jsonString = jsonObject.toString();
                        reqObj.sendHttpRequestAsync(pendingRequestList, ConfigManager.getInstance(appContext).getKronosRestAPQueryApi(), jsonString);
                    }
                }
                // The queue is emptied whether or not the network was null, so a null network
                // drops the queued queries without any event.
                pendingMobileRequests.clear();
            }
        }
    }
    /**
     * Used to send message to Kronos server and fill network status
     */
    private class KronosRequest implements ResponseListener
    {
        // Values for "act" tag
        private static final String ACT_ACCEPT = "accept";
        /**
         * Any "act" value other than accept or ignore keeps the default use state set in
         * handleSuccessResponse.
         */
        private static final String ACT_IGNORE = "ignore";

        /**
         * Client configured in the constructor; it is bound to the socket factory given there, or
         * to none when null is passed.
         */
        IpassHttpClient httpClient = null;
        private String clientName;
        private final ThemisQueryState networkRequest;
        /**
         * Set by sendHttpRequestAsync and read back in onResponse, because the asynchronous
         * callback receives only the response.
         */
        private ArrayList<NetworkEntry> pendingRequests = new ArrayList<NetworkEntry>();
        private IpassHttpClientBuilder clientBuilder = null;
        private long requestStartTime;

        /**
         * Holds one query state; callers pass a clone, so parsing and merging in this object work
         * on a copy of the caller's state.
         */
        public KronosRequest(String name,SocketFactory factory,ThemisQueryState request)
        {
            clientName = name;
            networkRequest = request;
            clientBuilder = new IpassHttpClientBuilder();
            // The connection timeout of 60 and the disabled request and response logging apply to
            // every post made through this client.
            httpClient = clientBuilder.setConnectionTimeout(60)
                .setLogRequest(false)
                .setLogResponse(false)
                .setSocketFactory(factory)
                .createUnsafeIpassHttpClient();
        }

        /**
         * Guarantees that no exception from parsing reaches handleResponse, so the back-off reset
         * after a 200 still runs.
         */
        private void handleRequestSafely(ArrayList<NetworkEntry> pendingList, String responseBody, long startTime,ThemisQueryState request)
        {
            try {
                handleSuccessResponse(pendingList, responseBody, startTime, request);
            } catch(Exception e) {
                OmLogger.error("OM.ThemisRestHelper", e.getMessage());
            }
        }

        /**
         * A missing or null "qoe" leaves the metrics unset; a malformed one is logged and does not
         * fail the access point.
         */
        private void handleQoe(JSONObject networkJson, ThemisApResponse apResponse)
        {
            // Add QoE to the Aps
            if(!networkJson.isNull("qoe")) {
                try {
                    JSONObject qoeJson = networkJson.getJSONObject("qoe");
                    apResponse.qoeMetrics = QoeMetrics.loadJsonObject(qoeJson);
                } catch (JSONException e) {
                    OmLogger.error("OM.ThemisRestHelper", e.getMessage());
                }
            } else {
                OmLogger.info("OM.ThemisRestHelper", "handleSuccessResponse: qoe value is null");
            }
        }

        /**
         * Appends one ThemisCNResponse per non-null object in "cns"; nothing is added when the
         * list is null or the key is missing or null.
         */
        private void parseCellularNetworks(JSONObject aJsonObject, ArrayList<ThemisCNResponse> cnsList) throws JSONException 
        {
            if ((cnsList != null) && !aJsonObject.isNull("cns")) {
                JSONArray cnArray = aJsonObject.getJSONArray("cns");
                OmLogger.info("OM.ThemisRestHelper", "Cellular networks REST response = ", cnArray.toString());
                if (cnArray.length() != 0) {
                    int cnArrayLength = cnArray.length();
                    for (int i = 0; i < cnArrayLength; ++i) {
                        JSONObject cnJsonObject = cnArray.getJSONObject(i);
                        if (cnJsonObject != null) {
                            ThemisCNResponse cnResp = new ThemisCNResponse(cnJsonObject);
                            cnsList.add(cnResp);
                            OmLogger.info("OM.ThemisRestHelper", "Received response for cellular network with id = ", cnResp.cellularNetwork.getUniqueId());
                        }
                    }
                }
            }
        }

        /**
         * Parses a 200 body into access point and cellular responses, updates the server use state
         * and the stored TTL, and posts the merged result to the state-machine thread.
         */
        private void handleSuccessResponse(ArrayList<NetworkEntry> pendingRequestList,
                    String responseBody, long startTime,ThemisQueryState request)
        {
            try {
                // Any parse failure, including a missing "aps" or "b" array, lands in the catch
                // below, which reports all pending entries as failed.
                JSONObject aJsonObject = new JSONObject(responseBody);
                ArrayList<ThemisApResponse> themisResponseList = new ArrayList<ThemisApResponse>();
                // Defaults to use, so a missing "act" is treated like accept.
                UsePreference kronosState = UsePreference.use;
                if (!aJsonObject.isNull("act")) {
                     String activityValue = aJsonObject.getString("act");
                     OmLogger.info("OM.ThemisRestHelper", String.format("handleSuccessResponse : act value = %s", activityValue));
                     if (activityValue.equalsIgnoreCase(ACT_ACCEPT)) {
                         kronosState = UsePreference.use;
                     } else if (activityValue.equalsIgnoreCase(ACT_IGNORE)) {
                         kronosState = UsePreference.doNotUse;
                         // clear those failed networks from cache
                         clearCachedNetworks(pendingRequestList);
                     }
                } else {
                    OmLogger.error("OM.ThemisRestHelper", "handleSuccessResponse : act value is null!");
                }

                // A missing "ttml" leaves 0, which clears the stored expiry below.
                int ttml = 0;
                if (!aJsonObject.isNull("ttml")) {
                    ttml = aJsonObject.getInt("ttml");
                    OmLogger.info("OM.ThemisRestHelper", String.format("handleSuccessResponse : ttml value = %d", ttml));
                    // Converted from minutes to seconds with the sign dropped; for example -5 or 5
                    // both become 300.
                    ttml = (Math.abs(ttml) * 60);
                } else {
                    OmLogger.info("OM.ThemisRestHelper", "handleSuccessResponse: ttml value is null");
                }


                // -181 lies outside the valid coordinate range of ±180 and serves as the marker
                // for a missing value; each access point is given these values even when absent.
                double lat = -181.0;
                double lng = -181.0;
                if (!aJsonObject.isNull("lat")) {
                    lat = aJsonObject.getDouble("lat");
                }

                if (!aJsonObject.isNull("lng")) {
                    lng = aJsonObject.getDouble("lng");
                }

                // Only logs; the coordinates are applied to the responses whether or not both were
                // present.
                if (lat != -181.0 && lng != -181.0) {
                    OmLogger.info("OM.ThemisRestHelper", "Valid latlng values available");
                }

                ApplicationPrefs ap = ApplicationPrefs.getInstance(appContext);
                // After the conversion above ttml is never negative, so it either clears the
                // expiry or sets it; for example a last call at 1000 ms and ttml 300 s store
                // 301000.
                if (ttml == 0) {
                    ap.setThemisTtml("ThemisRestAPQueryTtml", 0L);
                } else if (ttml > 0) {
                    long lastCallTime = ap.getThemisLastCallTime("ThemisRestAPQueryLastCallTime");
                    ap.setThemisTtml("ThemisRestAPQueryTtml", lastCallTime + ttml * 1000);
                }
                OmLogger.info("OM.ThemisRestHelper", "handleSuccessResponse: ttmlSeconds value is ", ttml);
                cache.setKronosState(kronosState);
                // Required key; getJSONArray throws when it is missing, which fails the whole
                // response rather than returning an empty result.
                JSONArray aps = aJsonObject.getJSONArray("aps");
                for (int i = 0; i < aps.length(); ++i) {
                    JSONObject apObject = aps.getJSONObject(i);
                    ThemisApResponse apResponse = new ThemisApResponse(ThemisApResponse.ProbeSource.REST);
                    apResponse.setKronosState(kronosState);
                    apResponse.setLatitude(lat);
                    apResponse.setLongitude(lng);
                    if (!apObject.isNull("pr")) {
                        apResponse.setProfileRestricted(apObject.getInt("pr"));
                    } else {
                        OmLogger.info("OM.ThemisRestHelper", "handleSuccessResponse: pr value is null");
                    }

                    if (!apObject.isNull("s")) {
                        String hexStr = apObject.getString("s");
                        apResponse.prefix = StringUtil2.hexToAscii(hexStr);
                        if (StringUtil2.isNullOrEmpty(apResponse.prefix)) {
                            OmLogger.error("OM.ThemisRestHelper", String.format("handleSuccessResponse: Invalid ssid value in response : %s", hexStr));
                        }
                    } else {
                        OmLogger.info("OM.ThemisRestHelper", "handleSuccessResponse: ssid value is null");
                    }
                    if (!apObject.isNull("mss")) {
                        apResponse.maxSegmentSize = apObject.getInt("mss");
                    } else {
                        OmLogger.info("OM.ThemisRestHelper", "handleSuccessResponse: min Signal Strength value is null");
                    }
                    //Add isMobile/Moving flag to AP object
                    if (!apObject.isNull("mob")) {
                        apResponse.setIsMobile(apObject.getBoolean("mob"));
                    } else {
                        OmLogger.info("OM.ThemisRestHelper", "handleSuccessResponse: isMobile/Moving flag is null");
                    }
                    // "b" is required for each access point; every BSSID string is added to the
                    // response tags as received.
                    JSONArray bssids = apObject.getJSONArray("b");
                    int bssidsLen = bssids.length();
                    int networkLen = 0;
                    for (int j = 0; j < bssids.length(); ++j) {
                        String bssid = bssids.getString(j);
                        apResponse.tags.add(bssid);
                    }

                    // Each element of "as" becomes one ThemisNetworkResponse; networkLen stays 0
                    // when "as" is absent.
                    if (!apObject.isNull("as")) {
                        JSONArray networks = apObject.getJSONArray("as");
                        networkLen = networks.length();
                        for (int k = 0; k < networkLen; ++k) {
                            int predictedSuccess;
                            ThemisNetworkResponse themisNetwork = new ThemisNetworkResponse();
                            JSONObject network = networks.getJSONObject(k);
                            String timestamp = null;
                            if (!network.isNull("t")) {
                                timestamp = network.getString("t");
                                themisNetwork.timeStamp = timestamp;
                            } else {
                                OmLogger.info("OM.ThemisRestHelper", "handleSuccessResponse: type value is null");
                            }

                            // -1 and 0 below are only used for logging; the network response keeps
                            // its own default when the key is missing.
                            predictedSuccess = -1;
                            if (!network.isNull("ps")) {
                                predictedSuccess = network.getInt("ps");
                                themisNetwork.setPredictedSuccess(predictedSuccess);
                            } else {
                                OmLogger.info("OM.ThemisRestHelper", "handleSuccessResponse: predictedSuccess value is null");
                            }

                            int probe = -1;
                            if (!network.isNull("pb")) {
                                probe = network.getInt("pb");
                                themisNetwork.predictedBytes = probe;
                            } else {
                                OmLogger.info("OM.ThemisRestHelper", "handleSuccessResponse: probe value is null");
                            }
                            
                            // The "rc" value is logged under the label isRecovery.
                            int responseCode = 0;
                            if (!network.isNull("rc")) {
                                responseCode = network.getInt("rc");
                                themisNetwork.responseCode = responseCode;
                                OmLogger.info("OM.ThemisRestHelper", "handleSuccessResponse: rc value is ", responseCode);
                            }

                            if (!network.isNull("net")) {
                                String net = network.getString("net");
                                themisNetwork.network = net;
                                OmLogger.info("OM.ThemisRestHelper", "handleSuccessResponse: net value is", net);
                            }

                            if (!network.isNull("b1")) { 
                                themisNetwork.firstBlobId = network.getLong("b1");
                            }                        
                            if (!network.isNull("b2")) { 
                                themisNetwork.secondBlobId = network.getLong("b2");
                            }                        

                            apResponse.getThemisNetworksResponse().add(themisNetwork);
                            OmLogger.info("OM.ThemisRestHelper", String.format("SSID=%s(%s), BSSID count=%s, network=%s, type=%s, predictedSuccess=%s, probe=%s, isRecovery=%s",
                                        apResponse.prefix, StringUtil2.asciiToHex(apResponse.prefix), bssidsLen, k+1, timestamp, predictedSuccess, probe, responseCode));
                        }
                    }

                    // Add QoE to the Aps
                    handleQoe(apObject,apResponse);
                    OmLogger.info("OM.ThemisRestHelper", String.format("SSID=%s(%s), BSSID Count=%s, Bssids = %s, networks count=%s, mss=%s, canUse=%s, pr=%s, isMobile=%s",
                                apResponse.prefix, StringUtil2.asciiToHex(apResponse.prefix), bssidsLen, listToString(apResponse.tags), networkLen,
                                apResponse.maxSegmentSize, apResponse.canUse(), apResponse.getProfileRestricted(), apResponse.isMobile()));
                    if (apResponse.qoeMetrics != null) {
                        OmLogger.info("OM.ThemisRestHelper", String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s",
                                        apResponse.qoeMetrics.getUploadSpeed(), apResponse.qoeMetrics.getDownloadSpeed(),
                                        apResponse.qoeMetrics.getLatency(), apResponse.qoeMetrics.getPacketLoss()));
                    } else {
                        OmLogger.info("OM.ThemisRestHelper", "QoE is null");
                    }

                    themisResponseList.add(apResponse);
                }

                //parse the Cellular part
                ArrayList<ThemisCNResponse> cnResponseList = new ArrayList<ThemisCNResponse>();
                parseCellularNetworks(aJsonObject, cnResponseList);

                // fill from successful responses if any
                if (request.hasSuccessfulResponses()) {
                    // The caller's pending list is extended in place with the earlier successes,
                    // so the posted event pairs all requests with all responses.
                    pendingRequestList.addAll(request.getSucceededAPRequestList());
                    themisResponseList.addAll(request.getSucceededAPResponseList());
                }
                
                // Cellular results are broadcast directly from this thread, while access point
                // results go through postEvent below.
                broadcastCellularResponse(cnResponseList,request);

                // When a DNS query time is recorded, the reported start is the query's own start
                // time; the duration is still measured from startTime.
                long st = request.getDnsQueryTime() > 0 ? request.getQueryStartTime() : startTime;
                long endTime = System.currentTimeMillis();
                ScanListResponseEvent reqEvent = new ScanListResponseEvent(pendingRequestList, themisResponseList,
                        request.getDnsQueryTime(),
                        endTime - startTime, st, endTime);
                // Handed to this thread's event loop; onEvent then broadcasts it as an
                // OMThemisFindAPResponseEvent with code 200.
                postEvent(reqEvent);
            } catch (Exception e) {
                OmLogger.error("OM.ThemisRestHelper", e.getMessage());
                // Reports all pending access points of the request with code -1; cellular entries
                // get no failure event.
                broadcastPendingResponse(request);
            }
        }

        /**
         * Handles the server response: parses it on success, otherwise falls back to the cache.
         *
         * @param pendingRequests
         * @param startTime
         * @param response
         * @param requestState
         */
        synchronized void handleResponse(ArrayList<NetworkEntry> pendingRequests,
                long startTime,HttpResponse2 response,ThemisQueryState requestState)
        {
            // Synchronized on this KronosRequest, so for one request object the parsing and the
            // failure handling never overlap.
            int responseCode = response.getResponseCode();
            if (responseCode == 200) { //HttpURLConnection.HTTP_OK
                try {
                    handleRequestSafely(pendingRequests, response.getResponseBody(), startTime,requestState);
                } catch(SecurityException e) {
                    OmLogger.error("OM.ThemisRestHelper", String.format("SecurityException %s", e.getMessage()));
                }
                OmLogger.debug("OM.ThemisRestHelper", "Successfully processed response from Themis server");
                // Only a 200 clears back-off, and only when it had been started.
                if (backOffManager.isBackoffStarted()) {
                    backOffManager.resetBackOff();
                }
            } else {
                // Every non-200 status, including client error codes, goes to the cache fallback
                // and the back-off rules in handleResponseCode.
                handleFailedResponse(startTime, responseCode, requestState);
            }
        }

        @Override
        public void onResponse(HttpResponse2 response)
        {
            // Uses the list and start time stored by sendHttpRequestAsync, so that method must
            // have been called on this object first.
            handleResponse(pendingRequests,requestStartTime,response,networkRequest);
        }

        /**
         * asynchronous post to server
         *
         * @param pendingRequestList
         * @param api
         * @param jsonString
         */
        public void sendHttpRequestAsync(ArrayList<NetworkEntry> pendingRequestList,String api,
                    String jsonString)
        {
            // Both fields must be set before postAsync, since the callback can arrive on another
            // thread as soon as the post is issued.
            requestStartTime = System.currentTimeMillis();
            pendingRequests = pendingRequestList;
            httpClient.postAsync(-1, api, jsonString, "application/json", clientName, null, this);
            return;
        }

        /**
         * synchronous post to server.
         *
         * @param pendingRequestList
         * @param api
         * @param jsonString
         */
        public void sendHttpRequestSync(ArrayList<NetworkEntry> pendingRequestList,String api,String jsonString)
        {
            // Blocks the calling thread until the post returns, then handles the response on that
            // same thread.
            requestStartTime = System.currentTimeMillis();
            HttpResponse2 response = httpClient.postSync(-1, api, jsonString, "application/json", clientName, null);
            handleResponse(pendingRequestList,requestStartTime, response,networkRequest);
            return;
        }
    }

    /**
     * Helper function to get JSON formated array for each ssid prefix
     *
     * @param network NetworkEntry
     * @return JSONArray contains all bssids
     */
    public JSONArray getJSONArrayForBSSIDList(NetworkEntry network)
    {
        // Tags are written in the order of the list; an entry with no tags gives an empty array.
        JSONArray ja = new JSONArray();
        for (String tag : network.tags) {
            ja.put(tag);
        }

        return ja;
    }

    /**
     * Cellular networks whose toJsonObject returns null are left out, so the array can be shorter
     * than the list.
     */
    public JSONArray getJSONArrayForCellularNetworkList(ArrayList<CellularNetworkHolder> cellularList)
    {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < cellularList.size(); ++i) {
            JSONObject jsonObject = cellularList.get(i).getCellularNetwork().toJsonObject();
            if (jsonObject != null)
                jsonArray.put(jsonObject);
        }
        return jsonArray;
    }


    /**
     * Helper function to get JSON formatted array for all ssids and bssids
     *
     * @param networkList list of network entries for the request
     * @return JSONArray contains JSON forated array for all ssids and bssids
     */
    public JSONArray getJSONArrayForNetworkList(ArrayList<NetworkEntry> networkList)
    {
        // One object per entry in list order, each built by getJSONObjectforNetwork.
        JSONArray ja = new JSONArray();
        for (int i = 0; i < networkList.size(); ++i) {
            JSONObject networkObject = getJSONObjectforNetwork(networkList.get(i));
            ja.put(networkObject);
        }
        return ja;
    }

    /**
     * Helper function to get JSONObject in JSON format
     *
     * Contains platform ("pl"), profile version ("pv"), dialer id ("did"), the location
     * ("lat", "lng") if known, the access points ("aps"), the cellular networks ("cns") and "ks".
     */
    public JSONObject getJSONObjectforFindNetworks(ArrayList<NetworkEntry> networkRequestList,ArrayList<CellularNetworkHolder> cnRequestList,
                ThemisQueryState request)
    {
        // A JSONException stops filling at that key; the partly filled object is still returned,
        // and the failure is only logged.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pl", "android");
            jsonObject.put("pv", getProfileString());
            jsonObject.put("did", getDialerId());
            OmLogger.debug("OM.ThemisRestHelper", "Dialer ID for REST = ", getDialerId());
            // Coordinates are added only when the query carries a location; "aps" and "cns" only
            // when their lists are non-null.
            Location location = request.getLocation();
            if (location != null) {
                jsonObject.put("lat", location.getLatitude());
                jsonObject.put("lng", location.getLongitude());
            }
            if (networkRequestList != null)
                jsonObject.put("aps", getJSONArrayForNetworkList(networkRequestList));
            if (cnRequestList != null)
                jsonObject.put("cns",getJSONArrayForCellularNetworkList(cnRequestList));
            jsonObject.put("ks", null);
        } catch (JSONException e) {
            OmLogger.error("OM.ThemisRestHelper", "Exception:", e.getMessage());
        }

        return jsonObject;
    }

    /**
     * Helper function to get JSONObject for network entry including ssid and bssid
     *
     * @param network NetworkEntry
     * @return JSONOjbect for strucutred network
     *
     * { "s" : "4747..3163", "b": ["beef..4535", "5394..0345", "7492...2493"], "se" : 0 }
     */
    public JSONObject getJSONObjectforNetwork(NetworkEntry network)
    {
        JSONObject jsonObject = new JSONObject();
        try {
            // The name is sent hex-encoded; handleSuccessResponse reverses this with hexToAscii on
            // "s".
            jsonObject.put("s", StringUtil2.asciiToHex(network.name));
            jsonObject.put("b", getJSONArrayForBSSIDList(network));
            // "se" is 1 for an active network and 0 otherwise.
            jsonObject.put("se", network.active ? 1 : 0);

        } catch (JSONException e) {
            OmLogger.error("OM.ThemisRestHelper", "JSONException: " + e.getMessage());
        }

        return jsonObject;
    }

    /**
     * Internal event carrying the merged requests, the responses and the timing of one query from
     * the HTTP thread to the state-machine thread.
     */
    class ScanListResponseEvent extends StateMachineEvent2
    {
        /**
         * The initializer is always replaced by the constructor argument, which may be the
         * caller's list itself.
         */
        ArrayList<NetworkEntry> networkRequestList = new ArrayList<NetworkEntry>();

        protected ArrayList<ThemisApResponse> apResponseList;
        public final long dnsQueryTime; // dns query time
        public final long requestDuration; // request duration
        public final long startTime; // The start time of this request
        public final long endTime; // The end time of this request

        public ScanListResponseEvent(ArrayList<NetworkEntry> networkRequestList,
                ArrayList<ThemisApResponse> apResponseList, long dnsQueryTime,
                long requestDuration, long startTime, long endTime)
        {
            super("ThemisScanListResponseEvent");
            this.apResponseList = apResponseList;
            this.networkRequestList = networkRequestList;
            this.dnsQueryTime = dnsQueryTime;
            this.requestDuration = requestDuration;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public ArrayList<ThemisApResponse> getAPResponseList()
        {
            return this.apResponseList;
        }

        public ArrayList<NetworkEntry> getNetworkRequestList()
        {
            return networkRequestList;
        }
    }

    /**
     * Cancels and drops the current timer so that its timeout task does not run; both mobile send
     * paths call it before acting on the queue.
     */
    void createHandler()
    {
        synchronized (timerLock) {
            if (timer != null) {
                OmLogger.info("OM.ThemisRestHelper", "Resetting timer");
                timeoutTask = null;
                // Timer.cancel stops pending tasks and its thread; purge then releases the
                // cancelled tasks.
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    /**
     * Always returns -1; a null request does nothing, and any exception while building or sending
     * is only logged.
     */
    synchronized int processNewNetworks(ThemisQueryState request, boolean isWifiEnabled,boolean hasMobilePreference)
    {
        if (request != null) {
            // The call time is stored for the back-off manager before any send, even if the send
            // later fails or is only queued.
            backOffManager.setLastCallTime(System.currentTimeMillis());
            OmLogger.debug("OM.ThemisRestHelper", "processNewNetworks via Rest called for networks= ",request.getPendingAPRequestListString());
            KronosRequest reqObj;
            boolean useWifi =  true;
            try {
                ArrayList<NetworkEntry> pendingRequestList = request.getPendingAPRequestList();
                JSONObject jsonObject = getJSONObjectforFindNetworks(pendingRequestList,
                        request.getPendingCNRequestList(),
                        request);
                String jsonString = jsonObject.toString();
                String requestApi = ConfigManager.getInstance(appContext).getKronosRestAPQueryApi();

                // Mobile data is used only on API 21 or later, with Wi-Fi enabled and a mobile
                // preference; otherwise the query goes over the default route.
                if (isWifiEnabled && Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP && hasMobilePreference)
                {
                    NetworkRequestState state = ThemisNetworkTransportHelper.getInstance(appContext).requestNetwork(NetworkTransport.TRANSPORT_NETWORK_CELLULAR, new MobileNetworkAvailableListener());
                    // AVAILABLE sends synchronously through the cellular network now; REQUESTED
                    // queues the query for the listener and starts the timeout.
                    if (state == NetworkRequestState.AVAILABLE) {
                        Network network = ThemisNetworkTransportHelper.getInstance(appContext).getTransportNetwork();
                        if (network != null) {
                            OmLogger.info("OM.ThemisRestHelper", "Transport Available. Sending request through mobile data");
                            // The cellular network returned by the helper may be null, in which
                            // case nothing is sent on this path.
                            KronosRequest reqObjAV = new KronosRequest("ExampleClient",network.getSocketFactory(),request.clone());
                            reqObjAV.sendHttpRequestSync(pendingRequestList, requestApi, jsonString);
                        }
                    } else if (state == NetworkRequestState.REQUESTED) {
                        OmLogger.info("OM.ThemisRestHelper", "Requesting transport through mobile data");
                        synchronized (callbackLock) {
                            // Queued as a clone, so later changes to the caller's state do not
                            // affect the queued query.
                            pendingMobileRequests.add(request.clone());
                        }
                        // Called after the lock is released, since startTimer and createHandler
                        // use timerLock instead.
                        startTimer();
                    }
                    // Set for every state on this path, so a state other than AVAILABLE or
                    // REQUESTED sends nothing and raises no event.
                    useWifi = false;
                }

                if (useWifi) {
                    // A null socket factory is passed, so this post is not bound to a particular
                    // network.
                    reqObj = new KronosRequest("ExampleClient", null,request.clone());
                    reqObj.sendHttpRequestSync(pendingRequestList, requestApi, jsonString);
                }

            } catch (Exception e) {
                OmLogger.error("OM.ThemisRestHelper", "processNewNetworks Exception: " + e.getMessage());
            }
        }
        // The result does not report whether the query was sent, queued or dropped.
        return -1;
    }

    @Override
    protected void onEvent(StateMachineEvent2 aEvt)
    {
        try {
            // An exact class match is required; other event types, and any subclasses of
            // ScanListResponseEvent, are ignored.
            if (aEvt != null && aEvt.getClass().equals(ScanListResponseEvent.class)) {
                ScanListResponseEvent evt = (ScanListResponseEvent) aEvt;
                broadcastSuccessResponse(evt);
            }
        } catch (Exception e) {
            OmLogger.error("OM.ThemisRestHelper", "ThemisRestHelper raised exception while processing ThemisScanListResponseEvent event:", e.getMessage());
        }
    }

    /**
     * Stops the event loop and drops the cache and back-off manager; isBackOffActive must not be
     * called afterwards, because backOffManager is then null.
     */
    public void uninitialize()
    {
        super.shutdown();
        cache = null;
        backOffManager.uninitialize();
        backOffManager = null;
    }

    /**
     * Delegates to the back-off manager that handleResponseCode and handleResponse update.
     */
    public boolean isBackOffActive()
    {
        return backOffManager.isBackOffActive();
    }
}
