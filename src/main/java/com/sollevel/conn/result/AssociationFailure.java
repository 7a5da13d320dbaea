package com.sollevel.conn.result;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.FailureReason;
import com.sollevel.conn.payload.LinkFailurePayload;
import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Payload of a failed link: why it failed and, for 802.1X failures, whether the user is to be
 * warned and whether the credentials were auto-assigned (re-activation).
 */
public class AssociationFailure extends ConnectionResult2 implements LinkFailurePayload
{
    private final FailureReason failureReason;
    private final boolean warn;
    private final boolean autoReactivate;

    public AssociationFailure(FailureReason failureReason, ConnectionSource source, WifiNetwork network)
    {
        this(failureReason, source, network, false, false);
    }

    public AssociationFailure(FailureReason failureReason, ConnectionSource source, WifiNetwork network,
                              boolean warn, boolean autoReactivate)
    {
        super(source, network);
        this.failureReason = failureReason;
        this.warn = warn;
        this.autoReactivate = autoReactivate;
    }

    @Override
    public FailureReason getFailureReason()
    {
        return failureReason;
    }

    public boolean isWarn()
    {
        return warn;
    }

    public boolean isAutoReactivate()
    {
        return autoReactivate;
    }
}
