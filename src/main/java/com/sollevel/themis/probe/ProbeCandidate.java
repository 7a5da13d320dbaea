/*
 * Holds, in final fields, a visible WifiNetwork together with the AuthMethod to probe it with and
 * the ThemisApResponse that produced it. ThemisProbeManager builds up to two of these per run and
 * passes them to ConnectionManager inside a StartThemisProbeEvent.
 */
package com.sollevel.themis.probe;

import com.sollevel.activation.AuthMethod;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.themis.ThemisApResponse;

public class ProbeCandidate {
    private final AuthMethod authMethod;
    private final WifiNetwork wifiNetwork;
    private final ThemisApResponse apResponse;

    public ProbeCandidate(WifiNetwork network, AuthMethod authMethod, ThemisApResponse apResponse) {
        this.authMethod = authMethod;
        this.wifiNetwork = network;
        this.apResponse = apResponse;
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public ThemisApResponse getThemisAPResponse() {
        return apResponse;
    }

    public WifiNetwork getWiFiNetwork() {
        return wifiNetwork;
    }
}
