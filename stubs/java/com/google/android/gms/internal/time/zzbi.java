package com.google.android.gms.internal.time;

/**
 * Stand-in for play-services-time, which no registry here serves: the device clock's state that zzbj hands on. No caller reads a member of it.
 */
public final class zzbi {
}
