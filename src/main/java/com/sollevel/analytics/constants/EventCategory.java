package com.sollevel.analytics.constants;

/**
 * Categories of the Analytics events; the name is sent as the event category.
 */
public enum EventCategory {
    UI_ACTION,
    CONNECTION,
    ACCOUNT,
    USAGE_LIMIT,
    APP_LAUNCH,
    WEARABLE,
    TRAVEL_PREFERENCE
}
