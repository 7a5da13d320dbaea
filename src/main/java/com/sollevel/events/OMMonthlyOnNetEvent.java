package com.sollevel.events;
public class OMMonthlyOnNetEvent extends OMEvent { /*SKELETON*/ }
