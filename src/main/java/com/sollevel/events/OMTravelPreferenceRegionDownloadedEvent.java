/*
 * Holds the name of a single downloaded region, set at construction and read back unchanged.
 */
package com.sollevel.events;


/**
 * A travel region was downloaded.
 */
public class OMTravelPreferenceRegionDownloadedEvent extends OMTravelPreferenceEvent {

    private final String region;

    public OMTravelPreferenceRegionDownloadedEvent(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }
}
