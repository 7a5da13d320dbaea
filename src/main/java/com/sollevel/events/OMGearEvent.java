package com.sollevel.events;
public class OMGearEvent extends OMEvent { /*SKELETON*/ }
