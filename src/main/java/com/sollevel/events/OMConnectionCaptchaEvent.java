package com.sollevel.events;
public class OMConnectionCaptchaEvent extends OMEvent { /*SKELETON*/ }
