package com.sollevel.events;


/**
 * The first on-net connection of a month.
 */
public class OMMonthlyOnNetEvent extends OMEvent {

    private final String onNetCalendar;

    public OMMonthlyOnNetEvent(String onNetCalendar) {
        this.onNetCalendar = onNetCalendar;
    }
}
