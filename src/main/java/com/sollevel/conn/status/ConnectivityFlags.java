package com.sollevel.conn.status;

/**
 * Extra of a walled-garden or blocked status: whether the OS reports a captive portal, and
 * whether the device is in power-save (doze) mode.
 */
public class ConnectivityFlags extends ConnectionFlags
{
    private boolean captivePortalCapability = false;
    private boolean powerSaveMode = false;

    public boolean hasCaptivePortalCapability()
    {
        return captivePortalCapability;
    }

    public void setCaptivePortalCapability(boolean captivePortalCapability)
    {
        this.captivePortalCapability = captivePortalCapability;
    }

    public boolean isPowerSaveMode()
    {
        return powerSaveMode;
    }

    public void setPowerSaveMode(boolean powerSaveMode)
    {
        this.powerSaveMode = powerSaveMode;
    }
}
