/*
 * Client builder for the time API that creates a zzbu from the context, looper, client settings
 * and connection callbacks it is given.
 */
package com.google.android.gms.internal.time;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

final class zzad extends Api.AbstractClientBuilder {
    zzad() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        // The cast accepts only NoOptions or null; any other options type throws
        // ClassCastException before a client is built.
        Api.ApiOptions.NoOptions noOptions = (Api.ApiOptions.NoOptions) obj;
        return new zzbu(context, looper, clientSettings, connectionCallbacks, onConnectionFailedListener);
    }
}
