package com.sollevel.events;

import com.sollevel.conn.util.inflight.FlightInfo;

/**
 * Flight information was read from an in-flight portal.
 */
public class FlightInfoAvailableEvent extends OMEvent {

    private final FlightInfo flightInfo;

    public FlightInfoAvailableEvent(FlightInfo flightInfo) {
        this.flightInfo = flightInfo;
    }

    public FlightInfo getFlightInfo() {
        return flightInfo;
    }
}
