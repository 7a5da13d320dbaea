package de.blinkt.openvpn.activities;

import android.app.Activity;

/**
 * Stand-in for BaseActivity of the OpenVPN client library (de.blinkt.openvpn, not served on Maven
 * Central): the plain framework Activity its screens (LogWindowActivity) extend.
 */
public abstract class BaseActivity extends Activity {
}
