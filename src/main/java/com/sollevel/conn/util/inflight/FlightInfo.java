/*
 * Read-only holder of airline and flight details parsed from a flight info reply.
 * GogoInflightService fills it and broadcasts it in a FlightInfoAvailableEvent. It has no setters,
 * and any value may be null when the reply lacked it.
 */
package com.sollevel.conn.util.inflight;

public class FlightInfo extends FlightInfoBase {

    private String airlineName;
    private String airlineCode;
    private String airlineCodeIata;
    private String tailNumber;
    private String abpVersion;
    private String flightNumber;
    private String serviceStatus;

    /**
     * Package-private, so only code in this package builds it. The first argument goes to
     * FlightInfoBase. flightNumber receives the reply's flightNumberInfo value, and serviceStatus
     * receives its service value.
     */
    FlightInfo(String authenticationMethod,
               String airlineName,
               String airlineCode,
               String airlineCodeIata,
               String tailNumber,
               String abpVersion,
               String flightNumber,
               String serviceStatus) {
        super(authenticationMethod);
        this.airlineName = airlineName;
        this.airlineCode = airlineCode;
        this.airlineCodeIata = airlineCodeIata;
        this.tailNumber = tailNumber;
        this.abpVersion = abpVersion;
        this.flightNumber = flightNumber;
        this.serviceStatus = serviceStatus;
    }

    public String getAbpVersion() {
        return abpVersion;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public String getAirlineCodeIata() {
        return airlineCodeIata;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public String getTailNumber() {
        return tailNumber;
    }
}
