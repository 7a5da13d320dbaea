package com.sollevel.auth.fhis;

import com.sollevel.auth.AuthResult;
import com.sollevel.auth.fhis.db.NetworkId;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * Input of an FHIS login: the network (SSID and BSSID) and the AmIOn entries whose URL is looked up and whose
 * expected responses tell that the login worked.
 */
public class FHISLoginRequest extends AuthResult
{
    private final NetworkId networkId;

    public FHISLoginRequest(NetworkId networkId, ArrayList<AmIOnEntry> amIOnList)
    {
        super(amIOnList);
        this.networkId = networkId;
    }

    public NetworkId getNetworkId()
    {
        return networkId;
    }
}
