/*
 * Stand-in for Firebase JobDispatcher's JobParameters, which no registry serves: the extras
 * that a job was started with.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Only extras here. JobDispatcher's JobParameters is an interface that also gives tag, service and
 * trigger.
 */
public class JobParameters {

    private final Bundle extras;

    public JobParameters(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
