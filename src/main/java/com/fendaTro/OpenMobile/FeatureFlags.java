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
    public static void setCacheDisabled(boolean b) {
        FeatureFlags.cacheDisabled = b ;
    }
    public static void setDNSDisabled(boolean b) {
        FeatureFlags.dnsDisabled = b ;
    }
    public static void setRestDisabled(boolean b) {
        FeatureFlags.restDisabled = b ;
    }

    /**
     * These interface methods always return false. They ignore the static flags, which only the
     * static getters reflect.
     */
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
