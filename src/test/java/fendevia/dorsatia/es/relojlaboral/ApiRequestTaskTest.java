/*
 * Tests ApiRequestTask's callback contract against the backend: login and the session cookie,
 * server error messages, the photo download, worker data and its saved copy, and note attachments
 * read from content streams. request runs one task and waits for its callback while idling the
 * main looper, then returns result, error flag, message and tag as a four-element list. session
 * logs in afresh and returns the cookie from the reply. The positional parameters are user, a
 * second value (password, id or attachment URIs), action, cookie and text.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import backend.Backend;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs ApiRequestTask as the app does, against the stand-in backend (stubs/server) at CommonUtils.dominioApp.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The backend is started once for the whole class, before any test.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /** Runs one request; returns what reaches the callback: result, error flag, msgerr and tag. */
    private List<Object> request(String... params) throws InterruptedException {
        List<Object> reply = new ArrayList<>();
        ApiRequestTask task = new ApiRequestTask(context);
        // The callback appends its four values in order: index 0 is the result, 1 the error flag,
        // 2 the message and 3 the tag.
        task.callback = (result, error, msgerr, tag) -> reply.addAll(Arrays.asList(result, error, msgerr, tag));
        task.execute(params);
        // Polls up to 500 times at 20 ms, about 10 seconds, and idles the main looper each time so
        // a callback posted there can run.
        for (int i = 0; i < 500 && reply.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Empty if no callback arrived in time; the callers' get calls then throw
        // IndexOutOfBoundsException.
        return reply;
    }

    /** Logs the seed's worker in; returns the session cookie the login reply carries. */
    private String session() throws InterruptedException {
        return CommonUtils.extractValue("cookie", (String) request("ana@oficina.example", "Ana-2024", "login").get(0));
    }

    @Test
    public void loginOpensTheSessionThatTheNextRequestUses() throws Exception {
        List<Object> login = request("ana@oficina.example", "Ana-2024", "login");
        assertEquals(false, login.get(1));
        // The tag is "GET_" followed by the action.
        assertEquals("GET_login", login.get(3));
        String reply = (String) login.get(0);
        // leerLogin stores the role and principal from the reply in the context, where getRol and
        // getPrincipal read them.
        CommonUtils.leerLogin(reply, context);
        assertEquals("trabajador", CommonUtils.getRol(context));
        assertEquals("20001", CommonUtils.getPrincipal(context));

        List<Object> state = request("ana@oficina.example", "", "estoy_trabajando",
                CommonUtils.extractValue("cookie", reply), "");
        assertEquals(false, state.get(1));
        assertEquals("f", CommonUtils.extractValue("trabajando", (String) state.get(0)));
    }

    @Test
    public void wrongPasswordGivesTheServersMessage() throws Exception {
        List<Object> login = request("ana@oficina.example", "Luis-2024", "login");
        assertEquals(true, login.get(1));
        assertEquals("Usuario y/o contrase\u00f1a incorrectos", login.get(2));
    }

    @Test
    public void requestWithoutSessionIsRefused() throws Exception {
        // An empty cookie must come back with the error flag set and the server's message.
        List<Object> state = request("ana@oficina.example", "", "estoy_trabajando", "", "");
        assertEquals(true, state.get(1));
        assertEquals("Sesi\u00f3n no iniciada", state.get(2));
    }

    @Test
    public void photoDownloadKeepsThePictureInTheAppsFiles() throws Exception {
        List<Object> photo = request("ana@oficina.example", "1", "descargar_foto", session(), "");
        assertEquals(false, photo.get(1));
        // The downloaded picture is written to foto.png in the app's files directory; a width of
        // 120 shows it decoded.
        Bitmap picture = BitmapFactory.decodeFile(new File(context.getFilesDir(), "foto.png").getPath());
        assertEquals(120, picture.getWidth());
    }

    @Test
    public void workerDataCarryTheNameAndPhone() throws Exception {
        List<Object> data = request("20001", "", "obtener_datos_trabajador", session(), "");
        assertEquals(false, data.get(1));
        assertEquals("Ana Garc\u00eda P\u00e9rez", CommonUtils.extractValue("nombreyapellidos", (String) data.get(0)));
        assertEquals("600100200", CommonUtils.extractValue("numero", (String) data.get(0)));
    }

    @Test
    public void theSavedCopyOfTheWorkerDataComesBackWhole() throws Exception {
        String saved = (String) request("20001", "", "obtener_datos_trabajador", session(), "").get(0);
        // A reply without the worker data (here: the session has expired) is answered with the saved copy.
        List<Object> data = request("20001", "", "obtener_datos_trabajador", "", "");
        assertEquals(false, data.get(1));
        assertEquals(saved, data.get(0));
    }

    @Test
    public void noteAttachmentsFromAProviderStreamArriveWhole() throws Exception {
        // The note request passes an empty cookie parameter, so the session is stored in the
        // "login" preferences before it.
        context.getSharedPreferences("login", 0).edit().putString("cookie", session()).commit();
        for (String name : new String[] {"parte.txt", "plano.txt"})
            // A provider's stream that hands its file over in two pieces, as a pipe does.
            shadowOf(context.getContentResolver()).registerInputStream(Uri.parse("content://documentos/" + name),
                    new SequenceInputStream(new ByteArrayInputStream("Parte de la obra, ".getBytes(StandardCharsets.UTF_8)),
                            new ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8))));
        // The attachment URIs are joined with a newline in the second parameter, and the note text
        // goes last.
        List<Object> note = request("ana@oficina.example", "content://documentos/parte.txt\ncontent://documentos/plano.txt",
                "anotacion", "", "Nota con dos partes");
        assertEquals(false, note.get(1));
        Path stored = Path.of("target/server-data/ana@oficina.example/anotacion_" + CommonUtils.extractValue("id", (String) note.get(0)));
        // Each stored file keeps its position and name: _0_parte.txt for the first URI and
        // _1_plano.txt for the second, each holding both pieces of its stream.
        assertEquals("Parte de la obra, parte.txt", Files.readString(Path.of(stored + "_0_parte.txt")));
        assertEquals("Parte de la obra, plano.txt", Files.readString(Path.of(stored + "_1_plano.txt")));
    }
}
