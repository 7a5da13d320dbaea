package com.sollevel.events;
public class UserRatingEvent extends OMEvent { /*SKELETON*/ }
