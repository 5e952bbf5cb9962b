/*
 * Stand-in for com.firebase.jobdispatcher.JobService (firebase-jobdispatcher, not served on Maven
 * Central). The real dispatcher hands jobs to Google Play's scheduler, which is not rebuilt here:
 * this is only the base Service that MyJobService extends, with its two callbacks.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** Returns true while work for the job is still running. */
    public abstract boolean onStartJob(JobParameters job);

    /** Returns true when the job should be retried. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
