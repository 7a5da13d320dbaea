package com.sollevel.events;
public class OMFindThemisStatusResultEvent extends OMEvent { /*SKELETON*/ }
