/*
 * Turns session state, accumulator groups and radio or Wi-Fi readings into record objects, each
 * made by a builder that RecordBuilderFactory.createBuilder returns for a numeric id or that the
 * caller passes in. Plain holders (SessionContext with its inner contexts, the *Data classes,
 * DeviceDetails, MobileInfo) gather values first, and the build methods copy their fields into a
 * builder and call build(). Records nest: identity and signal records feed the per-technology cell
 * records, those feed MobileRecord, network lists feed ScanListRecord and then ScanRecord, and
 * association, AmIOn and attempt records feed AuthRecord, which feeds ActiveRecord. Inner records
 * must therefore be built before the records that hold them. Most build methods log an error and
 * return null when no builder is available, and buildAuthRecord and buildAmIOnRecord also write
 * parsed results back into the context objects they receive.
 */
package com.sollevel.demeter;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sollevel.demeter.records.ActionRecord;
import com.sollevel.demeter.records.ActiveRecord;
import com.sollevel.demeter.records.ActiveStartRecord;
import com.sollevel.demeter.records.ActivityRecognitionRecord;
import com.sollevel.demeter.records.AmIOnAttemptsRecord;
import com.sollevel.demeter.records.AmIOnRecord;
import com.sollevel.demeter.records.AssociationRecord;
import com.sollevel.demeter.records.AuthAttemptRecord;
import com.sollevel.demeter.records.AuthRecord;
import com.sollevel.demeter.records.CdmaIdentityRecord;
import com.sollevel.demeter.records.CdmaRecord;
import com.sollevel.demeter.records.CdmaSignalRecord;
import com.sollevel.demeter.records.CellUsageRecord;
import com.sollevel.demeter.records.CurationRecord;
import com.sollevel.demeter.records.DeviceRecord;
import com.sollevel.demeter.records.FlightInfoRecord2;
import com.sollevel.demeter.records.GsmRecord;
import com.sollevel.demeter.records.KronosResponseRecord;
import com.sollevel.demeter.records.LteIdentityRecord;
import com.sollevel.demeter.records.LteRecord;
import com.sollevel.demeter.records.LteSignalRecord;
import com.sollevel.demeter.records.MobileRecord;
import com.sollevel.demeter.records.NetworkRecord;
import com.sollevel.demeter.records.PageSourceRecord;
import com.sollevel.demeter.records.RecordBuilderFactory;
import com.sollevel.demeter.records.ScanListRecord;
import com.sollevel.demeter.records.ScanRecord;
import com.sollevel.demeter.records.SpeedRecord;
import com.sollevel.demeter.records.VpnRecord;
import com.sollevel.demeter.records.WcdmaIdentityRecord;
import com.sollevel.demeter.records.WcdmaRecord;
import com.sollevel.demeter.records.SignalStrengthRecord;
import com.sollevel.demeter.records.WiFiUsageRecord;
import com.sollevel.demeter.records.GsmIdentityRecord;
import com.sollevel.demeter.records.GsmSignalRecord;
import com.sollevel.demeter.records.GeoRecord;
import com.sollevel.demeter.records.IpStackRecord;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.accumulator.Accumulator;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.network.NetworkCollection;
import com.sollevel.network.NetworkService;
import com.sollevel.util.StringUtil2;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.NumberUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Builds demeter records from session data and accumulators.
 */

class RecordContextBuilder {

    /**
     * Tag passed to every OmLogger.error call in this class, so all of its messages share one
     * filterable tag.
     */
    private static String logTag = "OM.RecordContextBuilder";

    /**
     * Copies each TunnelRecordData field one to one into the builder; the builder is used without
     * a null check, and the cast throws ClassCastException if the factory returns another builder
     * type for this id.
     */
    static VpnRecord buildTunnelRecord(TunnelRecordData sessionParam) {
        VpnRecord.VpnRecordBuilder builder = (VpnRecord.VpnRecordBuilder) (RecordBuilderFactory.createBuilder(34));

        builder.setHostName(sessionParam.hostName)
               .setTunnelName(sessionParam.tunnelName)
               .setProvider(sessionParam.provider)
               .setConnectionSuccess(sessionParam.connectionSuccess)
               .setFailureReason(sessionParam.failureReason)
               .setConnectionSource(sessionParam.connectionSource)
               .setDuration(sessionParam.duration)
               .setBytesRx(sessionParam.bytesRx)
               .setBytesTx(sessionParam.bytesTx)
               .addStartTimeStamp(sessionParam.startTimeStamp)
               .addEndTimeStamp(sessionParam.endTimeStamp);
        
        return builder.build();
    }

    /**
     * Reports only the Wi-Fi session byte counts of the given counters; unlike buildCellRecord it
     * adds no packet counters or timestamps.
     */
    static WiFiUsageRecord buildWifiUsageRecord(TrafficCounters trafficCounter) {
        WiFiUsageRecord.Builder builder = (WiFiUsageRecord.Builder) (RecordBuilderFactory.createBuilder(33));

        builder.setReceivedBytes(trafficCounter.getWifiSessionRx())
               .setTransferredBytes(trafficCounter.getWifiSessionTx());

        return builder.build();
    }

    /**
     * Fills a cell usage record from the traffic counters, adding carrier and radio technology
     * only when the telephony service can be reached.
     */
    static CellUsageRecord buildCellRecord(Context context, TrafficCounters trafficCounter) {

        CellUsageRecord.CellUsageRecordBuilder builder = (CellUsageRecord.CellUsageRecordBuilder) (RecordBuilderFactory.createBuilder(32));
        // getSystemService can return null, for example on a device without telephony; carrier and
        // radio technology are then left out while the counters below are still recorded.
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            String carrier = tel.getNetworkOperatorName();
            // An empty operator name is skipped instead of being stored as an empty carrier.
            if (!StringUtil2.isNullOrEmpty(carrier)) {
                builder.setCarrier(carrier);
            }           
            builder.setRadioTech(MdsUtil.getDetailedNetworkClass(context));
        }

        // All six values come from the one TrafficCounters object and are added whether or not
        // telephony was available.
        builder.setReceivedBytes(trafficCounter.getCellBytesRx())
               .setTransferredBytes(trafficCounter.getCellBytesTx())
               .setRxCounter(trafficCounter.getCellRxCounter())
               .setTxCounter(trafficCounter.getCellTxCounter())
               .addStartTimeStamp(trafficCounter.getCellStartTimeStamp())
               .addEndTimeStamp(trafficCounter.getCellEndTimeStamp());

