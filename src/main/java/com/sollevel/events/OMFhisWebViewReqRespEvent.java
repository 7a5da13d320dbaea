package com.sollevel.events;
public class OMFhisWebViewReqRespEvent extends OMEvent { /*SKELETON*/ }
