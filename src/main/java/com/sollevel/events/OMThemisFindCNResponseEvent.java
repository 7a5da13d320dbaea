package com.sollevel.events;
public class OMThemisFindCNResponseEvent extends OMEvent { /*SKELETON*/ }
