package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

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


/**
 * The networks screen's core: an OS Wi-Fi scan reaches its in-range list and a tap on a row has
 * the engine join that network; the row shows the network's name. A class of its own: the app's singletons
 * carry over between tests of one class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class NetworksScanConnectTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aScannedNetworkIsListedAndATapHasTheOsJoinIt() throws Exception {
        WifiManager wifiManager = ConnTestSupport.wifiOn(app);
        // the first start installs the bundled profile; provisioning starts the engine and its OS receivers
        ProvisionManager.getInstance(app).loadFromBundle();
        assertTrue(ConnTestSupport.await(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2, 10000));
        NetworksActivity activity = Robolectric.buildActivity(NetworksActivity.class).setup().visible().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);

        ConnTestSupport.scan(app, "Harbour Cafe", "00:11:22:33:44:55", "[ESS]");
        assertTrue(ConnTestSupport.await(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1, 5000));
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Harbour Cafe", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // the list lays the row's network name out with a width and shows it
        assertTrue(ConnTestSupport.await(() -> nameShown(list, "Harbour Cafe"), 5000));

        // the tap on the row (flat position 1, under the group's header) ends in the OS adding and enabling it
        list.performItemClick(row, 1, 0);
        assertTrue(ConnTestSupport.await(() -> joined(wifiManager, "\"Harbour Cafe\""), 10000));
    }

    private static boolean nameShown(ExpandableListView list, String ssid) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.text1);
            if (name != null && ssid.equals(((TextView) name).getText().toString()) && name.getWidth() > 0 && name.isShown()) {
                return true;
            }
        }
        return false;
    }

    private static boolean joined(WifiManager wifiManager, String quotedSsid) {
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (quotedSsid.equals(config.SSID) && shadowOf(wifiManager).getLastEnabledNetwork() != null
                    && shadowOf(wifiManager).getLastEnabledNetwork().first == config.networkId) {
                return true;
            }
        }
        return false;
    }
}
