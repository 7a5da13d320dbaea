/*
 * Turns Wi-Fi and cellular connection activity into telemetry records (active, inactive, session
 * and heartbeat) and hands each encoded record to DemeterRecorder, with DemeterUploader sending
 * the queued files. Listeners on EventCenter copy bus events into private StateMachineEvent2
 * subclasses and post them to this state machine thread, where onEvent dispatches them. Location,
 * probe, rating, activity and profile listeners instead update fields directly while holding the
 * instance lock. The handlers share connectionState, sessionContext and its sub-contexts, the scan
 * and speed lists and sessionBuilder. Partial results (open session, cell usage, VPN tunnels,
 * speed tests, cellular rating) are kept in DemeterPrefs so a later record can include them.
 * Listeners are registered only in initialize, which also creates the writer, uploader and
 * providers the handlers use.
 */
package com.sollevel.demeter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.ConfigProvider;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.nettest.SpeedTestStats;
import com.fendatro.smartconnect.vpn.events.VpnSessionInfo;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.NetworkType;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.conn.status.ConnectionCodes;
import com.sollevel.conn.status.ConnectivityFlags;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.util.inflight.FlightInfo;
import com.sollevel.conn.util.inflight.FlightInfoBase;
import com.sollevel.conn.util.inflight.UnitedFlightInfo;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.DsPrefs;
import com.sollevel.config.PreferenceProfile;
import com.sollevel.demeter.records.AccessPointRecord;
import com.sollevel.demeter.records.ActiveRecord;
import com.sollevel.demeter.records.ActivityRecognitionRecord;
import com.sollevel.demeter.records.ActivityRecord;
import com.sollevel.demeter.records.CellUsageRecord;
import com.sollevel.demeter.records.DeviceRecord;
import com.sollevel.demeter.records.FlightInfoRecord;
import com.sollevel.demeter.records.FlightInfoRecord2;
import com.sollevel.demeter.records.FlightInfoRecord3;
import com.sollevel.demeter.records.GeoRecord;
import com.sollevel.demeter.records.HeartbeatRecord;
import com.sollevel.demeter.records.InActiveRecord;
import com.sollevel.demeter.records.MobileRecord;
import com.sollevel.demeter.records.NetworkRecord;
import com.sollevel.demeter.records.RecordBuilderFactory;
import com.sollevel.demeter.records.ScanListRecord;
import com.sollevel.demeter.records.ScanRecord;
import com.sollevel.demeter.records.SessionRecord;
import com.sollevel.demeter.records.SpeedRecord;
import com.sollevel.demeter.records.VpnRecord;
import com.sollevel.events.FlightInfoAvailableEvent;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMVpnActionEvent;
import com.sollevel.events.UserRatingEvent;
import com.sollevel.listener.EventRegistry;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.permission.PermissionManager;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.themis.ThemisApResponse;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.ActivityResult;
import com.sollevel.util.AppUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.NamedThread;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StateMachineThread;
import com.sollevel.util.StringUtil2;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Singleton that runs its own event thread; the constructor starts that thread, and initialize
 * then wires it to the event bus.
 */
public class DemeterManager extends StateMachineThread {

    private static final String TAG = "DemeterManager";

    private Context context;
    /**
     * Created in initialize; every finished record goes through createRecordFile, so it must exist
     * before any handler writes.
     */
    private DemeterRecorder recordWriter;
    private DemeterUploader uploader;
    /**
     * At most one upload runs at a time; startUploadThread replaces this thread only once the
     * previous one is no longer alive.
     */
    private NamedThread uploadThread;
    /**
     * Scan snapshots taken from perceptron network lists. Active, inactive and session records
     * take a copy or the list itself, and the list is cleared once a record has been written.
     */
    private List<ScanRecord> scanRecords = new ArrayList<ScanRecord>();
    /**
     * Hop-on access point entries, filled on DISCONNECTED or RE_LOGIN just before the session
     * record is sent, then cleared with the other lists.
     */
    private List<AccessPointRecord> apRecords = new ArrayList<>();
    /**
     * Set only through setDemeterMode and read only through isPromiscuousMode; no record logic
     * here branches on it.
     */
    private boolean promiscuousMode;
    /**
     * Replaced by a new instance on each startConnectionRecord. The inner contexts are created
     * with sessionContext.new, so each one is bound to the instance that was current when it was
     * made.
     */
    private RecordContextBuilder.SessionContext sessionContext = new RecordContextBuilder.SessionContext();
    private Location lastKnownLocation;
    private String promiscuousStartTime;
    private Location promiscuousStartLocation;
    private MobileRecordProvider mobileRecordProvider;
    /**
     * Holds only a pending Wi-Fi rating; UserRatingListener stores other network types in
     * DemeterPrefs. sendSessionRecord reads it once and sets it back to null.
     */
    private RatingInfo rating;
    private DeviceRecord.DeviceRecordBuilder deviceRecordBuilder;
    private ActivityRecognitionRecord.Builder activityBuilder;
    private MobileRecord mobileRecord;
    private DeviceRecord deviceRecord;
    /**
     * Stays null until the first OMLocationEvent; until then buildGeoRecord returns null and every
     * record gets a null geo record.
     */
    private RecordContextBuilder.GeoLocationInfo locationInfo;
    private RecordContextBuilder.SessionContext.ActiveStartContext activeDetails = sessionContext.new ActiveStartContext();
    private RecordContextBuilder.SessionContext.AssociationContext associationDetails = sessionContext.new AssociationContext();
    /**
     * Null until a connection record starts or a failure case creates it. CONNECTED, LOGGING_IN,
     * AMION_FAILED and CONNECTED_WALLED use it without a null check, so they expect
     * startConnectionRecord to have run first for the current connection.
     */
    private RecordContextBuilder.SessionContext.AuthContext authDetails;
    private RecordContextBuilder.SessionContext.AmIOnContext amIOnDetails = sessionContext.new AmIOnContext();
    /**
     * Non-null from CONNECTED (sendConnectionUsage) until the session record is written on
     * DISCONNECTED or RE_LOGIN. Whether it is null decides between the session-record path and the
     * active-record path in those cases.
     */
    private SessionRecord.SessionRecordBuilder sessionBuilder;
    private FlightInfoRecord2.FlightInfoRecordBuilder flightRecordBuilder;
    private ActivityRecognitionRecord activityRecord;
    /**
     * Data for the tunnel in progress. A non-empty hostName or tunnelName marks a tunnel to flush,
     * and flushVpnSession swaps in a fresh object afterwards.
     */
    private RecordContextBuilder.TunnelRecordData vpnInfo = new RecordContextBuilder.TunnelRecordData();
    /**
     * Last network list received from a perceptron event. flushCachedWifiNetworks turns it into a
     * single ScanRecord and then clears it, so one list is recorded at most once.
     */
    private List<WifiNetwork> cachedWifiNetworks = new ArrayList<>();
    // 2 = connected, 14 = disconnected, 30 = session record open
    private int connectionState = -1;
    /**
     * True between an MDS CONNECTED and the next MDS DISCONNECTED. Wi-Fi IP acquisition and
     * flushPendingUsage also reset it. onSpeedTestEvent uses it to decide whether speed records go
     * to DemeterPrefs for the next inactive record.
     */
    private boolean mdsConnected = false;
    private List<SpeedRecord> speedRecords = new ArrayList<>();
    /**
     * Zero means usage has never been attached, which makes isUsageDue true; it is updated when
     * usage records are attached or collected.
     */
    private long lastUsageTime = 0;
    /**
     * Updated by BatteryReceiver; sendHeartBeat puts it into each heartbeat record.
     */
    private boolean plugged = false;
    /**
     * Written by BatteryReceiver from EXTRA_LEVEL. On Lollipop and later, sendHeartBeat overwrites
     * it with the BatteryManager capacity property before use.
     */
    private int batteryLevel = 0;
    private EventRegistry provisionCallbacks;
    private PerceptronController collector;
    /**
     * Record type names passed both to toEncoded and to createRecordFile, so each written file is
     * tagged with the same type as its contents.
     */
    public static String activeType = "active";
    public static String inactiveType = "inactive";
    public static String sessionType = "session";
    public static String heartbeatType = "hb";
    /**
     * Lazily created by getInstance; there is only one per process.
     */
    private static DemeterManager instance;
    /**
     * Used only on devices below Lollipop, where heartbeats are scheduled with an alarm instead of
     * a job; cancelHeartBeatJob cancels through the stored pendingIntent.
     */
    private AlarmManager alarmManager = null;
    private PendingIntent pendingIntent = null;
    /**
     * Guards registerBatteryReceiver so its receiver is registered at most once per instance.
     */
    private boolean heartbeatReceiverRegistered = false;
    /**
     * These codes are kept as decimal strings because the CONNECTED case compares them with equals
     * against the String from RecordContextBuilder.getConnStatusCode.
     */
    private static String inheritedCode1 = Integer.toString(14407);
    private static String inheritedCode2 = Integer.toString(17408);
    private static String inheritedCode3 = Integer.toString(18408);
    private static String inheritedCode4 = Integer.toString(18052);
    private static String personalCode = Integer.toString(23000);
    private static String dot1xCode = Integer.toString(21050);
    private String appVersion;
    private String productName;
    private String packageName;
    /**
     * Tracks both Wi-Fi and cellular traffic. getSessionUsageInstance exposes this same object as
     * a WifiTrafficCounter.
     */
    private final TrafficCounters usageCounter;

    /**
     * Private so that only getInstance creates the manager. It seeds connectionState from the live
     * Wi-Fi state, resolves product details and starts the thread last, after every field it uses
     * is set.
     */
    private DemeterManager(Context ctx) {
        super("DemeterManager");
        this.context = ctx;

        // Seeding the state matters because RE_LOGIN, DISCONNECTED and the disconnect cases branch
        // on connectionState == 2 even for a connection that began before this object existed.
        if (WifiUtil.getsInstance(context).isConnected()) {
            connectionState = 2;
        } else {
            connectionState = 14;
        }

        // The AppUtil values are fallbacks: if the package manager lookup throws, the values read
        // here remain in use.
        packageName = context.getPackageName();
        productName = AppUtil.getProductName(context);
        appVersion = AppUtil.getProductVersion(context);

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            appVersion = info.versionName;
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            // Prefers the label from the package manager; if getApplicationInfo gives null, the
            // product name becomes "unknown".
            productName = (String) (ai != null ? pm.getApplicationLabel(ai) : "unknown");
        } catch (PackageManager.NameNotFoundException nfEx) {
            OmLogger.error("DemeterManager", "NameNotFoundException", nfEx.getMessage());
        }

        // Created before super.start runs at the end of the constructor, because the final field
        // must be assigned first and the thread's handlers use it.
        usageCounter = new TrafficCounters(context);

