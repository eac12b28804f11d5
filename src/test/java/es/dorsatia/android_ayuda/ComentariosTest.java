package es.dorsatia.android_ayuda;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import app.lorledor.ViewIds;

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
        assertTrue(url, url.startsWith("https://scgi.example/mioficinaweb/mobile/comentarios/?usuario=ana&"));
        assertTrue(url, url.contains("&app=reloj&"));
    }
}
