/*
 * Two tests on NetworksActivity. The first marks first launch done, builds the screen, and checks
 * that the drawer fragment is present, that the name field reads not connected, and that the VPN
 * image opens VpnSettingsActivity. The second opens the Wi-Fi key dialog for a network, then
 * answers OK with a different SSID. That call still returns true but must leave the network's key
 * unchanged.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.fendaTro.OpenMobile.Ui.dialog.WiFiKeyDialogFragment;
import com.fendaTro.OpenMobile.Ui.fragments.NavigationDrawerFragment;
import com.fendatro.smartconnect.autoconnect.WifiNetwork;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.ApplicationPrefs;

import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The main networks screen: its panes, drawer, VPN button and Wi-Fi key prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class NetworksActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenShowsItsPanesAndTheVpnButtonOpensTheVpnSettings() {
        // Set before the screen is built.
        ApplicationPrefs.getInstance(app).setFirstLaunchDone();
        NetworksActivity activity = Robolectric.buildActivity(NetworksActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frag_left_drawer) instanceof NavigationDrawerFragment);
        TextView networkName = (TextView) activity.findViewById(R.id.network_name);
        // The test sets up no connection, so the name field must show the not-connected status
        // string.
        assertEquals(app.getString(R.string.status_not_connected), networkName.getText().toString());

        // Calls the handler directly instead of clicking a view.
        activity.onVpnImageClicked();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VpnSettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void editingAKeyAsksForItAndAnotherNetworksAnswerIsIgnored() {
        NetworksActivity activity = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        WifiNetwork network = new WifiNetwork();
        network.setSsid("Harbour Cafe Guest");
        // Captured before the dialog so the final check can tell whether the key changed.
        String keyBefore = network.getWifiKey();

        activity.onEditNetworkKey(network);
        // Runs the posted fragment transaction so the dialog can be found by its tag.
        ShadowLooper.idleMainLooper();

        WiFiKeyDialogFragment dialog = (WiFiKeyDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("wifi_key");
        assertNotNull(dialog);
        // The answer names an SSID other than the one the dialog was opened for, so the method
        // returns true yet the network's key must stay as captured.
        assertTrue(activity.onWiFiKeyClickOK("Some Other Net", "secret", true));
        assertEquals(keyBefore, network.getWifiKey());
    }
}
