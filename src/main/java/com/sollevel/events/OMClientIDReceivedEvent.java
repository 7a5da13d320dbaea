package com.sollevel.events;
public class OMClientIDReceivedEvent extends OMEvent { /*SKELETON*/ }
