/*
 * Reports whether the device is carrying noticeable network traffic while the screen is on. The
 * constructor subscribes a screen listener to EventCenter. A screen-on event starts one background
 * task that repeatedly samples the total received and sent byte counters from TrafficStats over a
 * fixed interval, and it sets a shared flag when either byte delta reaches its threshold. A
 * screen-off event cancels the task and clears the flag under the outer object's lock, and callers
 * poll the flag through isActiveInterfaceInUse.
 */
package com.sollevel.util;

import android.net.TrafficStats;
import android.os.AsyncTask;

import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.subscriber.EventSubscriber;

/* Subscribes to the OMScreenEvent and starts monitor activity 
 * on device wlan or cellular data interfaces when screen is on
 */
public class ActiveInterfaceMonitor {

    private final long rxBytesThreshold;
    private final long txBytesThreshold;
    private final long intervalMs;
    /**
     * Volatile, so a value written by the task's worker thread is seen by callers polling from
     * other threads.
     */
    private volatile boolean activeInterfaceInUse = false;
    /**
     * Non-null only between a screen-on and the next screen-off, which stops a second task from
     * starting. A fresh task is built each time because an AsyncTask can be executed only once.
     */
    private MonitorInterfaceTask monitorTask;

    public ActiveInterfaceMonitor(long rxBytesThreshold, long txBytesThreshold, long intervalMs) {
        this.rxBytesThreshold = rxBytesThreshold;
        this.txBytesThreshold = txBytesThreshold;
        this.intervalMs = intervalMs;
        ScreenEventListener screenEventListener = new ScreenEventListener();
        EventCenter.getInstance().subscribe(OMScreenEvent.class, screenEventListener);
    }

    public boolean isActiveInterfaceInUse() {
        return activeInterfaceInUse;
    }

    private class ScreenEventListener extends EventSubscriber<OMScreenEvent> {
        @Override
        public void onEvent(OMScreenEvent event) {
            if (event != null) {
                boolean screen = event.isScreenOn();
                if (screen) {
                    if (monitorTask == null) {
                        monitorTask = new MonitorInterfaceTask(rxBytesThreshold, txBytesThreshold, intervalMs);
                        monitorTask.execute();
                    } else {
                        OmLogger.i("ActiveInterfaceMonitorUtil", "MonitorActiveInterfaceTask is alredy running");
                    }
                } else {
                    if (monitorTask != null) {
                        // Cancelling with interruption wakes the task out of its timed wait, so it
                        // stops without sitting out the rest of the interval.
                        monitorTask.cancel(true);
                        monitorTask = null;
                    }
                    // if screen is off, reset the flag
                    synchronized (ActiveInterfaceMonitor.this) {
                        activeInterfaceInUse = false;
                    }
                }
            }
        }
    }

    class MonitorInterfaceTask extends AsyncTask<Object, Object, Boolean> {
        private long rxBytesBefore = 0;
        private long txBytesBefore = 0;
        private final long rxThreshold;
        private final long txThreshold;
        private final long intervalMs;

        MonitorInterfaceTask(long rxThreshold, long txThreshold, long intervalMs) {
            this.rxThreshold = rxThreshold;
            this.txThreshold = txThreshold;
            this.intervalMs = intervalMs;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            while (!isCancelled()) {
                rxBytesBefore = TrafficStats.getTotalRxBytes();
                txBytesBefore = TrafficStats.getTotalTxBytes();
                // wait needs the task's own monitor. An interrupt from cancel(true) lands in the
                // catch below, and the loop test then sees the cancellation and ends.
                synchronized (this) {
                    try {
                        this.wait(intervalMs);
                        long deltaRx = TrafficStats.getTotalRxBytes() - rxBytesBefore;
                        long deltaTx = TrafficStats.getTotalTxBytes() - txBytesBefore;
                        // Either direction alone is enough: with thresholds of 1000 received and
                        // 500 sent bytes, deltas of 200 and 600 set the flag because 600 >= 500.
                        if (deltaRx >= rxThreshold || deltaTx >= txThreshold) {
                            synchronized (ActiveInterfaceMonitor.this) {
                                if (!isCancelled()) {
                                    activeInterfaceInUse = true;
                                }
                            }
                            // will be set back to off when MonitorInterfaceTask is cancelled on screen off
                        } else {
                            OmLogger.d("ActiveInterfaceMonitorUtil", "current interface rxBytes =", Long.toString(deltaRx),
                                    " txBytes =", Long.toString(deltaTx));
                            activeInterfaceInUse = false;
                            //no activity for this interface within given time interval; keep monitoring on the interface
                        }
                    } catch (InterruptedException ex) {
                        OmLogger.e("ActiveInterfaceMonitorUtil", "MonitorActiveInterfaceTask wait interrupted ");
                    }
                }
            }
            return activeInterfaceInUse;
        }
    }
}
