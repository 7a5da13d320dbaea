package com.sollevel.themis;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.OmLogger;

import java.security.SecureRandom;

/**
 * Class to manage backoff.
 * Start the back-off timer based on last call time to provide a time frame in which the call shouldn't be made.
 */
public class ThemisBackoffManager
{
    /**
     * Absolute time in ms that the back-off is measured from; it stays 0 until setLastCallTime is
     * called.
     */
    private long lastCallTime;
    /**
     * Absolute time in ms when the back-off ends. 0 means no back-off, because any current time is
     * later.
     */
    private long backoffUntilMillis = 0;
    private double backoffMinutes = 0.0;
    private int backoffExponent = 0;
    private int thresholdCount = 0;
    private boolean backoffStarted;
    private boolean error5XX;
    private ConnectionProgressListener connectionListener;

    private final int minuteMillis = 60 * 1000;
    private final int maxBackoffMinutes;
    private final int defaultBackoffMinutes;
    private final int maxJitterSeconds = 30;
    private SecureRandom random;

    public ThemisBackoffManager() {
        maxBackoffMinutes = 8;
        defaultBackoffMinutes = 5;
        random = new SecureRandom();
        connectionListener = new ConnectionProgressListener();
        // Subscribes on construction, so the instance stays registered with EventCenter until
        // uninitialize is called.
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,connectionListener);
    }

    /**
     * When this method is called, it will back-off next call for 5 minutes, or for an
     * exponentially growing number of minutes (up to 8) when exponential is set.
     * Back-off ends at last call time + back-off time + random wait.
     * Random wait time is used to de-synchronise the client request and avoid any peaks of server load.
     * Random wait time is between 0 and 29 seconds inclusive.
     * 
     * @param exponential whether back-off time should use the exponential function
     */
    public void backOffThemisCall(boolean exponential) {

        backoffStarted = true;

        // Without the exponential flag the wait is always 5 minutes, no matter how many back-offs
        // came before.
        double nextAttemptMinutes = 5;
        if (exponential) {
            // Gives 1, 2, 4, then 8 minutes on successive calls. Once 8 is reached the exponent
            // stops growing and 8 repeats until resetBackOff.
            if (backoffMinutes < maxBackoffMinutes) {
                backoffMinutes = Math.pow(2, backoffExponent);
                backoffExponent++;
            }
            nextAttemptMinutes = backoffMinutes;
        }

        // nextInt(30) adds 0 to 29 whole seconds. For example, 5 minutes with 12 s of jitter is
        // 300000 + 12000 = 312000 ms.
        long waitTime = (long)(nextAttemptMinutes * minuteMillis + random.nextInt(maxJitterSeconds) * 1000);
        // Measured from the last call time, not from now, so time already spent since that call
        // counts toward the wait.
        backoffUntilMillis = lastCallTime + waitTime;
        // Used only for the log line. It is negative if the back-off end has already passed.
        double nextBackoff = ((double)backoffUntilMillis - System.currentTimeMillis()) / minuteMillis;
        OmLogger.info("OM.ThemisBackoff", "Retrying after = ", nextBackoff + " minutes");
    }

    /**
     * Is there a back-off in place
     * @return true while the back-off time has not passed
     */
    public boolean isBackOffActive() {
        return (backoffUntilMillis >= System.currentTimeMillis());
    }

    /**
     * @return true if a back-off was started and not reset since
     */
    public boolean isBackoffStarted(){
        return backoffStarted;
    }

    /**
     * Has the failure threshold been reached?.
     * Counts a failure each time it is called below the threshold.
     * 
     * @param maxCount number of failures allowed before the threshold is reached
     * @return true if the threshold has been reached
     */
    public boolean isThresholdReached(int maxCount) {
        // Calls at or above the threshold do not count. With maxCount 5, calls one to five return
        // false and the sixth and later return true until a reset.
        if (thresholdCount < maxCount) {
            thresholdCount++;
            return false;
        }

        return true;
    }

    /**
     * Reset the backoff state.
     */
    public void resetBackOff() {
        // lastCallTime and error5XX are left unchanged.
        backoffUntilMillis = 0;
        backoffExponent = 0;
        thresholdCount = 0;
        backoffMinutes = 0;
        backoffStarted = false;
    }

    public void set5XXError(boolean error)
    {
        error5XX = error;
    }

    public void setLastCallTime(long value) {
        lastCallTime = value;
    }

    private class ConnectionProgressListener extends EventSubscriber<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            // Only a CONNECTED status can clear the back-off; every other status is ignored.
            if (event == null || event.getStatus() != ConnectionStatus.CONNECTED)
                return;
            //If you have connected to a new network and if there had been no server errors
            //and if back off had started, reset back off.
            if (!error5XX && backoffStarted){
                OmLogger.info("OM.ThemisBackoff","Network is switched. Resetting general back off");
                // Clears the timer and the failure count, but keeps backoffStarted and the
                // exponent, so exponential growth continues from where it was.
                backoffUntilMillis = 0;
                thresholdCount = 0;
            }
        }
    }

    public void uninitialize(){
        EventCenter.getInstance().unsubscribe(connectionListener);
    }
}
