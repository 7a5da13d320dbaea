package com.sollevel.events;


/**
 * The minimum Themis ranking setting changed.
 */
public class OMMinThemisRankingChangedEvent extends OMEvent {
}
