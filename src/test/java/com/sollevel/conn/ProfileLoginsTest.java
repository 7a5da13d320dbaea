package com.sollevel.conn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.aca.AcaRequestType;
import com.sollevel.activation.ConnectionStatus;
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
import stubs.server.StubServer;
import stubs.server.WebStub;

/**
 * Logins of the stand-in profile's hotspots beyond the plain GIS one: StubSecure (directory 2, iSEEL) sends the
 * SPAP credential libspap-jni computes from the user's password, or once the account has ACA credentials, the
 * dynamic password libdyncred-jni computes from them.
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

    @Test
    public void acaCredentialsLogInWithTheDynamicPassword() throws Exception {
        UserPreferences prefs = UserPreferences.getInstance(context);
        prefs.setCredentials("", "alice", "stub.example", true);
        prefs.setPassword(PortalStub.PASSWORD);
        // the account is migrated to ACA credentials, which bring the dynamic-password data
        AcaMigrationManager.getInstance(context).sendAcaRequestStartEvent(AcaRequestType.AcaCredRequest, null);
        assertTrue(ConnTestSupport.await(prefs::canDoDynamicPasswordAuth, 15000));

        ConnTestSupport.connect(context, "StubSecure", "00:11:22:33:44:77", codes);

        assertTrue(ConnTestSupport.await(() -> codes.containsKey(ConnectionStatus.CONNECTED), 30000));
        assertTrue(WebStub.isOnline());
    }
}
