/*
 * Runs a one-shot timer that calls the listener's onAuthTimeout after the given number of seconds
 * unless stop cancels it first; stop just logs when no timer is set.
 */
package com.sollevel.auth;

import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.Timer;
import java.util.TimerTask;

public class AuthTimeout
{

    private Timer timer;
    private AuthTimeoutListener listener;
    private int timeoutSeconds = 0;

    public AuthTimeout(AuthTimeoutListener listener, int timeoutSeconds)
    {
        this.listener = listener;
        this.timeoutSeconds = timeoutSeconds;
    }
    
    public void start()
    {
        timer = new Timer();
        // Seconds become milliseconds, so 30 seconds fires after 30000 ms, on the Timer's own
        // thread rather than the caller's.
        timer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                ConnectionLog.e("OM.AuthTimeout", "<Auth timeout signalled!!!>");
                listener.onAuthTimeout();  
            }
        }, timeoutSeconds * 1000);
        ConnectionLog.i("OM.AuthTimeout", new Object[] {"<Authentication timeout started>"});
    }
    
    public void stop()
    {
        if (timer == null) 
        {
            ConnectionLog.i("OM.AuthTimeout", new Object[] {"<Authentication timeout stop ignored -timer not set>"});
        } 
        else 
        {
            timer.cancel();
            // Clearing the field makes a repeated stop only log instead of cancelling again.
            timer = null;
            ConnectionLog.i("OM.AuthTimeout", new Object[] {"<Authentication timeout stopped>"});
        }
    }


}
