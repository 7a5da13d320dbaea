package com.sollevel.events;
public class OMVerifyAccountEvent extends OMEvent { /*SKELETON*/ }
