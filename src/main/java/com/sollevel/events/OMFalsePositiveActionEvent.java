package com.sollevel.events;
public class OMFalsePositiveActionEvent extends OMEvent { /*SKELETON*/ }