        // initialize the state machine thread
        super.start();
    }

    /**
     * Watches power connect and disconnect and battery changes so heartbeats can report charging
     * state and level. ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the
     * current battery state as soon as it is registered.
     */
    private void createHandler() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        BatteryReceiver batteryReceiver = new BatteryReceiver();

        context.registerReceiver(batteryReceiver, filter);

    }

    /**
     * Not synchronized. Only the first caller's context is kept; later calls return the existing
     * instance and ignore their argument.
     */
    public static DemeterManager getInstance(Context ctx) {

        if (instance == null) {
            instance = new DemeterManager(ctx);
        }

        return instance;
    }

    /**
     * Records a successful DHCP step: "ValidIP", signal, DHCP info and acquisition time go into
     * the association record on authDetails. The network record is rebuilt with the accumulator,
     * and the Wi-Fi counter restarts so session usage is counted from IP acquisition.
     */
    private void handleValidIp(GroupAccumulator accum, WifiNetwork wifiNetwork) {
        // A Wi-Fi IP means the MDS link is treated as no longer connected, so a later
        // startConnectionRecord will not flush MDS usage again.
        mdsConnected = false;
        associationDetails.resultCode = "ValidIP";
        boolean reportWiFiIpFlag = ApplicationPrefs.getInstance(context).reportWiFiIP();
        associationDetails.signalStrength = wifiNetwork.getSignalLevel();
        associationDetails.dhcpInfo = RecordContextBuilder.buildDhcpInfoRecord(accum, reportWiFiIpFlag);
        // The association ends at the DHCP acquired time, not at the time this event was handled.
        associationDetails.endTimeStamp = DemeterUtil.getDhcpAcquiredTime(accum);

        authDetails.associationRecord = RecordContextBuilder.buildAssociationRecord(associationDetails);
        OmLogger.info(TAG, wifiNetwork.toString());
        sessionContext.networkRecord = RecordContextBuilder.buildNetworkRecord(wifiNetwork, accum);

        // Start connection usage counter
        usageCounter.resetWiFiCounter();

    }

    /**
     * Completes the session opened by sendConnectionUsage. It adds the pending rating, scan,
     * speed, hop-on AP, Wi-Fi and cell usage, VPN, device and geo data, clears the persisted
     * session so sendCompletedSession cannot write it a second time, and writes the record under
     * the given session ids.
     */
    private void sendSessionRecord(GroupAccumulator accum, String currentSessionId, String baseSessionId) {

        long endTimestamp = DemeterUtil.getDisconnectEndTime(accum);

        // Stays -1 when no Wi-Fi rating is pending; for example, with no UserRatingEvent during
        // the session the record carries rating -1.
        int rating = -1;

        if (this.rating != null) {
            rating = this.rating.rating;
        }

        // The rating is consumed here, so a rating given during one session is not carried into
        // the next one.
        this.rating = null;

        // Flushing first moves any networks received since the last scan into scanRecords, so the
        // copy below includes them.
        flushCachedWifiNetworks();

        // New lists are passed so that clearing the member lists just below does not empty what
        // the builder holds.
        sessionBuilder.addRating(rating).addScanRecords(new ArrayList<ScanRecord>(scanRecords))
                .addWiFiUsageRecord(RecordContextBuilder.buildWifiUsageRecord(usageCounter))
                .addSpeedRecords(new ArrayList<SpeedRecord>(speedRecords)).addAPRecords(new ArrayList<AccessPointRecord>(apRecords)).addEndTimeStamp(endTimestamp);

        speedRecords.clear();
        scanRecords.clear();
        apRecords.clear();

        // Merges the persisted cell records with the last intermediate one; as a side effect it
        // stamps lastUsageTime when a persisted list exists.
        List<CellUsageRecord> usageRecords = collectUsageRecords();

        if (usageRecords != null && usageRecords.size() > 0) {
            sessionBuilder.addCellUsageRecord(usageRecords);
        }

        // VPN records are cleared once attached so the next session or inactive record does not
        // repeat them.
        List<VpnRecord> vpnRecords = DemeterPrefs.getVpnRecords(context);

        if (vpnRecords != null && vpnRecords.size() > 0) {
            sessionBuilder.addVpnRecord(vpnRecords);
            DemeterPrefs.clearVpnRecords(context);
        }

        // Uses the device record cached at the last device update rather than building a new one.
        sessionBuilder.addDeviceRecord(deviceRecord);
        sessionBuilder.addGeoRecord(buildGeoRecord());

        // Clear the persisted session record and session ids
        DemeterPrefs.clearSessionRecord(context);
        DemeterPrefs.clearSessionIds(context);

        // If build returns null nothing is written, even though the persisted session and ids were
        // already cleared above.
        SessionRecord sessionRecord = sessionBuilder.build();

        if (sessionRecord != null) {

            String record = sessionRecord.toEncoded(sessionType);

            // Write the record to disk
            recordWriter.createRecordFile(context, sessionType, record, currentSessionId, baseSessionId);
        }
    }

    /**
     * Writes the active record that closes a connection attempt. It combines the active-start
     * record built from activeDetails with the auth, network and failure data gathered in
     * sessionContext, adds copies of the scan and speed lists and the geo data, and then empties
     * those lists.
     */
    private void createActiveRecord(GroupAccumulator accum, String currentSessionId, String baseSessionId, WifiNetwork wifiNetwork) {

        OmLogger.verbose(TAG, "createActiveRecord");

        // Pending perceptron networks are turned into a scan record first so they are part of this
        // active record.
        flushCachedWifiNetworks();

        activeDetails.baseSessionId = baseSessionId;
        activeDetails.decisionSource = getDataSourceCode(wifiNetwork);
        activeDetails.signalStrength = wifiNetwork.getSignalLevel();
        sessionContext.activeStartRecord = RecordContextBuilder.buildActiveStartRecord(activeDetails);
        sessionContext.scanRecords = new ArrayList<ScanRecord>(scanRecords);

        sessionContext.speedTestRecords = new ArrayList<SpeedRecord>(speedRecords);

        sessionContext.geoRecord = buildGeoRecord();
        sessionContext.endTimeStamp = DemeterUtil.getConnectionEndTime(accum);

        // handleValidIp or a failure case normally sets the network record already; it is built
        // here only when none of them ran.
        if (sessionContext.networkRecord == null) {
            sessionContext.networkRecord = RecordContextBuilder.buildNetworkRecord(wifiNetwork, accum);
        }
        ActiveRecord activeRecord = RecordContextBuilder.buildActiveRecord(sessionContext);

        if (activeRecord != null) {

            String record = activeRecord.toEncoded(activeType);

            // Write the record to disk
            recordWriter.createRecordFile(context, activeType, record, currentSessionId, baseSessionId);
        }

        // Clearing after the write means the next record starts with empty lists; CONNECTED relies
        // on this before it opens the session.
        scanRecords.clear();
        speedRecords.clear();
    }

    /**
     * Adds one AccessPointRecord per hop-on access point, all under the network's SSID. The
     * frequency is passed through Double.toString, so a frequency of 2412 is stored as "2412.0".
     */
    private void addHopOnAccessPoints(WifiNetwork wifiNetwork) {

        List<WifiNetwork.AccessPoint> hopOnAccessPoints = wifiNetwork.getHopOnAccessPointList();
        for (WifiNetwork.AccessPoint hopOnAccessPoint : hopOnAccessPoints) {
            AccessPointRecord.AccessPointRecordBuilder accessPointRecordBuilder =
                    new AccessPointRecord.AccessPointRecordBuilder();
            accessPointRecordBuilder.addSSID(wifiNetwork.getSSID());
            accessPointRecordBuilder.addBSSID(hopOnAccessPoint.getBssid());
            accessPointRecordBuilder.addFrequency(Double.toString(hopOnAccessPoint.getFrequency()));
            accessPointRecordBuilder.addSignalStrength(hopOnAccessPoint.getSignalLevel());
            apRecords.add(accessPointRecordBuilder.build());
        }
    }

    /**
     * Opens the session record after CONNECTED. It sets connectionState to 30, uses the connection
     * end time as the session start, and persists an initial snapshot with its ids. This lets
     * sendCompletedSession write the session on the next LINK_CONNECTING if it is never closed in
     * memory.
     */
    private void sendConnectionUsage(WifiNetwork wifiNetwork, GroupAccumulator accum, String currentSessionId,
            String baseSessionId) {

        // Builder type 30 is taken from RecordBuilderFactory; the cast assumes that factory code
        // yields a SessionRecordBuilder.
        sessionBuilder = (SessionRecord.SessionRecordBuilder) RecordBuilderFactory.createBuilder(30);

        // Refreshes the Wi-Fi counter so the snapshot's usage record reflects traffic up to now.
        usageCounter.updateWifiTrafficCounter();

        // State 30 is what makes onUsageCounterEvent refresh and persist this session every five
        // minutes.
        connectionState = 30;
        long endTimestamp = DemeterUtil.getConnectionEndTime(accum);

        // current network details for the session record
        NetworkRecord nwRecord = RecordContextBuilder.buildNetworkRecord(wifiNetwork, accum);
        sessionBuilder.addStartTimeStamp(endTimestamp);
        sessionBuilder.addNetworkRecord(nwRecord);
        // The current session id becomes the session record's base session id.
        sessionBuilder.addBaseSessionId(currentSessionId);
        sessionBuilder.addDeviceRecord(deviceRecord);
        sessionBuilder.addGeoRecord(buildGeoRecord());
        // The end time is provisional; flushSessionRecord and sendSessionRecord overwrite it
        // later.
        long ts = System.currentTimeMillis();
        sessionBuilder.addEndTimeStamp(ts);
        sessionBuilder.addScanRecords(scanRecords).addWiFiUsageRecord(RecordContextBuilder.buildWifiUsageRecord(usageCounter)).
                addEndTimeStamp(ts);
        SessionRecord sessionRecord = sessionBuilder.build();

        // The ids are saved next to the record because sendCompletedSession reads them back when
        // it writes the restored session.
        if (sessionRecord != null) {
            // persisted so the session can be completed later
            DemeterPrefs.saveSessionIds(context, currentSessionId, baseSessionId);
            DemeterPrefs.saveSessionRecord(context, sessionRecord);
        }

    }

    /**
     * Runs on the state machine thread and holds the instance lock for the whole transition. The
     * Wi-Fi branch builds the session context step by step and writes records at CONNECTED,
     * DISCONNECTED and RE_LOGIN; the MDS branch only tracks the cellular link and its usage.
     */
    private void onConnectionEvent(ConnectionEvent connectionEvent) {

        synchronized (DemeterManager.this) {

            ConnectionStatus status = connectionEvent.status;
            NetworkType networkType = connectionEvent.networkType;
            ConnectionSource connectionMode = connectionEvent.connectionMode;
            GroupAccumulator accum = connectionEvent.accumulator;
            String currentSessionId = connectionEvent.currentSessionId;
            String baseSessionId = connectionEvent.baseSessionId;

            // The network is cast to WifiNetwork only in this branch; an event of any other
            // network type is ignored.
            if (networkType == NetworkType.WIFI) {
                WifiNetwork wifiNetwork = (WifiNetwork) connectionEvent.network;

                // startConnectionRecord runs on LINK_CONNECTING for non-OS connections and on
                // RECEIVED_IP for OS or uninitialized ones, so each connection opens its record at
                // one of these two points.
                switch (status) {
                    // Both failures record "FailedIP" on the association. They use the
                    // AuthContext that startConnectionRecord created, or a new one if none exists.
                    case ASSOCIATION_FAILED:
                    // A failure keeps the association as "FailedIP" with the accumulator's end
                    // time. No record is written here; the data waits in sessionContext for the
                    // active record written on DISCONNECTED or RE_LOGIN.
                    case IP_CONFIG_FAILED: {
                        associationDetails.resultCode = "FailedIP";
                        associationDetails.endTimeStamp = DemeterUtil.getConnectionEndTime(accum);

                        boolean reportWiFiIpFlag = ApplicationPrefs.getInstance(context).reportWiFiIP();
                        associationDetails.signalStrength = wifiNetwork.getSignalLevel();
                        associationDetails.dhcpInfo = RecordContextBuilder.buildDhcpInfoRecord(accum, reportWiFiIpFlag);
                        if (authDetails == null) {
                            authDetails = sessionContext.new AuthContext();
                        }
                        authDetails.associationRecord = RecordContextBuilder.buildAssociationRecord(associationDetails);

                        OmLogger.info(TAG, wifiNetwork.toString());
                        sessionContext.networkRecord = RecordContextBuilder.buildNetworkRecord(wifiNetwork, accum);

                        break;
                    }

                    // Records a walled (captive portal) state. Without ConnectivityFlags extras
                    // the check counts as result 1. With flags, result 0 is recorded only when
                    // internet connectivity was lost; otherwise amIOnDetails is left as it was.
                    case CONNECTED_WALLED:
                        OmLogger.info(TAG, "connection walled");
                        if (connectionEvent.extras == null || !(connectionEvent.extras instanceof ConnectivityFlags)) {
                            amIOnDetails.connectionType = "captiveportal";
                            amIOnDetails.result = 1;
                            amIOnDetails.endTimeStamp = DemeterUtil.getAmIOnTime(accum, false);
                        } else {
                            if (((ConnectivityFlags) connectionEvent.extras).isInternetConnectivityLost()) {
                                amIOnDetails.connectionType = "captiveportal";
                                amIOnDetails.result = 0;
                                amIOnDetails.endTimeStamp = DemeterUtil.getAmIOnTime(accum, false);
                            }

                        }
                        // -1 means no login result yet, so CONNECTED may later mark the connection
                        // successful.
                        authDetails.connectionStatus = -1;
                        break;
                    // A login page was reached, so the AmIOn record is built with result 1 and the
                    // true flag and attached to authDetails.
                    case LOGGING_IN:
                        amIOnDetails.connectionType = "captiveportal";
                        amIOnDetails.result = 1;
                        amIOnDetails.endTimeStamp = DemeterUtil.getAmIOnTime(accum, false);
                        authDetails.amIOnRecord = RecordContextBuilder.buildAmIOnRecord(amIOnDetails, true, accum);
                        break;
                    // Resetting to -1 lets CONNECTED record the login as a success.
                    case LOGIN_SUCCESS:
                        authDetails.connectionStatus = -1;
                        break;
                    // Status 0 and the auth record are fixed now. CONNECTED rebuilds the auth
                    // record only while the status is -1, so this failure is kept.
                    case LOGIN_FAILED: {
                        if (authDetails == null) {
                            authDetails = sessionContext.new AuthContext();
                        }
                        authDetails.connectionStatus = 0;
                        sessionContext.authRecord = RecordContextBuilder.buildAuthRecord(authDetails, accum);
                        break;
                    }
                    // A fresh AmIOn context per check keeps an earlier check's result and end time
                    // out of this one; it is bound to the current sessionContext.
                    case CHECKING_CONNECTVITY:
                        amIOnDetails = sessionContext.new AmIOnContext();
                        amIOnDetails.startTimeStamp = DemeterUtil.getAmIOnTime(accum, true);
                        break;
                    // Builds the AmIOn record with result 0 and the false flag on authDetails.
                    case AMION_FAILED:
                        amIOnDetails.result = 0;
                        amIOnDetails.endTimeStamp = DemeterUtil.getAmIOnTime(accum, false);
                        authDetails.amIOnRecord = RecordContextBuilder.buildAmIOnRecord(amIOnDetails, false, accum);
                        break;
                    case NETWORK_REQUEST_BLOCKED:
                        authDetails.connectionStatus = -1;
                        break;
                    // Completes the connection: it records the source and connect reason,
                    // classifies special status codes, finalizes the auth record, writes the
                    // active record, then opens the session.
                    case CONNECTED: {
                        boolean iAmOnFailed = false;

                        // Overrides the connection source set by startConnectionRecord with one
                        // derived from this event's mode.
                        activeDetails.connectionSource = DemeterUtil.getConnectionMode(connectionMode, wifiNetwork);

                        // Only ConnectionCodes extras carry the QoE action code and inherit
                        // source; other extras leave both unset.
                        if (connectionEvent.extras != null && connectionEvent.extras instanceof ConnectionCodes) {
                            activeDetails.wiFiConnectReason = ((ConnectionCodes) connectionEvent.extras).getQoeActionCode();
                            authDetails.inheritSource = ((ConnectionCodes) connectionEvent.extras).getInheritSource();
                        }
                        // A non-null status code always updates the AmIOn result and end time.
                        // Only the four inherited codes, the personal code or the dot1x code also
                        // set a connection type and build an AmIOn record, for example "23000"
                        // gives type "personal".
                        String iAmOnCode = RecordContextBuilder.getConnStatusCode(accum);
                        if (iAmOnCode != null) {
                            if (iAmOnCode.equals(inheritedCode1) || iAmOnCode.equals(inheritedCode2)
                                    || iAmOnCode.equals(inheritedCode3) || iAmOnCode.equals(inheritedCode4)) {
                                amIOnDetails.connectionType = "inherited";
                                iAmOnFailed = true;
                            } else if (iAmOnCode.equals(personalCode)) {
                                amIOnDetails.connectionType = "personal";
                                iAmOnFailed = true;
                            } else if (iAmOnCode.equals(dot1xCode)) {
                                amIOnDetails.connectionType = "8021x";
                                iAmOnFailed = true;
                            }
                            // Result 1 is stored even when iAmOnFailed is true; that flag only
                            // selects whether the AmIOn record is built, with false passed to
                            // buildAmIOnRecord.
                            amIOnDetails.result = 1;
                            amIOnDetails.endTimeStamp = DemeterUtil.getAmIOnTime(accum, false);
                            if (iAmOnFailed) {
                                authDetails.amIOnRecord = RecordContextBuilder.buildAmIOnRecord(amIOnDetails, false, accum);
                            }
                        }
                        // connection status: -1 = none, 0 = failed, 1 = success
                        if (authDetails.connectionStatus == -1) {
                            // Marks success only when no earlier step set a status, so a
                            // LOGIN_FAILED status of 0 is preserved.
                            authDetails.connectionStatus = 1;
                            sessionContext.authRecord = RecordContextBuilder.buildAuthRecord(authDetails, accum);
                        }
                        // Order matters. The active record is written while authDetails is still
                        // set. createActiveRecord empties the scan and speed lists, so the session
                        // opened by sendConnectionUsage starts with empty lists. connectionState
                        // becomes 30 only at the end.
                        createActiveRecord(accum, currentSessionId, baseSessionId, wifiNetwork);
                        // Clearing it means DISCONNECTED or RE_LOGIN while state is 30 follows the
                        // session path instead of rebuilding an auth record.
                        authDetails = null;
                        // Reschedules the hourly heartbeat from this connection onward.
                        scheduleHeartBeat();
                        startUploadThread();
                        sendConnectionUsage(wifiNetwork, accum, currentSessionId, baseSessionId);

                        break;

                    }
                    // For OS-driven or uninitialized connections the record starts here with
                    // sendEvent true; other modes started it earlier on LINK_CONNECTING.
                    case RECEIVED_IP:
                        if (connectionMode == ConnectionSource.OS_CONN || connectionMode == ConnectionSource.UNINITIALIZED) {
                            startConnectionRecord(connectionEvent, wifiNetwork, true);
                        }
                        // Asks for a forced location update so a fresh geo record is available for
                        // the coming records.
                        requestLocationUpdate();
                        handleValidIp(accum, wifiNetwork);
                        break;
                    // A new link attempt begins, so any session persisted from an earlier
                    // connection is written out first.
                    case LINK_CONNECTING:
                        sendCompletedSession();
                        if (connectionMode != ConnectionSource.OS_CONN && connectionMode != ConnectionSource.UNINITIALIZED) {
                            startConnectionRecord(connectionEvent, wifiNetwork, true);
                        }
                        break;
                    // Handles a re-login on the same network. It closes the current record, either
                    // the open session or an unfinished attempt written as a failed active record,
                    // then starts a new connection record without sending a heartbeat or inactive
                    // record and applies the existing IP data.
                    case RE_LOGIN:
                        if (uploader != null) {
                            uploader.cancelUpload();
                        }

                        // Counters and the VPN tunnel are flushed before the session record is
                        // built so its usage and VPN lists include the latest values.
                        usageCounter.updateWifiTrafficCounter();
                        updateCellCounters();
                        flushVpnSession(); // flush any active vpn session
                        // An open session is written and the hop-on list is then cleared from the
                        // network, so the next session starts without those access points.
                        if (sessionBuilder != null) {
                            OmLogger.info(TAG, "HopOn Bssid size ", wifiNetwork.getHopOnAccessPointList().size());
                            addHopOnAccessPoints(wifiNetwork);
                            sendSessionRecord(accum, currentSessionId, baseSessionId);
                            wifiNetwork.clearHopOnAccessPoints();

                            sessionBuilder = null;
                            usageCounter.resetWiFiCounter();
                        } else if (connectionState == 2) {
                            // An attempt that never got a login result is recorded as failed
                            // (status 0).
                            if (authDetails.connectionStatus == -1) {
                                authDetails.connectionStatus = 0;
                                sessionContext.authRecord = RecordContextBuilder.buildAuthRecord(authDetails, accum);
                            }
                            createActiveRecord(accum, currentSessionId, baseSessionId, wifiNetwork);
                            // Resetting to -1 keeps the same authDetails usable by the new record
                            // started just below, which replaces it anyway.
                            authDetails.connectionStatus = -1;
                        }

                        // Passing false skips the heartbeat and inactive record that a start from
                        // the disconnected state would send.
                        startConnectionRecord(connectionEvent, wifiNetwork, false);
                        handleValidIp(accum, wifiNetwork);
                        break;
                    // Closes whatever is open in the same way as RE_LOGIN, then moves to the
                    // disconnected state. Unlike RE_LOGIN, it does not reset the Wi-Fi counter
                    // after sending a session, and after an unfinished attempt it clears
                    // authDetails and reschedules the heartbeat.
                    case DISCONNECTED:
                        if (uploader != null) {
                            uploader.cancelUpload();
                        }

                        usageCounter.updateWifiTrafficCounter();
                        updateCellCounters();
                        flushVpnSession(); // flush any active vpn session

                        if (sessionBuilder != null) {
                            OmLogger.info(TAG, "HopOn Bssid size ", wifiNetwork.getHopOnAccessPointList().size());
                            addHopOnAccessPoints(wifiNetwork);
                            sendSessionRecord(accum, currentSessionId, baseSessionId);
                            wifiNetwork.clearHopOnAccessPoints();

                            sessionBuilder = null;
                        } else if (connectionState == 2) {
                            if (authDetails.connectionStatus == -1) {
                                authDetails.connectionStatus = 0;
                                sessionContext.authRecord = RecordContextBuilder.buildAuthRecord(authDetails, accum);
                            }
                            createActiveRecord(accum, currentSessionId, baseSessionId, wifiNetwork);
                            authDetails = null;
                            scheduleHeartBeat();
                        }

                        // State 14 is what lets perceptron STOP commands and the next connection
                        // start write inactive records.
                        connectionState = 14;
                        break;
                    // Records how the disconnect happened. When still in state 2 it prepares
                    // authDetails and the network record for the active record that DISCONNECTED
                    // will write. An Integer extra becomes the disconnect reason on both
                    // sessionContext and the open session, if there is one.
                    case AUTO_DISCONNECT:
                    case USER_DISCONNECT: {
                        if (connectionState == 2) {
                            if (authDetails == null) {
                                authDetails = sessionContext.new AuthContext();
                            }
                            authDetails.connectionStatus = -1;
                            OmLogger.info(TAG, wifiNetwork.toString());
                            sessionContext.networkRecord = RecordContextBuilder.buildNetworkRecord(wifiNetwork, accum);
                        }

                        // Only Integer extras are read as the reason; with any other extras the
                        // reason fields are left unchanged.
                        if (connectionEvent.extras != null && connectionEvent.extras instanceof Integer) {
                            int reason = (Integer) connectionEvent.extras;
                            sessionContext.wifiDisconnectReason = reason;
                            if (sessionBuilder != null) {
                                sessionBuilder.addWiFiDisconnectReason(reason);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (networkType == NetworkType.MDS) {

                // The MDS branch only tracks whether the cellular link is up and stores its usage;
                // it writes no records itself.
                switch (status) {
                    case CONNECTED:
                        if (uploader != null) {
                            uploader.cancelUpload();
                        }

                        // Set after cancelling any upload, so onSpeedTestEvent and
                        // flushPendingUsage treat cellular as active from here on.
                        mdsConnected = true;
                        break;
                    // Moves the current cell counters into the persisted usage list so the MDS
                    // session's traffic is kept.
                    case DISCONNECTED:
                        mdsConnected = false;
                        updateCellCounters();
                        break;
                    default:
                        break;
                }

            }

        }
    }

    /*
     Starts a new connection record; used on link connecting, received IP and re-login.
     */
    private void startConnectionRecord(ConnectionEvent connectionEvent, WifiNetwork wifiNetwork,
            boolean sendEvent) {
        // A start from the disconnected state with sendEvent true first closes that period: MDS
        // usage is flushed, the pending heartbeat job is replaced by an immediate heartbeat, and
        // an inactive record is written with usage forced in.
        if (sendEvent && connectionState == 14) {
            flushPendingUsage();
            cancelHeartBeatJob();
            sendHeartBeat();
            sendInactiveRecord(connectionEvent.currentSessionId, connectionEvent.baseSessionId, true);
        }
        ConnectionSource connectionMode = connectionEvent.connectionMode;
        GroupAccumulator accum = connectionEvent.accumulator;
        // State 2 marks an attempt in progress; RE_LOGIN and DISCONNECTED use it to know an active
        // record is still owed.
        connectionState = 2;
        String authMethod = "";
        // For example, a connection mode of OS_CONN gives whatever label
        // DemeterUtil.getConnectionMode returns for it; CONNECTED recomputes this label later.
        String connectionSource = DemeterUtil.getConnectionMode(connectionMode, wifiNetwork);

        long startTime = DemeterUtil.getConnectionStartTime(accum);
        if (wifiNetwork.networkRecord != null) {
            authMethod = RecordContextBuilder.getAuthMethodFromNwRecord(wifiNetwork.networkRecord);
        }
        // A fresh SessionContext drops the network, auth and failure data of the previous attempt.
        // amIOnDetails is not recreated here but on the next CHECKING_CONNECTVITY.
        sessionContext = new RecordContextBuilder.SessionContext();
        activeDetails = sessionContext.new ActiveStartContext();
        authDetails = sessionContext.new AuthContext();
        authDetails.connectionStatus = -1;
        activeDetails.timeStamp = startTime;
        activeDetails.connectionSource = connectionSource;
        activeDetails.activeNetworkRecord = RecordContextBuilder.buildNetworkRecord(wifiNetwork, accum);
        // When no saved network list exists, the scan list falls back to the single active
        // network, so the start record still carries a scan entry.
        List<NetworkRecord> nwList = RecordContextBuilder.getNetworkRecordList(context);
        if (nwList == null || nwList.size() == 0) {
            nwList = new ArrayList<NetworkRecord>();
            nwList.add(activeDetails.activeNetworkRecord);
        }
        ScanListRecord scanListRecord = RecordContextBuilder.buildScanListRecord(nwList);
        activeDetails.scanRecord = RecordContextBuilder.buildScanRecord(scanListRecord, buildGeoRecord(), 
                mobileRecord, activityRecord);
        activeDetails.deviceRecord = deviceRecord;
        activeDetails.authType = authMethod;
        activeDetails.decisionSource = getDataSourceCode(wifiNetwork);
        // The association starts at the same time as the active-start record, the connection start
        // time from the accumulator.
        associationDetails = sessionContext.new AssociationContext();
        associationDetails.startTimeStamp = startTime;
    }

    /**
     * Serialized with connection handling by the instance lock because both read and change
     * scanRecords and connectionState.
     */
    private void onPerceptronEvent(PerceptronEvent event) {
        synchronized (DemeterManager.this) {
            handleRecordCommand(event.eventType, event.wifiNetworks, event.currentSessionId, event.baseSessionId);
        }
    }

    /**
     * Builds a flight info record whose form depends on the provider label derived from the
     * authentication method. The result is kept only on an in-progress connection's authDetails;
     * with none, it is built and dropped.
     */
    private void onFlightInfoEvent(FlightInfoEvent event) {
        FlightInfoBase flightInfo = event.flightInfo;
        flightRecordBuilder = (FlightInfoRecord2.FlightInfoRecordBuilder) RecordBuilderFactory.
                createBuilder(35);
        // The label selects the branch below, and each branch casts flightInfo to the subclass
        // that label implies; a mismatch throws and is logged by onEvent.
        String abpValue = DemeterUtil.getAccessTypeLabel(flightInfo.getAuthenticationMethod());

        switch (abpValue) {
            // The FLT.1 form copies GUID, flight and nose numbers, origin and arrival codes,
            // departure time and the synthetic flag into a FlightInfoRecord nested in the
            // FlightInfoRecord2.
            case "FLT.1":
                UnitedFlightInfo unitedFlightInfo = (UnitedFlightInfo) flightInfo;
                FlightInfoRecord.FlightInfoRecordBuilder unitedFlightInfoRecord = new FlightInfoRecord.FlightInfoRecordBuilder().
                        setFlightGUID(unitedFlightInfo.getFlightGUID()).setFlightNumber(unitedFlightInfo.getFlightNumber()).setNoseNumber(unitedFlightInfo.getNoseNumber()).
                        setOriginIATA(unitedFlightInfo.getOriginIATA()).setArrivalIATA(unitedFlightInfo.getArrivalIATA()).setDepartureTime(unitedFlightInfo.getDepartureTime()).
                        setSynthetic(unitedFlightInfo.isSynthetic());
                flightRecordBuilder.addProviderId(abpValue).addUnitedFlightInfoRecord(unitedFlightInfoRecord.build());
                if (authDetails != null) {
                    authDetails.flightInfoRecord = flightRecordBuilder.build();
                }
                break;
            // GC.1 and FLT.2 share the FlightInfoRecord3 form built through factory type 36.
            case "GC.1":
            case "FLT.2":
                FlightInfo gogoFlightInfo = (FlightInfo) flightInfo;
                FlightInfoRecord3 gogoRecord = ((FlightInfoRecord3.FlightInfoRecordBuilder) RecordBuilderFactory
                        .createBuilder(36)).addAbpVersion(
                                gogoFlightInfo.getAbpVersion()).
                        addAirlineCode(gogoFlightInfo.getAirlineCode()).addAirlineCodeIata(gogoFlightInfo.getAirlineCodeIata()).
                        addAirlineName(gogoFlightInfo.getAirlineName()).addAbpVersion(gogoFlightInfo.getAbpVersion()).
                        addTailNumber(gogoFlightInfo.getTailNumber()).addFlightNumberInfo(gogoFlightInfo.getFlightNumber()).
                        addServiceStatus(gogoFlightInfo.getServiceStatus()).build();

                flightRecordBuilder.addProviderId(abpValue).addGogoFlightInfoRecord(gogoRecord);
                if (authDetails != null) {
                    authDetails.flightInfoRecord = flightRecordBuilder.build();
                }
                break;
            // Any other label is only logged and leaves authDetails unchanged.
            default:
                OmLogger.info(TAG, "Invalid Auth method! - ", abpValue);
                break;
        }

    }

    /**
     * Sends a heartbeat now and schedules the next one, so each delivered heartbeat keeps the
     * hourly chain going.
     */
    private void onHeartBeatRecordEvent(HeartBeatRecordEvent event) {
        OmLogger.info(TAG, "onHeartBeatRecordEvent..");
        sendHeartBeat();
        scheduleHeartBeat();
    }

    /**
     * The builder is reused, so only the language changes and the other device fields keep their
     * last values.
     */
    private void onLocaleEvent(LocaleEvent event) {
        synchronized (DemeterManager.this) {
            deviceRecordBuilder.addLanguage(event.locale);
            deviceRecord = deviceRecordBuilder.build();
        }
    }

    /**
     * Only a completed and successful provisioning rebuilds the device record; other states and
     * results are ignored.
     */
    private void onProvisionEvent(ProvisionEvent event) {
        synchronized (DemeterManager.this) {
            ProvisionManager.ProvisionState provisionState = event.state;
            ProvisionManager.ProvisionResult provisionResult = event.result;
            if (provisionState == ProvisionManager.ProvisionState.PROVISION_COMPLETED) {
                if (provisionResult == ProvisionManager.ProvisionResult.SUCCESS) {
                    // update device record
                    deviceRecord = getDeviceRecord();

                }
            }
        }
    }

    /**
     * Builds one speed record from a finished test. A Wi-Fi network is described by a network
     * record, and anything else, including a null network, by a fresh mobile record. The record
     * waits in speedRecords for the next active, inactive or session record.
     */
    private void onSpeedTestEvent(SpeedTestEvent event) {
        synchronized (DemeterManager.this) {
            // Speed records are held in a list and flushed with the session or in-active record.
            NetworkRecord nwRecord = null;
            String media = "";
            SpeedRecord.SpeedRecordBuilder builder = (SpeedRecord.SpeedRecordBuilder) RecordBuilderFactory.
                    createBuilder(29);
            builder.addTimeStamp(System.currentTimeMillis());
            builder.addStartTimeStamp(event.stats.getStartTime());
            if (event.network != null && event.network instanceof WifiNetwork) {
                media = "Wi-Fi";
                builder.addMedia(media);
                WifiNetwork wifinetwork = (WifiNetwork) event.network;
                // No accumulator is passed, so the network record carries only what the
                // WifiNetwork itself holds.
                nwRecord = RecordContextBuilder.buildNetworkRecord(wifinetwork, null);
                builder.addNetworkRecord(nwRecord);
            } else {
                media = "Cellular";
                builder.addMedia(media);
                // The refreshed mobile record also replaces the shared field that later scan
                // records use.
                mobileRecord = mobileRecordProvider.getMobileRecord();
                builder.addMobileRecord(mobileRecord);
            }

            // add geolocation record
            builder.addGeoRecord(buildGeoRecord());

            // Mode is 1 for a user-triggered test and 0 otherwise.
            if (event.mode) {
                // user initiated
                builder.addMode(1);
            } else {
                // auto initiated
                builder.addMode(0);
            }

            // An empty string is stored when the stats have no latency server.
            URL url = event.stats.getLatencyServer();
            builder.addServerURL(url != null ? url.toString() : "");

            builder.addLatency(event.stats.getLatency());
            builder.addPacketLoss(event.stats.getPacketLossPercentage());
            // common for both latency and throughput tests
            builder.addTestType(event.testType);
            builder.addStatusCode(event.statusCode);
            // For example, a latency-only test (testType 0 or below) gets no download or upload
            // fields.
            if (event.testType > 0) {
                // only valid for throughput tests, else don't add these parameters
                builder.addDownloadSpeed(event.stats.getAverageDownloadRate());
                builder.addUploadSpeed(event.stats.getAverageUploadRate());
                builder.addUploadDataBytes(event.stats.getUploadDataBytes());
                builder.addUploadTimeTaken(event.stats.getUploadTimeTaken());
                builder.addDownloadDataBytes(event.stats.getDownloadDataBytes());
                builder.addDownloadTimeTaken(event.stats.getDownloadTimeTaken());
            }
            builder.addEndTimeStamp(event.endTime);

            OmLogger.info(TAG, "SpeedTest:", media, "Stats = ",
                    event.stats.toString(), ", ",
                    "Mode = ", event.mode,
                    ", TestType = ", event.testType);

            // The record waits in the shared list until a record that carries speed tests is
            // written.
            speedRecords.add(builder.build());

            // When disconnected with MDS connected, persist the speed records for the in-active record.
            if (mdsConnected && connectionState == 14) {
                // Persisted records are merged into the next inactive record by addSpeedRecords
                // and then removed from DemeterPrefs.
                DemeterPrefs.saveInactiveSpeedRecords(context, speedRecords);
                speedRecords.clear();
            }
        }
    }

    /**
     * Runs every five minutes. It refreshes the cell counter and saves it as the single
     * intermediate cell record, replacing the previous one. While a session is open (state 30) it
     * also snapshots the session to DemeterPrefs. It then schedules itself again.
     */
    private void onUsageCounterEvent(UsageCounterIncrementEvent event) {

        // The counter is not reset here, so the intermediate record grows until updateCellCounters
        // appends it and resets the counter.
        usageCounter.updateCellTrafficCounter();

        // Build the intermediate cell usage record...
        CellUsageRecord cellUsageRecord = RecordContextBuilder.buildCellRecord(context, usageCounter);

        // save as intermediate record to DB
        DemeterPrefs.saveLastCellRecord(context, cellUsageRecord);

        // Only state 30 has a session builder worth persisting; in other states only the cell
        // usage is saved.
        if (connectionState == 30) {
            usageCounter.updateWifiTrafficCounter();

            flushSessionRecord();
        }

        // Rescheduling here keeps the five-minute chain that initialize starts.
        scheduleUsageIncrement();
    }

    /**
     * Keeps vpnInfo in step with tunnel events. START fills the tunnel data, UPDATE saves an
     * intermediate record and END stores the finished tunnel record.
     */
    private void onVpnActionEvent(VpnActionEvent event) {

        switch (event.actionType) {
            // Tunnel fields are copied only when the event carries session info; the start time
            // and success data are set either way.
            case START:
                vpnInfo.startTimeStamp = System.currentTimeMillis();
                if (event.vpnInfo != null) {
                    vpnInfo.hostName = event.vpnInfo.getHost();
                    vpnInfo.tunnelName = event.vpnInfo.getVpnName();
                    vpnInfo.provider = event.vpnInfo.getProvider();
                    vpnInfo.connectionSource = event.vpnInfo.getVpnSource().toString().toLowerCase();
                }

                vpnInfo.connectionSuccess = event.connectionSuccess;
                // A missing failure reason is stored as an empty string.
                vpnInfo.failureReason = StringUtil2.isNullOrEmpty(event.failureReason) ? "" : event.failureReason;

                // unsuccessful connection: flush the tunnel usage
                if (!event.connectionSuccess) {
                    // A failed start is recorded right away as a finished tunnel record, provided
                    // a host or tunnel name was set.
                    flushVpnSession();
                }

                break;
            // UPDATE and END both carry the running duration and byte counts; only END closes the
            // tunnel.
            case UPDATE:
            case END:
                vpnInfo.duration = event.duration;
                vpnInfo.bytesRx = event.bytesRx;
                vpnInfo.bytesTx = event.bytesTx;
                if (event.actionType == OMVpnActionEvent.ActionType.END) {
                    flushVpnSession();
                } else {
                    updateVpnRecord();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Attaches the persisted VPN records to an inactive record and clears them so they are sent
     * once.
     */
    private void addVpnRecords(InActiveRecord.InActiveRecordBuilder inactiveRecordBuilder) {
        List<VpnRecord> vpnRecords = DemeterPrefs.getVpnRecords(context);

        if (vpnRecords != null && vpnRecords.size() > 0) {
            inactiveRecordBuilder.addVpnRecords(vpnRecords);
            DemeterPrefs.clearVpnRecords(context);
        }

    }

    /**
     * Combines the in-memory speed records with those persisted while disconnected on cellular, in
     * that order, and clears the persisted ones. For example, 2 in memory and 3 persisted give 5
     * records, and the field is set only when the combined list is not empty.
     */
    private void addSpeedRecords(InActiveRecord.InActiveRecordBuilder inactiveRecordBuilder,
            List<SpeedRecord> speedRecords) {
        List<SpeedRecord> speedList = new ArrayList<>();

        if (speedRecords != null && speedRecords.size() > 0) {
            speedList = new ArrayList<>(speedRecords);
        }

        // The persisted list is read and cleared here even when the in-memory list is empty.
        List<SpeedRecord> speedRecordsFromDB = DemeterPrefs.getInactiveSpeedRecords(context);
        if (speedRecordsFromDB != null && speedRecordsFromDB.size() > 0) {
            speedList.addAll(speedRecordsFromDB);
            DemeterPrefs.clearInactiveSpeedRecords(context);
        }
        if (speedList.size() > 0) {
            inactiveRecordBuilder.addSpeedRecords(speedList);
        }
    }

    /**
     * Attaches cell usage when forced by a disconnect or when usage is due (never sent, or more
     * than four hours since the last time). The intermediate record is added to the list,
     * persisted records are cleared and the due time restarts.
     */
    private void addUsageRecords(InActiveRecord.InActiveRecordBuilder inactiveRecordBuilder, boolean flushMemoryRecord,
                                 List<CellUsageRecord> usageRecords) {
        // With lastUsageTime 0 the call is always due, so the first inactive record after start
        // carries usage if any exists.
        if (flushMemoryRecord || isUsageDue()) {
            if (usageRecords != null) {
                // The intermediate record is appended to the caller's list but not cleared from
                // DemeterPrefs, so it keeps growing until updateCellCounters appends it.
                CellUsageRecord lastCellUsageRecord = DemeterPrefs.getLastCellRecord(context);
                if (lastCellUsageRecord != null) {
                    usageRecords.add(lastCellUsageRecord);
                }

                inactiveRecordBuilder.addUsageRecords(usageRecords);

                // Delete records from the DB but leave the last intermediate record behind
                DemeterPrefs.clearCellRecords(context);

                // Update the last upload time
                lastUsageTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Applies a perceptron command. RESTART records the previous network list and may write an
     * early inactive record. Every command then replaces the cached list. STOP records the new
     * list and writes an inactive record when disconnected.
     */
    private void handleRecordCommand(RecordCommand eventType, List<WifiNetwork> wifiNetworks,
            String currentSessionId, String baseSessionId) {
        if (eventType == null) {
            OmLogger.error("DemeterManager", "event type cannot be null");
            return;
        }
        // For RESTART the old cache is flushed before the new list replaces it, so no list is
        // lost.
        if (eventType == RecordCommand.RESTART) {
            flushCachedWifiNetworks(); // flush last received scan list, if exists.
            // The early inactive record is written only when disconnected and the collected scans
            // would exceed the size limit checked in isPayloadTooLarge.
            if (connectionState == 14 && isPayloadTooLarge(scanRecords)) { // disconnected state only.
                sendInactiveRecord(currentSessionId, baseSessionId, false);
            }
        }
        // The list is kept as given; flushCachedWifiNetworks copies it before building and then
        // clears it.
        cachedWifiNetworks = wifiNetworks;
        // For STOP the new list becomes a scan record straight away, so the inactive record
        // includes it.
        if (eventType == RecordCommand.STOP) {
            flushCachedWifiNetworks(); // flush last received scan list, if exists.
            if (connectionState == 14) { // disconnected state only.
                sendInactiveRecord(currentSessionId, baseSessionId, false);
            }
        }

    }

    /**
     * Writes an active record for a probed network using the context the probe listener built, not
     * the member sessionContext. It still consumes the shared scan and speed lists like
     * createActiveRecord does.
     */
    private void createProbeActiveRecord(RecordContextBuilder.SessionContext sessionContext, String currentSessionId, String baseSessionId) {

        OmLogger.verbose(TAG, "createActiveRecord for Probe");

        flushCachedWifiNetworks();

        // Only scans, speed tests and geo are added here; every other field comes from the
        // caller's context.
        sessionContext.scanRecords = new ArrayList<ScanRecord>(scanRecords);
        sessionContext.speedTestRecords = new ArrayList<SpeedRecord>(speedRecords);
        sessionContext.geoRecord = buildGeoRecord();

        ActiveRecord activeRecord = RecordContextBuilder.buildActiveRecord(sessionContext);

        if (activeRecord != null) {

            String record = activeRecord.toEncoded(activeType);

            // Write the record to disk
            recordWriter.createRecordFile(context, activeType, record, currentSessionId, baseSessionId);
        }

        scanRecords.clear();
        speedRecords.clear();
    }

    /**
     * Build the in-active record from the collected scan, rating, speed, usage and vpn
     * records and write it to the file system.
     */
    private void sendInactiveRecord(String currentSessionId, String baseSessionId, boolean isDisconnectedOccurred) {

        // Writes nothing unless there are scan records or a disconnect occurred with persisted
        // cell usage. For example, with no scans and isDisconnectedOccurred false it returns at
        // once; with no scans, true and three usage records it writes a record carrying usage
        // only.
        List<CellUsageRecord> usageRecords = DemeterPrefs.getCellRecords(context);
        if (scanRecords.isEmpty() && !(isDisconnectedOccurred && ((usageRecords != null) && (usageRecords.size() > 0)))) {
            return;
        }
        // Builder type 14 from the factory is cast to InActiveRecordBuilder.
        InActiveRecord.InActiveRecordBuilder builder = (InActiveRecord.InActiveRecordBuilder)
                RecordBuilderFactory.createBuilder(14);

        // A copy is passed because clearScanRecords empties the member list just below.
        builder.addScanRecords(new ArrayList<ScanRecord>(scanRecords));

        addRating(builder);
        builder.addDeviceRecord(deviceRecord);
        addSpeedRecords(builder, speedRecords);

        // Scan and speed lists are emptied before usage and VPN data are added, so a failure in
        // those later steps has already consumed them.
        clearScanRecords();
        speedRecords.clear();

        // isDisconnectedOccurred forces usage in; otherwise addUsageRecords attaches it only when
        // four hours have passed.
        addUsageRecords(builder, isDisconnectedOccurred, usageRecords);

        addVpnRecords(builder);

        InActiveRecord inactiveRecord = builder.build();

        String record = inactiveRecord.toEncoded(inactiveType);

        recordWriter.createRecordFile(context, inactiveType, record, currentSessionId, baseSessionId);
    }

    /**
     * Measures the scan list only when it holds more than 10 records. It serializes the records to
     * a JSON array and compares the UTF-8 size with 700 KiB (716,800 bytes). For example, 11
     * records totaling 800,000 bytes return true, while 10 records return false whatever their
     * size.
     */
    private boolean isPayloadTooLarge(List<ScanRecord> list) {
        if (list.size() > 10) {
            JSONArray array = new JSONArray();
            for (int k = 0; k < list.size(); k++) {
                array.put(list.get(k).getJSONObject());
            }
            String listInString = array.toString();
            int payLoadSize = 0;
            try {
                payLoadSize = (listInString != null) ? listInString.getBytes("UTF-8").length : 0;
            } catch (UnsupportedEncodingException e) {
                OmLogger.error(TAG, "UnsupportedEncodingException:", e.getMessage());
                // An encoding failure sets the size one byte over the limit, so the list counts as
                // too large.
                payLoadSize = 700 * 1024 + 1;
            }

            if ((payLoadSize > (700 * 1024))) {
                return true;
            }
        }
        return false;

    }

    /**
     * Maps where the network's data came from to a code. A Themis network gives 0 for DNS or REST
     * and 1 for cache. A directory network gives 2. Anything else, including a Themis network with
     * another source, gives -1.
     */
    private int getDataSourceCode(WifiNetwork net) {
        int code = -1;
        if (net.isThemisDefinedNetwork()) {
            ThemisApResponse.ProbeSource pSource = net.getThemisDataSource();
            if (pSource == ThemisApResponse.ProbeSource.DNS || pSource == ThemisApResponse.ProbeSource.REST) {
                code = 0;
            } else if (pSource == ThemisApResponse.ProbeSource.CACHE) {
                code = 1;
            }
        } else if (net.isDirectoryNetwork()) {
            code = 2;
        }
        return code;
    }

    /**
     * Despite its name, this registers a HeartbeatRecordReceiver, and does so at most once per
     * instance; it is called only from the alarm path used below Lollipop.
     */
    private void registerBatteryReceiver() {
        if (heartbeatReceiverRegistered) {
            return;
        }
        heartbeatReceiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        HeartbeatRecordReceiver demeterHeartBeatReceiver = new HeartbeatRecordReceiver();
        context.registerReceiver(demeterHeartBeatReceiver, filter);
    }

    /**
     * -1 means no cellular rating is stored. A stored rating is cleared after use so it goes into
     * one inactive record only.
     */
    private void addRating(InActiveRecord.InActiveRecordBuilder builder) {

        int rating = DemeterPrefs.getInactiveCellularRating(context);
        if (rating != -1) {
            builder.addRating(rating);
            DemeterPrefs.clearInactiveCellularRating(context);
        }
    }

    /**
     * Treats charging and full as plugged in and stores the raw EXTRA_LEVEL value; absent extras
     * give status and level -1.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example, BATTERY_STATUS_DISCHARGING yields plugged false, and
            // BATTERY_STATUS_FULL yields true.
            int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL);
            plugged = isCharging;
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
    }

    /**
     * Schedules the next heartbeat about an hour out. From Lollipop on, this is persisted job 100
     * with a window of 3,600,000 to 3,900,000 ms; scheduling the same job id again replaces the
     * pending job. Below Lollipop it sets a one-shot wakeup alarm one hour ahead.
     */
    private void scheduleHeartBeat() {

        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            ComponentName serviceName = new ComponentName(context,
                    HeartbeatRecordService.class);
            // Job id 100 must match the id that cancelHeartBeatJob cancels.
            JobInfo.Builder builder = new JobInfo.Builder(100, serviceName);
            // Persist job even after device reboot.
            builder.setPersisted(true);
            // The job runs no earlier than one hour from now
            long mills = 60 * 60 * 1000;
            builder.setMinimumLatency(mills);
            // and no later than five minutes after that.
            long deadLine = mills + 5 * 60 * 1000L;
            // The deadline is 3,900,000 ms from scheduling: one hour plus five minutes.
            builder.setOverrideDeadline(deadLine);
            // Charging is not required.
            builder.setRequiresCharging(false);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Start scheduled job
            int jobId = jobScheduler.schedule(builder.build());

            // schedule returns a result code rather than an id, so this compares that code with
            // RESULT_SUCCESS.
            if (jobId == JobScheduler.RESULT_SUCCESS) {

                OmLogger.info(TAG, "HeartBeatRecord job scheduled!");

            } else {
                OmLogger.error(TAG,
                        "Fail to Schedule HeartBeatRecord job!");
            }

        } else {
            // The alarm fields are stored so cancelHeartBeatJob can cancel this alarm later.
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, HeartbeatRecordReceiver.class);
            // The same request code and intent give the same PendingIntent, so setting the alarm
            // again replaces the previous one.
            pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
            // 3,600,000 ms after the current elapsed realtime; the wakeup type fires it even when
            // the device is asleep.
            long scheduleTime = SystemClock.elapsedRealtime() + (60 * 60 * 1000);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduleTime, pendingIntent);
            registerBatteryReceiver();
        }
    }

    /**
     * Each listener either turns a bus event into a state machine event or updates a field under
     * the instance lock. Call this only after provisionCallbacks exists.
     */
    private void registerListeners() {

        // Provision results reach the manager through this registry instead of EventCenter.
        provisionCallbacks.register(new ProvisionCallbackListener());

        //register for settings change such as profile id, version etc.
        EventCenter ec = EventCenter.getInstance();
        ec.subscribe(OMPreferenceProfileChangeEvent.class, new PreferenceProfileChangeListener());
        ec.subscribe(OMConnectionProgressEvent.class, new ConnectionProgressListener());
        ec.subscribe(OMLocaleEvent.class, new LocaleListener());
        ec.subscribe(OMDemeterPerceptronEvent.class, new PerceptronListener());
        ec.subscribe(OMLocationEvent.class, new LocationListener2());
        ec.subscribe(OMThemisProbeEvent.class, new ThemisProbeListener());
        ec.subscribe(OMSpeedTestCompleteEvent.class, new SpeedTestListener());
        ec.subscribe(OMActivityUpdateEvent.class, new ActivityUpdateListener());
        ec.subscribe(UserRatingEvent.class, new UserRatingListener());
        ec.subscribe(OMVpnActionEvent.class, new VpnActionListener());
        ec.subscribe(FlightInfoAvailableEvent.class, new FlightInfoListener());
        ec.subscribe(OMHeartBeatRecordEvent.class, new HeartBeatListener());
    }

    /*
     Adds the cached perceptron filtered networks as a scan record
     */
    private void flushCachedWifiNetworks() {
        // Turns the cached network list into one ScanRecord together with the current geo, a fresh
        // mobile record and the last activity record, then clears the cache so a repeated call
        // adds nothing.
        if (cachedWifiNetworks.isEmpty()) {
            OmLogger.info(TAG, "CachedWifiNetworks list is empty");
            return;
        }
        // A copy of the cache is passed so clearing the cache below does not affect the record.
        ScanListRecord scanRecord = RecordContextBuilder.buildScanListRecord(RecordContextBuilder.
                buildNetworkRecordList(new ArrayList<>(cachedWifiNetworks)));

        // Refreshes the shared mobile record, which startConnectionRecord and the probe listener
        // reuse later.
        mobileRecord = mobileRecordProvider.getMobileRecord();
        ScanRecord scanRecordLatest = RecordContextBuilder.buildScanRecord(scanRecord, buildGeoRecord(),
                mobileRecord, activityRecord);
        if (scanRecords != null) {
            scanRecords.add(scanRecordLatest);
        }
        cachedWifiNetworks.clear();
    }

    /**
     * Used by sendInactiveRecord after the scan list has been copied into the builder.
     */
    private void clearScanRecords() {
        if (scanRecords != null && scanRecords.size() > 0) {
            scanRecords.clear();
        }
    }

    /**
     * Builds a geo record from the last location event and returns null when none has arrived. As
     * a side effect it copies the coordinates into lastKnownLocation.
     */
    private GeoRecord buildGeoRecord() {
        GeoRecord geoRecord = null;
        // Update only if valid location data is present
        if (locationInfo == null) {
            return geoRecord;
        }
        // Held so the fields of locationInfo are read together while LocationListener2 may replace
        // them.
        synchronized (DemeterManager.this) {
            GeoRecord.GeoRecordBuilder geoBuilder = (GeoRecord.GeoRecordBuilder)
                    RecordBuilderFactory.createBuilder(1);
            geoBuilder.addTimeStamp(System.currentTimeMillis());
            geoBuilder.addLatitude(locationInfo.latitude);
            geoBuilder.addLongitude(locationInfo.longitude);
            geoBuilder.addSource(locationInfo.provider);
            geoBuilder.addAccuracy(locationInfo.accuracy);
            // age of the location in nanoseconds
            long age = 0;
            // The age is measured against the time stored from the location event: elapsed
            // realtime in nanoseconds above SDK 17, wall-clock milliseconds otherwise.
            if (Build.VERSION.SDK_INT > 17) {
                // For example, elapsed realtime of 5,000,000,000 ns and a stored time of
                // 3,000,000,000 ns give an age of 2,000,000,000 ns, which is 2 seconds.
                age = SystemClock.elapsedRealtimeNanos() - locationInfo.time;
            } else {
                // For example, a 1,500 ms difference converts to 1,500,000,000 ns.
                age = TimeUnit.NANOSECONDS.convert(System.currentTimeMillis() - locationInfo.time, TimeUnit.MILLISECONDS);
            }
            geoBuilder.addAge(age);
            geoBuilder.addAltitude(locationInfo.altitude);
            geoBuilder.addBearing(locationInfo.bearing);
            geoBuilder.addSpeed(locationInfo.speed);

            OmLogger.info(TAG, "Location:", "Age=", age,
                    ", Altitude=", locationInfo.altitude,
                    ", Bearing=", locationInfo.bearing,
                    ", Speed=", locationInfo.speed);
            // lastKnownLocation is updated only when a geo record is built, not when the location
            // event arrives.
            setLastKnownLocation(locationInfo.latitude, locationInfo.longitude);
            geoRecord = geoBuilder.build();
        }

        return geoRecord;
    }

    /**
     * Returns the cell usage records started after the last heartbeat. It first moves the current
     * counters into the persisted list, then picks records newer than the stored timestamp. For
     * example, with a stored timestamp of 100 and records starting at 90, 150 and 200, it returns
     * the last two and stores 200.
     */
    private List<CellUsageRecord> collectCellUsage() {
        // The persisted list is not cleared here; this stored timestamp is what keeps heartbeats
        // from repeating a record.
        long lastCycleTs = DemeterPrefs.getHeartbeatCellTimestamp(this.context);
        List<CellUsageRecord> usages = new ArrayList<CellUsageRecord>();
        // flush last cell usage records
        updateCellCounters();
        List<CellUsageRecord> cellUsages = DemeterPrefs.getCellRecords(context);
        if (cellUsages != null && cellUsages.size() > 0) {
            for (CellUsageRecord cellUsage : cellUsages) {
                if (cellUsage.getStartTimeStamp() > lastCycleTs) {
                    usages.add(cellUsage);
                    // Saved per record, so the stored timestamp ends as that of the last
                    // qualifying record in list order.
                    DemeterPrefs.saveHeartbeatCellTimestamp(this.context, cellUsage.getStartTimeStamp());
                }
            }
        }
        return usages;
    }

    /**
     * Writes a heartbeat with a freshly built device record, geo, mobile record, battery level,
     * plug state and any cell usage since the previous heartbeat.
     */
    private void sendHeartBeat() {
        // From Lollipop on, the battery capacity property replaces the value from BatteryReceiver;
        // older devices use the receiver's last value.
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }

        HeartbeatRecord.HeartbeatRecordBuilder heartbeatRecordBuilder = (HeartbeatRecord.HeartbeatRecordBuilder)
                RecordBuilderFactory.createBuilder(37);
        heartbeatRecordBuilder.addTimeStamp(System.currentTimeMillis());
        // getDeviceRecord is called directly, so the heartbeat reflects the current state without
        // changing the cached deviceRecord.
        heartbeatRecordBuilder.addDeviceRecord(getDeviceRecord());
        heartbeatRecordBuilder.addGeoRecord(buildGeoRecord());
        mobileRecord = mobileRecordProvider.getMobileRecord();
        heartbeatRecordBuilder.addMobileRecord(mobileRecord);
        heartbeatRecordBuilder.addBatteryLevel(batteryLevel);
        heartbeatRecordBuilder.addPlugIn(plugged);
        // collectCellUsage also appends the current counters to the persisted list before
        // filtering.
        List<CellUsageRecord> cellUsages = collectCellUsage();
        if (cellUsages != null && cellUsages.size() > 0) {
            heartbeatRecordBuilder.addCellUsageRecord(cellUsages);
        }
        HeartbeatRecord heartbeatRecord = heartbeatRecordBuilder.build();
        if (heartbeatRecord != null) {
            String recordData = heartbeatRecord.toEncoded(heartbeatType);
            // Heartbeats are written without session ids.
            recordWriter.createRecordFile(context, heartbeatType, recordData);
        }
    }

    /**
     * Saves pending MDS usage only while MDS is marked connected, and clears the flag so the same
     * traffic is not flushed twice.
     */
    private void flushPendingUsage() {
        if (mdsConnected) {
            updateCellCounters();
            mdsConnected = false;
        }
    }

    /**
     * Closes the current cell usage period: it reads the counter, appends the record to the
     * persisted list, drops the intermediate copy and resets the counter. This order keeps the
     * same traffic from being stored both as the intermediate record and as an appended one.
     */
    private void updateCellCounters() {
        usageCounter.updateCellTrafficCounter();

        // Append the new intermediate cell usage record..
        CellUsageRecord usage = RecordContextBuilder.buildCellRecord(context, usageCounter);
        // append cell usage to db...
        DemeterPrefs.appendCellRecord(context, usage);

        // remove the last intermediate cell usage record
        DemeterPrefs.clearLastCellRecord(context);

        usageCounter.resetCellCounter();
    }

    /**
     * Posts a counter update to this thread in 300,000 ms (five minutes); onUsageCounterEvent
     * posts the next one.
     */
    private void scheduleUsageIncrement() {
        // Post an event to update the usage counters
        UsageCounterIncrementEvent counterEvent = new UsageCounterIncrementEvent();

        // For example, if posted at elapsed time T, onUsageCounterEvent runs at about T plus
        // 300,000 ms on this thread.
        postDelayedEvent(counterEvent, 5 * 60 * 1000); // 5 minutes
    }

    /**
     * Broadcasts a forced location request; any answer comes back through LocationListener2 as an
     * OMLocationEvent.
     */
    private void requestLocationUpdate() {
        // To send out an event to update geo-location
        OMLocationRequestEvent requestEvent = new OMLocationRequestEvent(0, 0, true);
        requestEvent.setForceUpdate(true);
        EventCenter.getInstance().broadcast(requestEvent);
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public Location getPromiscuousStartLoc() {
        return promiscuousStartLocation;
    }

    public String getPromiscuousStartTime() {
        return promiscuousStartTime;
    }

    /**
     * Returns the same counter object that the records read, not a copy.
     */
    public WifiTrafficCounter getSessionUsageInstance() {
        return usageCounter;
    }

    /**
     * Must run once after getInstance. It creates the writer, uploader, controller and device
     * record builder, registers listeners, and picks a mobile record provider by SDK level. It
     * then moves a leftover intermediate cell record into the persisted list, registers the
     * battery receiver and starts the usage and heartbeat chains.
     */
    public void initialize(boolean recorderFlag) {
        recordWriter = new DemeterRecorder(recorderFlag, context);
        provisionCallbacks = new EventRegistry();
        uploader = new DemeterUploader(context);
        collector = new PerceptronController(context);
        lastKnownLocation = new Location("");
        promiscuousStartLocation = new Location("");
        deviceRecordBuilder = (DeviceRecord.DeviceRecordBuilder) RecordBuilderFactory.createBuilder(0);
        registerListeners();
        // The device record builder is created just above because getDeviceRecord passes it to
        // RecordContextBuilder.buildDeviceRecord.
        deviceRecord = getDeviceRecord();
        // Get handle to a suitable mobile record provider...
        if (DeviceInfo.getAndroidSdkVersion() >= 18) {
            mobileRecordProvider = new MobileRecordHelperApi18(context);
        } else {
            mobileRecordProvider = new MobileRecordProvider();
        }
        // Seeds the shared mobile record used by the connection start and probe records before any
        // scan flush refreshes it.
        mobileRecord = mobileRecordProvider.getMobileRecord();

        // No connection, So move intermediate cell usage record to DB
        CellUsageRecord cellUsage = DemeterPrefs.getLastCellRecord(context);

        // With no connection at startup, the intermediate record from before is final, so it is
        // appended and cleared.
        if (cellUsage != null) {
            DemeterPrefs.appendCellRecord(context, cellUsage);
            DemeterPrefs.clearLastCellRecord(context);
        }

        // Registers the battery receiver for power and battery broadcasts.
        createHandler();

        // Schedule the usage increment event
        scheduleUsageIncrement();
        //this will schedule every 1 hour and it will survive the reboot..
        scheduleHeartBeat();
    }

    public boolean isPromiscuousMode() {
        return promiscuousMode;
    }

    /**
     * Dispatches each posted event by its type to its handler. Exceptions are logged here rather
     * than thrown out of onEvent; events of other types are ignored.
     */
    @Override
    protected void onEvent(StateMachineEvent2 event) {

        // A null event is ignored without logging.
        if (event != null) {

            try {
                OmLogger.verbose(TAG, "onEvent:", event.getName());

                if (event instanceof ConnectionEvent) {
                    onConnectionEvent((ConnectionEvent) event);
                } else if (event instanceof LocaleEvent) {
                    onLocaleEvent((LocaleEvent) event);
                } else if (event instanceof ProvisionEvent) {
                    onProvisionEvent((ProvisionEvent) event);
                } else if (event instanceof SpeedTestEvent) {
                    onSpeedTestEvent((SpeedTestEvent) event);
                } else if (event instanceof UsageCounterIncrementEvent) {
                    onUsageCounterEvent((UsageCounterIncrementEvent) event);
                } else if (event instanceof VpnActionEvent) {
                    onVpnActionEvent((VpnActionEvent) event);
                } else if (event instanceof PerceptronEvent) {
                    onPerceptronEvent((PerceptronEvent) event);
                } else if (event instanceof HeartBeatRecordEvent) {
                    onHeartBeatRecordEvent((HeartBeatRecordEvent) event);
                } else if (event instanceof FlightInfoEvent) {
                    onFlightInfoEvent((FlightInfoEvent) event);
                }
            } catch (Exception e) {
                // The stack trace is logged as well so the failing handler can be found.
                OmLogger.error(TAG, "Exception:", e.getMessage());
                OmLogger.error(TAG, OmLogger.getStackTraceString(e));
            }
        }

    }

    /**
     * Starts an upload only when isUploadDue allows it and no earlier upload thread is still
     * alive.
     */
    private void startUploadThread() {
        if (isUploadDue()) {
            // Do not start Thread if already running..
            if (uploadThread == null || !uploadThread.isAlive()) {
                // A new NamedThread is created each time, since a finished thread cannot be
                // started again.
                uploadThread = new NamedThread(new Runnable() {
                    @Override
                    public void run() {
                        // The upload time is stamped before uploading, so the hourly limit in
                        // isUploadDue counts from the start of the upload.
                        ApplicationPrefs.getInstance(context).setLastDemeterUploadTime(System
                                .currentTimeMillis());
                        uploader.uploadRecords("Demeter", "Queued/Records");
                    }
                }, "OM.demeter.uploadThread");
                uploadThread.start();
                OmLogger.info("DemeterManager", "uploadRecords");
            }
        }
    }

    /**
     * Rebuilds the cached device record that later records attach.
     */
    public void updateDeviceRecord() {
        // get current device record on demand
        OmLogger.info("DemeterManager", "Updating device record");
        deviceRecord = getDeviceRecord();
    }

    /**
     * Returns true when the app activated state is 2, or when more than 3,600,000 ms have passed
     * since the last upload. For example, a state of 1 with the last upload 30 minutes ago returns
     * false.
     */
    private boolean isUploadDue() {
        boolean isDue = true;
        ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(context);
        // Not activated: upload at most once an hour; activated: always upload
        if (applicationPrefs.getAppActivatedState() != 2) {
            long lastUploadTime = applicationPrefs.getLastDemeterUploadTime();

            // The comparison is strictly greater, so exactly one hour since the last upload is not
            // yet due.
            if ((System.currentTimeMillis() - lastUploadTime) > 3600000) {
                isDue = true;
            } else {
                isDue = false;
            }
        }
        return isDue;
    }

    /**
     * For example, lastUsageTime set five hours ago exceeds 14,400,000 ms and is due; three hours
     * ago is not.
     */
    private boolean isUsageDue() {
        // Usage is due if never uploaded or not uploaded for 4 hrs
        boolean usageDue = false;

        // Zero means usage was never attached, so the first check is always due.
        if (lastUsageTime == 0) {
            usageDue = true;
        } else if (((System.currentTimeMillis() - lastUsageTime) > 4 * 60 * 60 * 1000)) { // 4 hrs up
            usageDue = true;
        }

        return usageDue;
    }

    /**
     * Saves a snapshot of the open session to DemeterPrefs without clearing any list or the
     * rating, so the final sendSessionRecord still includes them. It does nothing when no session
     * is open.
     */
    private void flushSessionRecord() {
        if (sessionBuilder != null) {
            long endtimeStamp = System.currentTimeMillis();
            sessionBuilder.addEndTimeStamp(endtimeStamp);

            // The live speed list is passed here; it keeps growing until sendSessionRecord clears
            // it.
            sessionBuilder.addSpeedRecords(speedRecords);

            sessionBuilder.addScanRecords(scanRecords).addWiFiUsageRecord(RecordContextBuilder.
                    buildWifiUsageRecord(usageCounter)).addEndTimeStamp(endtimeStamp);

            // The rating is added but not cleared, so sendSessionRecord still takes it at the end.
            if (rating != null) {
                sessionBuilder.addRating(rating.rating);
            }
            sessionBuilder.addDeviceRecord(deviceRecord);
            sessionBuilder.addGeoRecord(buildGeoRecord());
            // Only the record is saved; the ids were saved when sendConnectionUsage opened the
            // session.
            SessionRecord sessionRecord = sessionBuilder.build();
            if (sessionRecord != null) {
                DemeterPrefs.saveSessionRecord(context, sessionRecord);
            }
        }
    }

    /**
     * Writes a session persisted by an earlier connection that was never closed in memory. It
     * rebuilds the record with the current cell usage and VPN records, and only if one exists
     * clears the persisted VPN, session and id data and writes it under the saved ids.
     */
    private void sendCompletedSession() {
        List<CellUsageRecord> usages = collectUsageRecords();
        List<VpnRecord> vpnrecords = collectVpnRecords();

        // loadSessionRecord receives the usage and VPN lists to add to the restored record; it
        // returns null when nothing was saved.
        SessionRecord sessionRecord = DemeterPrefs.loadSessionRecord(context, usages, vpnrecords);

        String currentSessionId = DemeterPrefs.getSessionId(context);
        String baseSessionId = DemeterPrefs.getBaseSessionId(context);
        // With no saved session the VPN records stay persisted for the next inactive or session
        // record.
        if (sessionRecord != null) {
            DemeterPrefs.clearLastVpnRecord(context);
            DemeterPrefs.clearVpnRecords(context);
            DemeterPrefs.clearSessionRecord(context);
            DemeterPrefs.clearSessionIds(context);
            String recordData = sessionRecord.toEncoded(sessionType);
            recordWriter.createRecordFile(context, sessionType, recordData, currentSessionId, baseSessionId);
        }

    }

    /**
     * Adds the intermediate tunnel record to the persisted list, creating a one-element list when
     * only the intermediate one exists; returns null when neither exists.
     */
    private List<VpnRecord> collectVpnRecords() {
        List<VpnRecord> vpnRecords = DemeterPrefs.getVpnRecords(this.context);
        VpnRecord lastVpnUsage = DemeterPrefs.getLastVpnRecord(context);
        if (vpnRecords != null) {
            if (lastVpnUsage != null) {
                vpnRecords.add(lastVpnUsage);
            }
        } else if (lastVpnUsage != null) {
            vpnRecords = new ArrayList<VpnRecord>();
            vpnRecords.add(lastVpnUsage);
        }
        return vpnRecords;
    }

    /**
     * Adds the intermediate cell record to the persisted list in the same way as
     * collectVpnRecords; returns null when neither exists.
     */
    private List<CellUsageRecord> collectUsageRecords() {
        List<CellUsageRecord> usageRecords = DemeterPrefs.getCellRecords(this.context);
        CellUsageRecord lastCellUsageRecord = DemeterPrefs.getLastCellRecord(context);
        if (usageRecords != null) {
            if (lastCellUsageRecord != null) {
                usageRecords.add(lastCellUsageRecord);
            }
            // The usage time is stamped only when a persisted list exists, even if that list is
            // empty.
            lastUsageTime = System.currentTimeMillis();
        } else if (lastCellUsageRecord != null) {
            usageRecords = new ArrayList<CellUsageRecord>();
            usageRecords.add(lastCellUsageRecord);
        }
        return usageRecords;
    }

    /**
     * Closes the current tunnel when either its host name or its tunnel name is set. It writes a
     * final record to the persisted list and starts fresh tunnel data.
     */
    private void flushVpnSession() {
        if (!StringUtil2.isNullOrEmpty(vpnInfo.hostName) || !StringUtil2.isNullOrEmpty(vpnInfo.tunnelName)) {
            // The intermediate record is dropped because the final record written next replaces
            // it.
            DemeterPrefs.clearLastVpnRecord(context);
            vpnInfo.endTimeStamp = System.currentTimeMillis();
            VpnRecord tunnelRecord = RecordContextBuilder.buildTunnelRecord(vpnInfo);
            DemeterPrefs.appendVpnRecord(tunnelRecord, context);
            // A fresh object stops a repeat call from writing the same tunnel twice.
            vpnInfo = new RecordContextBuilder.TunnelRecordData();
        }
    }

    /**
     * Saves an intermediate tunnel record only when both the tunnel name and the host name are
     * set, replacing the previous one in DemeterPrefs.
     */
    private void updateVpnRecord() {
        if (!StringUtil2.isNullOrEmpty(vpnInfo.tunnelName) && !StringUtil2.isNullOrEmpty(vpnInfo.hostName)) {
            vpnInfo.endTimeStamp = System.currentTimeMillis();
            VpnRecord tunnelRecord = RecordContextBuilder.buildTunnelRecord(vpnInfo);
            // intermediate record
            DemeterPrefs.saveLastVpnRecord(tunnelRecord, context);
        }
    }

    /**
     * Cancels job 100 from Lollipop on; below that it cancels the alarm only if scheduleHeartBeat
     * has run in this process and set alarmManager.
     */
    public void cancelHeartBeatJob() {

        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(100);
        } else {
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    /**
     * Build the device record from the current device, profile and preference
     * profile information.
     */
    public DeviceRecord getDeviceRecord() {
        // Gathers device, profile, carrier, permission and battery optimization details and builds
        // the device record through the shared builder.
        int appActivatedState = ApplicationPrefs.getInstance(context).getAppActivatedState();
        OmLogger.info(TAG, "applicationState = ", appActivatedState);

        // The fixed literal is replaced by the secured device id for any activated state other
        // than 0.
        String installid = "123456789";
        // set installId, required for activation state
        if (appActivatedState != 0) {
            installid = DeviceInfo.getSecuredDeviceId(context);
        }

        String language = Locale.getDefault().toString();
        String osVersion = DeviceInfo.getAndroidRelease();
        ConfigManager configManager = ConfigManager.getInstance(context);

        String profileId = configManager.getProfileID();
        String profileVersion = configManager.getProfileVersion();
        String prodVersion = "";

        // For example, profile version "3.2" gives "V3.2", and a null or empty version gives "V0".
        if (!StringUtil2.isNullOrEmpty(profileVersion)) {
            prodVersion = String.format("V%1s", profileVersion);
        } else {
            prodVersion = "V0";
        }

        String networkName;
        String mobileCarrierNumber;

        // Without a telephony service, both network name and carrier number are "-1".
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        RecordContextBuilder.DeviceDetails deviceInfo = new RecordContextBuilder.DeviceDetails();
        //set network name & carrier name
        if (telephonyManager != null) {
            // Operator name and SIM operator are stored as returned, including empty strings on
            // devices with no SIM.
            networkName = telephonyManager.getNetworkOperatorName();
            mobileCarrierNumber = telephonyManager.getSimOperator();
            deviceInfo.networkName = networkName;
            deviceInfo.mobileCarrierNumber = mobileCarrierNumber;
        } else {
            deviceInfo.networkName = "-1";
            deviceInfo.mobileCarrierNumber = "-1";
        }

        // set location permission info
        PermissionManager permissionManager = PermissionManager.getInstance(context);

        // Location permission is 1 or 0 from Marshmallow on, since runtime permissions exist
        // there, and -1 on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (permissionManager.hasLocationPermission()) {
                deviceInfo.locationPermissionInfo = 1;
            } else {
                deviceInfo.locationPermissionInfo = 0;
            }
        } else {
            deviceInfo.locationPermissionInfo = -1;
        }

        // set battery optimization whitelisting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Battery optimization whitelisting is 1 or 0 from Marshmallow on and -1 before.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isIgnoringOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
            if (isIgnoringOptimizations) {
                deviceInfo.whiteBatteryInfo = 1;
            } else {
                deviceInfo.whiteBatteryInfo = 0;
            }
        } else {
            deviceInfo.whiteBatteryInfo = -1;
        }

        deviceInfo.installId = installid;
        deviceInfo.productName = productName;
        deviceInfo.productVersion = appVersion;
        deviceInfo.language = language;
        deviceInfo.osVersion = osVersion;
        deviceInfo.profileId = profileId;
        deviceInfo.profileVersion = prodVersion;
        deviceInfo.manufacturerName = Build.MANUFACTURER;
        deviceInfo.modelName = Build.MODEL;
        deviceInfo.sdkVersion = "1.11.1.653";
        deviceInfo.applicationId = packageName;

        // The hotspot UUID is set only when DsPrefs holds a non-empty value.
        String uuid = DsPrefs.getInstance(context).getUuid();
        if (!StringUtil2.isNullOrEmpty(uuid)) {
            deviceInfo.hotspotUUID = uuid;
        }
        //setup preference profile parameters.
        try {
            // Profile fields are filled only when an active profile exists; an SmcException is
            // logged and the rest of the record is still built.
            ConfigProvider ppProv = SmartConnectSdk.getSMCPreferenceProfileManager();
            if (ppProv != null) {
                SmartConnectConfig ppConfig = ppProv.getActive();
                if (ppConfig != null) {
                    deviceInfo.preferenceProfileId = ppConfig.getID();
                    deviceInfo.preferenceProfileVersion = ppConfig.getVersion();
                    deviceInfo.preferenceProfileName = ppConfig.getName();
                    // The cast assumes the active config is a PreferenceProfile; a
                    // ClassCastException is not caught in this method.
                    deviceInfo.preferenceProfileType = ((PreferenceProfile) ppConfig).getStrType();
                }
            }
        } catch (SmcException e) {
            OmLogger.error(TAG, "SMCException:", e.getMessage());
        }

        // The shared builder is reused, so fields not set here keep earlier values such as the
        // language from onLocaleEvent.
        return RecordContextBuilder.buildDeviceRecord(deviceRecordBuilder, deviceInfo);
    }

    public void setDemeterMode(boolean isPromiscuousMode) {
        promiscuousMode = isPromiscuousMode;
    }

    /**
     * Changes the existing Location object in place; initialize must have created it first.
     */
    public void setLastKnownLocation(double lat, double lng) {
        lastKnownLocation.setLatitude(lat);
        lastKnownLocation.setLongitude(lng);
    }

    /**
     * Copies only latitude and longitude into the separate start Location, not the object itself.
     */
    public void setPromiscuousStartLocation() {
        if (lastKnownLocation != null) {
            promiscuousStartLocation.setLatitude(lastKnownLocation.getLatitude());
            promiscuousStartLocation.setLongitude(lastKnownLocation.getLongitude());
        }
    }

    public void setPromiscuousStartTime() {
        // Formats the current time in the device's default time zone with the US locale, so the
        // digits stay ASCII, in the form yyyy/MM/dd HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Calendar currentCal = Calendar.getInstance();
        promiscuousStartTime = sdf.format(currentCal.getTime());
    }

    /*
     Below class Receives provision events
     & creates a device record
     */
    private class ProvisionCallbackListener implements EventRegistry.ProvisionCallback {

        /**
         * Called from the provision registry on its caller's thread and posts a ProvisionEvent, so
         * the device record is rebuilt on the state machine thread.
         */
        @Override
        public void onProvisionCallback(OMProvisionEvent event) {
            OmLogger.info(TAG, "onProvisionCallback");
            if (event != null) {
                ProvisionManager.ProvisionState provisionState = event.getOperationState();
                ProvisionManager.ProvisionResult provisionResult = event.getResult();
                postEvent(new ProvisionEvent(provisionState, provisionResult));
            }
        }
    }

    /**
     * Ignores the event's contents and reads the default locale at the moment the event arrives.
     */
    private class LocaleListener extends EventSubscriber<OMLocaleEvent> {

        @Override
        public void onEvent(OMLocaleEvent event) {
            // get current locale.
            OmLogger.info(TAG, "received locale change event");

            if (event != null) {
                String language = Locale.getDefault().toString();
                postEvent(new LocaleEvent(language));
            }
        }
    }

    /**
     * Copies every field of the bus event into a ConnectionEvent so the transition runs on this
     * thread in arrival order.
     */
    private class ConnectionProgressListener extends EventSubscriber<OMConnectionProgressEvent> {

        @Override
        public void onEvent(OMConnectionProgressEvent event) {

            if (event != null) {
                postEvent(new ConnectionEvent(event.getStatus(), event.getNetwork(),
                        event.getConnectionMode(), event.getNetworkType(),
                        event.getStatusCode(),
                        event.getAccumulator(), event.getCurrentSessionId(),
                        event.getBaseSessionId(), event.getExtras()));
            }
        }
    }

    /**
     * Turns the scheduled heartbeat trigger into a state machine event, so heartbeats run on the
     * same thread as the other handlers.
     */
    private class HeartBeatListener extends EventSubscriber<OMHeartBeatRecordEvent> {

        @Override
        public void onEvent(OMHeartBeatRecordEvent event) {
            postEvent(new HeartBeatRecordEvent());
        }
    }

    /**
     * Carries no data; its arrival alone triggers onHeartBeatRecordEvent.
     */
    private class HeartBeatRecordEvent extends StateMachineEvent2 {

        HeartBeatRecordEvent() {
            super("HeartBeatRecordEvent");
        }

    }

    /**
     * Unlike most listeners it has no null check on the event before reading its fields.
     */
    private class PerceptronListener extends EventSubscriber<OMDemeterPerceptronEvent> {

        @Override
        public void onEvent(OMDemeterPerceptronEvent event) {
            PerceptronEvent perceptronEvent = new PerceptronEvent(event.getWifiNetworkList(),
                    event.getCurrentSessionId(), event.getBaseSessionId(), event.getEventType(), event.getNoConnectReason());
            postEvent(perceptronEvent);
        }
    }

    /**
     * Updates locationInfo directly under the instance lock rather than posting an event, so the
     * next buildGeoRecord sees it at once.
     */
    private class LocationListener2 extends EventSubscriber<OMLocationEvent> {

        @Override
        public void onEvent(OMLocationEvent event) {
            if (event != null) {
              synchronized (DemeterManager.this) {
                // A new object is filled for each event, so a reader never sees a mix of fields
                // from two different events.
                locationInfo = new RecordContextBuilder.GeoLocationInfo();
                locationInfo.latitude = Double.parseDouble(event.getLat());
                locationInfo.longitude = Double.parseDouble(event.getLong());
                locationInfo.provider = event.getProvider();
                locationInfo.accuracy = event.getAccuracy();
                // The elapsed realtime stored here is what buildGeoRecord subtracts from to
                // compute the location's age.
                locationInfo.time = event.getElapsedRealTime();
                locationInfo.altitude = event.getAltitude();
                locationInfo.bearing = event.getBearing();
                locationInfo.speed = event.getSpeed();
              }
            }
        }
    }

    /**
     * For a successful probe, builds a complete active record for the probed network from the
     * probe's accumulator, using local contexts only. It writes the record directly on the
     * caller's thread while holding the instance lock, and consumes the shared scan and speed
     * lists.
     */
    private class ThemisProbeListener extends EventSubscriber<OMThemisProbeEvent> {

        @Override
        public void onEvent(OMThemisProbeEvent event) 
        {
            synchronized (DemeterManager.this) 
            {
                try 
                {
                    if (event != null
                            && event.getCompletionType() == OMThemisProbeEvent.CompletionType.SUCCESSFUL) 
                    {
                        OmLogger.debug(TAG, "OMThemisProbeDoneEvent received ");
                        GroupAccumulator acc = event.getAccumulator();
                        WifiNetwork probingNetwork = event.getProbingNetwork();
                        String probedSessionId = event.getSessionId();
                        String probeSessionId = event.getSessionId();
                        String authType = NetworkUtil.getAccessProcedure(event.getAuthMethod());
                        
                        // This local sessionContext hides the member, so a probe leaves the real
                        // connection's context untouched.
                        RecordContextBuilder.SessionContext sessionContext = new RecordContextBuilder.SessionContext();
                        RecordContextBuilder.SessionContext.ActiveStartContext active = sessionContext.new ActiveStartContext();

                        active.timeStamp = System.currentTimeMillis();
                        active.connectionSource = "probe";
                        active.baseSessionId = probedSessionId;
                        active.signalStrength = probingNetwork.getSignalLevel();
                        active.activeNetworkRecord = RecordContextBuilder.buildNetworkRecord(probingNetwork,
                                acc);
                        ScanListRecord scanListRecord = RecordContextBuilder.buildScanListRecord
                                (RecordContextBuilder.getNetworkRecordList(context));
                        active.scanRecord = RecordContextBuilder.buildScanRecord(scanListRecord,
                                buildGeoRecord(),
                                mobileRecord, activityRecord);
                        active.deviceRecord = deviceRecord;
                        active.authType = authType;
                        active.decisionSource = getDataSourceCode(probingNetwork);

                        RecordContextBuilder.SessionContext.AssociationContext association = sessionContext.new AssociationContext();
                        // The association spans from connection start to DHCP acquisition, both
                        // read from the probe's accumulator.
                        association.startTimeStamp = DemeterUtil.getConnectionStartTime(acc);
                        sessionContext.activeStartRecord = RecordContextBuilder.buildActiveStartRecord(active);
                        association.resultCode = "ValidIP";
                        association.dhcpInfo = RecordContextBuilder.
                                buildDhcpInfoRecord(acc,
                                        ApplicationPrefs.getInstance(context).reportWiFiIP());
                        association.endTimeStamp = DemeterUtil.getDhcpAcquiredTime(acc);
                        RecordContextBuilder.SessionContext.AuthContext auth = sessionContext.new AuthContext();
                        // The login result comes from the accumulator rather than from connection
                        // events.
                        auth.connectionStatus =  DemeterUtil.getLoginResult(acc);
                        sessionContext.authRecord = RecordContextBuilder.buildAuthRecord(auth, acc);
                        // The auth record's status code is overwritten after it is built, with the
                        // accumulator's connection status code.
                        sessionContext.authRecord.sqmStatusCode = DemeterUtil.getConnectionStatusCode(acc);
                        association.signalStrength = probingNetwork.getSignalLevel();
                        sessionContext.authRecord.associationRecord = RecordContextBuilder.buildAssociationRecord(association);

                        sessionContext.networkRecord = RecordContextBuilder.buildNetworkRecord(probingNetwork,
                                acc);

                        RecordContextBuilder.SessionContext.AmIOnContext amIOn = sessionContext.new AmIOnContext();
                        amIOn.startTimeStamp = DemeterUtil.getAmIOnTime(acc, true);
                        amIOn.connectionType = "captiveportal";
                        amIOn.result = 1;
                        amIOn.endTimeStamp = DemeterUtil.getAmIOnTime(acc, false);

                        sessionContext.authRecord.amIOnRecord = RecordContextBuilder.buildAmIOnRecord(amIOn, true, acc);
                        // The accumulator's ProbeEndTime is used when positive; otherwise the
                        // current time is used.
                        long endTimestamp = NumberUtil.getLong(acc.getValue("ProbeEndTime"));
                        sessionContext.endTimeStamp = (endTimestamp > 0 ? endTimestamp : System.currentTimeMillis());
                        createProbeActiveRecord(sessionContext, probeSessionId, probedSessionId);
                    }
                }
                catch (Exception e) 
                {
                    OmLogger.error(TAG, e);
                }
            }
        }
    }

    /**
     * Copies the completed test's stats and settings into a SpeedTestEvent for this thread.
     */
    private class SpeedTestListener extends EventSubscriber<OMSpeedTestCompleteEvent> {

        @Override
        public void onEvent(OMSpeedTestCompleteEvent event) {

            if (event != null) {
                SpeedTestEvent speedEvent = new SpeedTestEvent(event.getSMCSpeedTestStats(),
                        event.getTestType(), event.getIsUserTriggered(), event.getNetwork(),
                        event.getEndTime(), event.getStatusCode());
                postEvent(speedEvent);
            }
        }
    }

    /**
     * A Wi-Fi rating is held in memory for the session record. Any other network type replaces the
     * stored inactive cellular rating and clears the in-memory one. An event with no network type
     * is ignored.
     */
    private class UserRatingListener extends EventSubscriber<UserRatingEvent> {

        @Override
        public void onEvent(UserRatingEvent event) {
            synchronized (DemeterManager.this) {
                OmLogger.info(TAG, "onRatingEvent");
                if (event != null && event.getNetworkType() != null) {
                    // A later Wi-Fi rating replaces an earlier one, so only the last rating of a
                    // session is sent.
                    rating = new RatingInfo(event.getNetworkType(), event.getRating());

                    if (rating.networkType == NetworkType.WIFI) {
                        rating.ssid = event.getSsid();
                        rating.bssid = event.getBssid();
                    } else {
                        // The previous stored rating is cleared before saving, so only the newest
                        // cellular rating waits for the next inactive record.
                        DemeterPrefs.clearInactiveCellularRating(context);
                        DemeterPrefs.saveInactiveCellularRating(context, rating.rating);
                        rating = null;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds activityRecord from each update; the scan records built afterwards attach it.
     */
    private class ActivityUpdateListener extends EventSubscriber<OMActivityUpdateEvent> {

        @Override
        public void onEvent(OMActivityUpdateEvent event) {
            // create record from event
            synchronized (DemeterManager.this) {

                List<ActivityResult> activityList = event.getProbableActivities();
                boolean moving = ActivityDetectionUtil.isMoving();

                // A new builder for each update keeps activities from earlier detections out of
                // this record.
                activityBuilder = new ActivityRecognitionRecord.Builder();
                activityBuilder = activityBuilder.addMoving(moving);

                for (int i = 0; i < activityList.size(); i++) {
                    ActivityResult activityResult = activityList.get(i);
                    com.sollevel.activation.ActivityType activityType = activityResult.getActivityType();
                    int detectedActivity = DemeterUtil.getDetectedActivity(activityType);

                    int rank = activityResult.getConfidence();
                    // The confidence is converted by DemeterUtil.getActivityRank before being
                    // stored as the record's confidence.
                    int probability = DemeterUtil.getActivityRank(rank);

                    ActivityRecord record = new ActivityRecord.ActivityRecordBuilder()
                            .addConfidence(probability)
                            .addDetectedActivity(detectedActivity).build();
                    activityBuilder.addRecord(record);
                }

                // The detection time and the elapsed realtime are stored as the start and end
                // timestamps.
                activityBuilder.addTimeStamp(event.getDetectionTime());
                activityBuilder.addEndTimeStamp(event.getElapsedRealTimeMillis());
                activityRecord = activityBuilder.build();
            }
        }
    }

    /**
     * Rebuilds the device record under the instance lock when an active preference profile exists;
     * an SmcException is logged as a warning.
     */
    private class PreferenceProfileChangeListener extends EventSubscriber<OMPreferenceProfileChangeEvent> {

        @Override
        public void onEvent(OMPreferenceProfileChangeEvent event) {
            try {
                ConfigProvider ppProv = SmartConnectSdk.getSMCPreferenceProfileManager();
                if (ppProv != null) {
                    SmartConnectConfig ppConfig = ppProv.getActive();
                    if (ppConfig != null) {
                        synchronized (DemeterManager.this) {
                            deviceRecord = getDeviceRecord();
                        }
                    }
                }
            } catch (SmcException e) {
                OmLogger.warn(TAG, "Error in PreferenceProfileChangeReceiver", e.toString());
            }
        }
    }

    /**
     * Posts the flight info so onFlightInfoEvent runs on this thread.
     */
    private class FlightInfoListener extends EventSubscriber<FlightInfoAvailableEvent> {

        @Override
        public void onEvent(FlightInfoAvailableEvent event) {
            FlightInfoEvent flightEvent = new FlightInfoEvent(event.getFlightInfo());
            postEvent(flightEvent);
        }

    }

    /**
     * Holds only the flight info taken from the bus event.
     */
    private class FlightInfoEvent extends StateMachineEvent2 {

        private final FlightInfoBase flightInfo;

        FlightInfoEvent(FlightInfoBase flightInfo) {
            super("FlightInfoEvent");
            this.flightInfo = flightInfo;
        }

    }

    /**
     * Posts under the instance lock, so the posting does not overlap a handler running under the
     * same lock.
     */
    private class VpnActionListener extends EventSubscriber<OMVpnActionEvent> {

        @Override
        public void onEvent(OMVpnActionEvent event) {
            synchronized (DemeterManager.this) {
                VpnActionEvent actionEvent = new VpnActionEvent(event.getActionType(),
                        event.getVpnInfo(),
                        event.isConnectionSuccess(), event.getFailureReason(),
                        event.getDuration(), event.getBytesTx(), event.getBytesRx());
                postEvent(actionEvent);
            }

        }

    }

    /**
     * Carries the network list, session ids, command and no-connect reason from the bus event.
     */
    private class PerceptronEvent extends StateMachineEvent2 {

        private final List<WifiNetwork> wifiNetworks;
        private final String currentSessionId;
        private final String baseSessionId;
        private final RecordCommand eventType;
        private final int noConnectReason;

        public PerceptronEvent(List<WifiNetwork> wifiNetworks, String currentSessionId,
                String baseSessionId, RecordCommand eventType, int reason) {
            super("DemeterPerceptronEvent");
            this.wifiNetworks = wifiNetworks;
            this.currentSessionId = currentSessionId;
            this.baseSessionId = baseSessionId;
            this.eventType = eventType;
            this.noConnectReason = reason;
        }
    }

    /**
     * Immutable copy of an OMConnectionProgressEvent; extras is typed loosely because handlers
     * test it for ConnectivityFlags, ConnectionCodes or Integer.
     */
    private class ConnectionEvent extends StateMachineEvent2 {

        private final ConnectionStatus status;
        private final ConnectionRecord network;
        private final ConnectionSource connectionMode;
        private final NetworkType networkType;
        private final int statusCode;
        private final GroupAccumulator accumulator;
        private final String currentSessionId;
        private final String baseSessionId;
        private final Object extras;

        ConnectionEvent(ConnectionStatus status, ConnectionRecord network,
                ConnectionSource connectionMode,
                NetworkType networkType,
                int statusCode, GroupAccumulator accumulator,
                String currentSessionId,
                String baseSessionId, Object extras) {
            super("ConnectionEvent");
            this.status = status;
            this.network = network;
            this.connectionMode = connectionMode;
            this.networkType = networkType;
            this.statusCode = statusCode;
            this.accumulator = accumulator;
            this.currentSessionId = currentSessionId;
            this.baseSessionId = baseSessionId;
            this.extras = extras;
        }
    }

    /**
     * Holds the locale string that onLocaleEvent puts into the device record.
     */
    private class LocaleEvent extends StateMachineEvent2 {

        private String locale;

        public LocaleEvent(String locale) {
            super("LocaleEvent");
            this.locale = locale;
        }

    }

    /**
     * Holds the provision state and result that onProvisionEvent checks.
     */
    private class ProvisionEvent extends StateMachineEvent2 {

        ProvisionManager.ProvisionState state;
        ProvisionManager.ProvisionResult result;

        public ProvisionEvent(ProvisionManager.ProvisionState state, ProvisionManager.ProvisionResult result) {
            super("ProvisionEvent");
            this.state = state;
            this.result = result;
        }

    }

    /**
     * Immutable copy of a finished speed test; testType above 0 marks a throughput test.
     */
    private class SpeedTestEvent extends StateMachineEvent2 {

        private final SpeedTestStats stats;
        private final int testType; // Latency or throughput
        private final boolean mode; // Regular or user-initiated
        private final ConnectionRecord network;
        private final long endTime;
        private final int statusCode;

        SpeedTestEvent(SpeedTestStats stats, int testType, boolean mode,
                ConnectionRecord network, long endTime, int statusCode) {
            super("SpeedTestEvent");
            this.stats = stats;
            this.testType = testType;
            this.mode = mode;
            this.statusCode = statusCode;
            this.network = network;
            this.endTime = endTime;
        }
    }

    /**
     * Carries no data; it only triggers the five-minute usage update.
     */
    private class UsageCounterIncrementEvent extends StateMachineEvent2 {

        UsageCounterIncrementEvent() {
            super("UsageCounterIncrementEvent");
        }
    }

    /**
     * A pending rating; the rating defaults to -1 until the constructor sets it, and ssid and
     * bssid are filled only for Wi-Fi.
     */
    private class RatingInfo {

        private NetworkType networkType;
        private String ssid;
        private String bssid;
        private int rating = -1;

        RatingInfo(NetworkType networkType, int rating) {
            this.networkType = networkType;
            this.rating = rating;
        }

    }

    /**
     * Carries a tunnel action with its session info, result, duration and byte counts.
     */
    private class VpnActionEvent extends StateMachineEvent2 {

        private OMVpnActionEvent.ActionType actionType;
        private VpnSessionInfo vpnInfo;
        private boolean connectionSuccess;
        private String failureReason;
        private double duration;
        private double bytesTx;
        private double bytesRx;

        private VpnActionEvent(OMVpnActionEvent.ActionType actionType, VpnSessionInfo vpnInfo, boolean connectionSuccess,
                String failureReason, double duration, double bytesTx, double bytesRx) {
            super("VpnActionEvent");

            this.actionType = actionType;
            this.vpnInfo = vpnInfo;
            this.connectionSuccess = connectionSuccess;
            this.failureReason = failureReason;
            this.duration = duration;
            this.bytesTx = bytesTx;
            this.bytesRx = bytesRx;

        }

    }
}
