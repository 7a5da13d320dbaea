/*
 * Holds seven flight-related strings gathered through a fluent builder and serializes them to a
 * JSON object under short keys. Callers chain the add methods on FlightInfoRecordBuilder, then
 * build() passes the builder to the constructor, which hands it to BaseRecord first and then
 * copies each field. getJSONObject writes every field in declaration order. Unlike GeoRecord and
 * HeartbeatRecord, it writes no "t" timestamp key.
 */
package com.sollevel.demeter.records;

import org.json.JSONObject;

import com.sollevel.util.JsonUtils;

public class FlightInfoRecord3 extends BaseRecord {

	private String airlineName;
	private String airlineCode;
	private String airlineCodeIata;
	private String tailNumber;
	private String abpVersion;
	private String flightNumberInfo;
	private String serviceStatus;

	/**
	 * Short JSON keys written by getJSONObject; changing one changes the key names in every
	 * serialized flight record.
	 */
	public static final String JSON_AIRLINE_NAME = "an";
	public static final String JSON_AIRLINE_CODE = "ac";
	public static final String JSON_AIRLINE_CODE_IATA = "al";
	public static final String JSON_TAIL_NUMBER = "tn";
	public static final String JSON_ABP_VERSION = "av";
	public static final String JSON_FLIGHT_NUMBER_INFO = "fn";
	public static final String JSON_SERVICE_STATUS = "si";

	public FlightInfoRecord3(FlightInfoRecordBuilder builder) {
		super(builder);
		airlineName = builder.airlineName;
		airlineCode = builder.airlineCode;
		airlineCodeIata = builder.airlineCodeIata;
		tailNumber = builder.tailNumber;
		abpVersion = builder.abpVersion;
		flightNumberInfo = builder.flightNumberInfo;
		serviceStatus = builder.serviceStatus;
	}
	
	@Override
	public JSONObject getJSONObject() {
		// The nesting runs innermost first: a fresh JSONObject gets "an", each setValue result is
		// the object the next call writes into, and "si" is set last. Adding a field means
		// wrapping one more call around the outside.
		return JsonUtils.setValue(
								JsonUtils.setValue(
												JsonUtils.setValue(
																JsonUtils.setValue(
																				JsonUtils.setValue(
																								JsonUtils.setValue(
																												JsonUtils.setValue(new JSONObject(), JSON_AIRLINE_NAME, airlineName),
																												JSON_AIRLINE_CODE, airlineCode),
																								JSON_AIRLINE_CODE_IATA, airlineCodeIata),
																				JSON_TAIL_NUMBER, tailNumber),
																JSON_ABP_VERSION, abpVersion),
												JSON_FLIGHT_NUMBER_INFO, flightNumberInfo),
								JSON_SERVICE_STATUS, serviceStatus);
	}
	
	
	/**
	 * Fields start null, so any add method never called leaves the matching record field null.
	 * Each add returns the builder for chaining, and a later call for the same field overwrites
	 * the earlier value.
	 */
	public static class FlightInfoRecordBuilder extends BaseRecord.RecordBuilder{
		private String airlineName;
		private String airlineCode;
		private String airlineCodeIata;
		private String tailNumber;
		private String abpVersion;
		private String flightNumberInfo;
		private String serviceStatus;

		public FlightInfoRecordBuilder addAirlineName(String airlineName) {
			this.airlineName = airlineName;
			return this;
		}
		public FlightInfoRecordBuilder addAirlineCode(String airlineCode) {
			this.airlineCode = airlineCode;
			return this;
		}
		public FlightInfoRecordBuilder addAirlineCodeIata(String airlineCodeIata) {
			this.airlineCodeIata = airlineCodeIata;
			return this;
		}
		public FlightInfoRecordBuilder addTailNumber(String tailNumber) {
			this.tailNumber = tailNumber;
			return this;
		}
		public FlightInfoRecordBuilder addAbpVersion(String abpVersion) {
			this.abpVersion = abpVersion;
			return this;
		}
		public FlightInfoRecordBuilder addFlightNumberInfo(String flightNumberInfo) {
			this.flightNumberInfo = flightNumberInfo;
			return this;
		}
		public FlightInfoRecordBuilder addServiceStatus(String serviceStatus) {
			this.serviceStatus = serviceStatus;
			return this;
		}
		/**
		 * Each call makes a new record from the builder's current values, so one builder can
		 * produce several records.
		 */
		public FlightInfoRecord3 build() {
			return new FlightInfoRecord3(this);
		}
	}

}
