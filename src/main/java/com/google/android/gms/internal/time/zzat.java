/*
 * Binder proxy for the ITrustedTimeService interface. Each call takes a parcel from zza(), writes
 * the callback's binder and the ApiMetadata into it, and sends it with zzb: transaction code 1 for
 * zzd and code 4 for zzc.
 */
package com.google.android.gms.internal.time;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.api.ApiMetadata;

public final class zzat extends zza implements IInterface {
    zzat(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.time.trustedtime.internal.ITrustedTimeService");
    }

    public final void zzd(zzas callback, ApiMetadata metadata) {
        Parcel data = zza();
        data.writeStrongBinder((IBinder) callback);
        zzc.zzc(data, metadata);
        zzb(1, data);
    }

    public final void zzc(zzaq callback, ApiMetadata metadata) {
        Parcel data = zza();
        data.writeStrongBinder((IBinder) callback);
        zzc.zzc(data, metadata);
        zzb(4, data);
    }
}
