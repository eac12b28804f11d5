/*
 * Binds by the start action and descriptor it returns, and wraps the bound binder in a new zzat.
 */
package com.google.android.gms.internal.time;

import android.content.Context;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Stand-in for play-services-time, which no registry here serves: the client of the trusted time service, whose
 * binder zzat talks to.
 */
public final class zzbu extends GmsClient<zzat> {
    private static final String DESCRIPTOR = "com.google.android.gms.time.trustedtime.internal.ITrustedTimeService";

    zzbu(Context context, Looper looper, ClientSettings clientSettings, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener onConnectionFailedListener) {
        super(context, looper, 0, clientSettings, connectionCallbacks, onConnectionFailedListener);
    }

    @Override
    protected zzat createServiceInterface(IBinder binder) {
        return new zzat(binder);
    }

    @Override
    protected String getServiceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.time.trustedtime.service.START";
    }
}
