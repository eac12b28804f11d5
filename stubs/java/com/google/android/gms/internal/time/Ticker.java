package com.google.android.gms.internal.time;

import com.google.android.gms.time.Ticks;

/**
 * Stand-in for play-services-time, which no registry here serves: a source of Ticks and the time between two of them.
 */
public interface Ticker {
    Ticks ticks();

    long millisBetween(Ticks start, Ticks end);
}
