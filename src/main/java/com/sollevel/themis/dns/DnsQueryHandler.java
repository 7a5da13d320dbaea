/*
 * Turns pending Wi-Fi network entries and cellular cells into encrypted DNS query strings through
 * JniHelper, then hands them to APQueryRunner for sending. processNewNetworks checks the
 * configuration and the stored ThemisKey and builds location info. It then calls
 * buildPreparedQueries, which splits the SSID list into chunks, wraps each chunk and the cellular
 * list as JNI structs, and asks the native encoder to build each query. When the encoder reports
 * an over-long query, the chunk shrinks or the cellular data is dropped, and the same step is
 * retried. The finished requests go to the shared sender along with the response processor, whose
 * listener is told directly when there is nothing to query.
 */
package com.sollevel.themis.dns;

import android.content.Context;
import android.location.Location;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.themis.EcCrypto;
import com.sollevel.themis.NetworkEntry;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.themis.ThemisKey;
import com.sollevel.themis.ThemisKeyExchanger;
import com.sollevel.themis.ThemisQueryState;
import com.sollevel.themis.cellular.CellularNetwork;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DnsQueryHandler
{
    private static String logTag = "OM.ThemisDns.Handler";

    /**
     * Static, so each new instance replaces the context that loadThemisKey, getDialerId and
     * processNewNetworks use in every instance.
     */
    private static Context context;
    /**
     * Only used in log messages; the real length check happens in the native encoder, which
     * reports it as result code 2.
     */
    private static int maxQueryLength = 253;
    private final APQueryRunner dnsSender;

    public final APQueryResponseProcessor resolver;
    JniHelper jniHelper;

    Random random = new SecureRandom();
    /**
     * Shared IV buffer that is refilled with fresh random bytes for every header and then
     * hex-encoded into it.
     */
    byte[] ivBytes = new byte[8];

    public DnsQueryHandler(Context ctx, ThemisHandler handler, APQueryResponseProcessor.ResponseProcessingListener listener)
    {
        context = ctx;
        jniHelper = new JniHelper(ctx);

        resolver = new APQueryResponseProcessor(ctx, handler, listener);
        dnsSender = APQueryRunner.getInstance();
    }

    /**
     * Fills a header with the stored key's UUID and key plus a new random IV, so each query
     * attempt carries its own IV. Returns null when no key is stored; processNewNetworks returns
     * early in that case before any query is built.
     */
    private JniHelper.ThemisMessageHeader buildMessageHeader()
    {
        JniHelper.ThemisMessageHeader msgHeader = new JniHelper.ThemisMessageHeader();
        ThemisKey tKey = loadThemisKey();
        if(tKey != null) {
            msgHeader.UUID = tKey.get_uuid();
            msgHeader.encryptionKey = tKey.get_key();
            random.nextBytes(ivBytes);
            msgHeader.iv = EcCrypto.toHex(ivBytes);
        } else {
            msgHeader = null;
        }

        return msgHeader;
    }

    /**
     * Walks the SSID list in chunks of at most 15 and makes one request for each chunk the encoder
     * accepts. On code 2, divisor grows and chunkSize becomes inputSize / divisor, and the same
     * start index is retried; e.g. 40 SSIDs try 15, then 40/2 = 20 capped back to 15, then 40/3 =
     * 13. divisor never goes back down, so later chunks keep the smaller size. Cellular networks
     * go only into the first accepted query, because allNetworks is cleared after each success.
     */
    private synchronized List<APQueryRunner.QueryRequest>
    buildPreparedQueries(ArrayList<NetworkEntry> ssids, ArrayList<CellularNetworkHolder> networks, String dnsSuffix,
                         String profileIdName, String dialerId, JniHelper.LocationInfo locationInfo)
    {
        ArrayList<APQueryRunner.QueryRequest> requests = new ArrayList<>();

        int divisor = 1;
        int inputSize = ssids.size();
        int chunkSize = inputSize;

        JniHelper.PreparedQuery preparedQuery = new JniHelper.PreparedQuery();
        OmLogger.info(logTag, new Object[] { "Input list size = ", inputSize });

        OmLogger.info(logTag, new Object[] { "Cellular networks size = ", networks.size() });
        ArrayList<CellularNetworkHolder> allNetworks = new ArrayList<>();
        allNetworks.addAll(networks);

        // i only advances on success; every other branch retries the same chunk with smaller input
        // or returns. An empty SSID list yields no request at all, even when cellular networks are
        // pending.
        for (int i = 0; i < inputSize; ) {
            preparedQuery.query = "";
            int lengthLimitReached;

            // A new header, and so a new IV, is built on every attempt, including retries of the
            // same chunk.
            JniHelper.ThemisMessageHeader msgHeader = buildMessageHeader();

            if (chunkSize >= 15) {
                chunkSize = 15;
            }

            // The last chunk may be shorter: with 40 SSIDs and chunkSize 13, i = 39 gives endIndex
            // 52, which is clamped to 40.
            int endIndex = chunkSize + i;
            if (endIndex >= inputSize) {
                endIndex = inputSize;
            }

            List<NetworkEntry> ssidChunk = ssids.subList(i, endIndex);

            JniHelper.AccessPoint[] accessPoints = toAccessPoints(ssidChunk);
            JniHelper.CellularNetwork[] cellularNetworks = toCellularNetworks(allNetworks);

            lengthLimitReached = jniHelper.JniCreateThemisMsgAPQuery(msgHeader, 1,
                    profileIdName, dialerId,
                    accessPoints.length, accessPoints,
                    cellularNetworks.length, cellularNetworks,
                    locationInfo,
                    dnsSuffix, preparedQuery);

            // 0: success, 1: invalid input, 2: query too long
            switch (lengthLimitReached) {
                case 0:
                    OmLogger.info(logTag, new Object[]{String.format("Prepared APQuery length = %d, query = %s",
                            preparedQuery.query.length(), preparedQuery.query)});

                    // The chunk and the cellular list are copied into new lists because
                    // allNetworks is cleared right after this and ssidChunk is only a view over
                    // the caller's list.
                    APQueryRunner.QueryRequest qReq = new APQueryRunner.QueryRequest(
                            msgHeader,
                            preparedQuery,
                            accessPoints,
                            new ArrayList<>(ssidChunk),
                            cellularNetworks,
                            new ArrayList<>(allNetworks));
                    requests.add(qReq);

                    allNetworks.clear();
                    // A fresh PreparedQuery is used so that the next encode does not write into
                    // the object just handed to qReq.
                    preparedQuery = new JniHelper.PreparedQuery();
                    // For the final chunk this can step past inputSize, which ends the loop.
                    i +=chunkSize;

                    break;
                case 1:
                    // Invalid input stops the whole build but keeps the requests already prepared
                    // for earlier chunks.
                    OmLogger.error(logTag, "Invalid input.... ", lengthLimitReached);

                    return requests;
                case 2:

                    // Shrinking the SSID chunk is tried first. Only when a chunk is down to one
                    // SSID and cellular data is still attached are the cellular networks dropped,
                    // and that single SSID is retried without them.
                    if ((chunkSize != 1) || (cellularNetworks.length <= 0)) {
                        divisor++;
                        OmLogger.verbose(logTag, String.format("Query length not within %d, dividing the ssidlist into %d", maxQueryLength,divisor));
                        chunkSize = inputSize / divisor;
                        // Integer division reaches zero once divisor exceeds inputSize; the build
                        // is then abandoned and an empty list is returned, which discards any
                        // requests already made.
                        if(chunkSize == 0) {
                            OmLogger.error(logTag, "Cannot form query, ssid's length reached zero.... ", lengthLimitReached);
                            return new ArrayList<>();
                        }
                        break;
                    }
                    allNetworks.clear();

                    OmLogger.verbose(logTag, String.format("Query length not within %d, removing cellular network", maxQueryLength));
                    break;

               default:
                    // Any other code ends the build and keeps the requests made so far.
                    OmLogger.error(logTag, "Unknown error occurred.... ", lengthLimitReached);
                    return requests;
            }
        }

        return requests;
    }

    /**
     * Converts each entry into an AccessPoint: its name becomes the SSID, the active flag becomes
     * isOpen, and at most 18 of its tags become BSSID entries, with any further tags dropped. The
     * array keeps the list's order.
     */
    private JniHelper.AccessPoint[] toAccessPoints(List<NetworkEntry> ssids) {
        JniHelper.AccessPoint[] accessPoints = new JniHelper.AccessPoint[ssids.size()];
        int i = 0;
        for(NetworkEntry ssid : ssids) {
            JniHelper.AccessPoint accessPoint = new JniHelper.AccessPoint();
            accessPoint.setSSID(ssid.name);
            accessPoint.isOpen = ssid.active;
            // The capacity is only a sizing hint taken from a fresh AccessPoint; the list grows as
            // tags are added.
            ArrayList<JniHelper.BSSID> bssids = new ArrayList<>(accessPoint.bssidCount);

            int jj = 0;
            for (String tag: ssid.tags) {
                bssids.add(new JniHelper.BSSID(tag));
                ++jj;
                if (jj >= 18) break;
            }
            accessPoint.setBssidList(bssids);
            accessPoints[i++] = accessPoint;
        }

        return accessPoints;
    }

    /**
     * Copies the country code, network code, area code, cell ID, base station ID, network ID and
     * system ID of each holder into one JNI struct, in list order. An empty list gives an empty
     * array, which is passed to the encoder with a count of 0.
     */
    private JniHelper.CellularNetwork[] toCellularNetworks(ArrayList<CellularNetworkHolder> cellularNetworks) {
        CellularNetwork cellInfo;
        JniHelper.CellularNetwork[] networks = new JniHelper.CellularNetwork[cellularNetworks.size()];
        for (int i = 0; i < networks.length; i++) {
            cellInfo = cellularNetworks.get(i).getCellularNetwork();
            networks[i] = new JniHelper.CellularNetwork(
                    cellInfo.getMobileCountryCode(),
                    cellInfo.getMobileNetworkCode(),
                    cellInfo.getLocationAreaCode(),
                    cellInfo.getCellId(),
                    cellInfo.getBaseStationId(),
                    cellInfo.getNetworkId(),
                    cellInfo.getSystemId()
            );
        }

        return networks;
    }

    private ThemisKey loadThemisKey()
    {
        return ApplicationPrefs.getInstance(context).getThemisKey();
    }

    private String getDialerId()
    {
        return ApplicationPrefs.getInstance(context).getClientID();
    }

    /**
     * Entry point for one batch. Returns true only when queries were built and sendDnsQuery
     * reported success. It returns false without querying when the DNS suffix is missing or no
     * ThemisKey is stored; in the latter case it starts a key exchange, so the caller must call
     * again once a key exists.
     */
    public boolean processNewNetworks(ThemisQueryState themisQueryResult, APQueryResponseProcessor resolver)
    {
        boolean status = false;
        ConfigManager cfgMgr = ConfigManager.getInstance(context);
        String dnsSuffix = cfgMgr.getKronosDnsHostNameSuffix();
        // Example: profile ID 12 and version 3 give "12.V3".
        String profileIdVersion = cfgMgr.getProfileID() + ".V" + cfgMgr.getProfileVersion();
        String dialerId = getDialerId();
        OmLogger.debug(logTag, new Object[] { "Dialer ID for DNS = ", dialerId });

        if(StringUtil2.isNullOrEmpty(dnsSuffix) || StringUtil2.isNullOrEmpty(profileIdVersion)) {
            OmLogger.error(logTag, "Suffix or profileIdVersion is null or empty, cant process...");
            return status;
        }

        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
        if(appPrefs.getThemisKey() == null) {
            OmLogger.info(logTag, new Object[] { "Themis key not present.... initiating key exchange." });
            ThemisKeyExchanger.getInstance(context).initiateKeyExchange();
            return status;
        }

        // Stays null when the location is unknown, and that null is passed on to the native
        // encoder.
        JniHelper.LocationInfo locationInfo = null;
        Location loc = themisQueryResult.getLocation();
        if (loc != null) {
            locationInfo = new JniHelper.LocationInfo();
            locationInfo.Latitude = loc.getLatitude();
            locationInfo.Longitude = loc.getLongitude();
        } else {
            OmLogger.info(logTag, new Object[] { "Location not known..." });
        }

        List<APQueryRunner.QueryRequest> queryList = buildPreparedQueries(
                themisQueryResult.getPendingAPRequestList(), themisQueryResult.getPendingCNRequestList(),
                dnsSuffix, profileIdVersion, dialerId,
                locationInfo);

        // The resolver argument, not the field of the same name, receives the responses and the
        // empty-batch notice.
        if (queryList.size() > 0) {
            status = dnsSender.sendDnsQuery(queryList, resolver);
        } else {
                    /* Nothing to query; tell the listener that processing is complete */
            resolver.listener.onResponseProcessingCompleted(themisQueryResult, 0);
        }

        return status;
    }
}
