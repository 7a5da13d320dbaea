/*
 * Carries one of two kinds of battery report, and which constructor runs decides the kind. The
 * one-argument form sets only the power-save flag, and the six-argument form sets the readings.
 * Read getUpdateType first, because the fields the chosen constructor skips keep their Java
 * defaults.
 */
package com.sollevel.events;


/**
 * Battery status (level, charging, health, plug, voltage, temperature) or power-save mode change.
 */
public class OMBatteryStatusEvent extends OMEvent {

    private UpdateType updateType;
    private boolean charging;
    private float batteryPercent;
    private int batteryHealth;
    private int chargeType;
    private int voltageLevel;
    private int temperature;
    private boolean powerSaveModeEnabled;

    /**
     * A power-save report leaves charging false and every numeric reading 0, so
     * getBatteryPercent() returns 0.0 here rather than a real level.
     */
    public OMBatteryStatusEvent(boolean powerSaveModeEnabled) {
        this.updateType = UpdateType.POWER_SAVE_MODE;
        this.powerSaveModeEnabled = powerSaveModeEnabled;
    }

    /**
     * In a status report powerSaveModeEnabled stays false, which says nothing about the real
     * power-save state; all values are stored as given with no range check.
     */
    public OMBatteryStatusEvent(boolean charging, float batteryPercent, int batteryHealth, int chargeType, int voltageLevel, int temperature) {
        this.updateType = UpdateType.STATUS_UPDATE;
        this.charging = charging;
        this.batteryPercent = batteryPercent;
        this.batteryHealth = batteryHealth;
        this.chargeType = chargeType;
        this.voltageLevel = voltageLevel;
        this.temperature = temperature;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    public boolean isCharging() {
        return charging;
    }

    public float getBatteryPercent() {
        return batteryPercent;
    }

    public int getBatteryHealth() {
        return batteryHealth;
    }

    public int getChargeType() {
        return chargeType;
    }

    public int getVoltageLevel() {
        return voltageLevel;
    }

    public int getTemperature() {
        return temperature;
    }

    public boolean isPowerSaveModeEnabled() {
        return powerSaveModeEnabled;
    }

    public enum UpdateType {
        STATUS_UPDATE,
        POWER_SAVE_MODE
    }
}
