package com.sollevel.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.LinkState;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.osplugin.OsPluginInitializer;
import com.sollevel.provision.ProvisionTestSupport;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.PortalStub;
import stubs.server.StubServer;
import stubs.server.WebStub;

/**
 * A hotspot of the bundled profile's directory (StubHotspot, GIS login) behind a portal: the
 * engine connects, the internet check finds the portal, LoggingIn runs the GIS login against the
 * portal stand-in and the connection ends connected; a wrong password ends in the failed state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNamedWifiLock.class)
public class PortalLoginFlowTest {

    private static final String SSID = "StubHotspot";
    private static final String BSSID = "00:11:22:33:44:55";

    private final List<ConnectionStatus> statuses = new CopyOnWriteArrayList<ConnectionStatus>();
    private final java.util.Map<ConnectionStatus, Integer> codes = new java.util.concurrent.ConcurrentHashMap<ConnectionStatus, Integer>();
    private Context context;
    private ConnectionManager cm;
    private WifiManager wifiManager;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // The cached authenticators of an earlier test listen on that test's bus.
        AuthenticatorFactory.closeAuthenticators();
        ConnTestSupport.freshContext(ConnectionManager.class, "instance",
                OsPluginInitializer.class, "instance", NetworkService.class, "instance",
                com.sollevel.conn.wlan.WifiUtil.class, "instance", NetworkTransportHelper.class, "instance");
        context = ProvisionTestSupport.start();
        // The first start installs the bundled profile, whose directory holds StubHotspot (GIS).
        ProvisionTestSupport.installBundle(context);
        // The hotspot's gateway speaks plain http: the profile's Custom/CustomCMPolicy.XML allows that login.
        // with the app's callbacks, as ClientInitializer does
        com.sollevel.policy.CMPolicyManager.getInstance().initialize(context,
                new com.fendaTro.OpenMobile.Ui.aca.AcaCallbackHandler(context));
        wifiManager = ConnTestSupport.wifiOn(context);
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new EventSubscriber<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                codes.put(event.getStatus(), event.getStatusCode());
                statuses.add(event.getStatus());
            }
        });
        cm = ConnTestSupport.startEngine(context);
        WebStub.setOnline(false);
        PortalStub.REQUESTS.clear();
    }

    @After
    public void tearDown() {
        WebStub.setOnline(true);
        cm.shutdown();
    }

    /** The user connects to the hotspot; the link comes up with an IP and the Wi-Fi transport. */
    private void connectToHotspot(String password) throws Exception {
        connectTo(SSID, password);
    }

    private void connectTo(String ssid, String password) throws Exception {
        // The profile's account format makes the NAI STUB/alice@stub.example (PortalStub.PROFILE_NAI) after the session id.
        UserPreferences.getInstance(context).setCredentials("", "alice", "", true);
        UserPreferences.getInstance(context).setPassword(password);
        WifiNetwork network = new WifiNetwork(ssid, BSSID, "[ESS]", -50, 2437, "Open");
        EventCenter.getInstance().broadcast(new OMProceedConnectEvent(network, ConnectionSource.USER_CONN));
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTING), 5000));
        ConnTestSupport.associated(wifiManager, ssid, BSSID);
        ConnTestSupport.link(BSSID, LinkState.LINK_CONNECTING, NetworkInfo.DetailedState.CONNECTING);
        ConnTestSupport.link(BSSID, LinkState.LINK_OBTAINING_IPADDR, NetworkInfo.DetailedState.OBTAINING_IPADDR);
        ConnTestSupport.ipAndTransport(context, BSSID, () -> statuses.contains(ConnectionStatus.RECEIVED_IP));
    }

    @Test
    public void portalOfADirectoryHotspotIsLoggedIntoAndEndsConnected() throws Exception {
        connectToHotspot(PortalStub.PASSWORD);

        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED), 30000));
        assertTrue(statuses.indexOf(ConnectionStatus.LOGGING_IN) < statuses.indexOf(ConnectionStatus.LOGIN_SUCCESS));
        assertTrue(PortalStub.REQUESTS.contains("POST /portal/gis/login"));
        assertTrue(WebStub.isOnline());
        assertTrue(cm.isWifiConnected());

        // The user disconnects: the portal session is logged off first.
        cm.disconnect(ConnectionManager.SwitchMode.SUSPEND, false, null);
        assertTrue(ConnTestSupport.await(() -> PortalStub.REQUESTS.contains("GET /portal/gis/logoff"), 30000));
        assertTrue(statuses.contains(ConnectionStatus.LOGGING_OUT));

        // The link goes down; the next login with a wrong password gets its reject code.
        ConnTestSupport.link(BSSID, LinkState.LINK_DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED);
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.DISCONNECTED), 10000));
        statuses.clear();
        connectToHotspot("not-the-password");
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.LOGIN_FAILED), 30000));
        assertEquals(Integer.valueOf(17100), codes.get(ConnectionStatus.LOGIN_FAILED));
    }

    /** The profile's session limit: the OS fires the session's alarms, the warning screen shows, then the limit disconnects. */
    @Test
    public void sessionOnTheHotspotReachesTheWarningThenTheLimit() throws Exception {
        // the app's start hands its callbacks to the SDK, whose connection state the session alarm reads
        com.fendatro.smartconnect.SdkTestSupport.forgetSdk();
        com.fendatro.smartconnect.SmartConnectSdk.initialize("RandomApiKey", context,
                new com.fendaTro.OpenMobile.Ui.aca.AcaCallbackHandler(context), false);
        connectToHotspot(PortalStub.PASSWORD);
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED), 30000));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> session = new java.util.ArrayList<>();
        assertTrue(ConnTestSupport.await(() -> {
            session.clear();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if ("com.fendaTro.OpenMobile.util.Warning".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    session.add(alarm);
                }
            }
            return session.size() == 2;
        }, 5000));
        session.sort((a, b) -> Long.compare(a.getTriggerAtMs(), b.getTriggerAtMs()));

        session.get(0).operation.send();
        assertTrue(ConnTestSupport.await(() -> {
            android.content.Intent next = shadowOf((Application) context).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().endsWith(".SessionLimitActivity");
        }, 5000));
        session.get(1).operation.send();
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.AUTO_DISCONNECT), 15000));
    }

    @Test
    public void wrongPasswordEndsInTheFailedStateWithTheRejectCode() throws Exception {
        connectToHotspot("not-the-password");

        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.LOGIN_FAILED), 30000));
        // GIS reply 100 (invalid user name or password) is reported as the reject code 17100.
        assertEquals(Integer.valueOf(17100), codes.get(ConnectionStatus.LOGIN_FAILED));
        assertEquals("LoginFailedState", cm.getCurrentState().getName());
        assertTrue(PortalStub.REQUESTS.contains("POST /portal/gis/login"));
        assertTrue(!statuses.contains(ConnectionStatus.CONNECTED));
        assertTrue(!WebStub.isOnline());
    }

    /** The profile's in-flight hotspots: the service check against the in-flight stand-in, then the FLT login. */
    @Test
    public void inflightFlt1HotspotPassesTheServiceCheckTheHumanCheckAndLogsIn() throws Exception {
        connectTo("StubAirFLT1", PortalStub.PASSWORD);

        android.content.Intent[] captcha = new android.content.Intent[1];
        assertTrue(ConnTestSupport.await(() -> (captcha[0] = org.robolectric.Shadows.shadowOf((Application) context)
                .getNextStartedActivity()) != null, 30000));
        assertTrue(statuses.indexOf(ConnectionStatus.PRE_AMION) < statuses.indexOf(ConnectionStatus.CHECKING_CONNECTVITY));
        // The user reads the sum off the captcha screen and answers it.
        com.renberen.captcha.CaptchaActivity screen = org.robolectric.Robolectric
                .buildActivity(com.renberen.captcha.CaptchaActivity.class, captcha[0]).setup().get();
        java.lang.reflect.Field sum = com.renberen.captcha.CaptchaActivity.class.getDeclaredField("captcha");
        java.lang.reflect.Field answer = com.renberen.captcha.Captcha.class.getDeclaredField("answer");
        sum.setAccessible(true);
        answer.setAccessible(true);
        ((android.widget.EditText) screen.findViewById(com.lycadigital.lycawifi.R.id.inputTextView1))
                .setText((String) answer.get(sum.get(screen)));
        screen.findViewById(com.lycadigital.lycawifi.R.id.buttonDone).performClick();

        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED), 30000));
        assertTrue(PortalStub.REQUESTS.contains("POST /portal/flt1/activate"));
    }

    @Test
    public void inflightFlt2HotspotPassesTheServiceCheckAndLogsIn() throws Exception {
        connectTo("StubAirGogo", PortalStub.PASSWORD);

        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED), 40000));
        assertTrue(statuses.indexOf(ConnectionStatus.PRE_AMION) < statuses.indexOf(ConnectionStatus.LOGGING_IN));
        assertTrue(PortalStub.REQUESTS.contains("POST /portal/gis/login"));
    }
}
