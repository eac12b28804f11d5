package com.google.android.gms.internal.time;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Callback for zzc replies that hands the status and result to TaskUtil for the stored task.
 */
final class zzaf extends zzap {
    final TaskCompletionSource zza;

    /**
     * The timeApi argument is not stored; only the task source is kept.
     */
    zzaf(zzah timeApi, TaskCompletionSource taskCompletionSource) {
        this.zza = taskCompletionSource;
    }

    @Override
    public final void zzb(Status status, zzq timeInfo) {
        TaskUtil.setResultOrApiException(status, timeInfo, this.zza);
    }
}
