/*
 * Holds the home country and a map from each region to whether it is selected. Both are fixed at
 * construction and returned as given.
 */
package com.sollevel.events;

import java.util.Map;

/**
 * The home country and the selected travel regions.
 */
public class OMTravelPreferenceHomeCountryRegionsSelectedEvent extends OMTravelPreferenceEvent {

    private final String homeCountry;
    private final Map<String, Boolean> regionsSelectedMap;

    public OMTravelPreferenceHomeCountryRegionsSelectedEvent(String homeCountry, Map<String, Boolean> regionsSelectedMap) {
        this.homeCountry = homeCountry;
        this.regionsSelectedMap = regionsSelectedMap;
    }

    public String getHomeCountry() {
        return homeCountry;
    }

    /**
     * The map is kept by reference, so changes the sender makes after posting show through here.
     */
    public Map<String, Boolean> getRegionsSelectedMap() {
        return regionsSelectedMap;
    }
}
