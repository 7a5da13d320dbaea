package com.sollevel.events;
public class OMAlarmReceivedEvent extends OMEvent { /*SKELETON*/ }
