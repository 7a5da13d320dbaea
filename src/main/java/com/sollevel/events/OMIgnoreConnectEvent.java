package com.sollevel.events;
public class OMIgnoreConnectEvent extends OMEvent { /*SKELETON*/ }
