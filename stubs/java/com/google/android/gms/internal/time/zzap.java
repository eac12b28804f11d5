package com.google.android.gms.internal.time;

import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for play-services-time, which no registry here serves: the local binder that gets a zzaq reply.
 */
public abstract class zzap extends Binder implements zzaq {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
