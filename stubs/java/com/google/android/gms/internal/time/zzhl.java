package com.google.android.gms.internal.time;

import java.util.concurrent.Executor;

/**
 * Stand-in for play-services-time, which no registry here serves: the executor its continuations run on, the calling thread.
 */
public final class zzhl {

    public static Executor zza() {
        return Runnable::run;
    }
}
