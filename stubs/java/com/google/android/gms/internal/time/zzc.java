package com.google.android.gms.internal.time;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for play-services-time, which no registry here serves: writes a parcelable argument of a binder call, as a
 * presence flag followed by the value.
 */
public final class zzc {
    public static void zzc(Parcel data, Parcelable value) {
        if (value == null) {
            data.writeInt(0);
            return;
        }
        data.writeInt(1);
        value.writeToParcel(data, 0);
    }
}
