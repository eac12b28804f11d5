/*
 * Attaches callbacks to listenable futures. addCallback registers a CallbackListener that, once
 * the future completes, reads its outcome and routes it to onSuccess or onFailure on the given
 * executor. getDone requires a finished future, which holds inside the listener because it runs
 * only after completion.
 */
package app.concurrent;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;
import com.google.common.util.concurrent.internal.InternalFutures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class Futures extends FuturesBase {

    /**
     * Throws IllegalStateException if the future is not done, so the uninterruptible get can never
     * block; a failed future surfaces as ExecutionException.
     */
    public static <V> V getDone(Future<V> future) throws ExecutionException {
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    public static <V> void addCallback(final ListenableFuture<V> future, final FutureCallback<? super V> callback, Executor executor) {
        Preconditions.checkNotNull(callback);
        future.addListener(new CallbackListener<>(future, callback), executor);
    }

    private static final class CallbackListener<V> implements Runnable {

        final Future<V> future;
        final FutureCallback<? super V> callback;

        CallbackListener(Future<V> future, FutureCallback<? super V> callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public final void run() {
            V value;
            Future<V> future = this.future;
            // Fast path: a future exposing InternalFutureFailureAccess can hand over its failure
            // directly, which skips wrapping it in an ExecutionException and unwrapping it again.
            if (future instanceof InternalFutureFailureAccess) {
                Throwable failure = InternalFutures.tryInternalFastPathGetFailure((InternalFutureFailureAccess) future);
                if (failure != null) {
                    this.callback.onFailure(failure);
                    return;
                }
            }
            try {
                value = Futures.getDone(this.future);
            } catch (ExecutionException e) {
                // Unwrapped so the callback receives the task's own exception rather than the
                // wrapper.
                this.callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                // Covers exceptions and errors thrown by get itself, such as CancellationException
                // for a cancelled future; they reach onFailure as they are.
                this.callback.onFailure(e);
                return;
            }
            this.callback.onSuccess(value);
        }

        @Override
        public final String toString() {
            return MoreObjects.toStringHelper(this).addValue(this.callback).toString();
        }
    }
}
