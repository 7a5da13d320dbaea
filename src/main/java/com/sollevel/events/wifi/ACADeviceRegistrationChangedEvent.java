package com.sollevel.events.wifi;
import com.sollevel.events.OMEvent;
public class ACADeviceRegistrationChangedEvent extends OMEvent { /*SKELETON*/ }
