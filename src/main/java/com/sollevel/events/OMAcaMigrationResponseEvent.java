package com.sollevel.events;
public class OMAcaMigrationResponseEvent extends OMEvent { /*SKELETON*/ }
