/*
 * Sends a trusted-time service request as a RemoteCall: accept casts the connected client to zzbu
 * and calls zzat.zzd, which uses transaction code 1. It wraps the caller's task source in a zzae
 * callback and attaches ApiMetadata built from the client's Context.
 */
package com.google.android.gms.internal.time;

import android.os.RemoteException;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.ComplianceOptions;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class zzab implements RemoteCall {
    public final zzah zza;

    public zzab(zzah timeApi) {
        // zza is passed on to zzae, whose constructor discards it.
        this.zza = timeApi;
    }

    @Override
    public final void accept(Object client, Object taskCompletionSource) throws RemoteException {
        zzbu timeServiceClient = (zzbu) client;
        ((zzat) timeServiceClient.getService()).zzd(new zzae(this.zza, (TaskCompletionSource) taskCompletionSource), ApiMetadata.fromComplianceOptions(ComplianceOptions.newBuilder(timeServiceClient.getContext()).build()));
    }
}
