package com.sollevel.events;
public class OMDemeterPerceptronEvent extends OMEvent { /*SKELETON*/ }
