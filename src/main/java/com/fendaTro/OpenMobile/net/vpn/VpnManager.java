package com.fendaTro.OpenMobile.net.vpn;

import com.sollevel.activation.VpnProtocol;
import com.sollevel.util.OmLogger;

public class VpnManager
{
	private static String tag = "OM.VpnManager";
	
	// this interface can be used to access VPN api
	private static VpnApi apiInstance;
	
	// type of api that is currently created.
	private static VpnProtocol apiType;
	
	private static VpnApiFactory factory = new VpnApiFactory();
	
	/**
	 * {@link VpnApiHelperException} thrown when you try to retrieve a non existent api
	 * @return the current Vpn Api
	 * @throws VpnApiHelperException
	 */
	public static VpnApi getVpnApiInterface() throws VpnApiHelperException
	{
		// This stays null until createVpnApiInstance has produced an instance for a supported
		// protocol.
		if (apiInstance == null)
			throw new VpnApiHelperException("createVpnApiInstance must be called first");
			
		return apiInstance;
	}
	
	/**
	 * The API is only rebuilt when the protocol changes, and repeated calls with the same type
	 * keep the existing instance. apiType is updated even when the factory returns null.
	 */
	public static void createVpnApiInstance(VpnProtocol type)
	{
		if (apiType != type)
		{
			apiType = type;
			OmLogger.info(tag, new Object[] { "createVpnApiInstance:", type });
			apiInstance = factory.createVpnApiInstance(type);
		}
	}
	
	private static class VpnApiFactory
	{
		/**
		 * Returns null for every protocol other than OPENVPN.
		 */
		public VpnApi createVpnApiInstance(VpnProtocol type)
		{
			VpnApi api = null;
			
			switch (type)
			{
			case OPENVPN:
				OmLogger.info(tag, new Object[] { "creating openvpn api instance" });
				api = new OpenVpnApi();
				break;
		
			default:
				OmLogger.error(tag, "unknown type:", type);
				break;
			}
			
			return api;
		}
	}
}
