package com.sollevel.events;
public class OMTransportLostEvent extends OMEvent { /*SKELETON*/ }
