package com.sollevel.usage;

import android.content.Context;

import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMUsageLimitReachedEvent;
import com.sollevel.util.OmLogger;

/**
 * Tracks the mobile data used in the billing period against the user's cap. With the warning on,
 * reaching the cap broadcasts OMUsageLimitReachedEvent once, until the warnings are reset (a new
 * billing period).
 */
class MdsCapTracker
{
    private static final String TAG = "OM.MdsCapTracker";

    private final Context context;
    private boolean warn;
    private long cap;
    private long accumulated;
    private int startDate;
    private boolean limitReported = false;
    private boolean baselineSet = false;
    private long lastTx;
    private long lastRx;

    MdsCapTracker(Context context)
    {
        this.context = context;
    }

    synchronized void setParameters(boolean warn, long cap, long accumulated, int startDate)
    {
        this.warn = warn;
        this.cap = cap;
        this.accumulated = accumulated;
        this.startDate = startDate;
    }

    synchronized void resetWarnings()
    {
        limitReported = false;
    }

    synchronized void setLastCounters(TrafficCounters counters)
    {
        lastTx = counters.getMobileTx();
        lastRx = counters.getMobileRx();
        baselineSet = true;
    }

    /**
     * Adds the mobile bytes counted since the last reading and checks the cap.
     */
    synchronized void process(TrafficCounters counters)
    {
        if (baselineSet) {
            accumulated += TrafficCounters.delta(counters.getMobileTx(), lastTx)
                    + TrafficCounters.delta(counters.getMobileRx(), lastRx);
        }
        setLastCounters(counters);
        if (warn && cap > 0 && accumulated >= cap && !limitReported) {
            limitReported = true;
            OmLogger.info(TAG, "mobile data cap reached: ", accumulated, " of ", cap);
            EventCenter.getInstance().broadcast(new OMUsageLimitReachedEvent());
        }
    }

    boolean getWarn()
    {
        return warn;
    }

    long getCap()
    {
        return cap;
    }

    int getStartDate()
    {
        return startDate;
    }
}
