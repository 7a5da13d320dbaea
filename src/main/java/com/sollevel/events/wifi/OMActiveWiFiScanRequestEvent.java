package com.sollevel.events.wifi;
import com.sollevel.events.OMEvent;
public class OMActiveWiFiScanRequestEvent extends OMEvent { /*SKELETON*/ }
