package com.google.android.gms.internal.time;

import com.google.common.math.LongMath;

/**
 * Stand-in for play-services-time, which no registry here serves: long arithmetic that saturates instead of overflowing. zzav
 * multiplies an error rate by a span with it.
 */
public final class zzbz {

    public static long zzb(long a, long b) {
        return LongMath.saturatedMultiply(a, b);
    }
}
