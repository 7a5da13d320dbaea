package com.sollevel.util;

import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.subscriber.EventSubscriber;

/**
 * Tracks the current device battery status (e.g. level, charging status, etc.).
 * The battery status is updated when a battery status event is received.
 */

public class BatteryMonitor
{
    // Tracks the most up to date battery status received via an event
    private static BatteryState batteryStatus = new BatteryState();

    // Listener subscribed to battery status events
    private static BatteryEventListener batteryListener;

    /**
     *
     * Returns the most up to date battery state.
     */
    public static BatteryState getCurrentBatteryStatus(){
        // The same shared instance is returned every time and is changed in place as events
        // arrive, so callers see later updates. Before the first event it holds whatever a new
        // BatteryState starts with.
        return batteryStatus;
    }

    /**
     *   Initializes the OMBatteryStatusEvent listener.
     */
    public static void init(){

        batteryListener = new BatteryEventListener();
        // No battery state is recorded until this subscription is made.
        EventCenter.getInstance().subscribe(OMBatteryStatusEvent.class, batteryListener);
    }


    /**
     * Inner class for listening to battery status events
     */
    private static class BatteryEventListener extends EventSubscriber<OMBatteryStatusEvent>{

        private void updateBatteryStatus(OMBatteryStatusEvent event){
            batteryStatus.setBatteryHealth(event.getBatteryHealth());
            batteryStatus.setBatteryPercent(event.getBatteryPercent());
            batteryStatus.setChargeType(event.getChargeType());
            batteryStatus.setIsCharging(event.isCharging());
            batteryStatus.setTemperature(event.getTemperature());
            batteryStatus.setVoltageLevel(event.getVoltageLevel());
        }

        @Override
        public void onEvent(OMBatteryStatusEvent event) {

            // A status update leaves the power save flag alone, and a power save update touches
            // only that flag. Any other update type is ignored.
            if (event.getUpdateType() == OMBatteryStatusEvent.UpdateType.STATUS_UPDATE)
                updateBatteryStatus(event);
            else if (event.getUpdateType() == OMBatteryStatusEvent.UpdateType.POWER_SAVE_MODE)
                batteryStatus.setPowerSaveMode(event.isPowerSaveModeEnabled());

        }
    }
}
