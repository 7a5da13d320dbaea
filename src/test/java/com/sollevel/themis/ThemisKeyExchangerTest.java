/*
 * Runs the Themis key exchanger against the stub server, with an ONLINE connectivity event on the
 * EventCenter bus as the trigger. The first test installs a profile, deletes any stored key and
 * has the server ask for a 60-minute wait. It then compares the stored key and its id with what
 * the stub handed out. The second test installs no profile and expects no key.
 */
package com.sollevel.themis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.activation.ConnectionState;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.demeter.TelemetryTestSupport;
import com.sollevel.events.OMConnectivityEvent;

import com.sollevel.conn.ShadowNamedWifiLock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;
import stubs.server.TelemetryStub;

/**
 * Themis key exchange over HTTP (ECDH P-521 with the stand-in server), started by going online,
 * with the derived key kept in prefs and the wait the server asks for stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNamedWifiLock.class)
public class ThemisKeyExchangerTest {

    private Context context;
    private ApplicationPrefs prefs;

    @Before
    public void setUp() throws Exception {
        context = TelemetryTestSupport.freshContext(ThemisKeyExchanger.class, "instance");
        StubServer.start();
    }

    @After
    public void tearDown() {
        // The stub's wait is set through a static call, so it is reset to 0 after each test.
        TelemetryStub.setKeyExchangeTtml(0);
    }

    @Test
    public void goingOnlineWhenActivatedAgreesOnTheServersKeyAndKeepsIt() throws Exception {
        TelemetryTestSupport.installProfile(context);
        prefs = ApplicationPrefs.getInstance(context);
        prefs.deleteThemisKey();
        // a server that asks for an hour's wait before the next exchange
        TelemetryStub.setKeyExchangeTtml(60);
        // getInstance is called before the broadcast, and the test relies on that exchanger
        // reacting to the ONLINE event.
        ThemisKeyExchanger.getInstance(context);

        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionState.ONLINE, "WIFI"));

        assertTrue(TelemetryTestSupport.await(() -> prefs.getThemisKey() != null, 15000));
        // 60 minutes are 3,600,000 ms. Requiring the stored time to be more than 3,000,000 ms
        // ahead of now leaves ten minutes of slack for the test's own run time.
        assertTrue(TelemetryTestSupport.await(
                () -> prefs.getThemisTtml("ThemisRestKeyExchangeTtml") > System.currentTimeMillis() + 3_000_000, 15000));
        ThemisKey key = prefs.getThemisKey();
        String serverKey = TelemetryStub.keyForServerId(key.get_uuid());
        assertNotNull("server handed out this id", serverKey);
        // The key kept in prefs must equal the key the stub recorded for the same id, and it must
        // be 64 characters long.
        assertEquals(serverKey, key.get_key());
        assertEquals(64, key.get_key().length());
    }

    @Test
    public void noExchangeBeforeActivation() throws Exception {
        prefs = ApplicationPrefs.getInstance(context);
        ThemisKeyExchanger.getInstance(context);

        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionState.ONLINE, "WIFI"));

        // The condition never holds, so this only waits 500 ms to give any exchange time to run,
        // and its result is ignored. No profile was installed in this test, so the app is not
        // activated.
        TelemetryTestSupport.await(() -> false, 500);
        assertNull(prefs.getThemisKey());
    }
}
