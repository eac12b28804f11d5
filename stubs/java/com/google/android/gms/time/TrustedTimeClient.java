package com.google.android.gms.time;

/** Stand-in for Play services' TrustedTimeClient (play-services-time is not served): the time now, in ms since 1970. */
public interface TrustedTimeClient {
    Long computeCurrentUnixEpochMillis();
}
