package com.sollevel.events;
public class OMLocaleEvent extends OMEvent { /*SKELETON*/ }
