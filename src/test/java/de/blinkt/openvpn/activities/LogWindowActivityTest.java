/*
 * Builds LogWindowActivity through its full Robolectric lifecycle and checks that it hosts a
 * LogFragment with an inflated view in its container and shows the up button in the action bar.
 */
package de.blinkt.openvpn.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogWindowActivityTest {

    @Test
    public void showsTheVpnLogFragmentInItsContainerWithAnUpButton() {
        LogWindowActivity activity = Robolectric.buildActivity(LogWindowActivity.class).setup().get();

        // The platform fragment manager is used, not a support one, to find the fragment by the
        // container id.
        Fragment log = activity.getFragmentManager().findFragmentById(com.bramevel.ui.R.id.container);
        assertTrue(log instanceof de.blinkt.openvpn.fragments.LogFragment);
        assertNotNull(log.getView());
        // Bitwise test, so other display options set alongside HOME_AS_UP do not affect the
        // result.
        assertTrue((activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
