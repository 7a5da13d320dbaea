/*
 * Reports one preference switch as an enum value together with its new on or off state, both fixed
 * at construction.
 */
package com.sollevel.events;


/**
 * A preference was switched on or off.
 */
public class OMPreferenceCheckedEvent extends OMEvent {

    private final PreferenceType preferenceType;
    private final boolean enabled;

    public OMPreferenceCheckedEvent(PreferenceType preferenceType, boolean enabled) {
        this.preferenceType = preferenceType;
        this.enabled = enabled;
    }

    public PreferenceType getPreferenceType() {
        return preferenceType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Each constant is one switchable setting; adding a constant here lets that setting be
     * reported without a new event class.
     */
    public enum PreferenceType {
        NOTIFICATIONS,
        AUTO_CONNECT,
        DS_DEBUG_MODE,
        FHIS_DEBUG_MODE,
        BATTERY_OPTIMIZATION_WHITELIST
    }
}
