/*
 * Checks that MainThreadExecutor.INSTANCE, called from a worker thread, queues the task on the
 * main looper instead of running it in place.
 */
package mainthread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainThreadExecutorTest {

    @Test
    public void runsTheTaskOnTheMainLooper() throws Exception {
        AtomicReference<Looper> ranOn = new AtomicReference<>();
        Thread worker = new Thread(() -> MainThreadExecutor.INSTANCE.execute(() -> ranOn.set(Looper.myLooper())));
        worker.start();
        worker.join();
        // Robolectric's main looper is paused, so the task waits until idle() runs it.
        assertNull(ranOn.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper(), ranOn.get());
    }
}
