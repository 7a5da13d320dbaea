package com.sollevel.events;
public class OMPreConnectEvent extends OMEvent { /*SKELETON*/ }
