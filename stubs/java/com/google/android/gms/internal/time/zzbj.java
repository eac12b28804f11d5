package com.google.android.gms.internal.time;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for play-services-time, which no registry here serves: the source of the clock's state. Here the device clock is the
 * source, so the state is there at once.
 */
public final class zzbj {

    public static zzbj zzc() {
        return new zzbj();
    }

    public Task<zzbi> zzb(Context context) {
        return Tasks.forResult(new zzbi());
    }
}
