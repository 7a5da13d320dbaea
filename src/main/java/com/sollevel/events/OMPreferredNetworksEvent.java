package com.sollevel.events;
public class OMPreferredNetworksEvent extends OMEvent { /*SKELETON*/ }
