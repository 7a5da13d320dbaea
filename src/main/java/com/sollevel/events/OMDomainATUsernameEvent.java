package com.sollevel.events;
public class OMDomainATUsernameEvent extends OMEvent { /*SKELETON*/ }
