package com.sollevel.events;
public class OMNetworkIconClickEvent extends OMEvent { /*SKELETON*/ }
