/*
 * Checks that a location fix plus a scan that finds a network makes the networks screen show a
 * nearby-hotspots footer, and that tapping it opens the maps screen. Fine location is granted and
 * the app started through TelemetryTestSupport before the screen is built. The fix is handed
 * straight to the location helper, and the scan results are set on the shadow WifiManager. The
 * wait loop re-sends the scan broadcast on every poll until the footer becomes visible.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.bramevel.LSCore;
import com.bramevel.location.LSLocationHelperTest;
import com.lycadigital.lycawifi.R;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.demeter.TelemetryTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import stubs.server.StubServer;

/** On mobile data, hotspots near the user's fix show on the networks screen, whose footer opens the map screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNamedWifiLock.class, LSLocationHelperTest.PlayServicesPresent.class})
public class NearbyHotspotsTest {

    @Test
    public void hotspotsNearTheFixShowInTheFooterWhichOpensTheMapScreen() throws Exception {
        // Started inside the test rather than in a class-level setup.
        StubServer.start();
        // Granted before the app and the screen are built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final Context app = TelemetryTestSupport.startedApp();
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();

        // the fused provider's fix in central London; the OS's scans find one network that is not the profile's
        Location fix = new Location("fused");
        fix.setLatitude(51.5074);
        fix.setLongitude(-0.1278);
        // The fix goes straight to the helper's listener method, with no provider involved.
        LSCore.getLocationHelper().onLocationChanged(fix);
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Harbour Cafe";
        cafe.BSSID = "00:11:22:33:44:55";
        cafe.capabilities = "[ESS]";
        // Setting the results sends no broadcast by itself, hence the broadcast inside the wait
        // loop.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(cafe));
        final TextView footer = (TextView) home.findViewById(R.id.tv_header_nearby_hotspots_footer);
        // Each poll re-broadcasts SCAN_RESULTS_AVAILABLE_ACTION, for up to 15000 ms in all.
        assertTrue(ConnTestSupport.await(() -> {
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return footer.getVisibility() == View.VISIBLE;
        }, 15000));
        // Uses the footer text as the failure message, so a wrong prefix shows what was displayed.
        assertTrue(footer.getText().toString(), footer.getText().toString().startsWith("Tap to see Nearby hotspots"));

        footer.performClick();
        // The footer makes a plain start, not a start for a result.
        Intent toMap = shadowOf(home).getNextStartedActivity();
        assertEquals(IpassMapsActivity.class.getName(), toMap.getComponent().getClassName());
        // Only driven through setup, so a crash while the map screen starts fails the test.
        Robolectric.buildActivity(IpassMapsActivity.class, toMap).setup();
    }
}
