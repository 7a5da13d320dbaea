package com.sollevel.themis;

/**
 * Class used to deserialized the JSON response from Kronos server.
 */
public class KeyExchangeResponse
{
    public String serverPublicX;
    public String serverPublicY;
    public String serverId;
    public String callerId;
    /**
     * Seconds, converted from the ttml minutes in the response; 0 when it is absent.
     */
    public long ttlSeconds;
}
