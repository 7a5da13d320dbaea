package com.sollevel.events;
public class OMFindThemisStatusEvent extends OMEvent { /*SKELETON*/ }
