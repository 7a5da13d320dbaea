package com.sollevel.events;
public class OMThemisFindAPResponseEvent extends OMEvent { /*SKELETON*/ }
