package com.sollevel.conn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.NetworkInfo;

import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.LinkState;
import com.sollevel.auth.ISEELAccessHelper;
import com.sollevel.config.UserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.PortalStub;
import stubs.server.ProvisioningStub;
import stubs.server.StubServer;
import stubs.server.WebStub;

/**
 * Logins of the stand-in profile's hotspots beyond the plain GIS one: StubSecure (directory 2, iSEEL) sends the
 * SPAP credential libspap-jni computes from the user's password; once the account is migrated to ACA credentials,
 * the logins and open-access reports send the dynamic password libdyncred-jni computes from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNamedWifiLock.class)
public class ProfileLoginsTest {

    private final Map<ConnectionStatus, Integer> codes = new ConcurrentHashMap<>();
    private Context context;
    private ConnectionManager cm;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        cm = ConnTestSupport.startBehindPortal(codes);
        context = org.robolectric.RuntimeEnvironment.getApplication();
        // as the app's start (SmartConnectSdk.initialize) sets up the SPAP library
        ISEELAccessHelper.getInstance(context).initialize(context);
    }

    @After
    public void tearDown() {
        WebStub.setOnline(true);
        WebStub.setPortalLocation(StubServer.BASE_URL + "/portal/");
        cm.shutdown();
    }

    private void connectToSecureHotspot(String password) throws Exception {
        UserPreferences.getInstance(context).setCredentials("", "alice", "", true);
        UserPreferences.getInstance(context).setPassword(password);
        ConnTestSupport.connect(context, "StubSecure", "00:11:22:33:44:77", codes);
    }

    @Test
    public void iseelHotspotLogsInWithTheSpapCredential() throws Exception {
        connectToSecureHotspot(PortalStub.PASSWORD);

        assertTrue(ConnTestSupport.await(() -> codes.containsKey(ConnectionStatus.CONNECTED), 30000));
        assertTrue(PortalStub.REQUESTS.contains("POST /portal/gis/login"));
        assertTrue(WebStub.isOnline());
    }

    @Test
    public void iseelHotspotRefusesAWrongPassword() throws Exception {
        connectToSecureHotspot("not-the-password");

        assertTrue(ConnTestSupport.await(() -> codes.containsKey(ConnectionStatus.LOGIN_FAILED), 30000));
        assertTrue(PortalStub.REQUESTS.contains("POST /portal/gis/login"));
        assertFalse(codes.containsKey(ConnectionStatus.CONNECTED));
        assertFalse(WebStub.isOnline());
    }

    /** The user disconnects; the portal session is logged off and the link goes down. */
    private void disconnect(String bssid, String... requests) throws Exception {
        cm.disconnect(ConnectionManager.SwitchMode.SUSPEND, false, null);
        assertTrue(ConnTestSupport.await(() -> PortalStub.REQUESTS.containsAll(java.util.List.of(requests)), 30000));
        ConnTestSupport.link(bssid, LinkState.LINK_DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED);
        assertTrue(ConnTestSupport.await(() -> codes.containsKey(ConnectionStatus.DISCONNECTED), 10000));
        codes.clear();
        PortalStub.REQUESTS.clear();
    }

    @Test
    public void afterTheAccountMigrationLoginsAndOpenAccessUseTheIssuedCredentials() throws Exception {
        UserPreferences prefs = UserPreferences.getInstance(context);
        prefs.setCredentials("", "alice", "stub.example", true);
        prefs.setPassword(PortalStub.PASSWORD);
        // as the app's start makes it: the first login with the typed account migrates it to ACA credentials
        AcaMigrationManager.getInstance(context);
        ProvisioningStub.REQUESTS.clear();
        ConnTestSupport.connect(context, "StubHotspot", "00:11:22:33:44:55", codes);
        assertTrue(ConnTestSupport.await(() -> codes.containsKey(ConnectionStatus.CONNECTED), 30000));
        assertTrue(ConnTestSupport.await(prefs::canDoDynamicPasswordAuth, 15000));
        assertTrue(prefs.getUserName().startsWith("aca_"));
        disconnect("00:11:22:33:44:55", "GET /portal/gis/logoff");

        // the issued account: the hotspot's portal takes its dynamic password, the user's disconnect logs off
        ConnTestSupport.connect(context, "StubHotspot", "00:11:22:33:44:55", codes);
        assertTrue(ConnTestSupport.await(() -> codes.containsKey(ConnectionStatus.CONNECTED), 30000));
        assertTrue(PortalStub.REQUESTS.contains("POST /portal/gis/login"));
        disconnect("00:11:22:33:44:55", "GET /portal/gis/logoff");

        // an open-access session (the FHIS hotspot) is started, and stopped: a stop follows an accepted start only
        WebStub.setPortalLocation(StubServer.BASE_URL + "/portal/fhis/");
        ConnTestSupport.connect(context, "StubCafe", "00:11:22:33:44:66", codes);
        assertTrue(ConnTestSupport.await(() -> codes.containsKey(ConnectionStatus.CONNECTED), 30000));
        assertTrue(ConnTestSupport.await(() -> PortalStub.REQUESTS.contains("POST /portal/oaa/start"), 30000));
        disconnect("00:11:22:33:44:66", "POST /portal/oaa/stop");
        // the issued account's NAI keeps its assigned domain, and its connections ask for no reissue
        assertTrue(PortalStub.OAA_BODIES.get(PortalStub.OAA_BODIES.size() - 1).contains(prefs.getUserName() + "@stub.example"));
        assertTrue(ProvisioningStub.REQUESTS.contains("POST /prov/aca/migrate"));
        assertFalse(ProvisioningStub.REQUESTS.contains("POST /prov/aca/reissue"));
    }
}
