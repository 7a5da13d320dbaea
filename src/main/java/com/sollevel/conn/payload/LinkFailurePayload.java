package com.sollevel.conn.payload;

import com.sollevel.activation.FailureReason;

/**
 * A failure of the Wi-Fi link (association, IP, key, 802.1X). Implemented by
 * conn.result.AssociationFailure.
 */
public interface LinkFailurePayload extends FailurePayload
{
    FailureReason getFailureReason();
}
