package com.google.android.gms.internal.time;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Callback for zzd replies that hands the status and result to TaskUtil for the stored task.
 */
final class zzae extends zzar {
    final TaskCompletionSource zza;

    /**
     * The timeApi argument is not stored; only the task source is kept.
     */
    zzae(zzah timeApi, TaskCompletionSource taskCompletionSource) {
        this.zza = taskCompletionSource;
    }

    @Override
    public final void zzb(Status status, zzk timeResult) {
        TaskUtil.setResultOrApiException(status, timeResult, this.zza);
    }
}
