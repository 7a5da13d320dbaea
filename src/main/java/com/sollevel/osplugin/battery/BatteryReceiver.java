/*
 * Turns battery broadcasts into OMBatteryStatusEvent broadcasts: battery-changed intents yield
 * charge state, percentage, status, plug source, voltage and temperature, and power-save changes
 * yield the current power-save flag. Battery-changed updates are throttled to one per 30 minutes
 * on the elapsed-realtime clock, unless the receiver was built as single-use, in which case it
 * unregisters itself when the first battery update arrives.
 */
package com.sollevel.osplugin.battery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.osplugin.OsEventReceiver;
import com.sollevel.util.OmLogger;

public class BatteryReceiver extends OsEventReceiver {

    
    /**
     * Elapsed-realtime of the last handled battery update; 0 means none has been handled yet,
     * which always lets the first one through.
     */
    private long lastUpdateTime = 0;
    private boolean oneShot = false;
    
    public BatteryReceiver(boolean singleUseReceiver) {
        this.oneShot = singleUseReceiver;
    }
    
    private void handleBatteryIntent(Intent intent) {

        boolean charging = false;

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so a plugged-in, full battery reports charging true.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL) {
            charging = true;
        }

        int intScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int intLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        // Level is divided by scale and then multiplied by 100: level 45 with scale 50 gives 0.9
        // and then 90.0.
        float batteryPct = (float) intLevel / intScale;

        // Convert to percentage
        batteryPct *= 100f;

        OmLogger.verbose("OM.OSBatteryReceiver", "battery percent: " + batteryPct
                + " isCharging: " + charging + " status: " + status);

        // Missing voltage, temperature or plugged extras are passed on as -1, not dropped.
        int voltageLevel = intent
                .getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        int temperature = intent
                .getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

        /* extract the plugged state which can have one of the values/bitmaps as 
         * defined in BatteryManager (BATTERY_PLUGGED_AC, BATTERY_PLUGGED_USB, BATTERY_PLUGGED_WIRELESS)
         */
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        
        OmLogger.verbose("OM.OSBatteryReceiver", "voltage Level: " + voltageLevel
                + " temperature: " + temperature);

        broadcastBatteryStatus(charging, batteryPct, status, plugged,
                voltageLevel, temperature);
    }
    
    private void broadcastPowerSaveState(boolean powerSaveState) {
        broadcastEvent(new OMBatteryStatusEvent(powerSaveState));
        
    }

    private void broadcastBatteryStatus(boolean charging, float batteryPct,
            int status, int plugged, int voltageLevel, int temperature) {
        broadcastEvent(new OMBatteryStatusEvent(charging, batteryPct, status,
                plugged, voltageLevel, temperature));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (null != intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                long now = SystemClock.elapsedRealtime();
                // The window is 30 * 60 * 1000 = 1,800,000 ms; an update arriving 1,000,000 ms
                // after the last handled one is dropped unless oneShot is set.
                long diff = now - lastUpdateTime;
                // handle battery updates at most every 30 minutes unless this is a one-shot receiver
                if (this.oneShot || lastUpdateTime == 0
                        || diff >= 30 * 60 * 1000L) {
                    if (this.oneShot) {
                        try {
                            // A single-use receiver unregisters from the application context
                            // before handling; a failure to unregister is logged and the intent is
                            // still handled.
                            context.getApplicationContext()
                                    .unregisterReceiver(this);
                        } catch (Exception e) {
                            OmLogger.error("OM.OSBatteryReceiver", e.getMessage());
                        }
                    }
                    handleBatteryIntent(intent);
                    // The clock is read again after handling, so the 30-minute window starts when
                    // handling finished.
                    lastUpdateTime = SystemClock.elapsedRealtime();
                }
            }else if(action.equals("android.os.action.POWER_SAVE_MODE_CHANGED")) {
                // Power-save changes bypass the 30-minute throttle and read the current mode from
                // PowerManager rather than from the intent; isPowerSaveMode needs API 21, which
                // the @TargetApi annotation covers.
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                broadcastPowerSaveState(powerManager.isPowerSaveMode());
            }
        }
    }
}
