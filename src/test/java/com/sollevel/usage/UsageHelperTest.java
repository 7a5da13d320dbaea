/*
 * Each test first resets the UsageHelper, NetworkUsageDb and AppUsageDb singletons through
 * restart(), then sets Robolectric's traffic counters and broadcasts a connectivity event before
 * reading results back. The first test counts Wi-Fi bytes as the difference between the counters
 * at connect and at update. The second checks that crossing the mobile cap raises exactly one
 * event. The third writes a usage row straight into network_usage.db to check which billing period
 * it falls into.
 */
package com.sollevel.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sollevel.activation.ConnectionState;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMUsageLimitReachedEvent;
import com.sollevel.history.AppUsageDb;
import com.sollevel.history.NetworkUsageDb;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Usage counting: traffic on Wi-Fi after it comes online is counted from the OS counters, written
 * to the usage database and still there after a restart; mobile traffic past the user's cap
 * broadcasts OMUsageLimitReachedEvent once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsageHelperTest {

    /**
     * Passes each class with its instance field name to ConnTestSupport.freshContext. Calling it
     * again in the middle of a test acts as an app restart, so only what was written to the
     * databases survives.
     */
    private static Context restart() throws Exception {
        return ConnTestSupport.freshContext(UsageHelper.class, "instance", NetworkUsageDb.class, "instance",
                AppUsageDb.class, "instance");
    }

    /**
     * Totals and mobile counters are set separately. Traffic with mobile counters left at 0
     * therefore shows up only as Wi-Fi.
     */
    private static void osCounters(int totalTx, int totalRx, int mobileTx, int mobileRx) {
        ShadowTrafficStats.setTotalTxBytes(totalTx);
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
    }

    @Test
    public void wifiTrafficIsCountedAndKeptAcrossARestart() throws Exception {
        Context context = restart();
        osCounters(1000, 2000, 0, 0);
        final UsageHelper helper = UsageHelper.getInstance(context);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionState.CONNECTED, "wifi"));
        // The condition is never true, so this only waits the full 200 ms for the connectivity
        // event to be handled.
        ConnTestSupport.await(() -> false, 200);

        osCounters(4000, 8000, 0, 0);
        helper.updateTrafficStats();
        helper.writeCounters();
        // Counters at connect were tx 1000 and rx 2000, and at update 4000 and 8000, so (4000 -
        // 1000) + (8000 - 2000) = 9000.
        assertEquals(9000, helper.getCurrentMonthUsage("WiFi"));
        // The mobile counters stayed 0, so nothing is counted under MDS.
        assertEquals(0, helper.getCurrentMonthUsage("MDS"));

        context = restart();
        // After the restart the 9000 can only come from the database row that writeCounters wrote.
        assertEquals(9000, UsageHelper.getInstance(context).getCurrentMonthUsage("WiFi"));
    }

    @Test
    public void mobileTrafficPastTheCapIsReportedOnce() throws Exception {
        Context context = restart();
        final AtomicInteger reached = new AtomicInteger();
        EventCenter.getInstance().subscribe(OMUsageLimitReachedEvent.class,
                new EventSubscriber<OMUsageLimitReachedEvent>() {
                    @Override
                    public void onEvent(OMUsageLimitReachedEvent event) {
                        reached.incrementAndGet();
                    }
                });
        osCounters(0, 0, 0, 0);
        UsageHelper helper = UsageHelper.getInstance(context);
        // The mobile counters below sum to 6000 and then 20000, both over 5000. A second report
        // after the first crossing would therefore show up as a count of 2.
        helper.setMdsCapParams(true, 5000, 1, false);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionState.ONLINE, "mobile"));
        ConnTestSupport.await(() -> false, 200);

        osCounters(3000, 3000, 3000, 3000);
        helper.updateTrafficStats();
        osCounters(10000, 10000, 10000, 10000);
        helper.updateTrafficStats();

        assertTrue(ConnTestSupport.await(() -> reached.get() > 0, 2000));
        // The extra 200 ms gives a late second event time to arrive before the count is checked.
        ConnTestSupport.await(() -> false, 200);
        assertEquals(1, reached.get());
    }

    @Test
    public void yesterdayCountsToThePreviousPeriodWhenTheBillingPeriodStartsToday() throws Exception {
        Context context = restart();
        osCounters(0, 0, 0, 0);
        // Today's day of month is set as the usage start date, so the current billing period
        // begins today.
        UserPreferences.getInstance(context).setUsageStartDate(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        UsageHelper helper = UsageHelper.getInstance(context);
        assertEquals(0, helper.getCurrentMonthUsage("WiFi")); // opens (creates) network_usage.db
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("network_usage.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // The row is dated getDateString(1), one day back as the test name describes, with 2000000
        // tx and 3000000 rx bytes.
        db.execSQL("INSERT INTO network_usage (date, network, tx, rx) VALUES (?, 'WiFi', 2000000, 3000000)",
                new Object[] {BillingUtils.getDateString(1)});
        db.close();

        // refreshData rereads the database, so the inserted row shows up in getData().
        helper.refreshData();

        // Row 0 holds the Wi-Fi periods. Index 5 must stay 0 and index 4 must be positive, so
        // yesterday's bytes are counted in the period before the one that starts today.
        double[] wifiPeriods = helper.getData().throughputSamples[0];
        assertEquals(0, wifiPeriods[5], 0);
        assertTrue(wifiPeriods[4] > 0);
    }
}
