package com.sollevel.events;
public class OMConnectionProgressEvent extends OMEvent { /*SKELETON*/ }
