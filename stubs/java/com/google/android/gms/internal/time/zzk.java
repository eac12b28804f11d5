package com.google.android.gms.internal.time;

/**
 * Stand-in for play-services-time, which no registry here serves: the result a zzas reply carries. No caller reads a member of it.
 */
public final class zzk {
}
