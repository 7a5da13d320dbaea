package com.sollevel.events.wifi;
import com.sollevel.events.OMEvent;
public class OMActiveWiFiScanEndRequestEvent extends OMEvent { /*SKELETON*/ }
