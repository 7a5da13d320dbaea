/*
 * Checks that ConnectionLog builds transaction ids from the counter it keeps under "connection" in
 * the "log_pref" preferences, by writing that counter directly and reading the id after each
 * increment.
 */
package com.sollevel.jsonlog;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.sollevel.jsonlog.connection.ConnectionLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectionLogTest {

    @Test
    public void transactionIdsCountOnFromTheStoredCounterWrapAfter9999AndResetToEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectionLog.createInstance(context);
        context.getSharedPreferences("log_pref", 0).edit().putInt("connection", 7).commit();

        ConnectionLog.incrementCounter();
        // The stored 7 plus one gives C8: the id is "C" followed by the counter.
        assertEquals("C8", ConnectionLog.getTransactionId());

        context.getSharedPreferences("log_pref", 0).edit().putInt("connection", 9998).commit();
        ConnectionLog.incrementCounter();
        assertEquals("C9999", ConnectionLog.getTransactionId());
        ConnectionLog.incrementCounter();
        // One step past 9999 gives C1, not C10000.
        assertEquals("counter stored as 0 after 9999", "C1", ConnectionLog.getTransactionId());

        ConnectionLog.resetTransactionId();
        // After a reset the id is empty until the next increment.
        assertEquals("", ConnectionLog.getTransactionId());
    }
}
