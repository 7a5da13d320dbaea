/*
 * Parses the features JSON stream into feature flags, the mid activation domain and rogue hotspot
 * settings. The fields start with defaults: hsf, spd and usg enabled, rogue detection off, no
 * domain. parseStream overwrites only the values whose keys are present in the JSON. It always
 * closes the stream it was given.
 */
package com.sollevel.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the features config file
 */
public class FeaturesConfig
{
	private String logTag = "OM.FeaturesConfig";
	public static final ConfigFileName FILE_NAME = new ConfigFileName("features", "json");
	
	private String domain;
	/**
	 * Becomes true only when activationMethods.mid.domain holds a non-empty string.
	 */
	private boolean midActivated = false;
	private boolean hsfEnabled = true;
	private boolean spdEnabled = true;
	private boolean usgEnabled = true;
	private boolean rogueHotspotDetectEnabled = false; 
	private String rogueAction = "";
	
	
	/**
	 * FeaturesConfig constructor
	 */
	public FeaturesConfig()
	{
	}	
	
	/**
	 * Closes the input streams
	 * @param ins 
	 */
	private void closeStream(InputStream ins)
	{
		if (ins != null)
		{
			try
			{
				ins.close();
			}
			catch (IOException ioe)
			{
				OmLogger.e(logTag, "IOException: ", ioe.getMessage());
			}
		}
	};	
	
	/**
	 * Expects a UTF-8 JSON object. A null stream changes nothing. The stream is closed even after
	 * an error, so the caller must not read it again.
	 */
	void parseStream(InputStream configPropStream)
	{
		try
		{
			if (configPropStream != null)
			{
				
				JsonParser jsonParser = new JsonParser();
				// A root that is not a JSON object throws here and is handled by the catch below.
				JsonObject root = (JsonObject) jsonParser.parse( new InputStreamReader(configPropStream, "UTF-8") );
				JsonObject feature;	
				if(root != null && root.has("activationMethods"))
				{
					JsonObject client = root.get("activationMethods").getAsJsonObject();
					
					if(client != null && client.has("mid"))
					{
						JsonObject whiteList = client.get("mid").getAsJsonObject();
						if(whiteList!=null && whiteList.has("domain"))
						{
							String midDomain = whiteList.get("domain").getAsString();
							// An empty domain leaves midActivated false and domain unset.
							if(!StringUtil2.isNullOrEmpty(midDomain))
							{
								midActivated = true;
								domain = midDomain;
							}
						}
					}
				}
				if(root != null && root.has("features"))
				{
					JsonObject features = root.get("features").getAsJsonObject();
					// hsf, spd and usg are read independently; a block without an "enabled" key
					// keeps that flag's default of true.
					if(features != null && features.has("hsf")) {	
						
						feature = features.get("hsf").getAsJsonObject();
						if(feature != null && feature.has("enabled")) {
							hsfEnabled = feature.get("enabled").getAsBoolean();
						}
					}
					
					if(features != null && features.has("spd")) {	
						
						feature = features.get("spd").getAsJsonObject();
						if(feature != null && feature.has("enabled")) {
							spdEnabled = feature.get("enabled").getAsBoolean();
						}
					}
					
				if(features != null && features.has("usg")) {	
					
					feature = features.get("usg").getAsJsonObject();
					if(feature != null && feature.has("enabled")) {
						usgEnabled = feature.get("enabled").getAsBoolean();
					}
				  }
				}
				
				// This block sits at the top level, not under "features"; "enabled" and "action"
				// are read together.
				if(  root!=null && root.has("rogueHotspotDetect"))
				{
					 feature = root.get("rogueHotspotDetect").getAsJsonObject();
					 if(feature != null && feature.has("enabled")) {
                         rogueHotspotDetectEnabled = feature.get("enabled").getAsBoolean();
                         rogueAction = feature.get("action").getAsString(); 
                    }
				}
				
			}
		}
		catch (Exception e)
		{
			// Any exception stops parsing: values parsed before it are kept, and the rest keep
			// their defaults.
			OmLogger.e("Exception:", e.getMessage());
		}
		finally
		{
			closeStream(configPropStream);
		}
	}
	
}
