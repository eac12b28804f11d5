package com.google.android.gms.internal.time;

/**
 * Stand-in for play-services-time, which no registry here serves: the client zzam makes from the clock's state.
 */
public final class zzal {
    final zzbi zza;

    zzal(zzbi state) {
        this.zza = state;
    }
}
