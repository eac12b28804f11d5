package com.google.android.gms.time;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' TrustedTime (play-services-time is not served): its client reads the device clock,
 * as there is no time service to vouch for it.
 */
public final class TrustedTime {
    private TrustedTime() {
    }

    public static Task<TrustedTimeClient> createClient(Context context) {
        return Tasks.forResult(System::currentTimeMillis);
    }
}
