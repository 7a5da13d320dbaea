package com.sollevel.themis.cache;

/**
 * A cached Themis answer held in memory with the time (epoch ms) it stops being valid.
 */
class CacheEntry
{
    final long expiryMillis;
    final String response;

    CacheEntry(long expiryMillis, String response)
    {
        this.expiryMillis = expiryMillis;
        this.response = response;
    }
}
