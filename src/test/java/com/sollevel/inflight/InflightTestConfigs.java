package com.sollevel.inflight;

import stubs.server.StubServer;

/**
 * Auth service configurations (as the CMPolicy's InflightPolicyV2 gives them) pointing at the
 * in-flight stand-in of the stub server.
 */
public final class InflightTestConfigs {

    private InflightTestConfigs() {
    }

    private static AuthServiceConfig.Api api(String path) {
        AuthServiceConfig.Api api = new AuthServiceConfig.Api();
        api.url = StubServer.BASE_URL + path;
        api.userAgent = "test";
        api.retryInterval = 5;
        return api;
    }

    /** FLT1 (portal status, service status, flight info, false positive). */
    public static AuthServiceConfig flt1() {
        AuthServiceConfig config = new AuthServiceConfig("FLT1");
        config.apis.put(InflightUrlType.PortalStatus, api("/inflight/flt1/portalstatus"));
        config.apis.put(InflightUrlType.ServiceStatus, api("/inflight/flt1/servicestatus"));
        config.apis.put(InflightUrlType.FlightInformation, api("/inflight/flt1/flightinfo"));
        config.apis.put(InflightUrlType.FalsePositiveStatus, api("/inflight/flt1/falsepositive"));
        return config;
    }

    /** FLT2 / GC (service status, architecture check, flight info). */
    public static AuthServiceConfig gogo() {
        AuthServiceConfig config = new AuthServiceConfig("FLT2");
        config.apis.put(InflightUrlType.ServiceStatus, api("/inflight/gogo/servicestatus"));
        config.apis.put(InflightUrlType.ArchCheckURL, api("/inflight/gogo/archcheck"));
        config.apis.put(InflightUrlType.FlightInformation, api("/inflight/gogo/flightinfo"));
        return config;
    }
}
