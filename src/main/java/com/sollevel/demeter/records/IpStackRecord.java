/*
 * Holds an IP address, two DNS servers and a gateway, filled in through IpStackRecordBuilder, and
 * serializes them as a JSON object whose "dns" key is an array.
 */
package com.sollevel.demeter.records;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.OmLogger;

public class IpStackRecord extends BaseRecord {

	private String ipAddress;
	private String dns1;
	private String dns2;
	private String gateway;

	public IpStackRecord(IpStackRecordBuilder builder)
	{
		super(builder);
		ipAddress = builder.ipAddress;
		dns1 = builder.dns1;
		dns2 = builder.dns2;
		gateway = builder.gateway;
	}
	
	public static final String JSON_IP_ADDRESS 	= "ip";	
	public static final String JSON_DNS 		= "dns";	
	public static final String JSON_GATEWAY 	= "gw";	
	
	public static class IpStackRecordBuilder extends BaseRecord.RecordBuilder {
		private String ipAddress;
		private String dns1;
		private String dns2;
		private String gateway;

		public IpStackRecordBuilder addIPAddress(String val)
		{	ipAddress = val; return this;}
		public IpStackRecordBuilder addDNS1(String val)
		{	dns1 = val; return this;}
		public IpStackRecordBuilder addDNS2(String val)
		{	dns2 = val; return this;}
		public IpStackRecordBuilder addGateway(String val)
		{	gateway = val; return this;}

		public IpStackRecord build()
		{
			return new IpStackRecord(this);
		}
	}
	
	public JSONObject getJSONObject()
	{
		JSONObject jo = new JSONObject();
		try
		{
			// A null ipAddress or gateway leaves its key out of the object.
			jo.put(JSON_IP_ADDRESS, ipAddress);

			// Both servers go into one array in fixed order, dns1 at index 0 and dns2 at index 1,
			// each appended even when null, so the array always has two entries.
			JSONArray j = new JSONArray();
			j.put(dns1);
			j.put(dns2);
			jo.put(JSON_DNS, j);

			jo.put(JSON_GATEWAY, gateway);
			
		} catch (JSONException e)  {
    		OmLogger.error("OM.IPStackRecord", "Exception:", e.getMessage());
    	}
		return jo;
	}
}
