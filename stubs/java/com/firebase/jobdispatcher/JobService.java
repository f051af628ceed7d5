/*
 * Stand-in for Firebase JobDispatcher's JobService, which no registry serves: a plain
 * android.app.Service whose every start is one job, run by onStartJob with the start
 * intent's extras.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // false: the job has no more work running, so the service may stop
        if (!onStartJob(new JobParameters(extras == null ? new Bundle() : extras))) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null in this stub, unlike JobDispatcher, whose service hands jobs over through its
        // binder.
        return null;
    }
}
