package com.sollevel.events;
public class OMPreferenceCheckedEvent extends OMEvent { /*SKELETON*/ }
