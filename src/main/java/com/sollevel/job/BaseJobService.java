package com.sollevel.job;

import android.app.job.JobService;

/**
 * Base of the app's JobScheduler services: subclasses implement onStartJob/onStopJob and run on
 * the main thread of the app process, as JobService does.
 */
public abstract class BaseJobService extends JobService {
}
