package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.lycadigital.lycawifi.R;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.LinkState;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMAvailableNetworksEvent;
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
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.server.PortalStub;
import stubs.server.ProvisioningStub;
import stubs.server.StubServer;
import stubs.server.WebStub;

/**
 * The profile's CG hotspot (captcha before the login) from a user's connect, with the networks screen shown: while the
 * captcha is pending the screen offers the browser, which opens its page in the app's captcha browser; the user
 * answers it; the login with a mistyped password fails and the screen offers Log in and Disconnect; with the password
 * corrected, Log in goes through a new captcha, during which the profile update and its ACA migration land and rebuild
 * the networks, and the connection ends connected. The host's CookieManager shadow comes from robolectric.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptchaHotspotTest {

    private static final String SSID = "StubCaptchaCG";
    private static final String BSSID = "00:11:22:33:44:66";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ConnectionStatus> statuses = new CopyOnWriteArrayList<ConnectionStatus>();
    private final AtomicBoolean networksRebuilt = new AtomicBoolean();

    @After
    public void tearDown() {
        WebStub.setOnline(true);
        WebStub.setPortalLocation(StubServer.BASE_URL + "/portal/");
    }

    @Test
    public void cgCaptchaAndAFailedLoginOfferTheirActionsOnTheNetworksScreen() throws Exception {
        StubServer.start();
        WifiManager wifiManager = ConnTestSupport.wifiOn(app);
        // the first start installs the bundled profile, whose directory holds the CG hotspot; its update finds the
        // server busy
        ProvisioningStub.failNextUpdates(1);
        ProvisionManager.getInstance(app).loadFromBundle();
        assertTrue(ConnTestSupport.await(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2, 10000));
        EventCenter.getInstance().subscribe(OMConnectionEvent.class, new EventSubscriber<OMConnectionEvent>() {
            @Override
            public void onEvent(OMConnectionEvent event) {
                statuses.add(event.getStatus());
            }
        });
        EventCenter.getInstance().subscribe(OMAvailableNetworksEvent.class, new EventSubscriber<OMAvailableNetworksEvent>() {
            @Override
            public void onEvent(OMAvailableNetworksEvent event) {
                if (event.getUpdateType() == OMAvailableNetworksEvent.EventType.ProvisionCompleted) {
                    networksRebuilt.set(true);
                }
            }
        });
        NetworksActivity screen = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        WebStub.setOnline(false);
        WebStub.setPortalLocation(StubServer.BASE_URL + "/portal/cg/");
        // the user's password is mistyped
        UserPreferences.getInstance(app).setCredentials("", "alice", "", true);
        UserPreferences.getInstance(app).setPassword("not-the-password");
        // the user taps the hotspot that the scan shows
        ConnTestSupport.scan(app, SSID, BSSID, "[ESS]");
        EventCenter.getInstance().broadcast(new OMProceedConnectEvent(
                new WifiNetwork(SSID, BSSID, "[ESS]", -50, 2437, "Open"), ConnectionSource.USER_CONN));
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTING), 5000));
        ConnTestSupport.associated(wifiManager, SSID, BSSID);
        ConnTestSupport.link(BSSID, LinkState.LINK_CONNECTING, NetworkInfo.DetailedState.CONNECTING);
        ConnTestSupport.ipAndTransport(app, BSSID, () -> statuses.contains(ConnectionStatus.RECEIVED_IP));

        // The captcha waits on the user: the networks screen offers the browser, which shows the captcha page.
        TextView primary = (TextView) screen.findViewById(R.id.button_action1);
        TextView secondary = (TextView) screen.findViewById(R.id.button_action2);
        answerCaptchaFromTheScreen(screen, primary, secondary, false);

        // The login that follows the captcha is refused: the screen offers Log in and Disconnect.
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.LOGIN_FAILED)
                && offers(primary, R.string.nl_login) && offers(secondary, R.string.nl_disconnect), 30000));

        // The user corrects the password and taps Log in: the gateway asks for a new captcha; while it waits, the
        // profile update lands, its ACA migration issues the account, and each rebuilds the networks. The browser
        // still shows the captcha page, then the login ends connected, where Disconnect is the screen's one action.
        UserPreferences.getInstance(app).setPassword(PortalStub.PASSWORD);
        primary.performClick();
        answerCaptchaFromTheScreen(screen, primary, secondary, true);
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CONNECTED)
                && offers(primary, R.string.nl_disconnect) && !secondary.isShown(), 30000));
    }

    /**
     * Once the captcha is pending, the screen's browser action opens the CG page, and the user answers it there. With
     * update, the profile update lands first and rebuilds the networks.
     */
    private void answerCaptchaFromTheScreen(NetworksActivity screen, TextView primary, TextView secondary,
            boolean update) throws Exception {
        statuses.remove(ConnectionStatus.CAPTCHA_PENDING);
        assertTrue(ConnTestSupport.await(() -> statuses.contains(ConnectionStatus.CAPTCHA_PENDING)
                && offers(primary, R.string.action_launch_browser) && offers(secondary, R.string.nl_disconnect), 30000));
        if (update) {
            networksRebuilt.set(false);
            ProvisionManager.getInstance(app).doUpdate();
            assertTrue(ConnTestSupport.await(networksRebuilt::get, 30000));
        }
        primary.performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(CaptchaBrowserActivity.class.getName(), browser.getComponent().getClassName());
        String page = browser.getStringExtra("com.fendaTro.OpenMobile.CAPTCHAURL");
        assertTrue(page, page.startsWith(StubServer.BASE_URL + "/portal/cg/captcha?id="));
        HttpURLConnection answer = (HttpURLConnection) new URL(page).openConnection();
        answer.setRequestMethod("POST");
        answer.setDoOutput(true);
        try (OutputStream os = answer.getOutputStream()) {
            os.write(("id=" + page.substring(page.indexOf("id=") + 3) + "&answer=" + PortalStub.CAPTCHA_ANSWER)
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, answer.getResponseCode());
    }

    /** The action button is shown with the action's label. */
    private boolean offers(TextView button, int label) {
        return button.isShown() && app.getString(label).equals(button.getText().toString());
    }
}
