package com.sollevel.sqm;

/**
 * Handle of a GIS lookup request in flight; GisAuthenticator keeps the one it started (null while
 * no lookup runs). Nothing is read from it beyond its presence.
 */
public class LookupTask
{
}
