package com.sollevel.events;
public class OMReplaceProfileEvent extends OMEvent { /*SKELETON*/ }
