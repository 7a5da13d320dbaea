package com.sollevel.events;
public class OMAuthenticatorEvent extends OMEvent { /*SKELETON*/ }
