/*
 * Keeps running mobile and wifi byte totals in a private SharedPreferences file and derives
 * session, report and usage-period figures from them. getUpdatedCounterValues does the counting:
 * it reads the current counters from TrafficStats and adds their growth past the stored tracker
 * readings to the stored totals and to the daily, weekly and monthly sums. The session and report
 * methods call it first, so they work on fresh totals. Session start values, last-report marks and
 * per-type buckets are stored baselines that those methods subtract from or add to. Counter writes
 * take one static reentrant lock, which the public read-modify-write methods also hold and
 * re-enter.
 */
package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every instance opens the preferences file under the same name, so totals outlive the object and
 * are shared by instances built on the same Context. Only the flags mRegistered, mWifiDataIsSecure
 * and mMobileDataIs4g live in memory, and they reset with each new instance.
 */
public class HotspotSessionReporter {
    private static final String TAG = "HotspotSessionReporter";
    /**
     * Chooses whether sessionEnded and updateAggregateTrafficStats add the wifi session delta to
     * the secure totals or the open totals. It is false after construction and is set by
     * setSecurityType and updateSessionStartValues.
     */
    private boolean mWifiDataIsSecure = false;
    /**
     * Name of the one preferences file that holds every key below; each getter and setter opens it
     * again with MODE_PRIVATE instead of caching the object.
     */
    private static final String OFFLOAD_BUNDLE = "offload-bundle";
    private static final String OFFLOAD_OPEN_WIFI_DATA_RX = "wifi-open-data-rx";
    private static final String OFFLOAD_OPEN_WIFI_DATA_TX = "wifi-open-data-tx";
    /**
     * Running wifi totals, which grow only while getUpdatedCounterValues sees wifi as connected or
     * is told to force it; session deltas are these minus the session start values.
     */
    private static final String OFFLOAD_WIFI_DATA_RX = "wifi-data-rx";
    private static final String OFFLOAD_WIFI_DATA_TX = "wifi-data-tx";
    /**
     * Raw counter readings saved by the last refresh; the next refresh adds only the growth past
     * these, so a reading is never counted twice.
     */
    private static final String OFFLOAD_WIFI_DATA_RX_TRACKER = "wifi-data-rx-tracker";
    private static final String OFFLOAD_WIFI_DATA_TX_TRACKER = "wifi-data-tx-tracker";
    private static final String OFFLOAD_MOBILE_DATA_RX = "mobile-data-rx";
    private static final String OFFLOAD_MOBILE_DATA_TX = "mobile-data-tx";

    /**
     * Mobile bytes summed per connection type by getSessionUpdateMobileRx/Tx: the unknown bucket
     * when mMobileDataIs4g is null, the 4G bucket when it is true and the 3G bucket when it is
     * false. clearAggregateSessionStats zeroes them.
     */
    private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK = "mobile-data-rx-aggregate-unk";
    private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK = "mobile-data-tx-aggregate-unk";
    private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G = "mobile-data-rx-aggregate-3g";
    private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G = "mobile-data-tx-aggregate-3g";
    private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G = "mobile-data-rx-aggregate-4g";
    private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G = "mobile-data-tx-aggregate-4g";

    private static final String OFFLOAD_MOBILE_DATA_RX_TRACKER = "mobile-data-rx-tracker";
    private static final String OFFLOAD_MOBILE_DATA_TX_TRACKER = "mobile-data-tx-tracker";
    private static final String OFFLOAD_MOBILE_SESSION_START_DATA_RX = "mobile-session-start-data-rx";
    private static final String OFFLOAD_MOBILE_SESSION_START_DATA_TX = "mobile-session-start-data-tx";
    /**
     * Snapshot written when a wifi session starts: the encoded SSID string, the start time and the
     * wifi totals at that moment; every wifi session figure is measured from these.
     */
    private static final String OFFLOAD_WIFI_SESSION_START_SSID = "wifi-session-start-ssid";
    private static final String OFFLOAD_WIFI_SESSION_START_BSSID = "wifi-session-start-bssid";
    private static final String OFFLOAD_WIFI_SESSION_START_DATA_RX = "wifi-session-start-data-rx";
    private static final String OFFLOAD_WIFI_SESSION_START_DATA_TX = "wifi-session-start-data-tx";
    private static final String OFFLOAD_WIFI_SESSION_START_SEQUENCE = "wifi-session-start-sequence";
    private static final String OFFLOAD_WIFI_SESSION_START_TIME = "wifi-session-start-time";

    /**
     * Period sums grown by updateUsageSummaryStats on every refresh. The class keeps no clock for
     * them; they grow until a resetUsageSummary method is called.
     */
    private static final String USAGE_SUMMARY_DAILY_MOBILE_RX = "usage-summary-daily-mobile-rx";
    private static final String USAGE_SUMMARY_DAILY_MOBILE_TX = "usage-summary-daily-mobile-tx";
    private static final String USAGE_SUMMARY_DAILY_WIFI_RX   = "usage-summary-daily-wifi-rx";
    private static final String USAGE_SUMMARY_DAILY_WIFI_TX   = "usage-summary-daily-wifi-tx";
    private static final String USAGE_SUMMARY_WEEKLY_MOBILE_RX = "usage-summary-weekly-mobile-rx";
    private static final String USAGE_SUMMARY_WEEKLY_MOBILE_TX = "usage-summary-weekly-mobile-tx";
    private static final String USAGE_SUMMARY_WEEKLY_WIFI_RX   = "usage-summary-weekly-wifi-rx";
    private static final String USAGE_SUMMARY_WEEKLY_WIFI_TX   = "usage-summary-weekly-wifi-tx";
    private static final String USAGE_SUMMARY_MONTHLY_MOBILE_RX = "usage-summary-monthly-mobile-rx";
    private static final String USAGE_SUMMARY_MONTHLY_MOBILE_TX = "usage-summary-monthly-mobile-tx";
    private static final String USAGE_SUMMARY_MONTHLY_WIFI_RX   = "usage-summary-monthly-wifi-rx";
    private static final String USAGE_SUMMARY_MONTHLY_WIFI_TX   = "usage-summary-monthly-wifi-tx";

    /**
     * Connection counts, raised by one in updateSessionStartValues according to dataIsSecure and
     * zeroed by clearAggregateSessionStats.
     */
    private static final String OFFLOAD_WIFI_CONNECTIONS = "wifi-connections";
    private static final String OFFLOAD_SECURE_WIFI_CONNECTIONS = "secure-wifi-connections";
    private static final String OFFLOAD_SECURE_WIFI_DATA_RX = "wifi-secure-data-rx";
    private static final String OFFLOAD_SECURE_WIFI_DATA_TX = "wifi-secure-data-tx";

