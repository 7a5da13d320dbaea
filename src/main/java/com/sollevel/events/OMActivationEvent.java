package com.sollevel.events;
public class OMActivationEvent extends OMEvent { /*SKELETON*/ }
