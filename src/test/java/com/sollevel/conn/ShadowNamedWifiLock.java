package com.sollevel.conn;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's Wi-Fi locks have no binder, and WifiLock.toString() (logged by the engine's lock
 * manager) synchronizes on it; this shadow keeps Robolectric's lock behaviour and names the lock.
 */
@Implements(WifiManager.WifiLock.class)
public class ShadowNamedWifiLock extends ShadowWifiManager.ShadowWifiLock {

    @Implementation
    public String toString() {
        return "WifiLock{held=" + isHeld() + "}";
    }
}
