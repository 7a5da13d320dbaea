/*
 * Holds one flight's details plus a synthetic flag. Values are set only through the nested builder
 * and never change afterwards, and toString prints every value except the authentication method.
 */
package com.sollevel.conn.util.inflight;

public class UnitedFlightInfo extends FlightInfoBase {

    private String arrivalIATA;
    private String departureTime;
    private String flightGUID;
    private String flightNumber;
    private String noseNumber;
    private String originIATA;
    /**
     * False unless the builder's withSynthetic sets it.
     */
    private boolean synthetic;

    /**
     * Private, so only UnitedFlightInfoBuilder creates instances. All String parameters are
     * positional and adjacent, so a swapped argument in build would compile and silently store
     * values in the wrong fields.
     */
    private UnitedFlightInfo(String authenticationMethod,
                             String flightGUID,
                             String flightNumber,
                             String noseNumber,
                             String originIATA,
                             String arrivalIATA,
                             String departureTime,
                             boolean synthetic) {
        super(authenticationMethod);
        this.flightGUID = flightGUID;
        this.flightNumber = flightNumber;
        this.noseNumber = noseNumber;
        this.originIATA = originIATA;
        this.arrivalIATA = arrivalIATA;
        this.departureTime = departureTime;
        this.synthetic = synthetic;
    }

    public String getArrivalIATA() {
        return arrivalIATA;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public String getFlightGUID() {
        return flightGUID;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getNoseNumber() {
        return noseNumber;
    }

    public String getOriginIATA() {
        return originIATA;
    }

    public boolean isSynthetic() {
        return synthetic;
    }

    /**
     * Quotes each string value. A null value prints as "null" inside the quotes, for example
     * FlightNumber="null", so an absent value and that literal text look the same.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UnitedFlightInfo{");
        sb.append("ArrivalIATA=\"").append(arrivalIATA).append('\"');
        sb.append(", DepartureTime=\"").append(departureTime).append('\"');
        sb.append(", FlightGUID=\"").append(flightGUID).append('\"');
        sb.append(", FlightNumber=\"").append(flightNumber).append('\"');
        sb.append(", NoseNumber=\"").append(noseNumber).append('\"');
        sb.append(", OriginIATA=\"").append(originIATA).append('\"');
        sb.append(", Synthetic=").append(synthetic);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Collects values in any order; unset strings stay null and synthetic stays false. Each build
     * call makes a new instance from the current values, so a builder can be reused after further
     * changes.
     */
    static class UnitedFlightInfoBuilder {

        private final String authenticationMethod;
        private String flightGUID;
        private String flightNumber;
        private String noseNumber;
        private String originIATA;
        private String arrivalIATA;
        private String departureTime;
        private boolean synthetic;

        /**
         * The authentication method is fixed here; no with method changes it.
         */
        UnitedFlightInfoBuilder(String authenticationMethod) {
            this.authenticationMethod = authenticationMethod;
        }

        UnitedFlightInfoBuilder withArrivalIATA(String arrivalIATA) {
            this.arrivalIATA = arrivalIATA;
            return this;
        }

        UnitedFlightInfoBuilder withDepartureTime(String departureTime) {
            this.departureTime = departureTime;
            return this;
        }

        UnitedFlightInfoBuilder withFlightGUID(String flightGUID) {
            this.flightGUID = flightGUID;
            return this;
        }

        UnitedFlightInfoBuilder withFlightNumber(String flightNumber) {
            this.flightNumber = flightNumber;
            return this;
        }

        UnitedFlightInfoBuilder withNoseNumber(String noseNumber) {
            this.noseNumber = noseNumber;
            return this;
        }

        UnitedFlightInfoBuilder withOriginIATA(String originIATA) {
            this.originIATA = originIATA;
            return this;
        }

        UnitedFlightInfoBuilder withSynthetic(boolean synthetic) {
            this.synthetic = synthetic;
            return this;
        }

        /**
         * The arguments follow the constructor's order, which matches this builder's field order
         * but not the outer class's field order.
         */
        UnitedFlightInfo build() {
            return new UnitedFlightInfo(
                    authenticationMethod,
                    flightGUID,
                    flightNumber,
                    noseNumber,
                    originIATA,
                    arrivalIATA,
                    departureTime,
                    synthetic
            );
        }
    }
}
