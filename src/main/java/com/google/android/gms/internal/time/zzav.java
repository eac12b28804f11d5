/*
 * Base Ticker that builds helpers on top of abstract tick conversions. durationBetween wraps
 * millisBetween in a Duration, and zzd rejects ticks that belong to another ticker. zzc combines
 * the offset from zzb with the absolute span between two ticks. It returns null when zzb gives no
 * offset, or when zza() is zero and the span exceeds one day.
 */
package com.google.android.gms.internal.time;

import android.text.format.DateUtils;

import com.google.android.gms.time.Ticks;

import java.time.Duration;

public abstract class zzav implements Ticker {
    protected abstract int zza();

    protected abstract Long zzb();

    public abstract long elapsedRealtimeMillisForTicks(Ticks ticks);

    public abstract long elapsedRealtimeNanosForTicks(Ticks ticks);

    @Override
    public abstract long millisBetween(Ticks start, Ticks end);

    @Override
    public abstract Ticks ticks();

    public abstract Ticks ticksForElapsedRealtimeMillis(long millis);

    public abstract Ticks ticksForElapsedRealtimeNanos(long nanos);

    public final Duration durationBetween(Ticks start, Ticks end) {
        return Duration.ofMillis(millisBetween(start, end));
    }

    public final Long zzc(Ticks start, Ticks end) {
        // Tickers are compared by reference; ticks from different tickers throw an exception
        // rather than returning null.
        if (start.getTicker() == end.getTicker()) {
            Long offset = zzb();
            if (offset == null) {
                return null;
            }
            long millisBetween = millisBetween(start, end);
            // Taking the absolute value makes the one-day limit apply whichever of start and end
            // comes first.
            long abs = Math.abs(millisBetween);
            // spans over one day are only accepted when zza() is non-zero
            if (zza() == 0 && abs > DateUtils.DAY_IN_MILLIS) {
                return null;
            }
            // Integer division by 1,000,000 truncates, so a zzbz.zzb result of 2,500,000 yields 2.
            return Long.valueOf(zzbz.zzb(offset, abs) / 1000000);
        }
        throw new IllegalArgumentException("Ticks must be from the same origin");
    }

    protected final void zzd(Ticks ticks) {
        if (ticks.getTicker() != this) {
            throw new IllegalArgumentException(String.format("Ticks (%s) must be from this Ticker (%s)", ticks, this));
        }
    }
}