    /**
     * Mobile totals already returned by getSessionUpdateMobileRx/Tx. The separate aggregate-report
     * marks below let that path and the aggregate-report path each see every byte once,
     * independently of one another.
     */
    private static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT = "mobile-data-rx-last-report";
    private static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT = "mobile-data-tx-last-report";

    private static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT = "mobile-data-rx-last-agg-report";
    private static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT = "mobile-data-tx-last-agg-report";

    /**
     * Static, so one lock serves every instance in the process. It is reentrant because methods
     * that hold it call getUpdatedCounterValues and setSharedPrefLongValue, which lock it again on
     * the same thread; a non-reentrant lock would deadlock there.
     */
    private static final Lock updateCountersLock = new ReentrantLock();
    private boolean mRegistered = false;
    private Context mContext;

    /**
     * Null until setMobile4G or updateSessionStartValues sets it; while null, new mobile bytes go
     * to the unknown bucket.
     */
    private Boolean mMobileDataIs4g = null;

    /**
     * Snapshot of the four adjusted totals that getUpdatedCounterValues returns. It is an inner
     * non-static class, so it is created through a HotspotSessionReporter instance.
     */
    public class UpdatedCounters {
        public UpdatedCounters(long mobileRx, long mobileTx, long wifiRx, long wifiTx) {
            this.mMobileRx = mobileRx;
            this.mMobileTx = mobileTx;
            this.mWifiRx = wifiRx;
            this.mWifiTx = wifiTx;
        }
        long mMobileRx;
        long mMobileTx;
        long mWifiRx;
        long mWifiTx;
        public long getMobileRx() {return mMobileRx;}
        public long getMobileTx() {return mMobileTx;}
        public long getWifiRx() {return mWifiRx;}
        public long getWifiTx() {return mWifiTx;}

        /**
         * Wifi first and then mobile, each as (rx, tx), e.g. WIFI:(100, 50); MOBILE:(300, 20).
         */
        public String toString() {
            return "WIFI:(" + mWifiRx + ", " + mWifiTx +
                    "); MOBILE:(" + mMobileRx + ", " + mMobileTx +")"
                    ;
        }
    };

    /**
     * Receives the values that updateAggregateTrafficStats pushes; no other method uses it.
     */
    private AnalyticsReporter mAnalyticsReporter = null;

    /**
     * Nothing is read or reset here; the counters keep whatever the preferences file already
     * holds, and registered decides whether the per-session mobile and wifi queries return
     * anything other than 0.
     */
    public HotspotSessionReporter(Context context, boolean registered) {
        mContext = context;
        mRegistered = registered;
        mAnalyticsReporter = null;
    }

    public HotspotSessionReporter(Context context, boolean registered, AnalyticsReporter analyticsReporter) {
        mContext = context;
        mRegistered = registered;
        mAnalyticsReporter = analyticsReporter;
    }

