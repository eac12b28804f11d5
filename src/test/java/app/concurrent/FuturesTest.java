/*
 * Tests Futures against a CompletableFuture adapted to ListenableFuture. A callback added before
 * completion must receive the value, and for a failed future the exact throwable it failed with.
 * getDone must refuse a future that has not finished.
 */
package app.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.junit.Test;

public class FuturesTest {

    /** A ListenableFuture over a CompletableFuture, the way a caller hands one in. */
    private static final class Settable<V> extends CompletableFuture<V> implements ListenableFuture<V> {
        @Override
        public void addListener(Runnable runnable, Executor executor) {
            // whenComplete fires on success and on failure alike, and at once if the future is
            // already done, so the listener runs once the future completes either way.
            whenComplete((v, e) -> executor.execute(runnable));
        }
    }

    private static FutureCallback<String> recorder(List<Object> seen) {
        return new FutureCallback<String>() {
            @Override
            public void onSuccess(String s) {
                seen.add(s);
            }

            @Override
            public void onFailure(Throwable th) {
                seen.add(th);
            }
        };
    }

    @Test
    public void callbackGetsTheValueOrTheUnwrappedCause() {
        List<Object> seen = new ArrayList<>();
        Settable<String> ok = new Settable<>();
        Settable<String> failed = new Settable<>();
        // Runnable::run is a direct executor, so callbacks run inside complete and
        // completeExceptionally. The list is therefore filled, in completion order, by the time
        // the assertions read it.
        Futures.addCallback(ok, recorder(seen), Runnable::run);
        Futures.addCallback(failed, recorder(seen), Runnable::run);
        ok.complete("hecho");
        IllegalStateException cause = new IllegalStateException("fallo");
        failed.completeExceptionally(cause);

        assertEquals("hecho", seen.get(0));
        assertSame(cause, seen.get(1));
    }

    @Test
    public void getDoneRejectsAPendingFuture() {
        assertThrows(IllegalStateException.class, () -> Futures.getDone(new Settable<String>()));
    }
}
