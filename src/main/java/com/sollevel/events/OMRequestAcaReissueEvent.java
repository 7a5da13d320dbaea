package com.sollevel.events;
public class OMRequestAcaReissueEvent extends OMEvent { /*SKELETON*/ }
