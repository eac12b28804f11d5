/*
 * Tests internal time classes of Google Play services. It covers the error bound a ticker gives
 * for the span between two of its own ticks, the rejection of ticks made by another ticker, the
 * binder calls a service proxy writes with the task its reply completes, and a client that builds
 * its task once. FixedTicker fixes the span, error rate and zza count, while Service answers the
 * binder calls.
 */
package com.google.android.gms.internal.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.ComplianceOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.time.Ticks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrustedTimeInternalsTest {

    /** A ticker whose spans and error rate the test sets. */
    private static final class FixedTicker extends zzav {
        /**
         * The span that millisBetween returns, whatever ticks are passed.
         */
        long span;
        Long errorNanosPerMilli = 2L;
        /**
         * Returned by zza; the expectations below show that a nonzero value lifts the one-day
         * limit.
         */
        int longSpans;

        @Override
        protected int zza() {
            return longSpans;
        }

        @Override
        protected Long zzb() {
            return errorNanosPerMilli;
        }

        @Override
        public long elapsedRealtimeMillisForTicks(Ticks ticks) {
            return 0;
        }

        @Override
        public long elapsedRealtimeNanosForTicks(Ticks ticks) {
            return 0;
        }

        @Override
        public long millisBetween(Ticks start, Ticks end) {
            return span;
        }

        @Override
        public Ticks ticks() {
            return new Ticks(this);
        }

        @Override
        public Ticks ticksForElapsedRealtimeMillis(long millis) {
            return ticks();
        }

        @Override
        public Ticks ticksForElapsedRealtimeNanos(long nanos) {
            return ticks();
        }
    }

    @Test
    public void errorBoundGrowsWithTheSpanUpToOneDay() {
        FixedTicker ticker = new FixedTicker();
        ticker.span = -3_000_000;
        // The expected 6 matches 3,000,000 ms times 2 ns per ms, that is 6,000,000 ns read as
        // whole milliseconds, so a negative span counts by its size.
        assertEquals(Long.valueOf(6), ticker.zzc(ticker.ticks(), ticker.ticks()));
        ticker.span = 86_400_001;
        // 86,400,001 ms is one millisecond past a day, beyond which no bound is given while
        // longSpans is 0.
        assertNull(ticker.zzc(ticker.ticks(), ticker.ticks()));
        ticker.longSpans = 1;
        // With longSpans set, the same span is measured: 86,400,001 × 2 = 172,800,002 ns, which is
        // 172 whole milliseconds.
        assertEquals(Long.valueOf(172), ticker.zzc(ticker.ticks(), ticker.ticks()));
        ticker.errorNanosPerMilli = null;
        // No error rate means no bound at all, whatever the span.
        assertNull(ticker.zzc(ticker.ticks(), ticker.ticks()));
    }

    @Test
    public void ticksFromAnotherTickerAreRejected() {
        FixedTicker ticker = new FixedTicker();
        Ticks other = new FixedTicker().ticks();
        // Each Ticks is built with the ticker that made it, so ticks from another FixedTicker fail
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ticker.zzc(ticker.ticks(), other));
        assertThrows(IllegalArgumentException.class, () -> ticker.zzd(other));
    }

    /** The service side: reads a call as zzat writes it and answers through the callback binder. */
    private static final class Service extends Binder {
        int code;
        ApiMetadata metadata;
        Status answer = Status.RESULT_SUCCESS;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            // Reads the call in the order the proxy writes it: interface token, callback binder,
            // then a presence flag before the optional ApiMetadata.
            data.enforceInterface("com.google.android.gms.time.trustedtime.internal.ITrustedTimeService");
            IBinder callback = data.readStrongBinder();
            if (data.readInt() != 0) {
                metadata = ApiMetadata.CREATOR.createFromParcel(data);
            }
            // The test below shows zzd arriving as code 1, answered through zzas, and zzc as code
            // 4, answered through zzaq.
            if (code == 1) {
                ((zzas) callback).zzb(answer, new zzk());
            } else {
                ((zzaq) callback).zzb(answer, new zzq());
            }
            return true;
        }
    }

    @Test
    public void serviceCallsCarryTheMetadataAndTheReplyCompletesTheTask() {
        Service service = new Service();
        zzat proxy = new zzat(service);
        ApiMetadata metadata = ApiMetadata.fromComplianceOptions(ComplianceOptions.newBuilder().build());

        TaskCompletionSource result = new TaskCompletionSource();
        proxy.zzd(new zzae(null, result), metadata);
        assertEquals(1, service.code);
        assertEquals(metadata, service.metadata);
        // A success status completes the task with the result object the service passed back.
        assertTrue(result.getTask().getResult() instanceof zzk);

        service.answer = Status.RESULT_INTERNAL_ERROR;
        TaskCompletionSource info = new TaskCompletionSource();
        proxy.zzc(new zzaf(null, info), metadata);
        assertEquals(4, service.code);
        // A failure status fails the task with an ApiException instead.
        assertTrue(info.getTask().getException() instanceof ApiException);
    }

    @Test
    public void clientTaskIsMadeOnceAndShared() {
        zzan client = new zzan(RuntimeEnvironment.getApplication());
        Task first = client.zzc();
        assertTrue(first.isSuccessful());
        assertTrue(first.getResult() instanceof zzal);
        assertSame(first, client.zzc());
    }
}
