package com.sollevel.events;
public class OMBootCompletedEvent extends OMEvent { /*SKELETON*/ }
