/*
 * Takes the app from a fresh start through one Wi-Fi connection and two scans of the same hotspot
 * against the stub server. Going online runs the key exchange on a thread named
 * OM.ThemisKeyExchange. The test scans again only after a key is stored and that thread is gone.
 * It then waits for a bus event with a 200 answer for the SSID, counts the REST queries the stub
 * received and checks that one row for the SSID reaches themis_db.
 */
package com.sollevel.themis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.demeter.TelemetryTestSupport;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServer;
import stubs.server.TelemetryStub;

/**
 * Hotspot lookup from the app's start: the first connection's key exchange with the
 * stand-in, then the next scan's REST query to the stand-in's hotspot table, answered with status
 * 200 and kept in themis_db.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class ThemisFirstStartLookupTest {

    private static final String SSID = "CityNet Free";
    private static final String BSSID = "00:11:22:33:44:55";

    /**
     * The bus subscriber appends to this list while answered() iterates it. A copy-on-write list
     * lets both happen without a ConcurrentModificationException.
     */
    private final List<OMThemisFindAPResponseEvent> answers = new CopyOnWriteArrayList<OMThemisFindAPResponseEvent>();

    /**
     * Searches all live threads for the exchange thread by name. The result is true while that
     * thread still runs, so the second scan is not sent during the exchange.
     */
    private static boolean exchanging() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("OM.ThemisKeyExchange".equals(t.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only an answer with status 200 and exactly one scan-list entry whose prefix is the
     * test SSID; any other event is ignored.
     */
    private boolean answered() {
        for (OMThemisFindAPResponseEvent e : answers) {
            if (e.getResponseCode() == 200 && e.getScanListResponse() != null && e.getScanListResponse().size() == 1
                    && SSID.equals(e.getScanListResponse().get(0).prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void afterTheFirstKeyExchangeTheNextScanIsLookedUpOverRestAndCached() throws Exception {
        StubServer.start();
        final Context app = TelemetryTestSupport.startedApp();
        Map<ConnectionStatus, Integer> codes = new ConcurrentHashMap<ConnectionStatus, Integer>();
        ConnTestSupport.recordCodes(codes);
        EventCenter.getInstance().subscribe(OMThemisFindAPResponseEvent.class,
                new EventSubscriber<OMThemisFindAPResponseEvent>() {
                    @Override
                    public void onEvent(OMThemisFindAPResponseEvent event) {
                        answers.add(event);
                    }
                });
        ConnTestSupport.wifiOn(app);
        ConnTestSupport.scan(app, SSID, BSSID, "[ESS]");
        ConnTestSupport.connect(app, SSID, BSSID, codes);
        assertTrue(ConnTestSupport.await(() -> codes.containsKey(ConnectionStatus.CONNECTED), 30000));

        // going online starts the key exchange; it ends with the key kept and the server's wait stored
        final ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
        assertTrue(TelemetryTestSupport.await(() -> prefs.getThemisKey() != null && !exchanging(), 20000));
        assertNotNull("server handed out this id", TelemetryStub.keyForServerId(prefs.getThemisKey().get_uuid()));
        // The query count taken here, together with the cleared answers, ties the checks below to
        // the second scan: it must make exactly one more REST query and produce an answer seen
        // after this point.
        int queriesBefore = TelemetryStub.apQueries().size();
        answers.clear();

        ConnTestSupport.scan(app, SSID, BSSID, "[ESS]");

        assertTrue(TelemetryTestSupport.await(this::answered, 15000));
        assertEquals(queriesBefore + 1, TelemetryStub.apQueries().size());
        // The cache write can land after the event, so the row count is polled until exactly one
        // row for the SSID is present.
        assertTrue(TelemetryTestSupport.await(() -> TelemetryTestSupport.themisRows(app, SSID) == 1, 5000));
    }
}
