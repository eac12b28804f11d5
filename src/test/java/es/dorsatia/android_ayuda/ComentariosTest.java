/*
 * Checks the feedback screen Comentarios, starting with the address its WebView loads from the
 * user, app and operator extras. A full round trip then fetches the page Backend serves, posts a
 * comment to the same address and reads the file the server writes in the user's folder.
 */
package es.dorsatia.android_ayuda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import app.lorledor.ViewIds;

import backend.Backend;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComentariosTest {
    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("soporte");
    }

    @Test
    public void loadsTheFeedbackPageForTheUserAndApp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Comentarios.class)
                .putExtra("app", "reloj").putExtra("usuario", "ana").putExtra("operador", 1);
        Comentarios activity = Robolectric.buildActivity(Comentarios.class, intent).setup().get();

        WebView webView = activity.findViewById(ViewIds.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The user parameter comes first after the path, and app appears between other parameters,
        // set off by & on both sides.
        assertTrue(url, url.startsWith("https://scgi.example/mioficinaweb/mobile/comentarios/?usuario=ana&"));
        assertTrue(url, url.contains("&app=reloj&"));
    }

    @Test
    public void theStandInStoresTheCommentPostedOnThePageForTheUserItNames() throws Exception {
        // Starts the Backend server before the activity loads its page, so the address below can
        // be fetched.
        Backend.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Comentarios.class)
                .putExtra("app", "reloj").putExtra("usuario", "ana@oficina.example");
        Comentarios activity = Robolectric.buildActivity(Comentarios.class, intent).setup().get();
        // As a browser sends the page's address: its spaces encoded
        URL page = new URL(shadowOf((WebView) activity.findViewById(ViewIds.webView)).getLastLoadedUrl().replace(" ", "%20"));
        try (InputStream form = page.openStream()) {
            assertTrue(new String(form.readAllBytes(), StandardCharsets.UTF_8).contains("<textarea name=\"comentario\">"));
        }

        // A second connection to the same address; setDoOutput makes HttpURLConnection send the
        // form body as a POST.
        HttpURLConnection post = (HttpURLConnection) page.openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("comentario=Va+muy+bien".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        // The server keeps the raw form body, still URL-encoded, in a file under the user's
        // folder.
        String stored = Files.readString(Path.of("target/server-data/ana@oficina.example/comentarios.txt"));
        assertTrue(stored, stored.contains("comentario=Va+muy+bien"));
    }
}
