/*
 * Reacts to each received broadcast by logging and calling performCacheMaintenance on the handler
 * supplied at construction, from a newly started thread rather than the one delivering the
 * broadcast.
 */
package com.sollevel.themis.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.themis.ThemisHandler;
import com.sollevel.util.OmLogger;

public class CacheMaintenanceReceiver extends BroadcastReceiver
{
    private ThemisHandler maintainer;

    private final String logTag = "OM.Themis.Db.CacheMaintenance";
    
    public CacheMaintenanceReceiver(ThemisHandler toMaintain)
    {
        super();
        maintainer = toMaintain;
    }
    
    @Override
    public void onReceive(Context ctx, Intent i)
    {
        // Each broadcast gets its own thread, so back-to-back broadcasts may run maintenance
        // concurrently.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                OmLogger.i(logTag, "Initiating cache maintenance...");
                maintainer.performCacheMaintenance();
            }
        }).start();
    }
}
