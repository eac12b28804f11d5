/*
 * Interface extending zzay that redeclares getApiKey and adds a Task-returning zzb.
 */
package com.google.android.gms.internal.time;

import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;

interface zzao extends zzay {
    @Override
    ApiKey getApiKey();

    Task zzb();
}
