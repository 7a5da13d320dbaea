/*
 * Holds one flight's identifiers, route airport codes, departure time and a synthetic flag, and
 * turns them into a JSON object. Values are set through the nested builder's chained setters. Then
 * build() copies them into a new record, and the private constructor makes the builder the only
 * way to create one. There is no parse method here, so a record only goes out to JSON.
 */
package com.sollevel.demeter.records;

import org.json.JSONObject;

import com.sollevel.util.JsonUtils;

/**
 * Represents a FlightInfoRecord
 * 
 */
public class FlightInfoRecord extends BaseRecord
{

	private String flightGuid;

	private String flightNumber;

	private String noseNumber;

	private String originIata;

	private String arrivalIata;

	private String departureTime;

	/**
	 * This is a primitive, so a builder that never calls setSynthetic yields false, and
	 * getJSONObject still writes that under "syn".
	 */
	private boolean synthetic;


	public static class FlightInfoRecordBuilder extends RecordBuilder
	{
		private String flightGuid;

		private String flightNumber;

		private String noseNumber;

		private String originIata;

		private String arrivalIata;

		private String departureTime;

		private boolean synthetic;

		public FlightInfoRecordBuilder setSynthetic(boolean synthetic)
		{
			this.synthetic = synthetic;
			return this;
		}

		public FlightInfoRecord build()
		{
			return new FlightInfoRecord(this);
		}

		public FlightInfoRecordBuilder setArrivalIATA(String arrivalIATA)
		{
			this.arrivalIata = arrivalIATA;
			return this;
		}

		public FlightInfoRecordBuilder setDepartureTime(String departureTime)
		{
			this.departureTime = departureTime;
			return this;
		}

		public FlightInfoRecordBuilder setFlightGUID(String flightGUID)
		{
			this.flightGuid = flightGUID;
			return this;
		}

		public FlightInfoRecordBuilder setFlightNumber(String flightNumber)
		{
			this.flightNumber = flightNumber;
			return this;
		}

		public FlightInfoRecordBuilder setNoseNumber(String noseNumber)
		{
			this.noseNumber = noseNumber;
			return this;
		}

		public FlightInfoRecordBuilder setOriginIATA(String originIATA)
		{
			this.originIata = originIATA;
			return this;
		}
	}

	private FlightInfoRecord(FlightInfoRecordBuilder builder)
	{
		// The base constructor receives the builder first, so values set through the RecordBuilder
		// methods are applied before the flight fields are copied.
		super(builder);
		this.flightGuid = builder.flightGuid;
		this.flightNumber = builder.flightNumber;
		this.noseNumber = builder.noseNumber;
		this.originIata = builder.originIata;
		this.arrivalIata = builder.arrivalIata;
		this.departureTime = builder.departureTime;
		this.synthetic = builder.synthetic;
	}

	@Override
	public JSONObject getJSONObject()
	{
		// Builds a new object on each call and puts each field under a short key, e.g. the origin
		// code under "oiata" and the arrival code under "aiata"; JsonUtils.setValue decides how a
		// null string is stored.
		JSONObject json = new JSONObject();

		JsonUtils.setValue(json, "fid", flightGuid);
		JsonUtils.setValue(json, "fn", flightNumber);
		JsonUtils.setValue(json, "nn", noseNumber);
		JsonUtils.setValue(json, "oiata", originIata);
		JsonUtils.setValue(json, "aiata", arrivalIata);
		JsonUtils.setValue(json, "dep", departureTime);
		JsonUtils.setValue(json, "syn", synthetic);

		return json;
	}

}
