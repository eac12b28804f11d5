/*
 * Interface exposing an ApiKey and a Task-returning zzc; zzan implements it.
 */
package com.google.android.gms.internal.time;

import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;

public interface zzay {
    ApiKey getApiKey();

    Task zzc();
}
