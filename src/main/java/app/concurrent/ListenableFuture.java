/*
 * A Future that can run a listener on a given executor once it completes.
 */
package app.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {

    void addListener(Runnable runnable, Executor executor);
}
