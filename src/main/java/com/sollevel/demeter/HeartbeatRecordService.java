/*
 * Scheduled job that, each time it starts, broadcasts a forced location request and then a
 * heartbeat record event on the shared EventCenter, leaving the work to the subscribers of those
 * events.
 */
package com.sollevel.demeter;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.util.OmLogger;

public class HeartbeatRecordService extends JobService
{

    private static String logTag = HeartbeatRecordService.class.getSimpleName();

    private void broadcastLocationRequest()
    {
        OMLocationRequestEvent locationRequestEvent = new OMLocationRequestEvent(0, 0, true);
        locationRequestEvent.setForceUpdate(true);
        EventCenter.getInstance().broadcast(locationRequestEvent);
    }

    private void broadcastHeartbeatRecord()
    {
        OMHeartBeatRecordEvent heartBeat = new OMHeartBeatRecordEvent();
        EventCenter.getInstance().broadcast(heartBeat);
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        OmLogger.i(logTag, "onStartJob..");
        broadcastLocationRequest();
        broadcastHeartbeatRecord();
        // Returning true tells JobScheduler the job is still running after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        OmLogger.i(logTag, "onStopJob..");
        // Returning true asks the scheduler to reschedule the job when it is stopped early.
        return true;
    }
}
