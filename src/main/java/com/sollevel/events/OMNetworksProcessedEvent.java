package com.sollevel.events;
public class OMNetworksProcessedEvent extends OMEvent { /*SKELETON*/ }
