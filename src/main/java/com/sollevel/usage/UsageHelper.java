/*
 * Tracks per-app and per-network data usage by sampling the OS traffic counters and feeding them
 * into the app-usage, network-usage and mobile-cap stores, then builds chart-ready summaries for
 * the UI. One instance, created lazily by getInstance, subscribes to connectivity, screen and
 * shutdown events in its constructor and starts a one-minute handler poll. Each poll, or each
 * connectivity change to an online network, refreshes the OS counters and passes them to process
 * in the Wi-Fi or mobile slot. On an hour change, process flushes records and checks the billing
 * period. getData returns the cached ConnectionRecord and, when that cache is older than 15
 * seconds and no refresh is running, starts refreshData on a background thread, which rebuilds the
 * cache and sends usageRefreshAction as a local broadcast.
 */
package com.sollevel.usage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.AppResources;
import com.sollevel.activation.ConnectionState;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMShutdownEvent;
import com.sollevel.history.AppUsageDb;
import com.sollevel.history.NetworkUsageDb;
import com.sollevel.history.RecentConnectionHelper;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.ConnectionRecord;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Held as a process-wide singleton: the constructor is private and getInstance creates it once, so
 * the Context passed on the first call is kept for the life of the instance.
 */
public class UsageHelper  {
    private static final String TAG = "OM.UsageHelper";

    /**
     * Localized unit names, ordered by powers of 1024 for getBytesString(long); they are static
     * but are filled from the instance's context by the constructor and by reloadByteUnitStrings,
     * so they stay null until getInstance has run once.
     */
    private static String byteUnit;
    private static String kilobyteUnit;
    private static String megabyteUnit;
    private static String gigabyteUnit;
    private static String terabyteUnit;
    private static String petabyteUnit;
    private static String exabyteUnit;
    private static String zetabyteUnit;

    /**
     * Action of the local broadcast sent at the end of refreshData, telling listeners that a new
     * record can be read through getData.
     */
    public static String usageRefreshAction = "com.fendaTro.OpenMobile.ACTION_USAGE_DATA_REFRESHED";

    private final Context context;
    private final AppUsageDb appUsageDb;
    private final NetworkUsageDb networkUsageDb;
    private final RecentConnectionHelper recentConnectionsDb;

    /**
     * Wall-clock milliseconds when refreshData last stored a record; getData compares it with the
     * current time, and cleaDataCache zeroes it to force the next refresh.
     */
    private long lastRefreshTime;
    /**
     * Snapshot handed out by getData; refreshData replaces it under the instance lock, and until
     * then it is an empty record.
     */
    private ConnectionRecord cachedData;
    /**
     * Most recent background refresh thread; getData checks isAlive so that only one refresh runs
     * at a time.
     */
    private NamedThread refreshThread;

    private ConnectivityListener connectivityListener;
    private ScreenListener screenListener;
    private ShutdownListener shutdownListener;

    private static UsageHelper instance;
    private ScaleHelper scaleHelper;
    private MdsCapTracker capTracker;

    private final String lastNetworkId = "undefined";
    /**
     * Date and hour of the last sample seen by process; "undefined" means no hour has been seen
     * yet, and both process and writeCounters test for it before writing any boundary records.
     */
    private String lastDateString = "undefined";
    private String lastHourString = "undefined";
    private String currentNetworkType;
    /**
     * Start of the billing period last pushed to the cap tracker; a change triggers
     * setMdsCapParams, and "undefined" marks the first pass, so warnings are not reset then.
     */
    private String lastBillingDateString = "undefined";

    /**
     * Name of this package's ":remote" process, which getRunningAppUsage leaves out of the per-app
     * sample.
     */
    private String remoteProcessName;
    /**
     * One shared counter object, refreshed from the OS before each process call and then reused by
     * saveLastCounters as the stored last counters of the new network.
     */
    private TrafficCounters osCounters;
    /**
     * Per-app sample from the most recent process call, reused when writeCounters flushes boundary
     * records.
     */
    private ArrayList<AppUsage2> appUsageList;

    /**
     * The two flags are kept mutually exclusive by updateConnectionState; updateTrafficStats reads
     * them to pick the counter slot, and processes nothing when both are false.
     */
    private boolean wifiConnected = false;
    private boolean mobileConnected = false;
    
