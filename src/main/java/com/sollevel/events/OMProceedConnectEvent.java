package com.sollevel.events;
public class OMProceedConnectEvent extends OMEvent { /*SKELETON*/ }
