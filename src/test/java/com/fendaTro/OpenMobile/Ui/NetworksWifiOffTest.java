package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CompoundButton;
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
import org.robolectric.shadows.ShadowLooper;

/**
 * The networks screen follows the OS turning Wi-Fi off while it is shown. A class of its own, as
 * NetworksScanConnectTest: the app's singletons carry over between tests of one class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class NetworksWifiOffTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theWifiOffHintAndSwitchComeUpWhenTheOsTurnsWifiOff() throws Exception {
        WifiManager wifiManager = ConnTestSupport.wifiOn(app);
        ProvisionManager.getInstance(app).loadFromBundle();
        assertTrue(ConnTestSupport.await(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2, 10000));
        NetworksActivity activity = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        View wifiSwitch = activity.findViewById(R.id.wifi_switch);
        TextView status = (TextView) activity.findViewById(R.id.tv_status_inrange_networks);
        // the screen shows the radio on once its start-up refresh (posted with a delay) has run
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertTrue(ConnTestSupport.await(((CompoundButton) wifiSwitch)::isChecked, 5000));

        wifiManager.setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertTrue(ConnTestSupport.await(() -> wifiSwitch.getVisibility() == View.VISIBLE
                && status.getText().toString().startsWith(app.getString(R.string.wifi_disabled)), 5000));
    }
}
