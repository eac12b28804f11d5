/*
 * Drives VersionCheckTask end to end against a local HttpServer that answers every request to
 * /version with a fixed body, then asserts on the dialog it leaves behind. Each check starts a
 * fresh server on a free port and runs the task from an AcercadeActivity. It waits for the task,
 * then idles the main looper so the result is delivered, and expects exactly one POST per check.
 * The cases cover a newer version with its do-not-remind choice, a two-digit component, a screen
 * collected mid-request and an equal version.
 */
package app.lorledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import es.dorsatia.android_ayuda.AcercadeActivity;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTaskTest {
    private HttpServer server;
    /**
     * Counts POST requests; check resets it to zero after asserting on it, so each check sees only
     * its own request.
     */
    private final AtomicInteger posts = new AtomicInteger();

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("soporte");
    }

    @After
    public void stopServer() {
        // Runs after each test; check reassigns server, so this stops the last one started.
        server.stop(0);
    }

    /** Runs the check of installed version 1.2.15 against a server that publishes the given reply. */
    private void check(String reply) throws Exception {
        check("version=1.2.15", reply, false);
    }

    /** Runs the check of the installed version; with screenGone its screen is collected before the result arrives. */
    private void check(String installed, String reply, boolean screenGone) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) posts.incrementAndGet();
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/version";

        AcercadeActivity activity = Robolectric.buildActivity(AcercadeActivity.class).setup().get();
        // With screenGone the only strong reference to the wrapper is this local variable, so the
        // wrapper can be collected while the activity stays alive.
        Context screen = screenGone ? new ContextWrapper(activity) : activity;
        WeakReference<Context> held = new WeakReference<>(screen);
        VersionCheckTask task = new VersionCheckTask(screen, activity.getApplicationContext(), url,
                "market://details?id=fendevia.dorsatia.es.relojlaboral", installed, ThemeRes.themeLight);
        task.execute();
        // Waits up to ten seconds for the task's result; the main looper is idled only afterwards,
        // so anything the task posts there runs after the screen may already be gone.
        task.get(10, TimeUnit.SECONDS);
        if (screenGone) {
            screen = null;
            // System.gc is only a request, so it is repeated up to ten times until the weak
            // reference clears.
            for (int i = 0; i < 10 && held.get() != null; i++) System.gc();
            assertNull(held.get());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posts.getAndSet(0));
    }

    @Test
    public void newerPublishedVersionOffersTheUpdateUntilToldNotToRemind() throws Exception {
        check("1.3.20\n1\n");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("1.3.20"));

        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((CheckBox) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        stopServer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // After the checkbox is ticked and the negative button pressed, the same newer reply a
        // minute later must show no second dialog.
        check("1.3.20\n1\n");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aTwoDigitComponentIsComparedAsANumber() throws Exception {
        check("version=1.10.5", "2.0.1\n1\n", false);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("2.0.1"));
    }

    @Test
    public void aScreenCollectedDuringTheRequestEndsTheCheckQuietly() throws Exception {
        check("version=1.2.15", "1.3.20\n1\n", true);

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        check("1.2.15\n1\n");

        assertNull(ShadowDialog.getLatestDialog());
    }
}
