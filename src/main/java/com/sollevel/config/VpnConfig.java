/*
 * Loads the hotspot-protection settings once, in the constructor, by running
 * HotspotProtectionParser over the file found for the Custom and Profile locations and storing its
 * callbacks in fields; the getters then return those values.
 */
package com.sollevel.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.sollevel.util.OmLogger;

/**
 * The hotspot-protection (VPN) settings of HotspotProtection.xml (Custom first, then Profile):
 * whether the feature is on, the gateways offered and the default connect level.
 */
public class VpnConfig implements HotspotProtectionParser.HotspotProtectionListener
{
	public static final ConfigFileName FILE_NAME = new ConfigFileName("HotspotProtection", "XML");

	private boolean featureEnabled;
	private boolean overrideGatewayList;
	private int defaultConnectLevel;
	private boolean allowConnectLevelModify;
	private final List<ProviderInfo> gatewayList = new ArrayList<ProviderInfo>();

	public VpnConfig(Context context, ConfigManager configManager)
	{
		FileInputStream stream = null;
		try
		{
			// With no file found, the fields keep their defaults: feature off, level 0, no
			// gateways. A read or parse failure is only logged, so values delivered before the
			// failure stay.
			File file = configManager.findConfigFile(new ConfigManager.ConfigFile[] {
					ConfigManager.ConfigFile.AppProfile_Custom, ConfigManager.ConfigFile.AppProfile }, FILE_NAME);
			if (file != null)
			{
				stream = new FileInputStream(file);
				new HotspotProtectionParser(this).readXML(stream);
			}
		}
		catch (Exception e)
		{
			OmLogger.e("OM.VpnConfig", e.getMessage());
		}
		finally
		{
			// The stream is closed on both the success and failure paths; a close failure is
			// logged as well.
			try
			{
				if (stream != null)
					stream.close();
			}
			catch (Exception e)
			{
				OmLogger.e("OM.VpnConfig", e.getMessage());
			}
		}
	}

	@Override
	public void onHotspotProtection(boolean enabled)
	{
		featureEnabled = enabled;
	}

	@Override
	public void onOverrideGatewayList(boolean override)
	{
		overrideGatewayList = override;
		// Gateways added before this call are dropped and ones added after it are kept, so the
		// order of the parser's callbacks decides the final list.
		if (override)
		{
			// An overriding list replaces the gateways read so far.
			gatewayList.clear();
		}
	}

	@Override
	public void onDefaultConnectLevel(int level, boolean allowModify)
	{
		defaultConnectLevel = level;
		allowConnectLevelModify = allowModify;
	}

	@Override
	public void addGateway(ProviderInfo provider)
	{
		gatewayList.add(provider);
	}

	public boolean isFeatureEnabled()
	{
		return featureEnabled;
	}

	public List<ProviderInfo> getGatewayList()
	{
		return gatewayList;
	}

	public boolean allowConnectLevelModify()
	{
		return allowConnectLevelModify;
	}

	public int getDefaultConnectLevel()
	{
		return defaultConnectLevel;
	}

	/**
	 * The host of the gateway marked default, else of the first gateway, else null.
	 */
	public String getDefaultHostName()
	{
		// Example: gateways a, b (default), c give b's host; with none marked default the result
		// is a's host.
		for (ProviderInfo gateway : gatewayList)
		{
			if (gateway.isDefault())
				return gateway.getHostName();
		}
		return gatewayList.isEmpty() ? null : gatewayList.get(0).getHostName();
	}
}
