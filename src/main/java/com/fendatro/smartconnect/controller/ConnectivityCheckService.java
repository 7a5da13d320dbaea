/*
 * Runs as the job that NetworkQualityController schedules. On each start it only broadcasts a
 * connectivity-check event on the bus and leaves the actual check to subscribers.
 */
package com.fendatro.smartconnect.controller;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMConnectivityCheckEvent;

public class ConnectivityCheckService extends JobService {

    private void broadcastConnectivityCheck() { EventCenter.getInstance().broadcast(new OMConnectivityCheckEvent()); }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        broadcastConnectivityCheck();
        // Returning false tells JobScheduler the job is finished when this method returns.
        return false;
    }

    /**
     * Returning true asks JobScheduler to reschedule the job if it is stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) { return true; }
}
