/*
 * Checks that connection-progress events posted on EventCenter turn into status-bar notifications.
 * engineReports broadcasts an OMConnectionProgressEvent for a fixed open network. The test then
 * polls the shadow NotificationManager, because the notification is not posted synchronously with
 * the broadcast. A CAPTCHA_PENDING status must post notification 8, which opens NetworksActivity,
 * and a later CONNECTED status must remove it.
 */
package com.fendaTro.OpenMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fendaTro.OpenMobile.Ui.NetworksActivity;
import com.lycadigital.lycawifi.R;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.provision.ProvisionTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Connection notifications: the engine's progress, as NotificationHelper (started by App) hears it, in the status bar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class NotificationHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every event names the same open network "CafeWifi" and uses USER_CONN as its source; only
     * the status changes between calls.
     */
    private static void engineReports(ConnectionStatus status) {
        com.sollevel.conn.wlan.WifiNetwork cafe = new com.sollevel.conn.wlan.WifiNetwork("CafeWifi", "00:11:22:33:44:55", "[ESS]", -50, 2412, "Open");
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(status, cafe, ConnectionSource.USER_CONN, 0, null, null, null, null));
    }

    @Test
    public void captchaWaitingInTheBackgroundIsNotifiedUntilTheConnectionIsUp() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        engineReports(ConnectionStatus.CAPTCHA_PENDING);

        // Waits up to 5000 ms for notification id 8 to appear.
        assertTrue(ProvisionTestSupport.await(() -> shadowOf(nm).getNotification(8) != null, 5000));
        Notification captcha = shadowOf(nm).getNotification(8);
        assertEquals(app.getString(R.string.smc_captcha_notification), captcha.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open NetworksActivity.
        assertEquals(NetworksActivity.class.getName(), shadowOf(captcha.contentIntent).getSavedIntent().getComponent().getClassName());

        engineReports(ConnectionStatus.CONNECTED);

        // A CONNECTED status must cancel notification 8 within 5000 ms.
        assertTrue(ProvisionTestSupport.await(() -> shadowOf(nm).getNotification(8) == null, 5000));
    }
}
