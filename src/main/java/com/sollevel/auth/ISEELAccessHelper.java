package com.sollevel.auth;

import android.content.Context;

import com.cytaren.iSEEL.IseelSpapHelper;

/**
 * Access to iSEEL (SPAP-encrypted credentials): enabled once the SPAP library has been set up for this app.
 */
public class ISEELAccessHelper
{
    private static ISEELAccessHelper instance;

    private boolean iseelEnabled = false;

    private ISEELAccessHelper()
    {
    }

    public static synchronized ISEELAccessHelper getInstance(Context context)
    {
        if (instance == null)
            instance = new ISEELAccessHelper();
        return instance;
    }

    /**
     * Points the SPAP library's log at the app's LOG directory; iSEEL counts as enabled when that succeeds.
     */
    public synchronized void initialize(Context context)
    {
        try
        {
            iseelEnabled = IseelSpapHelper.setConfig(context);
        }
        catch (LinkageError e)
        {
            iseelEnabled = false;
        }
    }

    public synchronized boolean isISEELEnabled()
    {
        return iseelEnabled;
    }
}
