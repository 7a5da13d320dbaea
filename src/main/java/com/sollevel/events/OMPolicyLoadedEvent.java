package com.sollevel.events;
public class OMPolicyLoadedEvent extends OMEvent { /*SKELETON*/ }
