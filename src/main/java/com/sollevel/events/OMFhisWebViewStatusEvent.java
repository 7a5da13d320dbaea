package com.sollevel.events;
public class OMFhisWebViewStatusEvent extends OMEvent { /*SKELETON*/ }
