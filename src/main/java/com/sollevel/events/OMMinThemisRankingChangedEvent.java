package com.sollevel.events;
public class OMMinThemisRankingChangedEvent extends OMEvent { /*SKELETON*/ }
