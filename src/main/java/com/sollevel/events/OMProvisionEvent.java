package com.sollevel.events;
public class OMProvisionEvent extends OMEvent { /*SKELETON*/ }
