package com.sollevel.events.wifi;
import com.sollevel.events.OMEvent;
public class OMWiFiStateChangeEvent extends OMEvent { /*SKELETON*/ }
