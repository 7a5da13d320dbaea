package com.sollevel.auth.fhis;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.auth.fhis.db.NetworkId;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.util.AmIOnEntry;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.PortalStub;
import stubs.server.StubServer;
import stubs.server.WebStub;

/**
 * FHIS v1: the user connects to the profile's FHIS hotspot (StubCafe); the portal page found from the AmIOn
 * URL matches the footprint the profile's fhis.sqlite holds for it, the matched http action accepts the terms and
 * the connectivity test ends the login connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNamedWifiLock.class)
public class FhisContextTest {

    private final Map<ConnectionStatus, Integer> codes = new ConcurrentHashMap<>();
    private ConnectionManager cm;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @After
    public void tearDown() {
        WebStub.setOnline(true);
        WebStub.setPortalLocation(StubServer.BASE_URL + "/portal/");
        if (cm != null)
            cm.shutdown();
    }

    @Test
    public void userConnectsToTheFhisHotspotAndItsTermsAreAccepted() throws Exception {
        cm = ConnTestSupport.startBehindPortal(codes);
        // this hotspot's gateway sends the browser to its terms page
        WebStub.setPortalLocation(StubServer.BASE_URL + "/portal/fhis/");
        // the user's account (the terms page asks for none)
        UserPreferences.getInstance(RuntimeEnvironment.getApplication()).setCredentials("", "alice", "", true);
        UserPreferences.getInstance(RuntimeEnvironment.getApplication()).setPassword(PortalStub.PASSWORD);

        ConnTestSupport.connect(RuntimeEnvironment.getApplication(), "StubCafe", "00:11:22:33:44:66", codes);

        assertTrue(ConnTestSupport.await(() -> codes.containsKey(ConnectionStatus.CONNECTED), 30000));
        assertTrue(PortalStub.REQUESTS.contains("GET /portal/fhis/accept"));
        assertTrue(WebStub.isOnline());
    }

    @Test
    public void pageRefreshingToItselfEndsAtTheRedirectLimit() throws Exception {
        // a captive page whose meta refresh points back to itself
        HttpServer page = AuthTestSupport.selfRefreshingPage();
        FhisContext fhis = new FhisContext(AuthTestSupport.start());
        AuthTestSupport.Notifications notes = AuthTestSupport.listen();
        fhis.initialize();
        try {
            NetworkId network = new NetworkId();
            network.setSsid("RefreshCafe");
            ArrayList<AmIOnEntry> amIOn = new ArrayList<>(List.of(new AmIOnEntry(
                    AuthTestSupport.pageUrl(page), WebStub.EXPECTED_TEXT, null)));
            fhis.login(new FHISLoginRequest(network, amIOn));

            assertTrue(ConnTestSupport.await(() -> notes.has(FHISAuthNotification.class, 17502), 20000));
        } finally {
            fhis.uninitialize();
            page.stop(0);
        }
    }
}
