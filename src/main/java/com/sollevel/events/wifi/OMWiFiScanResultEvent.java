package com.sollevel.events.wifi;
import com.sollevel.events.OMEvent;
public class OMWiFiScanResultEvent extends OMEvent { /*SKELETON*/ }
