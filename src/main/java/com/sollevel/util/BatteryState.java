/*
 * Mutable snapshot of battery condition, filled in through setters. Health and plug source arrive
 * as the raw int constants of android.os.BatteryManager and are mapped to this class's own enums
 * on the way in. Percent, charging flag, temperature, voltage and power-save mode are stored
 * exactly as given. Health and charge type stay null until their setters are first called.
 */
package com.sollevel.util;

import android.os.BatteryManager;

public class BatteryState {

    public enum BatteryHealth {
        BATTERY_HEALTH_UNKNOWN,
        BATTERY_HEALTH_GOOD,
        BATTERY_HEALTH_OVERHEAT,
        BATTERY_HEALTH_DEAD,
        BATTERY_HEALTH_OVER_VOLTAGE,
        BATTERY_HEALTH_UNSPECIFIED_FAILURE,
        BATTERY_HEALTH_COLD
    }

    public enum BatteryPlugType {
        BATTERY_PLUGGED_AC,
        BATTERY_PLUGGED_USB,
        BATTERY_PLUGGED_WIRELESS,
        BATTERY_PLUGGED_STATUS_UNKNOWN
    }

    private float batteryPercent;
    /**
     * Both booleans start false, so a new snapshot reads as not charging and not in power-save
     * until told otherwise.
     */
    private boolean charging = false;
    private int temperature;
    private int voltageLevel;
    private BatteryHealth health;
    private BatteryPlugType chargeType;
    private boolean powerSaveMode = false;

    /**
     * The explicit UNKNOWN case and any value not listed both end in BATTERY_HEALTH_UNKNOWN, so an
     * unexpected code never throws.
     */
    private BatteryHealth parseBatteryHealth(int healthIntent) {
        BatteryHealth resultHealth;
        switch (healthIntent) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                resultHealth = BatteryHealth.BATTERY_HEALTH_COLD;
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                resultHealth = BatteryHealth.BATTERY_HEALTH_DEAD;
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                resultHealth = BatteryHealth.BATTERY_HEALTH_GOOD;
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                resultHealth = BatteryHealth.BATTERY_HEALTH_OVERHEAT;
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                resultHealth = BatteryHealth.BATTERY_HEALTH_OVER_VOLTAGE;
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                resultHealth = BatteryHealth.BATTERY_HEALTH_UNSPECIFIED_FAILURE;
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
            default:
                resultHealth = BatteryHealth.BATTERY_HEALTH_UNKNOWN;
                break;
        }

        return resultHealth;
    }

    /**
     * Only the exact AC, USB and wireless constants map to a plug type. Zero, which BatteryManager
     * uses when running on battery, and any combined or unrecognised value all become
     * BATTERY_PLUGGED_STATUS_UNKNOWN.
     */
    private BatteryPlugType parseChargeType(int chargeTypeIntent) {
        BatteryPlugType chargeTypeResult;
        switch (chargeTypeIntent) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                chargeTypeResult = BatteryPlugType.BATTERY_PLUGGED_AC;
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                chargeTypeResult = BatteryPlugType.BATTERY_PLUGGED_USB;
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                chargeTypeResult = BatteryPlugType.BATTERY_PLUGGED_WIRELESS;
                break;
            default:
                chargeTypeResult = BatteryPlugType.BATTERY_PLUGGED_STATUS_UNKNOWN;
                break;

        }
        return chargeTypeResult;
    }

    public float getBatteryPercent() {
        return batteryPercent;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setBatteryHealth(int healthIntent) {
        this.health = parseBatteryHealth(healthIntent);
    }

    /**
     * Stored with no range check, so the scale is whatever the caller computes.
     */
    public void setBatteryPercent(float batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public void setChargeType(int chargeTypeIntent) {
        this.chargeType = parseChargeType(chargeTypeIntent);
    }

    public void setIsCharging(boolean charging) {
        this.charging = charging;
    }

    public void setPowerSaveMode(boolean enabled) {
        this.powerSaveMode = enabled;
    }

    /**
     * Temperature and voltage are kept as raw ints, in whatever units the caller passes.
     */
    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setVoltageLevel(int voltageLevel) {
        this.voltageLevel = voltageLevel;
    }
}
