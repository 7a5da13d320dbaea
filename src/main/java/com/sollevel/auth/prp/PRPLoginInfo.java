/*
 * Carries the SSID, the PRP configuration entries and an optional API target into
 * PRP1Authenticator.login.
 */
package com.sollevel.auth.prp;

import com.sollevel.auth.AuthResult;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.inflight.AuthServiceConfig;

import java.util.LinkedList;
import java.util.List;

public class PRPLoginInfo extends AuthResult {
    public final List<WifiNetworkRecord.PrpAuthConfig> entries = new LinkedList<>();
    public AuthServiceConfig.Api config;
    public final String ssid;

    public PRPLoginInfo(String ssid, List<WifiNetworkRecord.PrpAuthConfig> configs)
    {
        this.ssid = ssid;
        // Copies the list, so later changes to the caller's list do not reach the lookup; a null
        // list throws.
        this.entries.addAll(configs);
    }
}
