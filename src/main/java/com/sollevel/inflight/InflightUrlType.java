/*
 * Names the kinds of in-flight endpoints an API entry can serve, with a case-insensitive lookup by
 * name.
 */
package com.sollevel.inflight;

public enum InflightUrlType {
    ActivateDevice,
    ActivationState,
    AirlinePortal,
    ArchCheckURL,
    CaptchaURL,
    FlightInformation,
    PortalStatus,
    ServiceStatus,
    RoamingPortal,
    ValidateCaptchaURL,
    FalsePositiveStatus;

    private static InflightUrlType[] valuesCache;

    // Avoids calling values() more than one time.
    public static InflightUrlType searchEnum(String string) {
        if (valuesCache == null) {
            valuesCache = values();
        }

        for (InflightUrlType x : InflightUrlType.valuesCache) {
            // For example "portalstatus" gives PortalStatus; a name with no match gives null.
            if (x.name().compareToIgnoreCase(string) == 0) {
                return x;
            }
        }

        return null;
    }
}
