package com.sollevel.config;

import android.content.Context;

import com.sollevel.util.OmLogger;

/**
 * Records the SDK data version the stored data belongs to (ApplicationPrefs sdk base version) and,
 * when an upgraded SDK finds data of an older version, makes the next update check fetch the
 * profile again so it is rebuilt by the new SDK.
 */
public class UpgradeHandler
{
	private static final String TAG = "OM.UpgradeHandler";

	/**
	 * The data version of this SDK.
	 */
	private static final int sdkVersionLatest = 1;

	private static UpgradeHandler instance;

	private final Context context;

	private UpgradeHandler(Context context)
	{
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized UpgradeHandler getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new UpgradeHandler(context);
		}
		return instance;
	}

	/**
	 * @param isSdkUpgraded true when the SDK replaced an older one, false on a new install
	 */
	public void handleUpgrade(boolean isSdkUpgraded)
	{
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
		int baseVersion = prefs.getSDKBaseVersion();
		if (baseVersion == sdkVersionLatest)
		{
			return;
		}
		if (isSdkUpgraded && baseVersion < sdkVersionLatest)
		{
			OmLogger.i(TAG, String.format("SDK data version %d upgraded to %d, profile update forced", baseVersion,
					sdkVersionLatest));
			prefs.setLastUpdate(0);
		}
		prefs.setSDKBaseVersion(sdkVersionLatest);
	}
}
