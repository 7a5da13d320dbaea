package com.sollevel.events;
public class OMConnectionResultEvent extends OMEvent { /*SKELETON*/ }