        return builder.build();
    }

    /**
     * Build an ip stack record from the DHCPInfo groups of the accumulator.
     * 
     * @param nwAccumulator accumulator holding DHCPInfo groups with the keys
     * DNS1, DNS2, NIC and Gateway
     * @param saveIpAddress whether the NIC value is added as ip address
     * @return the IpStackRecord built from the last DHCPInfo group, or null if there is none
     */
    static IpStackRecord buildDhcpInfoRecord(GroupAccumulator nwAccumulator, boolean saveIpAddress) {
        IpStackRecord record = null;
        // Only one builder is made; each usable DHCPInfo group's values are added to it and
        // build() runs after each, so later groups are built on the same builder rather than a
        // fresh one.
        IpStackRecord.IpStackRecordBuilder builder = (IpStackRecord.IpStackRecordBuilder) (RecordBuilderFactory.createBuilder(6));
        if (builder != null) {
            // A missing list, an empty list or a list of only null entries leaves record null, so
            // the caller must handle a null result.
            List<GroupAccumulator> dhcpInfoAccumulators = nwAccumulator.getAllAccumulators("DHCPInfo");
            if (dhcpInfoAccumulators != null) {
                for (GroupAccumulator acc : dhcpInfoAccumulators) {
                    if (acc != null) {
                        builder.addDNS1(acc.getValue("DNS1"));
                        builder.addDNS2(acc.getValue("DNS2"));
                        // When saveIpAddress is false the NIC value is never added, so the record
                        // carries only DNS and gateway values.
                        if (saveIpAddress) {                            
                            builder.addIPAddress(acc.getValue("NIC"));
                        }
                        builder.addGateway(acc.getValue("Gateway"));
                        record = builder.build();
                    }
                }
            }
        }

        return record;
    }
    
    /**
     * Reads the link speed of the accumulator, turning "Mbps" into the ":Mbps" suffix.
     */
    private static String getLinkSpeed(GroupAccumulator acc) {
        // Returns null when acc is null or has no linkSpeed value; a value without "Mbps" is
        // returned unchanged.
        String speed = null;
        if (acc != null) {
            speed = acc.getValue("linkSpeed");
            if (speed != null) { 
                // Only the text before the first "Mbps" is kept: "72 Mbps" becomes "72 :Mbps"
                // because the space stays, "72Mbps" becomes "72:Mbps", and anything after the unit
                // is dropped.
                int m = speed.indexOf("Mbps");
                if (m != -1){
                    speed = (speed.substring(0, m) + ":Mbps");
                }
            }
        }
        return speed;
    }



    // compression and encoding
    private static String encodeCompressed(String data) {
        // Compresses with ZipUtil and then Base64-encodes with NO_WRAP, giving a single line
        // without line breaks; buildAuthRecord applies it to every stored form and page.
        return android.util.Base64.encodeToString(ZipUtil.compress(data),
                android.util.Base64.NO_WRAP);
    }

    private static List<NetworkRecord> toNetworkRecords(List<WifiNetwork> networkList) {
        // Passes a null list through as null, because buildNetworkRecordList iterates its argument
        // without checking it.
        if (networkList != null)
            return buildNetworkRecordList(networkList);

        return null;
    }

    /**
     * Works like getLinkSpeed for frequency: "2437MHz" becomes "2437:MHz", a value without "MHz"
     * is returned as is, and a null acc or missing value gives null, which makes
     * buildNetworkRecord fall back to the network's own frequency.
     */
    private static String getFrequencyValue(GroupAccumulator acc) {
        String frequency = null;
        if (acc != null) { 
            frequency = acc.getValue("frequency");
            if (frequency != null) { 
                int m = frequency.indexOf("MHz");
                if (m != -1) {
                    frequency = frequency.substring(0, m) + ":MHz";
                }
            }
        }
        return frequency;
    }

    // record builders
    
    public static ActiveRecord buildActiveRecord(SessionContext sessionContext) {
        // Copies the live fields of SessionContext into one ActiveRecord; the nested records must
        // already be built, and a missing builder logs an error and returns null.
        ActiveRecord record = null;
        ActiveRecord.Builder builder = (ActiveRecord.Builder) RecordBuilderFactory
                .createBuilder(2);

        if (builder != null) {
            builder.addActiveStartRecord(sessionContext.activeStartRecord)
                    .addNetworkRecord(sessionContext.networkRecord)
                    .addSpeedTestRecord(sessionContext.speedTestRecords)
                    .addAuthRecord(sessionContext.authRecord)
                    .addGeoPointRecord(sessionContext.geoRecord)
                    .addScanRecords(sessionContext.scanRecords)
                    .addWiFiDisconnectReason(sessionContext.wifiDisconnectReason)
                    .addEndTimeStamp(sessionContext.endTimeStamp);
            // Build the new entity ActiveRecord
            record = builder.build();
        } else {
            OmLogger.error(logTag, "active rec builder cannot be null");
        }
        
        return record;
    }

    /**
     * Builds the start record from an ActiveStartContext whose scan, device and network records
     * are already built; kronosResponseList and decisionSource go in as the context holds them, an
     * empty list and -1 when never set.
     */
    public static ActiveStartRecord buildActiveStartRecord(
            SessionContext.ActiveStartContext activeStartContext) {
        ActiveStartRecord record = null;
        ActiveStartRecord.Builder builder = (ActiveStartRecord.Builder) RecordBuilderFactory
                .createBuilder(11);
        if (builder != null) {
            builder.addTimeStamp(activeStartContext.timeStamp);
            // Build the new entity ActiveStartRecord
            record = builder.addActiveNetworkRecord(activeStartContext.activeNetworkRecord)
                    .addBaseSessionId(activeStartContext.baseSessionId)
                    .addScanRecord(activeStartContext.scanRecord)
                    .addDeviceRecord(activeStartContext.deviceRecord)
                    .addConnectionSource(activeStartContext.connectionSource)
                    .addAuthType(activeStartContext.authType)
                    .addDecisionSource(activeStartContext.decisionSource)
                    .addKronosResponseList(activeStartContext.kronosResponseList)
                    .addWiFiConnectReason(activeStartContext.wiFiConnectReason)
                    .addSignalStrength(activeStartContext.signalStrength)
                    .build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        
        return record;
    }

    /**
     * Turns each AmIOnTrace group of skipSessionStatsGroup into one attempt record with a nested
     * page source record, stores the attempt list on amIOnContext, then builds the AmIOn record
     * from the context's timestamps, result and connection type.
     */
    public static AmIOnRecord buildAmIOnRecord(SessionContext.AmIOnContext amIOnContext, 
            boolean encodePageContent, GroupAccumulator skipSessionStatsGroup) {
        AmIOnRecord amIOnRecord = null;
        AmIOnRecord.Builder builder = (AmIOnRecord.Builder) RecordBuilderFactory
                .createBuilder(3);

        // The list is allocated even when the builder is missing; it reaches the record only
        // through amIOnContext.amIOnAttempts.
        List<AmIOnAttemptsRecord> amionAttemptsRecords = 
            new ArrayList<AmIOnAttemptsRecord>();

        if (builder != null) {
            GroupAccumulator amionTraceGroup;
            List<GroupAccumulator> amionTraceGroups = skipSessionStatsGroup
                    .getAllAccumulators("AmIOnTrace"); 
            // A null group list skips the loop, and amIOnContext.amIOnAttempts keeps whatever it
            // held before this call.
            if (amionTraceGroups != null) {
                // get a amion trace group
                for (int i = 0; i < amionTraceGroups.size(); i++) {
                    amionTraceGroup = amionTraceGroups.get(i);
                    if (amionTraceGroup != null) {
                        //for each amion trace group we have an amion
                        //attempts build and a page source build
                        AmIOnAttemptsRecord.Builder amionAttemptsBuilder = 
                         (AmIOnAttemptsRecord.Builder) (RecordBuilderFactory.
                                 createBuilder(4));

                        //get the page source related details
                        PageSourceRecord pageSourceRecord = null;
                        // A fresh page source builder and attempts builder are taken for each
                        // trace group, so no value carries over from one attempt to the next.
                        PageSourceRecord.Builder pageSourceBuilder = 
                            (PageSourceRecord.Builder)RecordBuilderFactory.
                                createBuilder(8);

                        // get the details from the trace group
                        String urlStr = amionTraceGroup.getValue("URL");
                        String useragentStr = amionTraceGroup.getValue("UserAgent");
                        String responseDataStr = amionTraceGroup.getValue("ResponseData");
                        // StatusCode must hold a decimal integer: Integer.parseInt throws
                        // NumberFormatException on null or other text, ending the call before any
                        // record is built, while the timestamps below go through NumberUtil
                        // instead.
                        int httpStatusCode = 
                            Integer.parseInt(amionTraceGroup.getValue("StatusCode"));
                        // The key read is manualRedirect; Boolean.parseBoolean gives true only for
                        // "true" in any letter case and false for null or any other text.
                        boolean isAutoRedirect = 
                            Boolean.parseBoolean(amionTraceGroup.getValue("manualRedirect"));
                        String traceStartTime = amionTraceGroup.getValue("traceStartMillis");
                        String traceEndTime = amionTraceGroup.getValue("traceEndMillis");

                        String contentStr = responseDataStr;
                        // redirectType is 0 when manualRedirect parsed true and 1 otherwise, so a
                        // trace without that key gets 1.
                        int redirectType = isAutoRedirect ? 0 : 1;
                        // With encodePageContent the response body is compressed and
                        // Base64-encoded on one line, the same steps as encodeCompressed;
                        // otherwise the raw text goes into the page source record.
                        if (encodePageContent) {
                            contentStr = android.util.Base64.encodeToString(
                                    ZipUtil.compress(responseDataStr), android.util.Base64.NO_WRAP);
                        }

                        pageSourceRecord = pageSourceBuilder
                                                  .addUserAgent(useragentStr)
                                                  .addRedirectType(redirectType)
                                                  .addPageContent(contentStr)
                                                  .build();
                        // The trace start and end are stored as strings of milliseconds and are
                        // turned into longs by NumberUtil.getLong.
                        long startTimeStamp = NumberUtil.getLong(traceStartTime);
                        long endTimeStamp = NumberUtil.getLong(traceEndTime);

                        amionAttemptsBuilder.addStartTimeStamp(startTimeStamp);
                        amionAttemptsBuilder.addEndTimeStamp(endTimeStamp);

                        AmIOnAttemptsRecord attemptRecord = amionAttemptsBuilder
                                                                        .addUrl(urlStr)
                                                                        .addPageSourceRecord(pageSourceRecord)
                                                                        .addHttpStatusCode(httpStatusCode)
                                                                        .build();
                        // Storing the same list reference on each pass is enough because later
                        // adds go into that list, so the context ends with every attempt of this
                        // call in trace order.
                        amIOnContext.amIOnAttempts = amionAttemptsRecords;
                        amionAttemptsRecords.add(attemptRecord);
                    }
                } // end for loop
            }

            // Times, result and connection type come from the context, not from the trace groups,
            // so the caller must fill them before this call.
            builder.addStartTimeStamp(amIOnContext.startTimeStamp)
                    .addEndTimeStamp(amIOnContext.endTimeStamp);
            builder.addAmIOnAttempts(amIOnContext.amIOnAttempts)
                    .addResult(amIOnContext.result)
                    .addConnectionType(amIOnContext.connectionType);

            // Build the new entity AmIOnRecord
            amIOnRecord = builder.build();
        }

        return amIOnRecord;
    }

    /**
     * Given a SessionContext assoc record build an assoc record.
     */
    public static AssociationRecord buildAssociationRecord(
            SessionContext.AssociationContext associationContext) {
        AssociationRecord associationRecord = null;
        AssociationRecord.Builder builder = (AssociationRecord.Builder) RecordBuilderFactory
                .createBuilder(5);
        if (builder != null) {
            // Copies the association context unchanged: start and end times, the already built IP
            // stack record, the result code string and the signal strength.
            builder.addStartTimeStamp(associationContext.startTimeStamp)
                    .addEndTimeStamp(associationContext.endTimeStamp);
            associationRecord = builder
                    .addIPStack(associationContext.dhcpInfo)
                    .addResultCode(associationContext.resultCode)
                    .addSignalStrength(associationContext.signalStrength).build();
        } else
            OmLogger.error(logTag, "assoc builder cannot be null");

        return associationRecord;
    }
    
    /**
     * Rebuilds authContext.authAttemptsRecords from the Authentication group, one attempt record
     * per entry, writes the session status, status code and start time into authContext, and then
     * builds the AuthRecord from that context.
     */
    public static AuthRecord buildAuthRecord(SessionContext.AuthContext authContext,
            GroupAccumulator skipSessionStatsGroup) {
        AuthRecord.Builder builder = (AuthRecord.Builder) RecordBuilderFactory
                .createBuilder(9);
        AuthAttemptRecord authAttemptRecord;
        
        // A new list replaces any earlier attempts, so calling this twice on one context keeps
        // only the second call's attempts.
        authContext.authAttemptsRecords = new ArrayList<AuthAttemptRecord>();
        // endTimeStamp starts at the call time, is carried from attempt to attempt, and finally
        // becomes the AuthRecord's end time.
        long endTimeStamp = System.currentTimeMillis();
        
        // With no stats group the attempt list stays empty, status values stay as the context held
        // them, and the end time is the call time.
        if (skipSessionStatsGroup != null) {
            GroupAccumulator authenticationAccumulator = skipSessionStatsGroup
                    .getAccumulator("Authentication");
            // These session values are read first; connectionStatus is later overwritten by each
            // attempt, while sqmStatusCode keeps this session value.
            authContext.connectionStatus = NumberUtil.getInteger(skipSessionStatsGroup.getValue("connectionStatus"));
            authContext.sqmStatusCode = NumberUtil.getInteger(skipSessionStatsGroup.getValue("connectionStatusCode"));
            String startTime = skipSessionStatsGroup.getValue("loginStartTimeMillis");
            // Without loginStartTimeMillis the start time stays as the context had it, by default
            // the moment the AuthContext was created.
            if (!StringUtil2.isNullOrEmpty(startTime)) {
                authContext.startTimeStamp = NumberUtil.getLong(startTime);
            }

            if (authenticationAccumulator != null) {
                List<Accumulator> sessionList = authenticationAccumulator.getList();
                // Every entry of the list is cast to GroupAccumulator, so the Authentication group
                // may hold only group accumulators.
                for (int i = 0; i < sessionList.size(); i++) {

                    GroupAccumulator authAttemptGroup = (GroupAccumulator) sessionList.get(i);
                    AuthAttemptRecord.Builder authAttemptBuilder = (AuthAttemptRecord.Builder) RecordBuilderFactory
                            .createBuilder(10);
                    long authAttemptStartTime = NumberUtil.getLong(authAttemptGroup
                            .getValue("loginStartTimeMillis"));
                    // The raw authMethod is first mapped to a label by
                    // DemeterUtil.getAccessTypeLabel, and only that label is compared with
                    // "8021x".
                    String authMethod = DemeterUtil.getAccessTypeLabel(authAttemptGroup
                            .getValue("authMethod"));

                    // for 802.1x the access procedure is reported instead
                    if (authMethod.equals("8021x")) {
                        authMethod = authAttemptGroup.getValue("accessProcedure");
                    }

                    // Each attempt overwrites the context status, so after the loop it holds the
                    // last attempt's status, which the AuthRecord also reports as its result.
                    authContext.connectionStatus = NumberUtil.getInteger(authAttemptGroup.getValue("connectionStatus"));
                    
                    // use ConnectionStatusCodeOverride instead of connectionStatusCode if possible
                     String sqmStatusCodeStr = authAttemptGroup.getValue("ConnectionStatusCodeOverride");
                    if (StringUtil2.isNullOrEmpty(sqmStatusCodeStr)) {
                        sqmStatusCodeStr = authAttemptGroup.getValue("connectionStatusCode");
                     }
                    int sqmStatusCode = NumberUtil.getInteger(sqmStatusCodeStr);

                    String authSessionId = authAttemptGroup.getValue("sessionId");

                    String authAttemptEndTime = authAttemptGroup
                            .getValue("ConnectionEndTimeMillis");
                    
                    // without an end time the previous end time stamp is kept
                    if (!StringUtil2.isNullOrEmpty(authAttemptEndTime)) {
                       // Example: if the first attempt ends at 5000 and the second has no end
                       // time, both report 5000; if the first also lacked one, both would report
                       // the call time.
                       endTimeStamp = NumberUtil.getLong(authAttemptEndTime);
                    }

                    String dsLoginSequence = authAttemptGroup.getValue("dsLoginSequence");

                    // number of redirects followed, 1 if not recorded
                    int numberRedirect = 1;
                    String numberRedirectStr = authAttemptGroup.getValue("GISRedirectCount");
                    if (!StringUtil2.isNullOrEmpty(numberRedirectStr)) {
                        numberRedirect = NumberUtil.getInteger(numberRedirectStr);
                    }

                    // The start comes from this attempt's own loginStartTimeMillis, while the end
                    // is the carried endTimeStamp described above.
                    authAttemptBuilder.addStartTimeStamp(authAttemptStartTime)
                            .addEndTimeStamp(endTimeStamp);

                    GroupAccumulator fhisLoginInfogroup = authAttemptGroup
                            .getAccumulator("FhisLoginInfo");
                    // Curation records are attached only when at least one was produced, so
                    // attempts without usable FHIS data carry none.
                    List<CurationRecord> curationRecords = new LinkedList<CurationRecord>();

                    // the FHIS login info is only read when the attempt is marked "v2"
                    if (fhisLoginInfogroup != null && authAttemptGroup.getValue("v2") != null) {
                            // Curation records come from the attempts subgroups of FhisLoginInfo;
                            // every form and page is compressed and encoded separately, keeping
                            // its order in the group.
                            curationRecords.addAll(buildAuthAttemptRecords(fhisLoginInfogroup));
                            List<String> forms = fhisLoginInfogroup.getAllValues("forms");
                            List<String> pages = fhisLoginInfogroup.getAllValues("pages");
                            // add state
                            if (forms != null) {
                                for (String s : forms) {
                                    authAttemptBuilder.addForm(encodeCompressed(s));
                                }
                            }

                            if (pages != null) {
                                for (String s : pages) {
                                    authAttemptBuilder.addPage(encodeCompressed(s));
                                }
                            }
                    }
                    
                    // The result added to each attempt is authContext.connectionStatus, which was
                    // just set from this attempt's own group.
                    authAttemptBuilder.addAuth(authMethod).
                        addSQMStatusCode(sqmStatusCode).
                        addSessionId(authSessionId).
                        addNumberRedirect(numberRedirect).
                        addResult(authContext.connectionStatus).
                        addDSLoginSequence(dsLoginSequence);
                    
                    if (curationRecords.size() > 0){
                        authAttemptBuilder.addCurationRecords(curationRecords);
                    }
                    
                    authAttemptRecord = authAttemptBuilder.build();
                    authContext.authAttemptsRecords.add(authAttemptRecord);
                }
            }
        }

        // Attempt records are built and stored in authContext even when the AuthRecord builder is
        // missing; null is then returned.
        AuthRecord authRecord = null;
        if (builder != null) {
            // Association, AmIOn and flight info records and inheritSource come from authContext
            // as the caller set them; only timing, attempts, status and status code are filled in
            // by this method.
            builder.addStartTimeStamp(authContext.startTimeStamp);
            builder.addEndTimeStamp(endTimeStamp);
            authRecord = builder
                   .addAssociationRecord(authContext.associationRecord)
                   .addAmIOnRecord(authContext.amIOnRecord)
                   .addAuthAttemptsRecord(authContext.authAttemptsRecords)
                   .addResult(authContext.connectionStatus)
                   .addFlightInfoRecord(authContext.flightInfoRecord)
                   .addSQMStatusCode(authContext.sqmStatusCode)
                   .addInheritSource(authContext.inheritSource)
                   .build();
        }
        return authRecord;
    }

    /**
     * Copies the CDMA identity fields into the caller's builder; a null builder logs an error and
     * yields null, and data is read without a null check.
     */
    public static CdmaIdentityRecord buildCdmaIdentityRecord(
            CdmaIdentityRecord.CdmaIdentityRecordBuilder builder,
            CdmaIdentityData data) {
        CdmaIdentityRecord record = null;
        if (builder != null) {
            record = builder.addBaseStationId(data.baseStationId).addNetworkId(data.networkId)
                    .addSystemId(data.systemId).addLatitude(data.latitude)
                    .addLongitude(data.longitude).build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        return record;
    }

    /**
     * Stamps the record with the timeStamp inherited from TimedRecordData, then adds the already
     * built identity and signal records.
     */
    public static CdmaRecord buildCdmaRecord(CdmaRecord.Builder builder,
            CdmaRecordData data) {
        CdmaRecord record = null;
        if (builder != null) {
            builder.addTimeStamp(data.timeStamp);
            record = builder.addIdentityRecord(data.identityRecord)
                    .addSignalRecord(data.signalRecord).build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        return record;
    }

    /**
     * Adds the five signal values that this record type takes from CdmaSignalData into the
     * caller's builder.
     */
    public static CdmaSignalRecord buildCdmaSignalRecord(
            CdmaSignalRecord.CdmaSignalRecordBuilder builder, CdmaSignalData data) {
        CdmaSignalRecord record = null;
        if (builder != null) {
            record = builder.addSignalStrength(data.signalStrength)
                    .addEVSignalStrength(data.evSignalStrength)
                    .addSignalLevel(data.signalLevel)
                    .addEvSignalLevel(data.evSignalLevel)
                    .addEvDBSignalLevel(data.evDBSignalLevel).build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        return record;
    }

    /**
     * Define a device record builder. A device record builder is passed in. The
     * device info record param value defines the device info record. The device
     * record starts with a time stamp. This is followed by the elements of
     * device info.
     */
    public static DeviceRecord buildDeviceRecord(
            DeviceRecord.DeviceRecordBuilder builder, DeviceDetails deviceInfo) {

        DeviceRecord deviceRecord = null;

        if (builder != null) {
            // The time stamp is the moment of the build, not a DeviceDetails value; fields left at
            // their DeviceDetails defaults reach the record as "-1", "Android", 0 or null.
            builder.addTimeStamp(System.currentTimeMillis());
            deviceRecord = builder.addInstallId(deviceInfo.installId)
                    .addManufacturerName(deviceInfo.manufacturerName)
                    .addModelName(deviceInfo.modelName)
                    .addProductName(deviceInfo.productName)
                    .addProductVersion(deviceInfo.productVersion)
                    .addLanguage(deviceInfo.language).addOS(deviceInfo.os)
                    .addOSVersion(deviceInfo.osVersion)
                    .addProfileId(deviceInfo.profileId)
                    .addProfileVersion(deviceInfo.profileVersion)
                    .addNetworkName(deviceInfo.networkName)
                    .addMobileCarrierNumber(deviceInfo.mobileCarrierNumber)
                    .addSdkVersion(deviceInfo.sdkVersion)
                    .addApplicationId(deviceInfo.applicationId)
                    .addPreferenceProfileId(deviceInfo.preferenceProfileId)
                    .addPreferenceProfileVersion(deviceInfo.preferenceProfileVersion)
                    .addPreferenceProfileName(deviceInfo.preferenceProfileName)
                    .addPreferenceProfileType(deviceInfo.preferenceProfileType)
                    .addHotspotUUID(deviceInfo.hotspotUUID)
                    .addLocationPermissionInfo(deviceInfo.locationPermissionInfo)
                    .addWhiteBatteryInfo(deviceInfo.whiteBatteryInfo)
                    .build();
        } else
            OmLogger.error(logTag, "builder cannot be null");

        return deviceRecord;

    }

    /**
     * Copies cell id, area code, country code and network code into the caller's builder
     * unchanged.
     */
    public static GsmIdentityRecord buildGSMIdentityRecord(
            GsmIdentityRecord.GsmIdentityRecordBuilder builder,
            GsmIdentityData data) {
        GsmIdentityRecord record = null;
        if (builder != null) {
            record = builder.addCellId(data.cellId)
                    .addAreaCode(data.areaCode)
                    .addCountryCode(data.countryCode)
                    .addNetworkCode(data.networkCode).build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        return record;
    }

    /**
     * Wraps an already built GSM identity and signal record with the time stamp from
     * GsmRecordData.
     */
    public static GsmRecord buildGSMRecord(GsmRecord.GsmRecordBuilder builder,
            GsmRecordData data) {
        GsmRecord record = null;
        if (builder != null) {
            builder.addTimeStamp(data.timeStamp);
            record = builder.addIdentityRecord(data.gsmIdentityRecord)
                    .addSignalRecord(data.gsmSignalRecord).build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        return record;
    }

    /**
     * Copies level, ASU level and strength into the GSM signal builder with no conversion.
     */
    public static GsmSignalRecord buildGSMSignalRecord(
            GsmSignalRecord.GsmSignalRecordBuilder builder, GsmSignalData data) {
        GsmSignalRecord record = null;
        if (builder != null) {
            record = builder.addSignalLevel(data.signalLevel)
                    .addAsuSignalLevel(data.asuSignalLevel)
                    .addSignalStrength(data.signalStrength).build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        return record;
    }

    /**
     * Adds the four identity fields shared with GSM plus physical cell id, tracking area code and
     * earfcn.
     */
    public static LteIdentityRecord buildLteIdentityRecord(
            LteIdentityRecord.LteIdentityRecordBuilder builder,
            LteIdentityData data) {
        LteIdentityRecord record = null;
        if (builder != null) {
            record = builder.addCellId(data.cellId)
                    .addAreaCode(data.areaCode)
                    .addCountryCode(data.countryCode)
                    .addNetworkCode(data.networkCode)
                    .addPhysicalCellId(data.physicalCellId)
                    .addTrackingAreaCode(data.trackingAreaCode)
                    .addEarfcn(data.earfcn)
                    .build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        return record;
    }

    /**
     * Wraps an already built LTE identity and signal record with the time stamp from
     * LteRecordData.
     */
    public static LteRecord buildLteRecord(LteRecord.LteRecordBuilder builder,
            LteRecordData data) {
        LteRecord record = null;
        if (builder != null) {
            builder.addTimeStamp(data.timeStamp);
            record = builder.addIdentityRecord(data.lteIdentityRecord)
                    .addSignalRecord(data.lteSignalRecord).build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        return record;

    }

    /**
     * Adds the three signal values shared with GSM plus the rsrp, rsrq and rssnr levels, all as
     * given.
     */
    public static LteSignalRecord buildLteSignalRecord(
            LteSignalRecord.LteSignalRecordBuilder builder, LteSignalData data) {
        LteSignalRecord record = null;
        if (builder != null) {
            record = builder.addSignalLevel(data.signalLevel)
                    .addAsuSignalLevel(data.asuSignalLevel)
                    .addSignalStrength(data.signalStrength)
                    .addRsrpLevel(data.rsrpLevel)
                    .addRsrqLevel(data.rsrqLevel)
                    .addRssnrLevel(data.rssnrLevel).build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        return record;
    }

    /**
     * Bundles roaming value, radio technology, carrier number and the four per-technology record
     * lists from MobileInfo; the lists are passed to the builder as the caller filled them.
     */
    public static MobileRecord buildMobileRecord(MobileRecord.MobileRecordBuilder builder,
            MobileInfo info) {
        MobileRecord record = null;
        if (builder != null) {
            record = builder.addRoamingValue(info.roamingValue)
                    .addRadioTechnology(info.radioTechnology)
                    .addMobileCarrierNumber(info.mobileCarrierNumber)
                    .addGsmRecords(info.gsmRecords)
                    .addLteRecords(info.lteRecords)
                    .addWcdmaRecords(info.wcdmaRecords)
                    .addCdmaRecords(info.cdmaRecords)
                    .build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        return record;
    }

    /**
     * Construct the NetworkRecord for the specified WifiNetwork
     * 
     * @param network the WifiNetwork
     * @param acc accumulator holding link speed and frequency, may be null
     * @return the NetworkRecord
     */
    public static NetworkRecord buildNetworkRecord(WifiNetwork network,
            GroupAccumulator acc) {
        NetworkRecord record = null;
        NetworkRecord.Builder builder = (NetworkRecord.Builder) RecordBuilderFactory
                .createBuilder(7);

        if (builder != null) {
            // The auth label comes from the network's best matching configured record, preferring
            // its old auth method as getAuthMethodFromNwRecord does.
            WifiNetworkRecord bestRecord = network.getBestNwRecord();
            String auth = (bestRecord != null) ? getAuthMethodFromNwRecord(bestRecord)
                    : "Other"; // "Other" if there is no matching record
            String rateStr = getLinkSpeed(acc);
            String frequency = getFrequencyValue(acc);
            // A frequency from the accumulator wins; otherwise the network's own frequency is
            // turned into a label by DemeterUtil.getFrequency.
            if (frequency == null) {
                frequency = DemeterUtil.getFrequency(Double.valueOf(network.getFrequency()));
            }
            
            // SSID, BSSID, capabilities, signal level and hidden flag are fields of the network
            // object itself, so this form describes the network as a whole rather than one access
            // point.
            record = builder.addSSID(network.ssid)
                    .addBSSID(network.bssid)
                    .addSecurity(network.capabilities)
                    .addFrequency(frequency)
                    .addSignalStrength(network.signalLevel)
                    .addHidden(network.hidden)
                    .addLinkSpeed(rateStr)
                    .addNoConnectReason(network.getNoConnectReason())
                    .addAuthType(auth).build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        
        return record;
    }

    /**
     * Builds a record for one access point: BSSID, signal level and frequency come from the
     * arguments, while SSID, capabilities, hidden flag, no-connect reason and auth label come from
     * the network, and acc supplies only the link speed and may be null.
     */
    public static NetworkRecord buildNetworkRecord(WifiNetwork network, String bssid,
            int signalLevel, double frequency, GroupAccumulator acc) {
        NetworkRecord record = null;
        NetworkRecord.Builder builder = (NetworkRecord.Builder) RecordBuilderFactory
                .createBuilder(7);

        if (builder != null) {
            
            String rateStr = getLinkSpeed(acc);
            // Unlike the other overload, this one never reads a frequency from the accumulator.
            String frequencyStr = DemeterUtil.getFrequency(frequency);
            WifiNetworkRecord bestRecord = network.getBestNwRecord();
            String auth = (bestRecord != null) ? getAuthMethodFromNwRecord(bestRecord)
                    : "Other"; // "Other" if there is no matching record
            
            record = builder.addSSID(network.ssid)
                    .addBSSID(bssid)
                    .addSecurity(network.capabilities)
                    .addFrequency(frequencyStr)
                    .addSignalStrength(signalLevel)
                    .addHidden(network.hidden)
                    .addLinkSpeed(rateStr)
                    .addNoConnectReason(network.getNoConnectReason()) 
                    .addAuthType(auth)
                    .build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        
        return record;

    }

    /**
     * Emits one record per access point, not per network: two networks with three and one access
     * points give four records, and a network with no access points adds none.
     */
    public static List<NetworkRecord> buildNetworkRecordList(List<WifiNetwork> networkList) {

        java.util.Collection<WifiNetwork.AccessPoint> apList;
        ArrayList<NetworkRecord> nwRecordList = new ArrayList<NetworkRecord>();

        // networkList must be non-null; toNetworkRecords guards that case for
        // getNetworkRecordList.
        for (Iterator<WifiNetwork> iter = networkList.iterator(); iter.hasNext();) {
            WifiNetwork wifiNw = iter.next();
            apList = wifiNw.getAccessPointList();
            for (Iterator<WifiNetwork.AccessPoint> ite = apList.iterator(); ite.hasNext();) {
                WifiNetwork.AccessPoint ap = ite.next();
                // acc is passed as null, so every record built here has a null link speed.
                nwRecordList.add(buildNetworkRecord(wifiNw, ap.getBssid(), ap.getSignalLevel(), ap.getFrequency(), null));
            }
        }
        return nwRecordList;
    }

    /**
     * Makes one CurationRecord per attempts subgroup of the FHIS login info, holding the errorCode
     * as status, the blob id and, when present, the blob parsed as a JSON array inside a "js"
     * action record.
     */
    private static List<CurationRecord> buildAuthAttemptRecords(GroupAccumulator fhisLoginInfogroup){
        List<CurationRecord> retListCurationRecord = new LinkedList<CurationRecord>();
        List<GroupAccumulator> attemptAccumList = null;

        attemptAccumList = fhisLoginInfogroup.getAllAccumulators("attempts");
        
        if (attemptAccumList != null){
            for (GroupAccumulator g: attemptAccumList){
                CurationRecord.CurationRecordBuilder builder = new CurationRecord.CurationRecordBuilder();
                String blob = g.getValue("blob");
                String blobId = g.getValue("blobID");
                int statusCode = NumberUtil.getInteger(g.getValue("errorCode"));
                
                builder.setStatus(statusCode);
            
                // construct and add action records to CurationRecordBuilder
                if (!StringUtil2.isNullOrEmpty(blob)){                  
                    // Invalid JSON is logged and the curation record is still added, just without
                    // a blob.
                    try{
                        ActionRecord.Builder ab = new ActionRecord.Builder();                      
                        JSONArray blobArray = new JSONArray(blob);
                        ab.setType("js").setAction(blobArray);
                        builder.setBlob(ab.build());                        
                    }catch(JSONException e){                       
                       OmLogger.error(logTag, e.getMessage());
                    }   
                }          
                // blobID must hold a decimal long: Long.parseLong throws NumberFormatException on
                // null or other text, and the exception leaves both this method and
                // buildAuthRecord.
                builder.setBlobId(Long.parseLong(blobId));      
                retListCurationRecord.add(builder.build());
            }
        }
        return retListCurationRecord;
    }
    
    /**
     * Prefers the record's old auth method when it is non-empty and falls back to getAuthMethod
     * otherwise; the chosen value is then labelled by DemeterUtil.getAccessTypeLabel, the same
     * mapping buildAuthRecord applies to attempt methods.
     */
    public static String getAuthMethodFromNwRecord(WifiNetworkRecord nwRecord) {
        String strNwRecord = nwRecord.getOldAuthMethod();
        String str = null;
        if (!StringUtil2.isNullOrEmpty(strNwRecord)) {
            str = strNwRecord;
        } else {
            str = nwRecord.getAuthMethod();
        }
        return DemeterUtil.getAccessTypeLabel(str);

    }

    /**
     * Returns the empty string for a null group, otherwise the connectionStatusCode value exactly
     * as getValue returns it.
     */
    public static String getConnStatusCode(GroupAccumulator group) {
        String statusCodeStr = "";
        if (group != null) {
            statusCodeStr = group.getValue("connectionStatusCode");
        }
        return statusCodeStr;

    }

    /**
     * @return A list of all the NetworkRecords relating to wifi networks we
     *         know about
     */
    public static List<NetworkRecord> getNetworkRecordList(Context context) {
        // Reads every network the NetworkService singleton holds for this context and turns it
        // into per-access-point records; the result is null when there is no collection or it
        // returns no list.
        List<NetworkRecord> nwRecordList = null;

        NetworkCollection nwCollection = NetworkService.getInstance(context)
                .getNetworkCollection();
        if (nwCollection != null)
            nwRecordList = toNetworkRecords(nwCollection.getAllNetworks());

        return nwRecordList;
    }

    /**
     * Wraps an already built network list, such as the one from getNetworkRecordList, into a scan
     * list record.
     */
    public static ScanListRecord buildScanListRecord(List<NetworkRecord> networkList) {
        ScanListRecord record = null;
        ScanListRecord.Builder builder = (ScanListRecord.Builder) RecordBuilderFactory
                .createBuilder(13);

        if (builder != null) {
            record = builder.addNetworkList(networkList).build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        
        return record;
    }

    /**
     * Build a scan list record entity. 
     * @param scanList NetworkRecord List
     * @param location GeoRecord
     * @param mobileRecord MobileRecord
     * @param activityRecognitionRecord ActivityRecognitionRecord
     * @return a ScanRecord Entity
     */
    public static ScanRecord buildScanRecord(ScanListRecord scanList,
            GeoRecord location, MobileRecord mobileRecord,
            ActivityRecognitionRecord activityRecognitionRecord) {
        ScanRecord record = null;
        ScanRecord.Builder builder = (ScanRecord.Builder) RecordBuilderFactory
                .createBuilder(12);
        
        if (builder != null) {
            // The time stamp is taken at build time, not from the scan list or the location
            // record.
            builder.addTimeStamp(System.currentTimeMillis());
            record = builder
                    .addScanListRecord(scanList)
                    .addGeoRecord(location)
                    .addMobileRecord(mobileRecord)
                    .addActivityRecognitionRecord(activityRecognitionRecord)
                    .build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        
        return record;
    }

    /**
     * Adds the four identity fields shared with GSM plus physical cell id and scrambling code.
     */
    public static WcdmaIdentityRecord buildWcdmaIdentityRecord(
            WcdmaIdentityRecord.WcdmaIdentityRecordBuilder builder,
            WcdmaIdentityData data) {
        WcdmaIdentityRecord record = null;
        if (builder != null) {
            record = builder.addCellId(data.cellId)
                    .addAreaCode(data.areaCode)
                    .addCountryCode(data.countryCode)
                    .addNetworkCode(data.networkCode)
                    .addPhysicalCellId(data.physicalCellId)
                    .addScramblingCode(data.scramblingCode).build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        return record;
    }

    /**
     * The signal part is a generic SignalStrengthRecord, which is what buildWcdmaSignalRecord
     * returns.
     */
    public static WcdmaRecord buildWcdmaRecord(WcdmaRecord.Builder builder,
            WcdmaRecordData data) {
        WcdmaRecord record = null;
        if (builder != null) {
            builder.addTimeStamp(data.timeStamp);
            record = builder.addIdentityRecord(data.wcdmaIdentityRecord)
                    .addSignalRecord(data.wcdmaSignalRecord).build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        return record;
    }

    /**
     * Returns a generic SignalStrengthRecord, not a WCDMA-specific type, filled with level, ASU
     * level and strength.
     */
    public static SignalStrengthRecord buildWcdmaSignalRecord(
            SignalStrengthRecord.Builder builder, WcdmaSignalData data) {
        SignalStrengthRecord record = null;
        if (builder != null) {
            record = builder.addSignalLevel(data.signalLevel)
                    .addAsuSignalLevel(data.asuSignalLevel)
                    .addSignalStrength(data.signalStrength).build();
        } else {
            OmLogger.error(logTag, "builder cannot be null");
        }
        return record;
    }
    
    /**
     * Mutable holder for one session's pieces; buildActiveRecord reads its top-level fields, and
     * its inner classes are non-static, so each context object must be created from an enclosing
     * instance, as in session.new AuthContext().
     */
    public static class SessionContext {
        /**
         * Both input and output of buildAuthRecord: the caller sets the nested records and
         * inheritSource, and buildAuthRecord overwrites the attempt list, status, status code and,
         * when one is logged, the start time.
         */
        public class AuthContext {
            /**
             * Defaults to the moment the context object is created and is kept when no
             * loginStartTimeMillis is found.
             */
            public long startTimeStamp = System.currentTimeMillis();
            public AmIOnRecord amIOnRecord;
            public AssociationRecord associationRecord;
            public FlightInfoRecord2 flightInfoRecord;
            public List<AuthAttemptRecord> authAttemptsRecords;
            public int connectionStatus;
            public int sqmStatusCode;
            /**
             * inheritSource is only passed through; buildAuthRecord never changes it.
             */
            public int inheritSource;
        }

        // live context
        public ActiveStartRecord activeStartRecord;
        public NetworkRecord networkRecord;
        public AuthRecord authRecord;
        public GeoRecord geoRecord;
        public long endTimeStamp;
        /**
         * Both lists start empty rather than null, so an ActiveRecord built before anything is
         * added gets empty lists.
         */
        public List<ScanRecord> scanRecords = new ArrayList<ScanRecord>();
        public List<SpeedRecord> speedTestRecords = new ArrayList<SpeedRecord>();
        /**
         * Stays -1 unless the caller records a disconnect reason, and is passed to the
         * ActiveRecord as is.
         */
        public int wifiDisconnectReason = -1;

        // active start context
        public class ActiveStartContext {
            public long timeStamp;
            public String baseSessionId;
            public ScanRecord scanRecord;
            public String connectionSource;
            public String authType;
            public NetworkRecord activeNetworkRecord;
            public DeviceRecord deviceRecord;
            /**
             * Starts empty, and decisionSource below starts at -1; buildActiveStartRecord passes
             * either on unchanged if never set.
             */
            public List<KronosResponseRecord> kronosResponseList = new ArrayList<KronosResponseRecord>();
            public int decisionSource = -1;
            public int wiFiConnectReason;
            public int signalStrength;
        }

        // am i on context
        public class AmIOnContext {
            public long startTimeStamp;
            public long endTimeStamp;
            /**
             * Filled by buildAmIOnRecord with the attempts it built; the other fields must be set
             * by the caller before that call.
             */
            public List<AmIOnAttemptsRecord> amIOnAttempts;
            public String connectionType;
            public int result;
        }

        public class AssociationContext {
            public long startTimeStamp;
            public long endTimeStamp;
            /**
             * An already built IP stack record passed unchanged into the association record.
             */
            public IpStackRecord dhcpInfo;
            public String resultCode;
            public int signalStrength;
        }
    }

    /**
     * Holder read field by field by buildTunnelRecord; duration and byte counts are doubles and go
     * into the builder as such.
     */
    public static class TunnelRecordData {
        public long startTimeStamp;
        public long endTimeStamp;
        public String tunnelName;
        public String hostName;
        public String provider;
        public boolean connectionSuccess;
        public String failureReason;
        public String connectionSource;
        public double duration;
        public double bytesRx;
        public double bytesTx;
    }

    public static class GeoLocationInfo {
        public double latitude;
        public double longitude;
        public double altitude;
        public float accuracy;
        public float speed;
        public float bearing;
        public long time;
        public String provider;
    }

    /**
     * Input to buildDeviceRecord: string fields without a default start null, several identifiers
     * start as "-1", os as "Android" and the two int flags as 0, and these defaults are what the
     * record carries when the caller sets nothing.
     */
    public static class DeviceDetails {
        public String installId;
        public String manufacturerName;
        public String modelName;
        public String productName;
        public String productVersion;
        public String language;
        public String os = "Android";
        public String osVersion;
        public String profileId;
        public String profileVersion;
        public String networkName = "-1";
        public String mobileCarrierNumber = "-1";
        public String sdkVersion;
        public String applicationId = "-1";
        public String preferenceProfileId = "-1";
        public String preferenceProfileVersion;
        public String preferenceProfileName;
        public String preferenceProfileType;
        public String hotspotUUID = "-1";
        public int locationPermissionInfo = 0;
        public int whiteBatteryInfo = 0;
    }

    /**
     * Shared base holding the timeStamp that buildGSMRecord, buildLteRecord, buildWcdmaRecord and
     * buildCdmaRecord add before the nested records.
     */
    private static class TimedRecordData {
        public long timeStamp;
    }

    /**
     * Carries already built GSM signal and identity records for buildGSMRecord.
     */
    public static class GsmRecordData extends TimedRecordData {
        public GsmSignalRecord gsmSignalRecord;
        public GsmIdentityRecord gsmIdentityRecord;
    }

    /**
     * Its signal part is the generic SignalStrengthRecord that buildWcdmaSignalRecord returns.
     */
    public static class WcdmaRecordData extends TimedRecordData {
        public SignalStrengthRecord wcdmaSignalRecord;
        public WcdmaIdentityRecord wcdmaIdentityRecord;
    }

    public static class CdmaRecordData extends TimedRecordData {
        public CdmaSignalRecord signalRecord;
        public CdmaIdentityRecord identityRecord;
    }

    /**
     * Carries already built LTE signal and identity records for buildLteRecord.
     */
    public static class LteRecordData extends TimedRecordData {
        public LteSignalRecord lteSignalRecord;
        public LteIdentityRecord lteIdentityRecord;
    }

    /**
     * Plain int fields copied one to one by buildLteIdentityRecord; no range is checked anywhere
     * in this class.
     */
    public static class LteIdentityData {
        public int areaCode, cellId, countryCode, networkCode, physicalCellId;
        public int trackingAreaCode;
        public int earfcn;
    }

    public static class LteSignalData {
        public int signalLevel;
        public int asuSignalLevel;
        public int signalStrength;
        public int rsrpLevel;
        public int rsrqLevel;
        public int rssnrLevel;
    }

    public static class GsmIdentityData {
        public int areaCode, cellId, countryCode, networkCode;
    }

    public static class GsmSignalData {
        public int signalLevel;
        public int asuSignalLevel;
        public int signalStrength;
    }

    public static class WcdmaIdentityData {
        public int areaCode, cellId, countryCode, networkCode, physicalCellId, scramblingCode;
    }

    public static class WcdmaSignalData {
        public int signalLevel;
        public int asuSignalLevel;
        public int signalStrength;
    }

    /**
     * Input to buildMobileRecord; each list holds per-technology records built beforehand and is
     * handed to the builder as is.
     */
    public static class MobileInfo {
        public int roamingValue;
        public String radioTechnology;
        public String mobileCarrierNumber;
        public List<GsmRecord> gsmRecords;
        public List<LteRecord> lteRecords;
        public List<WcdmaRecord> wcdmaRecords;
        public List<CdmaRecord> cdmaRecords;
    }

    /**
     * Latitude and longitude are ints and go into the identity record unchanged, with no scaling
     * in this class.
     */
    public static class CdmaIdentityData {
        public int baseStationId;
        public int networkId;
        public int systemId;
        public int latitude;
        public int longitude;
    }

    public static class CdmaSignalData {
        public int signalLevel;
        public int evSignalLevel;
        public int evDBSignalLevel;
        public int asuSignalLevel;
        public int signalStrength;
        public int evSignalStrength;
    }
}
