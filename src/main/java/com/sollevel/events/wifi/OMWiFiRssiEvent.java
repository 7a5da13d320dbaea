package com.sollevel.events.wifi;
import com.sollevel.events.OMEvent;
public class OMWiFiRssiEvent extends OMEvent { /*SKELETON*/ }
