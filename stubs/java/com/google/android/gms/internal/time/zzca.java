package com.google.android.gms.internal.time;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for play-services-time, which no registry here serves: hands on a task that did not succeed, with its failure.
 */
public final class zzca {

    public static Task zza(Task task) {
        return task;
    }
}
