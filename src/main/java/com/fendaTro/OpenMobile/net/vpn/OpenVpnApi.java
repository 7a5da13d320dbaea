package com.fendaTro.OpenMobile.net.vpn;

import android.content.Context;

import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.UserPreferences;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * VpnApi over the OpenVPN client library: the configuration for the user's gateway
 * (UserPreferences.getVpnHostName, UDP 1194, see OpenVpnConfig) goes into the library's profile
 * "ipass_ovpn_profile", which the library then starts. The library's state reports are kept for
 * isConnected/isConnecting/getDetailStatus and passed on as OMVpnStatusEvent, whose detail is the
 * library's state name (CONNECTED, NOPROCESS, ...), which VpnManager2 compares.
 */
public class OpenVpnApi implements VpnApi, VpnStatus.StateListener
{
	private static final String TAG = "OM.OpenVpnApi";

	static final String PROFILE_NAME = "ipass_ovpn_profile";

	private Context context;

	private volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

	private volatile String detailStatus;

	/**
	 * The product flavor is a build resource: true only in builds of the GCA flavor, whose
	 * earlier versions left their own VPN profile behind (see DataMigrator).
	 */
	public static boolean isGCAProductFlavor(Context context)
	{
		return context.getResources().getBoolean(R.bool.gca_product_flavor);
	}

	@Override
	public boolean initialize(Context ctx)
	{
		if (ctx == null)
		{
			return false;
		}
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		VpnStatus.addStateListener(this);
		return true;
	}

	@Override
	public void uninitialize()
	{
		VpnStatus.removeStateListener(this);
	}

	@Override
	public void launchVpn() throws VpnException
	{
		if (context == null)
		{
			throw new VpnException("initialize must be called first");
		}
		String gateway = UserPreferences.getInstance(context).getVpnHostName();
		if (StringUtil2.isNullOrEmpty(gateway))
		{
			throw new VpnException("no VPN gateway configured");
		}
		OpenVpnConfig config = new OpenVpnConfig.OpenVpnConfigBuilder(gateway)
				.setEnv("IV_GUI_VER " + context.getPackageName())
				.build();

		ProfileManager profiles = ProfileManager.getInstance(context);
		VpnProfile old = profiles.getProfileByName(PROFILE_NAME);
		if (old != null)
		{
			profiles.removeProfile(context, old);
		}
		VpnProfile profile = new VpnProfile(PROFILE_NAME);
		profile.setConfig(config.getConfig());
		profiles.addProfile(profile);
		profiles.saveProfile(context, profile);
		OmLogger.info(TAG, new Object[] { "starting openvpn to", gateway });
		VPNLaunchHelper.startOpenVpn(profile, context);
	}

	@Override
	public void disconnectVpn()
	{
		if (context != null && (isConnected() || isConnecting()))
		{
			OmLogger.info(TAG, new Object[] { "disconnecting openvpn" });
			ProfileManager.setConntectedVpnProfileDisconnected(context);
			VpnStatus.updateStateString("NOPROCESS", "disconnected by the app", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
		}
	}

	@Override
	public boolean isConnected()
	{
		return level == ConnectionStatus.LEVEL_CONNECTED;
	}

	@Override
	public boolean isConnecting()
	{
		switch (level)
		{
			case LEVEL_START:
			case LEVEL_CONNECTING_SERVER_REPLIED:
			case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
			case LEVEL_WAITING_FOR_USER_INPUT:
				return true;
			default:
				return false;
		}
	}

	@Override
	public String getDetailStatus()
	{
		return detailStatus;
	}

	@Override
	public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus newLevel)
	{
		level = newLevel;
		detailStatus = StringUtil2.isNullOrEmpty(logmessage) ? state : state + ": " + logmessage;
		OmLogger.info(TAG, new Object[] { "vpn state", state, newLevel });
		EventCenter.getInstance().broadcast(new OMVpnStatusEvent(newLevel.name(), state));
	}
}
