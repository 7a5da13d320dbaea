package com.sollevel.events;
public class OMUploadLogsEvent extends OMEvent { /*SKELETON*/ }
