package com.sollevel.conn.payload;

import com.sollevel.util.AmIOnEntry;

import java.util.List;

/**
 * Payload of a walled-garden (no internet) state. Implemented by conn.result.ConnectivityState.
 */
public interface WalledGardenPayload extends NetworkPayload
{
    void setAmIOnEntries(List<AmIOnEntry> amIOnEntries);
}
