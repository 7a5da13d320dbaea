package com.sollevel.events;

import com.sollevel.conn.util.inflight.FlightInfoBase;

/**
 * Flight information was read from an in-flight portal.
 */
public class FlightInfoAvailableEvent extends OMEvent {

    private final FlightInfoBase flightInfo;

    public FlightInfoAvailableEvent(FlightInfoBase flightInfo) {
        this.flightInfo = flightInfo;
    }

    public FlightInfoBase getFlightInfo() {
        return flightInfo;
    }
}
