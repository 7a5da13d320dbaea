package com.sollevel.events;
public class OMHeartBeatRecordEvent extends OMEvent { /*SKELETON*/ }
