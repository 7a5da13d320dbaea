package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.lycadigital.lycawifi.R;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.provision.ProvisionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/**
 * A tap on a secured network in range asks for its key, and OK has the OS join it with that key;
 * a long press on it offers to edit its key.
 * A class of its own, as NetworksScanConnectTest: the app's singletons carry over between tests of one class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class NetworksSecuredConnectTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aSecuredNetworkIsJoinedWithTheKeyTypedForIt() throws Exception {
        WifiManager wifiManager = ConnTestSupport.wifiOn(app);
        ProvisionManager.getInstance(app).loadFromBundle();
        assertTrue(ConnTestSupport.await(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2, 10000));
        NetworksActivity activity = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);

        ConnTestSupport.scan(app, "Home Net", "00:11:22:33:44:66", "[WPA2-PSK-CCMP][ESS]");
        assertTrue(ConnTestSupport.await(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1, 5000));

        // a long press on the row offers to edit its key; once joined, the network leaves the list of others
        assertTrue(ConnTestSupport.await(() -> list.getChildAt(1) != null, 5000));
        assertTrue(list.showContextMenuForChild(list.getChildAt(1)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Edit Wi-Fi key", menu.getListView().getAdapter().getItem(0).toString());
        menu.dismiss();

        list.performItemClick(list.getExpandableListAdapter().getChildView(0, 0, true, null, list), 1, 0);
        ShadowLooper.idleMainLooper();

        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("wifi_key")).getDialog();
        ((EditText) dialog.findViewById(R.id.WiFiKeyID)).setText("harbour123");
        dialog.findViewById(R.id.btnWiFiKeyOk).performClick();
        assertTrue(ConnTestSupport.await(() -> joined(wifiManager) != null, 10000));
        assertEquals("\"harbour123\"", joined(wifiManager).preSharedKey);
    }

    private static WifiConfiguration joined(WifiManager wifiManager) {
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if ("\"Home Net\"".equals(config.SSID) && shadowOf(wifiManager).getLastEnabledNetwork() != null
                    && shadowOf(wifiManager).getLastEnabledNetwork().first == config.networkId) {
                return config;
            }
        }
        return null;
    }
}