    /**
     * Like every getter here, this returns 0 for a key that was never written, so on first use all
     * totals, trackers and marks read as zero.
     */
    private long getMobileRxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_RX, 0);
    }

    private long getMobileRxValueLastReport() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, 0);
    }

    private long getMobileRxValueLastReportedByAggregateReport() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, 0);
    }


    private long getMobileRxValueTracker() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, 0);
    }

    private long getMobileSessionStartRxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_SESSION_START_DATA_RX, 0);
    }

    private long getMobileSessionStartTxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_SESSION_START_DATA_TX, 0);
    }

    private long getMobileTxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_TX, 0);
    }

    private long getMobileTxValueLastReport() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, 0);
    }
    private long getMobileTxValueLastReportedByAggregateReport() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, 0);
    }

    private long getMobileTxValueTracker() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, 0);
    }

    private long getOpenWifiRxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_OPEN_WIFI_DATA_RX, 0);
    }

    private long getOpenWifiTxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_OPEN_WIFI_DATA_TX, 0);
    }

    private long getSecureWifiConnections() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_SECURE_WIFI_CONNECTIONS,  0);
    }

    private long getSecureWifiRxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_SECURE_WIFI_DATA_RX,  0);
    }

    private long getSecureWifiTxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_SECURE_WIFI_DATA_TX,  0);
    }

    private long getWifiConnections() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_WIFI_CONNECTIONS, 0);
    }

    private long getWifiRxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_WIFI_DATA_RX, 0);
    }

    private long getWifiRxValueTracker() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_WIFI_DATA_RX_TRACKER, 0);
    }

    private long getWifiSessionStartRxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_WIFI_SESSION_START_DATA_RX, 0);
    }

    /**
     * Parses the name,bssid,security string that setWifiSessionStartSsid writes. It returns null
     * when nothing is stored or when the split does not give exactly three parts, e.g. a name
     * containing a comma. A stored security of null matches neither branch, so setSecurity is not
     * called for it.
     */
    private SSID getWifiSessionStartSsid() {
        SSID startSsid = null;
        String ssidStr = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getString(OFFLOAD_WIFI_SESSION_START_SSID, null);
        if (ssidStr != null) {
            String ssidParams[] = ssidStr.split(",");
            if (ssidParams.length == 3) {
                startSsid = new SSID(ssidParams[0], ssidParams[1]);
                if (ssidParams[2].equals("true")) {
                    startSsid.setSecurity(true);
                }
                else if (ssidParams[2].equals("false")) {
                    startSsid.setSecurity(false);
                }
            }
        }
        return startSsid;
    }

    private long getWifiSessionStartTime() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_WIFI_SESSION_START_TIME, 0);
    }

    private long getWifiSessionStartTxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_WIFI_SESSION_START_DATA_TX, 0);
    }

    private long getWifiTxValue() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_WIFI_DATA_TX, 0);
    }

    private long getWifiTxValueTracker() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_WIFI_DATA_TX_TRACKER, 0);
    }

    /**
     * Each caller pairs this with unLockUpdateCounter in a finally block, so an exception thrown
     * while the lock is held still releases it.
     */
    private void lockUpdateCounter() {
        updateCountersLock.lock();
    }

    /**
     * The deprecated one-argument setters always write synchronously. The two-argument forms let a
     * caller pass false for all but the last write of a batch and true for the last, so the batch
     * ends with one blocking commit.
     */
    @Deprecated
    private void setMobileRxValue(long count) {
        setMobileRxValue(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValue(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX, count, sync);
    }

    @Deprecated
    private void setMobileRxValueAggregate3G(long count) {
        setMobileRxValueAggregate3G(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregate3G(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, count, sync);
    }

    @Deprecated
    private void setMobileRxValueAggregate4G(long count) {
        setMobileRxValueAggregate4G(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregate4G(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, count, sync);
    }

    @Deprecated
    private void setMobileRxValueAggregateUnknown(long count) {
        setMobileRxValueAggregateUnknown(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregateUnknown(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, count, sync);
    }

    @Deprecated
    private void setMobileRxValueLastReport(long count) {
        setMobileRxValueLastReport(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueLastReport(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, count, sync);
    }

    @Deprecated
    private void setMobileRxValueLastReportedByAggregateReport(long count) {
        setMobileRxValueLastReportedByAggregateReport(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueLastReportedByAggregateReport(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, count, sync);
    }

    @Deprecated
    private void setMobileRxValueTracker(long count) {
        setMobileRxValueTracker(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueTracker(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_TRACKER, count, sync);
    }

    @Deprecated
    private void setMobileSessionStartRxValue(long count) {
        setMobileSessionStartRxValue(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileSessionStartRxValue(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_RX, count, sync);
    }

    @Deprecated
    private void setMobileSessionStartTxValue(long count) {
        setMobileSessionStartTxValue(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileSessionStartTxValue(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_TX, count, sync);
    }

    @Deprecated
    private void setMobileTxValue(long count) {
        setMobileTxValue(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValue(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX, count, sync);
    }

    @Deprecated
    private void setMobileTxValueAggregate3G(long count) {
        setMobileTxValueAggregate3G(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregate3G(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, count, sync);
    }

    @Deprecated
    private void setMobileTxValueAggregate4G(long count) {
        setMobileTxValueAggregate4G(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregate4G(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, count, sync);
    }

    @Deprecated
    private void setMobileTxValueAggregateUnknown(long count) {
        setMobileTxValueAggregateUnknown(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregateUnknown(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, count, sync);
    }

    @Deprecated
    private void setMobileTxValueLastReport(long count) {
        setMobileTxValueLastReport(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueLastReport(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, count, sync);
    }

    @Deprecated
    private void setMobileTxValueLastReportedByAggregateReport(long count) {
        setMobileTxValueLastReportedByAggregateReport(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueLastReportedByAggregateReport(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, count, sync);
    }

    @Deprecated
    private void setMobileTxValueTracker(long count) {
        setMobileTxValueTracker(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueTracker(long count, boolean sync) {
          setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_TRACKER, count, sync);
    }

    @Deprecated
    private void setOpenWifiRxValue(long count) {
        setOpenWifiRxValue(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setOpenWifiRxValue(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_RX, count, sync);
    }

    @Deprecated
    private void setOpenWifiTxValue(long count) {
        setOpenWifiTxValue(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setOpenWifiTxValue(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_TX, count, sync);
    }

    @Deprecated
    private void setSecureWifiConnections(long count) {
        setSecureWifiConnections(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiConnections(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_CONNECTIONS, count, sync);
    }

    @Deprecated
    private void setSecureWifiRxValue(long count) {
        setSecureWifiRxValue(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiRxValue(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_RX, count, sync);
    }

    @Deprecated
    private void setSecureWifiTxValue(long count) {
        setSecureWifiTxValue(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiTxValue(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_TX, count, sync);
    }

    /**
     * Clamps a negative count to 0 before storing it, e.g. -512 is stored as 0. The usage summary
     * sums and the session start time call setSharedPrefLongValue directly, so they are not
     * clamped.
     */
    private void setSharedPrefCountValue(String key, long count, boolean sync) {
        if (count < 0) {
            count = 0;
        }

        setSharedPrefLongValue( key, count, sync);
     }

    /**
     * Holds the update lock around each single write. When sync is true, commit writes to disk
     * before it returns; otherwise apply returns at once and writes in the background. Either way
     * the in-memory preferences already hold the new value for the next getter.
     */
    @SuppressLint("CommitPrefEdits")
    private void setSharedPrefLongValue(String key, long value, boolean sync) {
    	lockUpdateCounter();
    	try {
	        SharedPreferences sharedPref = mContext.getSharedPreferences(
	                OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
	        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
	        sharedPrefEditor.putLong(key, value);
	        if (sync) {
	            sharedPrefEditor.commit();
	        }
	        else {
	            sharedPrefEditor.apply();
	        }
    	}
    	finally {
    		unLockUpdateCounter();
    	}
    }
    @Deprecated
    private void setWifiConnections(long count) {
        setWifiConnections(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setWifiConnections(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_WIFI_CONNECTIONS, count, sync);
    }

    @Deprecated
    private void setWifiRxValue(long count) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX, count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setWifiRxValue(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX, count, sync);
    }

    @Deprecated
    private void setWifiRxValueTracker(long count) {
        setWifiRxValueTracker(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setWifiRxValueTracker(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX_TRACKER, count, sync);
    }

    @Deprecated
    private void setWifiSessionStartRxValue(long count) {
        setWifiSessionStartRxValue(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartRxValue(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_RX, count, sync);
    }

    @Deprecated
    private void setWifiSessionStartSsid(SSID startSsid) {
        setWifiSessionStartSsid(startSsid, true);
    }
    /**
     * This method does not lock by itself; its callers sessionEnded and updateSessionStartValues
     * already hold the update lock. The Boolean security setting is turned into true, false or
     * null text so that getWifiSessionStartSsid can read it back.
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartSsid(SSID startSsid, boolean sync) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        if (startSsid != null) {
            // get ssid security setting as String for storage in shared prefs
            Boolean secureSetting = startSsid.secure();
            String secureSettingStr = null;
            if (secureSetting == null) secureSettingStr = "null";
            else if (secureSetting.booleanValue() == true) secureSettingStr = "true";
            else if (secureSetting.booleanValue() == false) secureSettingStr = "false";

            // Stored as name,bssid,security, e.g. net,bss,true; getWifiSessionStartSsid expects
            // exactly this order and three fields.
            String ssidStr =  String.format("%s,%s,%s",
                    startSsid.getString(),
                    startSsid.getBssid(),
                    secureSettingStr);

            sharedPrefEditor.putString( OFFLOAD_WIFI_SESSION_START_SSID,  ssidStr);
        }
        else {
            // Putting a null string removes the key, so getWifiSessionStartSsid returns null until
            // a new session start is written.
            sharedPrefEditor.putString( OFFLOAD_WIFI_SESSION_START_SSID, null);
        }

        if (sync) {
            sharedPrefEditor.commit();
        }
        else {
            sharedPrefEditor.apply();
        }
    }

    @Deprecated
    private void setWifiSessionStartTime(long count) {
        setWifiSessionStartTime(count, true);
    }
    /**
     * The start time goes through setSharedPrefLongValue rather than the count setter, so any long
     * value, including a negative one, is stored as given.
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartTime(long count, boolean sync) {
        setSharedPrefLongValue(OFFLOAD_WIFI_SESSION_START_TIME, count, sync);
    }

    @Deprecated
    private void setWifiSessionStartTxValue(long count) {
        setWifiSessionStartTxValue(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartTxValue(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_TX, count, sync);
    }

    @Deprecated
    private void setWifiTxValue(long count) {
        setWifiTxValue(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setWifiTxValue(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX, count, sync);
    }

    @Deprecated
    private void setWifiTxValueTracker(long count) {
        setWifiTxValueTracker(count, true);
    }
    @SuppressLint("CommitPrefEdits")
    private void setWifiTxValueTracker(long count, boolean sync) {
        setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX_TRACKER, count, sync);
    }

    private void unLockUpdateCounter() {
        updateCountersLock.unlock();
    }

    /**
     * Adds the growth from one refresh to the daily, weekly and monthly sums and writes all twelve
     * values. The first eleven are applied and the last is committed. Its only caller is
     * getUpdatedCounterValues, so it runs with the update lock held. Wifi growth is added even
     * when that refresh leaves the wifi totals unchanged. Example: a daily wifi rx of 10000 plus a
     * delta of 250 becomes 10250.
     */
    private void updateUsageSummaryStats(long mobileRXDelta, long mobileTXDelta,
                                         long wifiRXDelta, long wifiTXDelta) {
        // Daily Updates
        long savedDailyMobileRX = getUsageSummaryDailyMobileRX();
        long savedDailyMobileTX = getUsageSummaryDailyMobileTX();
        long savedDailyWifiRX = getUsageSummaryDailyWifiRX();
        long savedDailyWifiTX = getUsageSummaryDailyWifiTX();

        long dailyMobileRXNew = savedDailyMobileRX + mobileRXDelta;
        long dailyMobileTXNew = savedDailyMobileTX + mobileTXDelta;
        long dailyWifiRXNew = savedDailyWifiRX + wifiRXDelta;
        long dailyWifiTXNew = savedDailyWifiTX + wifiTXDelta;

        // Weekly Updates
        long savedWeeklyMobileRX = getUsageSummaryWeeklyMobileRX();
        long savedWeeklyMobileTX = getUsageSummaryWeeklyMobileTX();
        long savedWeeklyWifiRX = getUsageSummaryWeeklyWifiRX();
        long savedWeeklyWifiTX = getUsageSummaryWeeklyWifiTX();

        long weeklyMobileRXNew = getUsageSummaryWeeklyMobileRX() + mobileRXDelta;
        long weeklyMobileTXNew = getUsageSummaryWeeklyMobileTX() + mobileTXDelta;
        long weeklyWifiRXNew = getUsageSummaryWeeklyWifiRX() + wifiRXDelta;
        long weeklyWifiTXNew = getUsageSummaryWeeklyWifiTX() + wifiTXDelta;

        // Monthly Updates
        long savedMonthlyMobileRX = getUsageSummaryMonthlyMobileRX();
        long savedMonthlyMobileTX = getUsageSummaryMonthlyMobileTX();
        long savedMonthlyWifiRX = getUsageSummaryMonthlyWifiRX();
        long savedMonthlyWifiTX = getUsageSummaryMonthlyWifiTX();

        long monthlyMobileRXNew = getUsageSummaryMonthlyMobileRX() + mobileRXDelta;
        long monthlyMobileTXNew = getUsageSummaryMonthlyMobileTX() + mobileTXDelta;
        long monthlyWifiRXNew = getUsageSummaryMonthlyWifiRX() + wifiRXDelta;
        long monthlyWifiTXNew = getUsageSummaryMonthlyWifiTX() + wifiTXDelta;

        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_RX, dailyMobileRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_TX, dailyMobileTXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_RX, dailyWifiRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_TX, dailyWifiTXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_RX, weeklyMobileRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_TX, weeklyMobileTXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_RX, weeklyWifiRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_TX, weeklyWifiTXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_RX, monthlyMobileRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_TX, monthlyMobileTXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_RX, monthlyWifiRXNew, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_TX, monthlyWifiTXNew, true);

        Hotspot.hotspotLog(TAG, "updateUsageSummaryStats dailyWifiTXNew: " + dailyWifiTXNew + ", dailyWifiRXNew: " + dailyWifiRXNew +
             ", wifiTxDelta: " + wifiTXDelta + ", wifiRxDelta: " + wifiRXDelta);

    }

    /**
     * Zeroes the open and secure wifi totals, both connection counts and the six mobile buckets
     * under one hold of the lock, committing only on the last write. Running totals, trackers,
     * session starts and report marks stay as they are, so later session deltas are still measured
     * from the current start.
     */
    public void clearAggregateSessionStats() {
        lockUpdateCounter();
    	try {
    		setOpenWifiRxValue(0, false);
        	setOpenWifiTxValue(0, false);
        	setSecureWifiRxValue(0, false);
        	setSecureWifiTxValue(0, false);
            setSecureWifiConnections(0, false);
            setWifiConnections(0, false);

            setMobileRxValueAggregateUnknown(0, false);
            setMobileTxValueAggregateUnknown(0, false);
            setMobileRxValueAggregate3G(0, false);
            setMobileTxValueAggregate3G(0, false);
            setMobileRxValueAggregate4G(0, false);
            setMobileTxValueAggregate4G(0, true);
    	}
    	finally {
    		unLockUpdateCounter();
    	}
    }

    /**
     * Returns the mobile rx bytes since the last call on this path and moves the aggregate-report
     * mark forward by the same amount. Example: a total of 5300 and a mark of 5000 return 300, and
     * the mark becomes 5300. When not registered it returns 0 and changes nothing, not even the
     * counters.
     */
    public long getAndUpdateMobileRxSessionDataByAggregateReport() {
        long sessionData;

        if ( ! mRegistered) {
            sessionData = 0;
        }
        else {
            lockUpdateCounter();
            try {
                // Refreshes first, so the difference includes growth up to this moment.
                getUpdatedCounterValues(false);
                sessionData = getMobileRxValue() - getMobileRxValueLastReportedByAggregateReport();
                // The total falls below the mark, e.g. after resetStats zeroes the totals. The
                // whole total is then taken as new and becomes the mark: a total of 200 against a
                // mark of 5000 returns 200.
                if (sessionData < 0) {
                    sessionData = getMobileRxValue();
                    setMobileRxValueLastReportedByAggregateReport(sessionData, true);
                }
                else if (sessionData > 0){
                    // The old mark plus the difference equals the current total, so after this the
                    // mark matches the total that was just read.
                    setMobileRxValueLastReportedByAggregateReport(getMobileRxValueLastReportedByAggregateReport() + sessionData, true);
                }
            }
            finally {
                unLockUpdateCounter();
            }
        }
        return sessionData;
    }

    /**
     * Same steps as the rx form, using the tx total and tx mark, but any exception raised inside
     * is logged and turns the result into 0.
     */
    public long getAndUpdateMobileTxSessionDataByAggregateReport() {
        long sessionData;
        if ( ! mRegistered) {
            sessionData = 0;
        }
        else {
            lockUpdateCounter();
            try {
                getUpdatedCounterValues(false);
                sessionData = getMobileTxValue() - getMobileTxValueLastReportedByAggregateReport();
                if (sessionData < 0) {
                    sessionData = getMobileTxValue();
                    setMobileTxValueLastReportedByAggregateReport(sessionData, true);
                }
                else if (sessionData > 0) {
                    setMobileTxValueLastReportedByAggregateReport(getMobileTxValueLastReportedByAggregateReport() + sessionData, true);
                }
            }
            catch (Exception ex) {
                sessionData = 0;
                Hotspot.hotspotLog(TAG, "Exception in getAndUpdateMobileTxSessionDataByAggregateReport: " + ex.toString());
            }
            finally {
                unLockUpdateCounter();
            }
        }
        return sessionData;
    }

    /**
     * Public readers for the per-type buckets. They do not refresh the counters, so they show what
     * the last getSessionUpdateMobileRx/Tx call stored.
     */
    public long getMobileRxValueAggregate3G() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, 0);
    }

    public long getMobileRxValueAggregate4G() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, 0);
    }

    public long getMobileRxValueAggregateUnknown() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, 0);
    }

    public long getMobileTxValueAggregate3G() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, 0);
    }

    public long getMobileTxValueAggregate4G() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, 0);
    }

    public long getMobileTxValueAggregateUnknown() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, 0);
    }

    /**
     * Builds start time, SSID text, BSSID, rx delta and tx delta, separated by spaces, from
     * refreshed totals without ending the session. Example: no stored session gives a start time
     * of 0 and (null) twice, as in 0 (null) (null) 120 80. It does not check mRegistered, and any
     * exception returns an empty string.
     */
    public String getSessionEndHeader() {
    	lockUpdateCounter();
    	try {
    		getUpdatedCounterValues(false);
            long wifiRxDelta = getWifiRxValue() - getWifiSessionStartRxValue();
            long wifiTxDelta = getWifiTxValue() - getWifiSessionStartTxValue();
            SSID sessionSsid = getWifiSessionStartSsid();

            return ("" + getWifiSessionStartTime() + " " +
    		    (sessionSsid != null ? sessionSsid.toString() : "(null)") + " " +
    		    ((sessionSsid != null) ? sessionSsid.getBssid() : "(null)") + " " +
    		    wifiRxDelta + " " +
    		    wifiTxDelta);
    	}
    	catch (Exception ex) {
    		Hotspot.hotspotLog(TAG, "Exception in getSessionEndHeader: " + ex.toString());
    		return "";
    	}
    	finally {
    		unLockUpdateCounter();
    	}

    }

    /**
     * Returns the wifi rx and tx deltas since session start, separated by a space; totals of
     * 9000/4000 over starts of 8000/3500 give 1000 500. Unlike getSessionUpdateRx/Tx, it neither
     * checks mRegistered nor clamps negative values.
     */
    public String getSessionUpdateHeader() {
    	lockUpdateCounter();
    	try {
            getUpdatedCounterValues(false);

            return "" +
                    (getWifiRxValue() - getWifiSessionStartRxValue()) + " " +
                    (getWifiTxValue() - getWifiSessionStartTxValue());
    	}
    	catch (Exception ex) {
    		Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateHeader: " + ex.toString());
    		return "";
    	}
    	finally {
    		unLockUpdateCounter();
    	}
    }

    /**
     * Returns the mobile rx bytes since the last call on this path and moves the last-report mark
     * the same way the aggregate-report path moves its own. The same amount is added to the bucket
     * that matches the current connection type. When not registered it returns 0, and an exception
     * is logged and also gives 0.
     */
    public long getSessionUpdateMobileRx() {
        long sessionData = 0;
        if (mRegistered) {
            lockUpdateCounter();
            try {
                getUpdatedCounterValues(false);
                sessionData = getMobileRxValue() - getMobileRxValueLastReport();
                if (sessionData < 0) {
                    sessionData = getMobileRxValue();
                    setMobileRxValueLastReport(sessionData, false);
                }
                else if (sessionData > 0) {
                    setMobileRxValueLastReport(getMobileRxValueLastReport() + sessionData, false);
                }

                // The bucket is picked by the type in force at the time of the call, which is why
                // setMobile4G calls this before it changes the type. A result of 0 still runs the
                // write and adds nothing.
                if (mMobileDataIs4g == null) {
                    setMobileRxValueAggregateUnknown(getMobileRxValueAggregateUnknown() + sessionData, false);
                }
                else if (mMobileDataIs4g.booleanValue()) {
                    setMobileRxValueAggregate4G(getMobileRxValueAggregate4G() + sessionData, false);
                }
                else {
                    setMobileRxValueAggregate3G(getMobileRxValueAggregate3G() + sessionData, true);
                }
            }
            catch (Exception ex) {
                sessionData = 0;
                Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateMobileRx: " + ex.toString());
            }
            finally {
                unLockUpdateCounter();
            }
        }
        return sessionData;
    }

    /**
     * The transmitted-bytes counterpart of getSessionUpdateMobileRx, using the tx mark and the tx
     * buckets with the same fallback when the total falls below the mark.
     */
    @SuppressLint("Unused")
	public long getSessionUpdateMobileTx() {
        long sessionData = 0;
        if (mRegistered) {
            lockUpdateCounter();
            try {
                getUpdatedCounterValues(false);
                sessionData = getMobileTxValue() - getMobileTxValueLastReport();

                if (sessionData < 0) {
                    sessionData = getMobileTxValue();
                    setMobileTxValueLastReport(sessionData, false);
                }
                else if (sessionData > 0) {
                    setMobileTxValueLastReport(getMobileTxValueLastReport() + sessionData, false);
                }

                if (mMobileDataIs4g == null) {
                    setMobileTxValueAggregateUnknown(getMobileTxValueAggregateUnknown() + sessionData, false);
                }
                else if (mMobileDataIs4g.booleanValue()) {
                    setMobileTxValueAggregate4G(getMobileTxValueAggregate4G() + sessionData, false);
                }
                else {
                    setMobileTxValueAggregate3G(getMobileTxValueAggregate3G() + sessionData, true);
                }
            }
            catch (Exception ex) {
                sessionData = 0;
                Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateMobileTx: " + ex.toString());
            }
            finally {
                unLockUpdateCounter();
            }
        }
        return sessionData;
    }

    /**
     * Returns the wifi rx bytes since session start, clamped to 0 when the total is below the
     * start value, e.g. after resetStats. The start value does not move, so repeated calls return
     * a growing figure until sessionEnded or updateSessionStartValues resets it. Exceptions are
     * not caught here and propagate after the lock is released.
     */
    public long getSessionUpdateRx() {
    	long sessionData = 0;
    	if (mRegistered) {
	    	lockUpdateCounter();
	    	try {
                getUpdatedCounterValues(false);
                sessionData = getWifiRxValue() - getWifiSessionStartRxValue();
                if (sessionData < 0) {
	    			sessionData = 0;
	    		}
	    	}
	    	finally {
	    		unLockUpdateCounter();
	    	}
    	}

       	return sessionData;
    }

    /**
     * The tx counterpart of getSessionUpdateRx, with the same clamping and the same use of the
     * start value without moving it.
     */
    public long getSessionUpdateTx() {
        long sessionData = 0;
        if (mRegistered) {
            lockUpdateCounter();
            try {
                getUpdatedCounterValues(false);
                sessionData = getWifiTxValue() - getWifiSessionStartTxValue();
	    		if (sessionData < 0) {
	    			sessionData = 0;
	    		}
	    	}
	    	finally {
	    		unLockUpdateCounter();
	    	}
    	}

       	return sessionData;
    }

    /**
     * Adds the growth of the device counters since the last call to the stored totals. For each
     * counter the growth is the reading minus its stored tracker, and the tracker is then set to
     * the reading. Example: a total of 5000, a tracker of 1200 and a reading of 1500 give growth
     * of 300, a total of 5300 and a tracker of 1500. Mobile totals always grow. Wifi totals grow
     * only when connected or forced, but the wifi trackers move either way, so wifi growth while
     * disconnected is left out of the totals.
     */
    public UpdatedCounters getUpdatedCounterValues(boolean forceWiFiConnected) {
        lockUpdateCounter();
    	long adjMobileRxValue;
    	long adjMobileTxValue;
    	long adjWifiRxValue;
    	long adjWifiTxValue;
    	try {
            // retrieve saved values
            TrafficStats devStats = new TrafficStats();
            // Connection state is read once, before the counters, and decides below whether wifi
            // growth is added to the wifi totals.
            boolean wifiConnected = CoreUtils.isWifiConnected(mContext,null);

            long savedMobileRxValue = getMobileRxValue();
            long savedMobileTxValue = getMobileTxValue();
            long savedWifiRxValue   = getWifiRxValue();
            long savedWifiTxValue   = getWifiTxValue();

            long savedMobileRxValueTracker = getMobileRxValueTracker();
            long savedMobileTxValueTracker = getMobileTxValueTracker();
            long savedWifiRxValueTracker = getWifiRxValueTracker();
            long savedWifiTxValueTracker = getWifiTxValueTracker();

            long tempMobileReceived = devStats.getMobileRxBytes();
            long tempMobileSent     = devStats.getMobileTxBytes();
            long tempWifiReceived   = devStats.getWifiRxBytes();
            long tempWifiSent       = devStats.getWifiTxBytes();

            Hotspot.hotspotLog(TAG, "CURRENT STATS VALUES " + tempMobileReceived + " " + tempMobileSent + " " +
                    tempWifiReceived + " " + tempWifiSent);
            Hotspot.hotspotLog(TAG, "SAVED STATS VALUES " + savedMobileRxValue + " " + savedMobileTxValue + " " +
                    savedWifiRxValue + " " + savedWifiTxValue);

            // reset a saved tracker value when the current counter is below it
            if (tempMobileReceived < savedMobileRxValueTracker) {
                Hotspot.hotspotLog(TAG, "mobileReceived < mRxt: " + tempMobileReceived + " " + savedMobileRxValueTracker);
                savedMobileRxValueTracker = 0;
            }
            if (tempMobileSent < savedMobileTxValueTracker) {
                Hotspot.hotspotLog(TAG, "mobileSent < mTxt: " + tempMobileSent + " " + savedMobileTxValueTracker);
                savedMobileTxValueTracker = 0;
            }
            if (tempWifiReceived < savedWifiRxValueTracker) {
                Hotspot.hotspotLog(TAG, "wifiReceived < wRxt: " + tempWifiReceived + " " + savedWifiRxValueTracker);
                savedWifiRxValueTracker = 0;
            }
            if (tempWifiSent < savedWifiTxValueTracker) {
                Hotspot.hotspotLog(TAG, "wifiSent < wTxt: " + tempWifiSent + " " + savedWifiTxValueTracker);
                savedWifiTxValueTracker = 0;
            }

            long tempMobileRxDiff = tempMobileReceived - savedMobileRxValueTracker;
            long tempMobileTxDiff = tempMobileSent - savedMobileTxValueTracker;

            long tempWifiRxDiff = tempWifiReceived - savedWifiRxValueTracker;
            long tempWifiTxDiff = tempWifiSent - savedWifiTxValueTracker;

            // update adjusted values
            adjMobileRxValue = savedMobileRxValue + tempMobileRxDiff;
            adjMobileTxValue = savedMobileTxValue + tempMobileTxDiff;

            adjWifiRxValue = savedWifiRxValue;
            adjWifiTxValue = savedWifiTxValue;

            // sessionEnded and updateSessionStartValues pass true, so the bytes just before a
            // session closes or opens reach the wifi totals even if the connection is already
            // reported down.
            if (wifiConnected || forceWiFiConnected) {
                adjWifiRxValue += tempWifiRxDiff;
                adjWifiTxValue += tempWifiTxDiff;
                setWifiRxValue(adjWifiRxValue, false);
                setWifiTxValue(adjWifiTxValue, true);
            }

            setMobileRxValue(adjMobileRxValue, false);
            setMobileTxValue(adjMobileTxValue, false);

            // update tracker values again (new current values)
            setMobileRxValueTracker(tempMobileReceived, false);
            setMobileTxValueTracker(tempMobileSent, false);

            setWifiRxValueTracker(tempWifiReceived, false);
            setWifiTxValueTracker(tempWifiSent, true);

            // The usage sums receive the raw diffs, so mobile and wifi growth both reach them
            // whatever the wifi connection state was.
            updateUsageSummaryStats(tempMobileRxDiff, tempMobileTxDiff, tempWifiRxDiff, tempWifiTxDiff);

            Hotspot.hotspotLog(TAG, "ADJUSTED STATS VALUES " + adjMobileRxValue + " " + adjMobileTxValue + " " +
                    adjWifiRxValue + " " + adjWifiTxValue);


            // When wifi was neither connected nor forced, the wifi values returned are the stored
            // totals, unchanged by this refresh.
            return new UpdatedCounters(adjMobileRxValue, adjMobileTxValue,
                    adjWifiRxValue, adjWifiTxValue);
        }
        finally {
        	unLockUpdateCounter();
        }
    }

    /**
     * The usage getters read the stored sums without refreshing, so growth since the last refresh
     * is missing until some refreshing method runs.
     */
    public long getUsageSummaryDailyMobileRX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(USAGE_SUMMARY_DAILY_MOBILE_RX, 0);
    }

    public long getUsageSummaryDailyMobileTX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(USAGE_SUMMARY_DAILY_MOBILE_TX, 0);
    }

    public long getUsageSummaryDailyWifiRX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(USAGE_SUMMARY_DAILY_WIFI_RX, 0);
    }

    public long getUsageSummaryDailyWifiTX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(USAGE_SUMMARY_DAILY_WIFI_TX, 0);
    }


    public long getUsageSummaryMonthlyMobileRX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(USAGE_SUMMARY_MONTHLY_MOBILE_RX, 0);
    }

    public long getUsageSummaryMonthlyMobileTX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(USAGE_SUMMARY_MONTHLY_MOBILE_TX, 0);
    }

    public long getUsageSummaryMonthlyWifiRX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(USAGE_SUMMARY_MONTHLY_WIFI_RX, 0);
    }

    public long getUsageSummaryMonthlyWifiTX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(USAGE_SUMMARY_MONTHLY_WIFI_TX, 0);
    }

    public long getUsageSummaryWeeklyMobileRX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(USAGE_SUMMARY_WEEKLY_MOBILE_RX, 0);
    }

    public long getUsageSummaryWeeklyMobileTX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(USAGE_SUMMARY_WEEKLY_MOBILE_TX, 0);
    }

    public long getUsageSummaryWeeklyWifiRX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(USAGE_SUMMARY_WEEKLY_WIFI_RX, 0);
    }

    public long getUsageSummaryWeeklyWifiTX() {
        return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
                .getLong(USAGE_SUMMARY_WEEKLY_WIFI_TX, 0);
    }



	/**
	 * Refreshes once, so the growth since the last refresh is saved; wifi growth is kept only if
	 * wifi is still reported as connected.
	 */
	public void onShutDown() {
        Hotspot.hotspotLog(TAG, "onShutDown");
        getUpdatedCounterValues(false);
    }

    /**
     * Zeroes the four running totals and sets the trackers to the current readings, so the next
     * refresh adds only growth from now on. Session starts and report marks are left as they are.
     * The wifi session deltas then clamp to 0, and the mobile report paths see totals below their
     * marks and fall back to the whole total.
     */
    public void resetStats() {
        TrafficStats devStats = new TrafficStats();

        setWifiRxValue(0, false);
        setWifiTxValue(0, false);
        setMobileRxValue(0, false);
        setMobileTxValue(0, true);

        setWifiRxValueTracker(devStats.getWifiRxBytes(), false);
        setWifiTxValueTracker(devStats.getWifiTxBytes(), false);
        setMobileRxValueTracker(devStats.getMobileRxBytes(), false);
        setMobileTxValueTracker(devStats.getMobileTxBytes(), true);
    }

    /**
     * Zeroes the four daily sums, committing only the last write; the weekly and monthly resets
     * below follow the same pattern for their own keys.
     */
    public void resetUsageSummaryDaily() {
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_TX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_TX, 0, true);
    }

    public void resetUsageSummaryMonthly() {
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_TX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_TX, 0, true);
    }

    public void resetUsageSummaryWeekly() {
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_TX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_RX, 0, false);
        setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_TX, 0, true);
    }

    /**
     * Closes the current wifi session. It refreshes with wifi forced connected, adds the deltas
     * since session start to the secure or open totals, clears the stored SSID and start time, and
     * moves the start values to the current totals. Example: totals of 9000/4000 over starts of
     * 8000/3500 add 1000 rx and 500 tx. Exceptions are logged and swallowed, and it does not check
     * mRegistered.
     */
    public  void sessionEnded() {
    	lockUpdateCounter();
    	try {
	        getUpdatedCounterValues(true);

	        // The deltas are taken before the start values move further down; reversing that order
	        // would add 0 to the cumulative totals.
	        long wifiRxDelta = getWifiRxValue() - getWifiSessionStartRxValue();
	        long wifiTxDelta = getWifiTxValue() - getWifiSessionStartTxValue();

	        // clear the session start ssid and time
	        setWifiSessionStartSsid(null, false);
	        setWifiSessionStartTime(0, true);

	        // add session data to cumulative totals
	        if (mWifiDataIsSecure) {
	            setSecureWifiTxValue((wifiTxDelta + getSecureWifiTxValue()), true);
	            setSecureWifiRxValue((wifiRxDelta + getSecureWifiRxValue()), true);
	        }
	        else {
	            setOpenWifiTxValue((wifiTxDelta + getOpenWifiTxValue()), false);
	            setOpenWifiRxValue((wifiRxDelta + getOpenWifiRxValue()), true);
	        }

	        // set all session start values to current values
	        setWifiSessionStartTxValue(getWifiTxValue(), false);
	        setWifiSessionStartRxValue(getWifiRxValue(), true);
    	}
    	catch (Exception ex) {
    		Hotspot.hotspotLog(TAG, "Exception in sessionEnded: " + ex.toString());
    	}
    	finally {
    		unLockUpdateCounter();
    	}
    }

    // records whether the mobile data connection is 4G
    public void setMobile4G(boolean mobileData4G) {
        Hotspot.hotspotLog(TAG, "setMobile4G " + mobileData4G);
        // refresh the session counters before the connection type changes
        getSessionUpdateMobileRx();
        getSessionUpdateMobileTx();

        // The type is set only after both refreshes, so bytes seen up to now go to the bucket of
        // the old type. Those refreshes also move the last-report marks, so later
        // getSessionUpdateMobileRx/Tx calls will not return those bytes again.
        mMobileDataIs4g = mobileData4G;
    }

    /**
     * While this is false, the getAndUpdate methods, getSessionUpdateMobileRx/Tx and
     * getSessionUpdateRx/Tx return 0 without refreshing. The headers, sessionEnded and
     * updateSessionStartValues do not check it.
     */
    public void setRegistration(boolean registered) {
        mRegistered = registered;
    }

    /**
     * The whole delta since session start goes to whichever type is set when sessionEnded or
     * updateAggregateTrafficStats runs, whatever the type was earlier in the session.
     */
    public void setSecurityType(boolean isSecure) {
        mWifiDataIsSecure = isSecure;
    }

    /**
     * Pushes the open or secure totals, with the current wifi session delta added, and the other
     * aggregate counters to mAnalyticsReporter. The delta is stored into the totals only by
     * sessionEnded, so the session start values stay and no session bytes are counted twice.
     * With the two-argument constructor mAnalyticsReporter is null, so the NullPointerException is
     * caught below and the values are not sent.
     */
    public void updateAggregateTrafficStats(boolean byAggregatedReport) {
        lockUpdateCounter();
        try {
            getUpdatedCounterValues(false);

            // Worked case for a secure session: totals of 9000/4000 over starts of 8000/3500, with
            // stored secure totals of 20000/7000, report 21000 rx and 7500 tx.
            long wifiRxDelta = getWifiRxValue() - getWifiSessionStartRxValue();
            long wifiTxDelta = getWifiTxValue() - getWifiSessionStartTxValue();
            long openRx = getOpenWifiRxValue(), openTx = getOpenWifiTxValue();
            long secureRx = getSecureWifiRxValue(), secureTx = getSecureWifiTxValue();
                // add session data to the reported totals
            if (mWifiDataIsSecure) {
                secureTx += wifiTxDelta;
                secureRx += wifiRxDelta;
            }
            else {
                openTx += wifiTxDelta;
                openRx += wifiRxDelta;
            }

            // refresh the session counters
            getSessionUpdateRx();
            getSessionUpdateTx();


            mAnalyticsReporter.setValue("srorx", openRx);
            mAnalyticsReporter.setValue("srotx", openTx);
            mAnalyticsReporter.setValue("srsrx", secureRx);
            mAnalyticsReporter.setValue("srstx", secureTx);
            mAnalyticsReporter.setValue("sroct", getWifiConnections());
            mAnalyticsReporter.setValue("srsct", getSecureWifiConnections());
            // the aggregate report sends only the combined mobile rx/tx
            if (byAggregatedReport) {
                mAnalyticsReporter.setValue("srmurx", getAndUpdateMobileRxSessionDataByAggregateReport());
                mAnalyticsReporter.setValue("srmutx", getAndUpdateMobileTxSessionDataByAggregateReport());
            }
            else {
                mAnalyticsReporter.setValue("srmurx", getAndUpdateMobileRxSessionDataByAggregateReport());
                mAnalyticsReporter.setValue("srmutx", getAndUpdateMobileTxSessionDataByAggregateReport());
                mAnalyticsReporter.setValue("srmurx", getMobileRxValueAggregateUnknown());
                mAnalyticsReporter.setValue("srmutx", getMobileTxValueAggregateUnknown());
                mAnalyticsReporter.setValue("srm3rx", getMobileRxValueAggregate3G());
                mAnalyticsReporter.setValue("srm3tx", getMobileTxValueAggregate3G());
                mAnalyticsReporter.setValue("srm4rx", getMobileRxValueAggregate4G());
                mAnalyticsReporter.setValue("srm4tx", getMobileTxValueAggregate4G());
            }
        }
        catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "Exception in updateAggregateTrafficStats: " + ex.toString());

        }
        finally {
            unLockUpdateCounter();
        }
    }

    /**
     * Starts a wifi session. A null SSID is ignored, and unless force is set, a report whose SSID
     * compareTo with MODE_ALL says matches the stored one is ignored too, so repeated reports keep
     * the original start. The previous session's delta is not added to the open or secure totals
     * here, so sessionEnded must run first to keep those bytes.
     */
    public void updateSessionStartValues(long reportStartTime, SSID reportStartSsid, boolean dataIsSecure,
                                         boolean force, boolean mobile4G) {
        if (reportStartSsid == null) {
            Hotspot.hotspotLog(TAG, "ssid AND bssid null, bypassing updateSessionStartValues");
            return;
        }

        // The SSID comparison runs before the lock is taken; only the writes below are made under
        // it.
        if ( ! force) {
            SSID currentStartSsid = getWifiSessionStartSsid();
            if (currentStartSsid != null) {
                if (reportStartSsid.compareTo(currentStartSsid, SSID.MODE_ALL)) {
                    return;
                }
            }
        }

        lockUpdateCounter();
        try {
            // Forcing wifi as connected adds any pending wifi growth to the totals before the new
            // start values are taken from them, so that growth is not counted in the new session.
            getUpdatedCounterValues(true);
            setWifiSessionStartSsid(reportStartSsid, false);
            setWifiSessionStartTime(reportStartTime, false);
            setWifiSessionStartTxValue(getWifiTxValue(), false);
            setWifiSessionStartRxValue(getWifiRxValue(), true);
            mWifiDataIsSecure = dataIsSecure;
            // Set directly, without the refresh that setMobile4G performs, so mobile bytes since
            // the last report go to the new type's bucket on the next getSessionUpdateMobileRx/Tx
            // call.
            mMobileDataIs4g = mobile4G;

            // The count is raised after mWifiDataIsSecure is set, so it goes to the kind given by
            // dataIsSecure for this session.
            if(mWifiDataIsSecure) {
                setSecureWifiConnections(getSecureWifiConnections() + 1, true);
            }
            else {
                setWifiConnections(getWifiConnections() + 1, true);
            }
        }
        catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "Exception in updateSessionStartValues: " + ex.toString());
        }
        finally {
            unLockUpdateCounter();
        }
    }
}
