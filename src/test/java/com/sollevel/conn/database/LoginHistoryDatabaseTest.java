/*
 * Writes login history through the Room DAO, drops the database manager singleton to act as a
 * restart, then checks lookups by network and auth method and the expiry purge. Passing the class
 * and "instance" to freshContext clears the cached LoginHistoryDatabaseManager, so the next dao
 * call opens the database again.
 */
package com.sollevel.conn.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.database.dao.LoginHistoryDao;
import com.sollevel.conn.database.history.LoginHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The login history (Room, login-history.db) keeps one row per login time for the network and
 * auth method, survives a restart of the app, and drops entries whose time to live has passed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginHistoryDatabaseTest {

    /**
     * Goes through the manager on each call instead of keeping a DAO, so after the singleton is
     * cleared the DAO comes from the reopened database.
     */
    private static LoginHistoryDao dao(Context context) {
        return LoginHistoryDatabaseManager.getInstance(context).getDb().getLoginHistoryDao();
    }

    @Test
    public void historyIsKeptAcrossARestartAndExpiredEntriesAreDropped() throws Exception {
        Context context = ConnTestSupport.freshContext(LoginHistoryDatabaseManager.class, "instance");
        long now = System.currentTimeMillis();
        // Of the two cafe rows, only this one survives deleteExpiredEntries(now) below: its fourth
        // value is now + 3600000, while the next row's is now - 1. After the purge it is
        // identified by error code 17050 and hash u4pruy.
        dao(context).insertHistory(new LoginHistory("Harbour Cafe", "GIS", now - 1000, now + 3600000, 17050, "u4pruy", "u4pruz"));
        dao(context).insertHistory(new LoginHistory("Harbour Cafe", "GIS", now, now - 1, 17105, "u4pruy", "u4pruz"));
        dao(context).insertHistory(new LoginHistory("City Library", "GIS", now + 1, now + 3600000, 17050, "", ""));

        // The second reset clears the singleton again, so the rows read below come from the
        // database on disk and not from the earlier instance.
        context = ConnTestSupport.freshContext(LoginHistoryDatabaseManager.class, "instance");
        List<LoginHistory> cafe = dao(context).getLoginHistory("Harbour Cafe", "GIS");
        assertEquals(2, cafe.size());
        // Same network with another auth method finds nothing, because lookups match on both
        // values.
        assertEquals(0, dao(context).getLoginHistory("Harbour Cafe", "DS").size());

        dao(context).deleteExpiredEntries(now);
        cafe = dao(context).getLoginHistory("Harbour Cafe", "GIS");
        assertEquals(1, cafe.size());
        assertEquals(17050, cafe.get(0).getErrorCode());
        assertEquals("u4pruy", cafe.get(0).getClocHash());
        // 2 = the surviving cafe row plus the library row, which expires in an hour.
        assertEquals(2, dao(context).getAllCount());
    }
}
