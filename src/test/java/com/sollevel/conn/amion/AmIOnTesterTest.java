/*
 * Runs AmIOnTester against the web page of StubServer and switches WebStub between online and
 * offline between checks. The shared check helper registers a callback that stores the state and
 * the tag, starts the test with tag 7, and polls until a state arrives. The server is started once
 * per class, and each test puts it back online afterwards so later tests see a working page.
 */
package com.sollevel.conn.amion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.config.ConfigManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StubServer;
import stubs.server.WebStub;

/**
 * The internet check against the AmIOn page of the stand-in server: the expected text means
 * CONNECTED, a portal's answer means WALLED_GARDEN, and no answer at all NOT_CONNECTED; the
 * callback gets the tag the check was started with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AmIOnTesterTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @After
    public void backOnline() {
        WebStub.setOnline(true);
    }

    /**
     * Returns the first state the callback reports and writes the reported tag into the caller's
     * AtomicInteger so it can be asserted afterwards; assertTrue fails the test if no state
     * arrives within 10 seconds.
     */
    private AmIOnTester.AmIOnState check(Context context, AtomicInteger tag) throws Exception {
        final AtomicReference<AmIOnTester.AmIOnState> result = new AtomicReference<AmIOnTester.AmIOnState>();
        AmIOnTester tester = new AmIOnTester();
        tester.registerCallback(new AmIOnTester.AmIOnCallback() {
            @Override
            public void onTestAmIOnCallback(AmIOnTester.AmIOnState state, int t) {
                // The tag is stored before the result, and await only watches the result, so once
                // a state is visible the tag has already been set.
                tag.set(t);
                result.set(state);
            }
        });
        // 7 is the tag that must come back in the callback, as asserted in the test below.
        tester.testConnection(context, 7, 5);
        assertTrue(ConnTestSupport.await(() -> result.get() != null, 10000));
        return result.get();
    }

    @Test
    public void expectedTextIsOnlineAndAPortalAnswerIsAWalledGarden() throws Exception {
        Context context = ConnTestSupport.freshContext();
        List<AmIOnEntry> entries = ConfigManager.getInstance(context).getAmIOnList();
        // Precondition: the first configured AmIOn entry must point at StubServer's web path;
        // otherwise the outcome would depend on the real network and not on WebStub.
        assertTrue(entries.get(0).getUrl().startsWith(StubServer.BASE_URL + "/web/"));
        AtomicInteger tag = new AtomicInteger();

        WebStub.setOnline(true);
        assertEquals(AmIOnTester.AmIOnState.CONNECTED, check(context, tag));
        assertEquals(7, tag.get());

        // Offline, the stub still answers, but not with the expected text, so the result is
        // WALLED_GARDEN and not NOT_CONNECTED.
        WebStub.setOnline(false);
        assertEquals(AmIOnTester.AmIOnState.WALLED_GARDEN, check(context, tag));
    }
}
