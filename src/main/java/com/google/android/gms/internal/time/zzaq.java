/*
 * Binder callback interface that receives a status and a zzq result.
 */
package com.google.android.gms.internal.time;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface zzaq extends IInterface {
    void zzb(Status status, zzq timeInfo);
}
