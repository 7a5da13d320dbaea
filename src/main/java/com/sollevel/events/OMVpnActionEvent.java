package com.sollevel.events;
public class OMVpnActionEvent extends OMEvent { /*SKELETON*/ }
