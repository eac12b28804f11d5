package com.google.android.gms.internal.time;

import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for play-services-time, which no registry here serves: the local binder that gets a zzas reply.
 */
public abstract class zzar extends Binder implements zzas {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
