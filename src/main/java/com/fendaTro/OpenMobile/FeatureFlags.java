/*
 * Holds three process-wide switches for REST, DNS and cache use in static fields, all false until
 * a static setter changes them. The DisabledFlags methods return false regardless of these fields,
 * so an instance reports nothing as disabled through that interface whatever the setters store.
 */
package com.fendaTro.OpenMobile;

import com.sollevel.themis.ThemisHandler.DisabledFlags;

public class FeatureFlags implements DisabledFlags {

    static boolean restDisabled  = false ;
    static boolean dnsDisabled   = false ;
    static boolean cacheDisabled = false ;

    public static boolean getCacheDisabled() {
        return FeatureFlags.cacheDisabled ;
    }
    public static boolean getDnsDisabled() {
        return FeatureFlags.dnsDisabled ;
    }
    public static boolean getRestDisabled() {
        return FeatureFlags.restDisabled ;
    }
    public static void setCacheDisabled(boolean disabled) {
        FeatureFlags.cacheDisabled = disabled ;
    }
    public static void setDNSDisabled(boolean disabled) {
        FeatureFlags.dnsDisabled = disabled ;
    }
    public static void setRestDisabled(boolean disabled) {
        FeatureFlags.restDisabled = disabled ;
    }

    @Override
    public boolean cacheUsageDisabled() {
        return false ;
    }

    @Override
    public boolean isDNSDisabled() {
        return false ;
    }

    @Override
    public boolean isRESTDisabled() {
        return false ;
    }
    
}
