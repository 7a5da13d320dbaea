/*
 * Builds each browser screen from the intent extras it reads and checks how it ends. The login
 * page loads the given URL into its WebView and finishes with RESULT_OK once the connectivity test
 * reports CONNECTED. The captcha page, built while no Wi-Fi connection is in progress, finishes
 * during setup with RESULT_CANCELED.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.lycadigital.lycawifi.R;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.conn.amion.AmIOnTester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Browser login and captcha pages: what they load and when they close. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class BrowserScreensTest {

    @Test
    public void loginPageLoadsTheGivenUrlAndClosesWithOkOnceOnline() {
        // The login page reads its URL from browser_url and the network label from network.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserLoginActivity.class)
                .putExtra("browser_url", "http://127.0.0.1:18080/web/login").putExtra("network", "Harbour Cafe");
        BrowserLoginActivity page = Robolectric.buildActivity(BrowserLoginActivity.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.browser_webview);
        // The shadow WebView records the last URL passed to it, which shows that setup loaded the
        // extra.
        assertEquals("http://127.0.0.1:18080/web/login", shadowOf(web).getLastLoadedUrl());

        // The connectivity callback is called directly with CONNECTED and 0, as the tester would
        // report it.
        page.onTestAmIOnCallback(AmIOnTester.AmIOnState.CONNECTED, 0);
        // Lets work the callback posted to the main looper run before finishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void captchaPageWithNoWifiConnectionInProgressClosesCancelled() {
        // The captcha page reads its URL and SSID from these namespaced extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptchaBrowserActivity.class)
                .putExtra("com.fendaTro.OpenMobile.CAPTCHAURL", "http://127.0.0.1:18080/web/captcha")
                .putExtra("com.fendaTro.OpenMobile.SSID", "Harbour Cafe");
        CaptchaBrowserActivity page = Robolectric.buildActivity(CaptchaBrowserActivity.class, intent).setup().get();

        // No callback is sent; the page ends during setup because it finds no Wi-Fi connection in
        // progress.
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }
}
