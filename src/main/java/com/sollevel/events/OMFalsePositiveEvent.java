package com.sollevel.events;
public class OMFalsePositiveEvent extends OMEvent { /*SKELETON*/ }
