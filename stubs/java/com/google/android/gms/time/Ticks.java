package com.google.android.gms.time;

import com.google.android.gms.internal.time.Ticker;

/**
 * Stand-in for play-services-time, which no registry here serves: a reading of a Ticker, which knows the ticker it came from.
 */
public final class Ticks {
    private final Ticker ticker;

    public Ticks(Ticker ticker) {
        this.ticker = ticker;
    }

    public Ticker getTicker() {
        return ticker;
    }
}
