package com.google.android.gms.internal.time;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for play-services-time, which no registry here serves: the trusted time Api, built by zzad.
 */
public final class zzah {
    public static final Api<Api.ApiOptions.NoOptions> zza =
            new Api<>("TrustedTime.API", new zzad(), new Api.ClientKey<>());
}
