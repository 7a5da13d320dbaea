/*
 * Decides whether the speed test is offered. The configuration must allow manual quality tests.
 * When the app's activated state is 1, the client must also not be branded; any other activated
 * state allows the test whenever the configuration does.
 */
package com.fendaTro.OpenMobile;

import android.content.Context;

import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.util.OmLogger;

/**
 * utils for Speedtest UI
 */
public class SpeedTestUtil {

    private static String TAG = "OM." + SpeedTestUtil.class.getSimpleName();

    public static boolean isSpeedTestAllowed(Context context) {

        boolean isSpeedTestEnabled = false;

        boolean isManualQualityTestAllowed = ConfigManager.getInstance(context).isManualQualityTestAllowed();

        int activatedState = ApplicationPrefs.getInstance(context).getAppActivatedState();
        // For example, allowed config with state 0 gives true; allowed config, state 1 and a
        // branded client gives false.
        if (isManualQualityTestAllowed) {
            if (activatedState == 1) {
                if (App.isBranded()) {
                    OmLogger.debug(TAG, "speed test not available for branded clients");
                } else {
                    isSpeedTestEnabled = true;
                }
            } else {
                isSpeedTestEnabled = true;
            }
        } else {
            OmLogger.debug(TAG, "speed test not enabled");
        }

        return isSpeedTestEnabled;
    }
}
