package com.sollevel.events;


/**
 * Activity detection found the device moving or still.
 */
public class DeviceMovingEvent extends OMEvent {

    private final boolean moving;

    public DeviceMovingEvent(boolean moving) {
        this.moving = moving;
    }
}
