/*
 * A GoogleApi for the time API that creates one Task lazily and then reuses it. On the first zzc
 * call it asks zzbj for a task using the application context and chains zzam on the zzhl.zza()
 * executor; every later call returns that same stored task.
 */
package com.google.android.gms.internal.time;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

public final class zzan extends GoogleApi<Api.ApiOptions.NoOptions> implements zzay {
    public static final int zza = 0;
    private final zzbj zzb;
    private Task zzd;
    private final Object zzc = new Object();

    public zzan(Activity activity) {
        super(activity, zzah.zza, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
        this.zzb = zzbj.zzc();
    }

    public zzan(Context context) {
        super(context, zzah.zza, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
        this.zzb = zzbj.zzc();
    }

    @Override
    public final Task zzc() {
        Task task;
        // Holding the zzc lock across the null check and the assignment means concurrent first
        // callers start only one request and all receive the same task.
        synchronized (this.zzc) {
            if (this.zzd == null) {
                this.zzd = this.zzb.zzb(getApplicationContext()).continueWithTask(zzhl.zza(), new zzam());
            }
            task = this.zzd;
        }
        return task;
    }
}
