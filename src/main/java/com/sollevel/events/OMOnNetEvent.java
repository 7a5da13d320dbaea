package com.sollevel.events;
public class OMOnNetEvent extends OMEvent { /*SKELETON*/ }
