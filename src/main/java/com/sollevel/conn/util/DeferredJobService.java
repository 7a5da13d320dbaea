package com.sollevel.conn.util;

import android.app.job.JobParameters;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.job.BaseJobService;
import com.sollevel.util.OmLogger;

public class DeferredJobService extends BaseJobService
{
    private static String logTag = "iPass.DeferredJobService";

    @Override
    public void onCreate() {
        // Called when the service is created.
        super.onCreate();
        OmLogger.i(logTag, "service created");
    }

    @Override
    public void onDestroy() {
        // Called when the service is destroyed.
        super.onDestroy();
        OmLogger.i(logTag, "service destroyed");
    }


    @Override
    public boolean onStartJob(JobParameters params) {
        OmLogger.i(logTag, "onStartJob");
        // The job does no work itself. It only sends a local broadcast, so only receivers
        // registered with LocalBroadcastManager in this process see it.
        Intent intent = new Intent("smc.intent.action.DEFERREDJOB");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Returning false ends the job when this method returns, as the broadcast has already
        // been sent.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        OmLogger.i(logTag, "onStopJob");
        jobFinished(params, false);
        // Returning false asks the scheduler not to retry this stopped job.
        return false;
    }

}
