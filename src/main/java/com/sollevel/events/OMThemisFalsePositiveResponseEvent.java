package com.sollevel.events;
public class OMThemisFalsePositiveResponseEvent extends OMEvent { /*SKELETON*/ }
