package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.fendaTro.OpenMobile.Ui.fragments.ActionFragment;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.LinkState;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.PortalStub;
import stubs.server.StubServer;
import stubs.server.WebStub;

/**
 * The profile's GC hotspot (captcha inside the login) from a user's connect: the login asks for a captcha, the
 * networks screen opens its page in the app's captcha browser, the user answers it and the connection ends
 * connected. The host's CookieManager shadow comes from robolectric.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptchaHotspotTest {

    private static final String SSID = "StubCaptchaGC";
    private static final String BSSID = "00:11:22:33:44:66";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ConnectionStatus> statuses = new CopyOnWriteArrayList<ConnectionStatus>();

    @After
    public void tearDown() {
        WebStub.setOnline(true);
        WebStub.setPortalLocation(StubServer.BASE_URL + "/portal/");
    }

    @Test
    public void gcCaptchaIsOpenedFromTheNetworksScreenAndTheLoginEndsConnected() throws Exception {
        StubServer.start();
        WifiManager wifiManager = ConnTestSupport.wifiOn(app);
        // the first start installs the bundled profile, whose directory holds the GC hotspot
        ProvisionManager.getInstance(app).loadFromBundle();
        assertTrue(ConnTestSupport.await(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2, 10000));
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new EventSubscriber<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                statuses.add(event.getStatus());
            }
        });
        WebStub.setOnline(false);
        WebStub.setPortalLocation(StubServer.BASE_URL + "/portal/gc/");
        UserPreferences.getInstance(app).setCredentials("", "alice", "", true);
        UserPreferences.getInstance(app).setPassword(PortalStub.PASSWORD);
        EventCenter.getInstance().broadcast(new OMProceedConnectEvent(
                new WifiNetwork(SSID, BSSID, "[ESS]", -50, 2437, "Open"), ConnectionSource.USER_CONN));
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTING), 5000));
        ConnTestSupport.associated(wifiManager, SSID, BSSID);
        ConnTestSupport.link(BSSID, LinkState.LINK_CONNECTING, NetworkInfo.DetailedState.CONNECTING);
        ConnTestSupport.ipAndTransport(app, BSSID, () -> statuses.contains(ConnectionStatus.RECEIVED_IP));
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CAPTCHA_PENDING), 30000));

        // The networks screen's browser action opens the captcha page in the app's captcha browser.
        NetworksActivity screen = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        screen.OnActionClickedListener(ActionFragment.ActionType.LAUNCH_BROWSER);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(CaptchaBrowserActivity.class.getName(), browser.getComponent().getClassName());
        String page = browser.getStringExtra("com.fendaTro.OpenMobile.CAPTCHAURL");

        // The user answers the captcha in that page.
        HttpURLConnection answer = (HttpURLConnection) new URL(page).openConnection();
        answer.setRequestMethod("POST");
        answer.setDoOutput(true);
        try (OutputStream os = answer.getOutputStream()) {
            os.write(("id=" + page.substring(page.indexOf("id=") + 3) + "&answer=" + PortalStub.CAPTCHA_ANSWER)
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, answer.getResponseCode());
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED), 30000));
    }
}
