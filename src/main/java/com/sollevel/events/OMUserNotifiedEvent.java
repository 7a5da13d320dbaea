package com.sollevel.events;
public class OMUserNotifiedEvent extends OMEvent { /*SKELETON*/ }
