package com.sollevel.osplugin.location;

import com.sollevel.osplugin.OsEventReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.sollevel.util.OmLogger;

/**
 * Location providers were switched on or off. When a provider is on again, the location request
 * is registered anew (a single update, not forced), since requests made while all providers were
 * off gave nothing.
 */
public class LocationProviderReceiver extends OsEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        if (intent != null && LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction()))
        {
            boolean enabled = LocationUtils.isAnyProviderEnabled(context);
            OmLogger.info("OM.LocationProviderReceiver", "location providers changed, any enabled: ", enabled);
            if (enabled)
            {
                LocationSettingsRequester.getInstance(context).register(true, false);
            }
        }
    }
}
