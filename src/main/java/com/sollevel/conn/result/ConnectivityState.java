/*
 * Connectivity result for a connection record. It carries whether internet access was lost,
 * whether a captive portal was found, and the AmIOn entries that were collected. The two
 * constructors differ only in setting internetLost; the entries and the portal flag are filled in
 * later through their setters.
 */
package com.sollevel.conn.result;

import com.sollevel.conn.ConnectionRecord;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/**
 * This class contains the connectivity state and result of the Am i on task.
 */
public class ConnectivityState extends ConnectionResult2 implements com.sollevel.conn.payload.WalledGardenPayload
{

    /**
     * Stays null until setAmIOnEntries is called; the getter returns the stored list itself.
     */
    private List<AmIOnEntry> amIOnEntries;
    /**
     * Only the second constructor sets this flag; otherwise it stays false.
     */
    private boolean internetLost = false;
    private boolean portalChecked = false;
    private boolean behindCaptivePortal = false;

    public ConnectivityState(ConnectionSource source, ConnectionRecord cr)
    {
        super(source, cr);
    }

    public ConnectivityState(boolean internetLost, ConnectionSource source, ConnectionRecord cr)
    {
        super(source, cr);
        this.internetLost = internetLost;
    }

    public boolean isBehindCaptivePortal()
    {
        return behindCaptivePortal;
    }

    public List<AmIOnEntry> getAmIOnEntries() {
        return amIOnEntries;
    }

    public boolean internetConnectivityLost()
    {
        return internetLost;
    }

    public void setAmIOnEntries(List<AmIOnEntry> amionEntries) {
        this.amIOnEntries = amionEntries;
    }

    public void setBehindCaptivePortal(boolean behindCaptivePortal) {
        this.behindCaptivePortal = behindCaptivePortal;
    }
}
