package com.sollevel.events;
public class OMRecordConnectionEvent extends OMEvent { /*SKELETON*/ }
