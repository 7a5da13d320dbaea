package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

/**
 * Ends the active Wi-Fi scanning started by OMActiveWiFiScanRequestEvent.
 */
public class OMActiveWiFiScanEndRequestEvent extends OMEvent {
}