    /**
     * Created with no Looper argument, so it binds to the looper of the thread that first calls
     * getInstance; each message samples traffic and then queues the next one, which makes a
     * repeating poll until stopPolling removes the pending message.
     */
    Handler pollHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case POLLING_TRAFFIC_STATS:
                    OmLogger.verbose(TAG, "POLLING_TRAFFIC_STATS");
                    updateTrafficStats();
                    // Rescheduling after the sample keeps the chain alive; startPolling posts only
                    // when no poll message is already queued, so this cannot double the chain.
                    startPolling();
                    break;

            }
        }

    };

    /**
     * Order matters here: the stores and cap tracker exist before the connection check and
     * loadMdsCapParams use them, and the listeners subscribe only after osCounters holds its first
     * OS reading, so an early event finds a ready counter object.
     */
    private UsageHelper(Context context)
    {
        this.context = context;
        scaleHelper = new ScaleHelper(context);
        appUsageDb = AppUsageDb.getInstance(context);
        networkUsageDb = NetworkUsageDb.getInstance(context);
        recentConnectionsDb = RecentConnectionHelper.getInstance(context);
        capTracker = new MdsCapTracker(context);

        byteUnit = this.context.getResources().getString(AppResources.StringRes.bite);
        kilobyteUnit = this.context.getResources().getString(AppResources.StringRes.kilobyte);
        megabyteUnit = this.context.getResources().getString(AppResources.StringRes.megabyte);
        gigabyteUnit = this.context.getResources().getString(AppResources.StringRes.gigabyte);
        terabyteUnit = this.context.getResources().getString(AppResources.StringRes.terabyte);
        petabyteUnit = this.context.getResources().getString(AppResources.StringRes.petabyte);
        exabyteUnit = this.context.getResources().getString(AppResources.StringRes.exabyte);
        zetabyteUnit = this.context.getResources().getString(AppResources.StringRes.zetabyte);

        // An empty record gives getData something to return before the first refresh finishes.
        cachedData = new ConnectionRecord();
        currentNetworkType ="";
        // The startup state is read straight from Wi-Fi and mobile, with Wi-Fi taking precedence
        // when both report connected; if neither does, the type stays empty and both flags stay
        // false until a connectivity event arrives. Any exception is logged and otherwise ignored.
        try {
            
            boolean wifiConnected = WifiUtil.getsInstance(context).isConnected();
            boolean mdsConnected = MdsUtil.isMdsConnected(this.context);

            if (wifiConnected) {
                currentNetworkType = "wifi";
                updateConnectionState(currentNetworkType, ConnectionState.ONLINE);
            }
            else if (mdsConnected) {
                currentNetworkType = "mobile";
                updateConnectionState(currentNetworkType, ConnectionState.ONLINE);
            }
            
        } catch (Exception ex) {
            // Under a plain catch the exception cannot be null, so this check always passes; the
            // message itself may still be null.
            if (ex != null) {
                OmLogger.error(TAG, ex.getMessage());
            }
        }

        remoteProcessName = this.context.getPackageName() + ":remote";

        // First reading of the OS totals, taken before any event can use osCounters.
        osCounters = new TrafficCounters();
        osCounters.updateFromOs();

        connectivityListener = new ConnectivityListener();
        screenListener = new ScreenListener();
        shutdownListener = new ShutdownListener();

        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);
        EventCenter.getInstance().subscribe(OMScreenEvent.class, screenListener);
        EventCenter.getInstance().subscribe(OMShutdownEvent.class, shutdownListener);

        // Seeds the cap tracker from saved preferences, without resetting warnings, before polling
        // begins.
        loadMdsCapParams(context);
        startPolling();
    }

    /**
     * Flags are updated first. Then, if the new network counts as online (Wi-Fi when CONNECTED or
     * ONLINE, mobile only when ONLINE), the fresh OS totals are processed under the previous
     * network type, the type is switched, and the same totals are stored as the new network's last
     * counters. Because of this order, traffic up to the switch is charged to the network that was
     * current before it.
     */
    private class ConnectivityListener extends EventSubscriber<OMConnectivityEvent>
    {
        public void onEvent(OMConnectivityEvent event)
        {
            if (event != null) {
                ConnectionState connectionState = event.getConnectionState();
                String networkType = event.getNetworkType();
                updateConnectionState(networkType, connectionState);
                boolean wifiOnline = isWifiOnline(networkType, connectionState);
                boolean mobileOnline = isMobileOnline(networkType, connectionState);

                if (wifiOnline || mobileOnline) {
                    processCounters(context);
                    setCurrentNetworkType(networkType);
                    saveLastCounters();
                }
            }
        }
    }

    /**
     * Screen on takes one sample at once and restarts the poll; screen off cancels the pending
     * poll message, so while the screen is off, sampling happens only through connectivity events.
     */
    private class ScreenListener extends EventSubscriber<OMScreenEvent>
    {
        public void onEvent(OMScreenEvent event)
        {
            if (event != null) {
                if (event.isScreenOn()) {
                    updateTrafficStats();
                    startPolling();
                }
                else {
                    stopPolling();
                }
            }
        }
    }

    /**
     * Flushes pending boundary records on shutdown; writeCounters does nothing if process has
     * never set a date.
     */
    private class ShutdownListener extends EventSubscriber<OMShutdownEvent>
    {
        public void onEvent(OMShutdownEvent event)
        {
            OmLogger.info(TAG, "write counters");
            writeCounters();
        }
    }

    private void setCurrentNetworkType(String networkType)
    {
        this.currentNetworkType = networkType;
    }

    /**
     * Wi-Fi counts as online when merely CONNECTED, while isMobileOnline requires ONLINE.
     */
    private boolean isWifiOnline(String networkType, ConnectionState connectionState)
    {
        return (NetworkUtil.isWiFiType(networkType)
                && (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.ONLINE));

    }

    private boolean isMobileOnline(String networkType, ConnectionState connectionState)
    {
        return (NetworkUtil.isMobileType(networkType) && connectionState == ConnectionState.ONLINE);

    }

    /**
     * Routes the fresh OS totals to the Wi-Fi or mobile slot of process according to
     * currentNetworkType; when that type is empty or unrecognised, nothing is processed.
     */
    private void processCounters(Context context)
    {
        osCounters.updateFromOs();

        if (NetworkUtil.isWiFiType(currentNetworkType)) {
            process(osCounters, null);
        } else if (NetworkUtil.isMobileType(currentNetworkType)) {
            process(null, osCounters);
        }
    }

    /**
     * Stores osCounters as the last counters of the network type set just before; an empty or
     * unrecognised type stores nothing.
     */
    private void saveLastCounters()
    {
        if (NetworkUtil.isWiFiType(currentNetworkType)) {
            setLastWifiCounters(osCounters);
        } else if (NetworkUtil.isMobileType(currentNetworkType)) {
            setLastMdsCounters(osCounters);
        }
    }

    /**
     * A CONNECTED or ONLINE state for a known type sets that flag and clears the other one. Any
     * other state clears both, whatever the event's type. A connected state with an unrecognised
     * type leaves both flags unchanged.
     */
    private void updateConnectionState(String networkType, ConnectionState connectionState)
    {
        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.ONLINE) {
            if (NetworkUtil.isWiFiType(networkType)) {
                wifiConnected = true;
                mobileConnected = false;
            }
            else if (NetworkUtil.isMobileType(networkType)) {
                mobileConnected = true;
                wifiConnected = false;
            }
        }
        else {
            wifiConnected = false;
            mobileConnected = false;
        }
    }

    /**
     * Walks back from today in 7-day steps and fills the array from the end, so index 3 is the
     * most recent week. Each window is queried with the end-only variant, and its start date
     * becomes the end date of the next, older window.
     */
    private double[] getLast4WeeksUsage(String networkType)
    {
        int weekOffset = 4;
        double[] weeks = new double[4];

        OmLogger.info(TAG, "last 4 weeks of " + networkType);
        Calendar calendar = Calendar.getInstance();

        for (int weekNum = 0; weekNum < 4; weekNum++) {
            String endDateString = BillingUtils.getFormattedString(calendar);
            calendar.add(Calendar.DATE, -7);
            String startDateString = BillingUtils.getFormattedString(calendar);
            // weekOffset - 1 maps loop pass 0 to index 3 and pass 3 to index 0.
            weeks[weekOffset - 1] = getNetworkUsageIncludeEndOnly(startDateString, endDateString, networkType).getTotalBytes();
            weekOffset--;
        }
        return weeks;
    }

    /**
     * Index 5 holds the current billing period, from its start date to today. Indices 4 down to 0
     * hold earlier periods: each steps back one month from the previous start and ends at that
     * start. Totals are raw bytes.
     */
    private double[] getLast6BillingPeriodsUsage(String networkType)
    {
        int numberOfPeriods = 6;
        OmLogger.info(TAG, "last " + numberOfPeriods + " billing periods of " + networkType);
        double[] periods = new double[numberOfPeriods];

        int billingStartDate = UserPreferences.getInstance(context).getMdsUsageStartDate();
        String startDateString = BillingUtils.getStartBillingDateString(billingStartDate);
        String endDateString = BillingUtils.getCurrentDateString();

        ConnectionLocation connLocation = getNetworkUsage(startDateString, endDateString, networkType);
        boolean thisMonth = false;

        // Equal strings mean the current period begins today; for example, billing day 15 queried
        // on the 15th. Then the first earlier period is cut off at yesterday instead of today.
        if (startDateString.equals(endDateString)) {
            thisMonth = true;
        }

        periods[numberOfPeriods - 1] = connLocation.getTotalBytes();

        Date date = new Date();

        // If parsing fails, date keeps the current time, so the earlier periods are counted back
        // from today's month.
        try {
            date = new SimpleDateFormat("yyyy-MM-dd").parse(startDateString);
        }
        catch (Exception ex) {
            OmLogger.error(TAG, "Exception" + ex.getMessage());
        }

        int day;
        String dateString;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar.roll changes one field without carrying into larger ones, so stepping MONTH
        // back from January would stay in the same year; the year is therefore rolled back first.
        // A January start thus becomes December of the previous year.
        for (int periodNum = numberOfPeriods - 2; periodNum >= 0; periodNum--) {

            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            if (month == 0) {
                calendar.roll(Calendar.YEAR, false);
            }
            calendar.roll(Calendar.MONTH, false);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            
            // Despite its name, this string is the earlier period's start: it is the first
            // argument of the query below and becomes startDateString for the next pass. %02d pads
            // the fields, so billing day 5 in February prints as -02-05.
            endDateString = String.format("%d-%02d-%02d", year, month, billingStartDate);

            // On the first pass when the period began today, the start is moved back one day. On
            // the first day of the year, the year is rolled back and the day is set to that year's
            // last day, because rolling DAY_OF_YEAR alone would wrap within the same year.
            if ((periodNum == numberOfPeriods - 2) && thisMonth) {
                Calendar tempCal = Calendar.getInstance();
                tempCal.setTime(date);
                day = tempCal.get(Calendar.DAY_OF_YEAR);
                if (day == tempCal.getActualMinimum(Calendar.DAY_OF_YEAR)) {
                    tempCal.roll(Calendar.YEAR, false);
                    tempCal.set(Calendar.DAY_OF_YEAR, tempCal.getActualMaximum(Calendar.DAY_OF_YEAR));
                }
                else {
                    tempCal.roll(Calendar.DAY_OF_YEAR, false);
                }

                dateString = BillingUtils.getFormattedString(tempCal);
            }
            else {
                // Otherwise the earlier period ends at the start of the period after it.
                dateString = startDateString;
            }

            // The day-before-today case is queried inclusively with getNetworkUsage; every other
            // period uses the start-only variant, ending at the next period's start.
            ConnectionLocation periodUsage = ((periodNum == numberOfPeriods - 2) && thisMonth)
                    ? getNetworkUsage(endDateString, dateString, networkType)
                    : getNetworkUsageIncludeStartOnly(endDateString, dateString, networkType);
            periods[periodNum] = periodUsage.getTotalBytes();
            // The older period's end is the start just computed.
            startDateString = endDateString;
        }
        return periods;
    }

    /**
     * Fills the array from the end, so the value for getDateString(0) goes to index 6 and
     * getDateString(6) to index 0; each query uses the same date as start and end, giving one date
     * per slot.
     */
    private double[] getLast7DaysUsage(String networkType)
    {
        int dayOffset = 6;
        double[] days = new double[7];
        int numberOfDays = 7;
        OmLogger.info(TAG, "last 7 days of " + networkType);

        for (int dayNum = 0; dayNum < numberOfDays; dayNum++) {
            String dateString = BillingUtils.getDateString(dayNum);
            ConnectionLocation dayUsage = getNetworkUsage(dateString, dateString, networkType);
            days[dayOffset] = dayUsage.getTotalBytes();
            dayOffset--;
        }
        return days;
    }

    /**
     * The hasMessages guard keeps a single pending message even when the handler and the screen
     * listener both call this; the delay is LONG_POLLING, 60 000 ms.
     */
    private void startPolling()
    {
        OmLogger.info(TAG, "polling - Traffic stats");
        if ((null != pollHandler) && (pollHandler.hasMessages(POLLING_TRAFFIC_STATS) == false) ) {
            pollHandler.sendEmptyMessageDelayed(POLLING_TRAFFIC_STATS, LONG_POLLING);
        }
    }

    /**
     * Removing the pending message ends the chain, because only a delivered message reschedules
     * the next one.
     */
    private void stopPolling()
    {
        if ((null != pollHandler) && (pollHandler.hasMessages(POLLING_TRAFFIC_STATS) == true) ) {
            OmLogger.info(TAG, "stop poll - Traffic stats");
            pollHandler.removeMessages(POLLING_TRAFFIC_STATS);
        }
    }

    /**
     * Runs only when the preferences report maintenance as due. It purges and consolidates up to
     * today on its own thread, so the caller (process, usually on the handler thread) does not
     * wait for the database work. The timestamp is written only after every step succeeds; an
     * SQLException leaves it unchanged.
     */
    private void maintainDb()
    {
        final ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
        if (prefs.isDbMaintenanceRequired()) {
            Runnable dbTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        OmLogger.info(TAG, "checkDbMaintenance: purging/consolidating db");
                        recentConnectionsDb.purge(500);
                        appUsageDb.purge(40);
                        networkUsageDb.purge(200);
                        String currentDateString = BillingUtils.getCurrentDateString();
                        appUsageDb.consolidate(currentDateString);
                        networkUsageDb.consolidate(currentDateString);
                        prefs.setLastDbMaintenanceTs();
                    }
                    catch (SQLException ex) {
                        OmLogger.error(TAG, ex.getMessage());
                    }
                }
            };
            new NamedThread(dbTask, "OM.UsageHelper.DbMaintenance").start();
        }
    }

    /**************************************
     * static functions
     **************************************/
    private static void reloadByteUnitStrings()
    {
        // Re-reads the unit strings so they follow the current resource configuration; it reads
        // instance, which exists whenever refreshData, its only caller, is running.
        byteUnit = instance.context.getResources().getString(AppResources.StringRes.bite);
        kilobyteUnit = instance.context.getResources().getString(AppResources.StringRes.kilobyte);
        megabyteUnit = instance.context.getResources().getString(AppResources.StringRes.megabyte);
        gigabyteUnit = instance.context.getResources().getString(AppResources.StringRes.gigabyte);
        terabyteUnit = instance.context.getResources().getString(AppResources.StringRes.terabyte);
        petabyteUnit = instance.context.getResources().getString(AppResources.StringRes.petabyte);
        exabyteUnit = instance.context.getResources().getString(AppResources.StringRes.exabyte);
        zetabyteUnit = instance.context.getResources().getString(AppResources.StringRes.zetabyte);
    }

    /**
     * Formats a value already scaled to unit, with precision set by magnitude. Values of 100 and
     * over drop the fraction (123.7 gives "123"). Values from 10 to under 100 keep one decimal
     * unless whole (12.5 gives "12.5", 12.0 gives "12"). Smaller values can keep two decimals
     * (3.25 gives "3.25"). Zero ignores unit and uses the byte unit.
     */
    public static String getBytesString(double bytes, String unit)
    {
        String string;
        if (bytes == 0) {
            string = String.format("%01d%s", 0, byteUnit);
        }
        else if (bytes >= 100.0) {
            string = String.format("%03d%s", (int) bytes, unit);
        }
        else if (bytes >= 10.0) {
            if ((bytes % 1) == 0)
                string = String.format("%02d%s", (int) bytes, unit);
            else
                string = String.format("%.1f%s", bytes, unit);
        }
        else {
            if ((bytes % 1) == 0)
                string = String.format("%01d%s", (int) bytes, unit);
            else if ((bytes % .1) == 0)
                string = String.format("%.1f%s", bytes, unit);
            else
                string = String.format("%.2f%s", bytes, unit);
        }

        return string;
    }

    /**
     * Divides by 1024 while the value is strictly greater than 1024, counting steps to pick the
     * unit, then formats like the double overload. For example, 2048 becomes 2.0 at index 1 and
     * prints "2" with the kilobyte unit, while exactly 1024 stays at index 0 and prints "1024"
     * with the byte unit. A negative count skips the loop and uses the byte unit.
     */
    public static String getBytesString(long bytes)
    {
        String string;

        if (bytes == 0) {
            string = String.format("%01d%s", 0, byteUnit);
        }
        else {
            String unit;
            String[] map = {
                    byteUnit, kilobyteUnit, megabyteUnit, gigabyteUnit, terabyteUnit, petabyteUnit, exabyteUnit, zetabyteUnit
            };

            float size = bytes;
            int index = 0;
            // Even Long.MAX_VALUE, about 2^63, stops at index 6 (2^63 / 1024^6 = 8), so the index
            // stays inside the eight-entry map.
            while (size > 1024) {
                size = size / 1024;
                ++index;
            }
            unit = map[index];

            if (size >= 100.0) {
                string = String.format("%03d%s", (int) size, unit);
            }
            else if (size >= 10.0) {
                if ((size % 1) == 0)
                    string = String.format("%02d%s", (int) size, unit);
                else
                    string = String.format("%.1f%s", size, unit);
            }
            else {
                if ((size % 1) == 0)
                    string = String.format("%01d%s", (int) size, unit);
                else if ((size % .1) == 0)
                    string = String.format("%.1f%s", size, unit);
                else
                    string = String.format("%.2f%s", size, unit);
            }
        }
        return string;
    }

    /**
     * The first call creates the instance with its context; later calls return it and ignore their
     * argument.
     */
    static public UsageHelper getInstance(Context context)
    {
        if (instance == null) {
            instance = new UsageHelper(context);
        }
        return instance;
    }

    /**
     * Maps a scale divisor, decimal or binary, to its unit name; any value not listed gives "?".
     */
    static public String getUnitString(long size)
    {
        String string;
        if (size == 1L) {
            string = byteUnit;
        }
        else if ((size == 1000L) || (size == 1024L)) {
            string = kilobyteUnit;
        }
        else if ((size == 1000000L) || (size == 1048576L)) {
            string = megabyteUnit;
        }
        else if ((size == 1000000000L) || (size == 1073741824L)) {
            string = gigabyteUnit;
        }
        // terabyte values as 1000^4 and 1024^4 come out after 32-bit int overflow
        else if ((size == -727379968L) || (size == 0L)) {
            string = terabyteUnit;
        }
        else {
            string = "?";
        }

        return string;
    }

    /**************************************
     * public functions
     **************************************/
    public void cleaDataCache()
    {
        lastRefreshTime = 0;
    }

    /**
     * Deletes the app and network usage stores; recent connections and the cached record are left
     * as they are.
     */
    public void clearDb()
    {
        appUsageDb.delete();
        networkUsageDb.delete();
    }

    /**
     * The cached record's details list is cleared too, so getData shows an empty recent-connection
     * list before the next refresh.
     */
    public void clearRecentConnectionRecords() {
        recentConnectionsDb.clear();
        cachedData.details.clear();
    }

    public void consolidate(String date) {
        appUsageDb.consolidate(date);
        networkUsageDb.consolidate(date);
    }

    /**
     * Counts are returned in the order app, network, recent connections.
     */
    public int[] dumpDb()
    {
        int appCount = appUsageDb.dumpDb();
        int networkCount = networkUsageDb.dumpDb();
        int recentConnectionCount = recentConnectionsDb.dumpDb();

        return new int[] {
                appCount, networkCount, recentConnectionCount
        };
    }

    /**
     * Scales each app's bytes so that their sum matches the combined MDS and Wi-Fi total for the
     * same range. For example, apps summing to 800 against networks totalling 1000 give a factor
     * of 1.25, so an app with tx 400 becomes 500. When the apps sum to zero, nothing is scaled.
     */
    public ArrayList<AppUsage2> getAppUsage(String startDateTime, String endDateTime)
    {
        ArrayList<AppUsage2> apps = appUsageDb.getAppUsage(startDateTime, endDateTime);

        ConnectionLocation connLocationMds = getNetworkUsage(startDateTime, endDateTime, "MDS");
        ConnectionLocation connLocationWifi = getNetworkUsage(startDateTime, endDateTime, "WiFi");
        long mdsTotal = 0;
        long wifiTotal = 0;

        // A null network result counts as zero bytes.
        if (connLocationMds != null)
            mdsTotal = connLocationMds.getTotalBytes();

        if (connLocationWifi != null)
            wifiTotal = connLocationWifi.getTotalBytes();

        long totalConnection = mdsTotal + wifiTotal;
        float scaleFactor = 1;
        long sum = 0;

        for (AppUsage2 app : apps) {
            sum += app.getTotalBytes();
        }

        if (sum > 0) {
            scaleFactor = (float) totalConnection / sum;
            OmLogger.info("OM.UsageHelper", String.format("type:app scale %f", scaleFactor));
            for (AppUsage2 app : apps) {
                // The long cast truncates, so the scaled app sum can fall a few bytes short of the
                // network total.
                app.setBytesTx((long) (app.getBytesTx() * scaleFactor));
                app.setBytesRx((long) (app.getBytesRx() * scaleFactor));
            }
        }

        return apps;
    }

    /**
     * Covers the calendar month to date, not the billing period used elsewhere.
     */
    public long getCurrentMonthUsage(String networkType)
    {
        String end = BillingUtils.getCurrentDateString();
        String begin = BillingUtils.getFirstDayOfMonth();
        
        ConnectionLocation record = getNetworkUsage(begin, end, networkType);
        return record.getTotalBytes();
    }

    /**
     * Shares the instance lock with refreshData's cache swap. It returns at once, often with the
     * previous record; new data reaches callers later through the usageRefreshAction broadcast.
     */
    public synchronized ConnectionRecord getData()
    {

        OmLogger.info(TAG, "getData");
        if ((System.currentTimeMillis() - lastRefreshTime > 15000) && (refreshThread == null || !refreshThread.isAlive())) {
            OmLogger.info(TAG, "getData: calling refreshData()");
            refreshThread = new NamedThread(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
            refreshThread.start();
        }
        else {
            OmLogger.info(TAG, "getData: returning cache");
        }
        return cachedData;
    }

    /**
     * Covers the whole previous calendar month, first day to last day.
     */
    public long getLastMonthUsage(String networkType)
    {
        String end = BillingUtils.getPreviousMonthLastDay();
        String begin = BillingUtils.getPreviousMonthFirstDay();
       
        ConnectionLocation record = getNetworkUsage(begin, end, networkType);
        return record.getTotalBytes();
    }

    /**
     * Keeps the first nine entries in the order getAppUsage returned them and folds the rest into
     * one "Other" entry named by other. Any shortfall of the app sum against total is also added
     * to that entry. The list is then sorted largest first. For example, 12 apps whose last three
     * sum to 300, with an app sum of 5000 and a total of 5200, give Other 500 bytes.
     */
    public ArrayList<AppUsage2> getModifiedAppUsage(String startDateTime, String endDateTime, long total, String other)
    {
        ArrayList<AppUsage2> appUsage = getAppUsage(startDateTime, endDateTime);

        long actualTotal = 0;
        long consolidateSum = 0;

        for (int index = 0; index < appUsage.size(); ++index) {
            AppUsage2 record = appUsage.get(index);

            actualTotal += record.getTotalBytes();

        }

        for (int index = 9; index < appUsage.size(); index += 1) {
            AppUsage2 record = appUsage.get(index);
            consolidateSum += record.getTotalBytes();
        }

        while (appUsage.size() > 9) {
            appUsage.remove(9);
        }

        // A negative adjustment, where apps exceed the given total, is ignored rather than
        // subtracted.
        long adjustment = total - actualTotal;
        if (adjustment > 0) {
            consolidateSum += adjustment;
            OmLogger.info(TAG, String.format("added %d bytes to Other", adjustment));
        }
        if (consolidateSum > 0) {
            // The combined bytes go in the tx position, matching the argument order used in
            // getRunningAppUsage, with rx zero.
            appUsage.add(new AppUsage2("", other, "", 0, consolidateSum, 0));
        }
        Collections.sort(appUsage, sizeComparator);
        return appUsage;
    }

    /**
     * Thin delegates to the network store; the three variants differ only in the store query they
     * call.
     */
    public ConnectionLocation getNetworkUsage(String startDateTime, String endDateTime, String networkTypes)
    {
        return networkUsageDb.getNetworkUsage(startDateTime, endDateTime, networkTypes);
    }

    public ConnectionLocation getNetworkUsageIncludeEndOnly(String startDateTime, String endDateTime, String networkTypes) {
        return networkUsageDb.getNetworkUsageIncludeEndOnly(startDateTime, endDateTime, networkTypes);
    }

    public ConnectionLocation getNetworkUsageIncludeStartOnly(String startDateTime, String endDateTime, String networkTypes) {
        return networkUsageDb.getNetworkUsageIncludeStartOnly(startDateTime, endDateTime, networkTypes);
    }

    /**
     * Reads TrafficStats per-UID byte totals for each running process except the remote one, and
     * keeps only processes with some traffic. TrafficStats.UNSUPPORTED (-1) is dropped by the
     * greater-than-zero test, and processes sharing a UID each report that UID's totals.
     */
    private ArrayList<AppUsage2> getRunningAppUsage()
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

        ArrayList<AppUsage2> appUsage = new ArrayList<AppUsage2>();

        // TrafficStats is available only from API level 8, so older systems yield an empty list.
        if (Build.VERSION.SDK_INT >= 8) {
            if (runningAppProcesses != null) {

                for (ActivityManager.RunningAppProcessInfo process : runningAppProcesses) {

                    if (process != null && !StringUtil2.isNullOrEmpty(process.processName)
                            && (!process.processName.equals(remoteProcessName))) {
                        long tx = android.net.TrafficStats.getUidTxBytes(process.uid);
                        long rx = android.net.TrafficStats.getUidRxBytes(process.uid);

                        if (tx > 0 || rx > 0) {

                            appUsage.add(new AppUsage2("now", resolveAppName(process.processName), process.processName, process.pid, tx, rx));
                        }
                    }
                }
            }
        }

        return appUsage;
    }

    /**
     * Orders by total bytes, descending; Collections.sort is stable, so equal totals keep their
     * earlier order.
     */
    private Comparator<AppUsage2> sizeComparator = new Comparator<AppUsage2>() {
        public int compare(AppUsage2 app1, AppUsage2 app2)
        {
            if (app1.getTotalBytes() > app2.getTotalBytes())
                return -1;
            if (app1.getTotalBytes() < app2.getTotalBytes())
                return 1;
            return 0;
        }
    };

    /**
     * Counts are returned in the order app, network.
     */
    public int[] importDb()
    {
        int appCount = appUsageDb.importDb();
        int networkCount = networkUsageDb.importDb();

        return new int[] {
                appCount, networkCount
        };
    }

    public boolean isRecentConnectionsEmpty()
    {
        return recentConnectionsDb.getRecentConnections().size() == 0;
    }

    /**
     * Passes warnReset as false, so warnings already raised stay in place at startup.
     */
    private void loadMdsCapParams(Context context)
    {
        UserPreferences userPrefs = UserPreferences.getInstance(context);
        setMdsCapParams(userPrefs.isMdsUsageWarningEnabled(), userPrefs.getMdsUsageLimitBytes(), userPrefs.getMdsUsageStartDate(), false);
    }
    
    /**
     * Exactly one of the two counter arguments is non-null at each call site here. Mobile counters
     * also go to the cap tracker, and the per-app sample is taken on every call whatever the
     * network.
     */
    public void process(TrafficCounters wifiCounters, TrafficCounters mobileCounters)
    {

        if (mobileCounters != null) {
            capTracker.process(mobileCounters);
        }
        appUsageList = getRunningAppUsage();
        appUsageDb.updateCounters(appUsageList);

        networkUsageDb.updateCounters(wifiCounters, mobileCounters);

        String dateString = BillingUtils.getCurrentDateString();
        String hourString = BillingUtils.getCurrentDateHourString();

        // An hour change flushes the accumulated app and network records for the previous date
        // and moves the date and hour markers forward; the first call after start has no previous
        // date yet and only sets the markers. Counters are updated above first, so the flush
        // includes the latest sample.
        if (!lastHourString.equals(hourString)) {
            OmLogger.info(TAG, "writing usage records to DB");
            if (!lastDateString.equals("undefined")) {
                appUsageDb.handleTimeBoundary(lastDateString, appUsageList);
                networkUsageDb.handleTimeBoundary(lastDateString);
            }
            lastDateString = dateString;
            lastHourString = hourString;
            // The billing start is recomputed once per hour, so a period rollover is noticed
            // within an hour of the next sample.
            String periodStart = BillingUtils.getStartBillingDateString(capTracker.getStartDate());

            if (!lastBillingDateString.equals(periodStart)) {
                // warnReset is true only when an earlier period was recorded, that is, on a real
                // rollover rather than on the first hour after start.
                setMdsCapParams(capTracker.getWarn(), capTracker.getCap(), capTracker.getStartDate(), !lastBillingDateString.equals("undefined"));
                lastBillingDateString = BillingUtils.getStartBillingDateString(capTracker.getStartDate());
            }
            // Checked on every hour change; the preferences decide whether any work is done.
            maintainDb();
        }
    }

    /**
     * Runs on the thread started by getData. Pending records are flushed first, so the queries
     * include the latest sample. It then builds three chart series, each a pair with Wi-Fi first
     * and MDS second. It ends by swapping the cache under the lock and sending the local
     * broadcast.
     */
    public void refreshData()
    {
        writeCounters();
        
        reloadByteUnitStrings();

        long wifiLastMonthUsageBytes = getLastMonthUsage("WiFi");

        long wifiCurrentMonthUsageBytes = getCurrentMonthUsage("WiFi");

        double[] wifiBillingData = getLast6BillingPeriodsUsage("WiFi");
        double[] mdsBillingData = getLast6BillingPeriodsUsage("MDS");

        double[] wifiLastSevenData = getLast7DaysUsage("WiFi");
        double[] mdsLastSevenData = getLast7DaysUsage("MDS");

        double[] wifiLastFourWeeksData = getLast4WeeksUsage("WiFi");
        double[] mdsLastFourWeeksData = getLast4WeeksUsage("MDS");

        double[][] rawLast7SeriesData = {
                wifiLastSevenData, mdsLastSevenData
        };
        double[][] rawLast4WeeksSeriesData = {
                wifiLastFourWeeksData, mdsLastFourWeeksData
        };
        double[][] rawBillingSeriesData = {
                wifiBillingData, mdsBillingData
        };
        // One unit is chosen per chart across both series, so the Wi-Fi and MDS bars share a
        // scale.
        String unitForMonthBarChart = scaleHelper.getScaleForData(rawLast7SeriesData);
        String unitForFourWeeksBarChart = scaleHelper.getScaleForData(rawLast4WeeksSeriesData);
        String unitForBillingBarChart = scaleHelper.getScaleForData(rawBillingSeriesData);

        double[][] last7SeriesData = scaleHelper.doConversion(rawLast7SeriesData, unitForMonthBarChart);
        double[][] last4WeeksSeriesData = scaleHelper.doConversion(rawLast4WeeksSeriesData, unitForFourWeeksBarChart);
        double[][] billingSeriesData = scaleHelper.doConversion(rawBillingSeriesData, unitForBillingBarChart);

        // Copied element by element into a new list that the cached record holds.
        ArrayList recentConnectionInfoList = new ArrayList();
        List tempRecentConnectionList = recentConnectionsDb.getRecentConnections();

        for (Object recentConnection : tempRecentConnectionList) {
            recentConnectionInfoList.add(recentConnection);
        }
        long mdsCurrentTotal = 0;
        long wifiCurrentTotal = 0;

        String startBillingPeriodDate = BillingUtils.getStartBillingDateString(UserPreferences.getInstance(context)
                .getMdsUsageStartDate());
        String now = BillingUtils.getCurrentDateString();
        ConnectionLocation mdsConnLocation = getNetworkUsage(startBillingPeriodDate, now, "MDS");
        mdsCurrentTotal = mdsConnLocation.getTotalBytes();
        ConnectionLocation wifiConnLocation = getNetworkUsage(startBillingPeriodDate, now, "WiFi");
        wifiCurrentTotal = wifiConnLocation.getTotalBytes();

        String otherString = context.getString(AppResources.StringRes.app_usage_other);
        // The total passed in is both networks' billing-period usage, so any bytes not covered by
        // the apps show up in Other.
        ArrayList<AppUsage2> modifiedApps = getModifiedAppUsage(startBillingPeriodDate, now, mdsCurrentTotal + wifiCurrentTotal, otherString);
        ArrayList<AppUsage> applist = new ArrayList();
        try {
            for (AppUsage2 record : modifiedApps) {
                applist.add(new AppUsage(record.getAppName(), record.getTotalBytes()));
            }
        }
        catch (Exception ex) {
            OmLogger.error(TAG, "Exception" + ex.getMessage());
        }
        // Same lock as getData, so readers never see the new record without its refresh time.
        synchronized (this) {
            // wifiBillingData[5] is the unscaled Wi-Fi byte total of the current billing period.
            cachedData = new ConnectionRecord(wifiLastMonthUsageBytes, wifiCurrentMonthUsageBytes, last7SeriesData, last4WeeksSeriesData,
                    billingSeriesData, unitForMonthBarChart, unitForFourWeeksBarChart, unitForBillingBarChart, wifiBillingData[5], mdsConnLocation,
                    wifiConnLocation, applist, recentConnectionInfoList);

            lastRefreshTime = System.currentTimeMillis();
        }

        Intent usageIntent = new Intent(UsageHelper.usageRefreshAction);
        LocalBroadcastManager.getInstance(context).sendBroadcast(usageIntent);
        
    }

    /**
     * Uses the package label when processName resolves to a package with a label resource.
     * Otherwise it takes the text after the last '.' up to the last ':', so "a.b.mail:sync" gives
     * "mail". If that range is empty or reversed, as in "a:b.c", the whole process name is used.
     */
    private String resolveAppName(String processName)
    {
        String appName = "";
        int start, end;
        ApplicationInfo appInfo = null;

        try {
            appInfo = context.getPackageManager().getApplicationInfo(processName, PackageManager.GET_META_DATA);
            // A labelRes of zero counts as having no label, and the name is then derived from the
            // process name.
            if (appInfo.labelRes == 0)
                appInfo = null;
        }
        catch (PackageManager.NameNotFoundException ex) {
            OmLogger.verbose(TAG, "Exception: " + ex.getMessage());
        }

        if (appInfo != null) {
            appName = appInfo.loadLabel(context.getPackageManager()).toString();
        }
        else {
            start = processName.lastIndexOf('.');
            if (start == -1)
                start = 0;
            else
                start++;
            end = processName.lastIndexOf(':');
            if (end == -1)
                end = processName.length();
            if (end > start) {
                appName = processName.substring(start, end);
            }
            else {
                appName = processName;
            }
        }
        return appName;
    }

    /**
     * Mobile last counters are stored in both the network store and the cap tracker, which tracks
     * the cap from its own copy.
     */
    public void setLastMdsCounters(TrafficCounters trafficCounters)
    {
        networkUsageDb.setLastMdsCounters(trafficCounters);
        capTracker.setLastCounters(trafficCounters);
    }

    public void setLastWifiCounters(TrafficCounters trafficCounters)
    {
        networkUsageDb.setLastWifiCounters(trafficCounters);
    }

    /**
     * The tracker's accumulated value is the MDS usage from the billing start through today; if
     * the query returns null, the tracker is left unchanged.
     */
    public void setMdsCapParams(boolean warningEnabled, long capMax, int startDate, boolean warnReset) {
        //
        // called every time billing date changes and on application start
        //
        OmLogger.info(TAG, "setMdsCapParams");
        String startBillingPeriodDate = BillingUtils.getStartBillingDateString(startDate);
        String now = BillingUtils.getCurrentDateString();
        ConnectionLocation mdsConnLocation = getNetworkUsage(startBillingPeriodDate, now, "MDS");
        if (mdsConnLocation != null) {
            long accumulated = mdsConnLocation.getTotalBytes();
            capTracker.setParameters(warningEnabled, capMax, accumulated, startDate);
            if (warnReset) {
                capTracker.resetWarnings();
            }
        }
    }
    
    /**
     * Called by the poll and on screen-on; it picks the slot from the connection flags rather than
     * from currentNetworkType.
     */
    public void updateTrafficStats()
    {
        osCounters.updateFromOs();
        
        if (wifiConnected) {
            process(osCounters, null);
        } else if (mobileConnected) {
            process(null, osCounters);
        }
    }

    /**
     * Writes the same boundary records as an hour change in process but leaves lastDateString and
     * lastHourString unchanged.
     */
    public void writeCounters()
    {
        if (!lastDateString.equals("undefined")) {
            appUsageDb.handleTimeBoundary(lastDateString, appUsageList);
            networkUsageDb.handleTimeBoundary(lastDateString);
        }
    }
    
    
    /**
     * Message code for the poll handler.
     */
    private static final int POLLING_TRAFFIC_STATS = 1;
    /**
     * Poll delay of 60 000 ms, one minute.
     */
    private static final long LONG_POLLING = 60 * 1000;
}
