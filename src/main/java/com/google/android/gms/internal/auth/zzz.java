/*
 * Passes each reply's status and account-change events response to zzab.zzf along with the stored
 * TaskCompletionSource; the constructor ignores its client argument and keeps only the task
 * source.
 */
package com.google.android.gms.internal.auth;

import com.google.android.gms.auth.AccountChangeEventsResponse;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzz extends zzl {
    final TaskCompletionSource zza;

    zzz(com.google.android.gms.internal.auth.zzab client, TaskCompletionSource taskCompletionSource) {
        this.zza = taskCompletionSource;
    }

    @Override
    public final void zzb(Status status, AccountChangeEventsResponse response) {
        com.google.android.gms.internal.auth.zzab.zzf(status, response, this.zza);
    }
}
