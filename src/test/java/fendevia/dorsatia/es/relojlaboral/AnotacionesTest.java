package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Notes against the stand-in server, with ana logged in through the real login request. */
@RunWith(RobolectricTestRunner.class)
public class AnotacionesTest {
    private static final String USER = "ana@oficina.example";
    private static final Path STORED = Path.of("target/server-data", USER);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        System.loadLibrary("soporte");
        Backend.start();
        String[] reply = new String[1];
        ApiRequestTask task = new ApiRequestTask(app);
        task.callback = (result, error, msgerr, tag) -> reply[0] = result;
        task.execute(USER, "Ana-2024", "login");
        waitUntil(() -> reply[0] != null);
        app.getSharedPreferences("login", 0).edit()
                .putString("usuario", new CipherHelper().encrypt(CommonUtils.getAppId(), USER))
                .putString("cookie", CommonUtils.extractValue("cookie", reply[0])).commit();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void clickText(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text))
            v.performClick();
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                clickText(((ViewGroup) v).getChildAt(i), text);
    }

    private static String shownTitle(int titleId) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(titleId)).getText().toString();
    }

    private static List<String> storedNotes() throws Exception {
        Path notes = STORED.resolve("anotaciones.txt");
        return Files.exists(notes) ? Files.readAllLines(notes) : List.of();
    }

    @Test
    public void aNoteWithAnAttachmentIsStoredWithItsFile() throws Exception {
        File file = new File(app.getCacheDir(), "parte.txt");
        byte[] content = "Parte de la obra".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        Anotaciones activity = Robolectric.buildActivity(Anotaciones.class).setup().get();

        ((EditText) activity.findViewById(R.id.et_message)).setText("Nota con parte");
        activity.findViewById(R.id.btn_attach_file).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.text_adjuntar_archivo));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        activity.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> !shownTitle(R.id.tv_title).isEmpty());

        assertEquals(activity.getString(R.string.text_envio_correcto), shownTitle(R.id.tv_title));
        String note = storedNotes().stream().filter(l -> l.contains("texto=Nota+con+parte")).findFirst().orElse("");
        String id = note.replaceAll(".*(^|&)id=([0-9a-f]+).*", "$2");
        assertArrayEquals(content, Files.readAllBytes(STORED.resolve("anotacion_" + id + "_0_parte.txt")));
        assertTrue(activity.findViewById(R.id.btn_send).isEnabled());
    }

    @Test
    public void aNoteFromThePanelIsListedAndCanBeDeleted() throws Exception {
        AnotacionesPanel panel = Robolectric.buildActivity(AnotacionesPanel.class).setup().get();
        ((EditText) panel.findViewById(R.id.input_text)).setText("Nota para borrar");
        panel.findViewById(R.id.send_button).performClick();
        waitUntil(() -> panel.getString(R.string.post_ok).equals(shownTitle(R.id.activityTitle)));
        ShadowDialog.getLatestDialog().dismiss();

        panel.findViewById(R.id.btn_formulario).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = panel.findViewById(R.id.listaAnotaciones);
        waitUntil(() -> list.getAdapter() != null && position(list, "Nota para borrar") >= 0);
        ListAdapter shown = list.getAdapter();
        shown.getView(position(list, "Nota para borrar"), null, list).findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> list.getAdapter() != shown);
        assertEquals(-1, position(list, "Nota para borrar"));
        assertFalse(storedNotes().stream().anyMatch(l -> l.contains("texto=Nota+para+borrar")));
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((StampInfo) list.getAdapter().getItem(i)).comment.equals(text))
                return i;
        return -1;
    }

    @Test
    public void anEmptyNoteIsNotSent() throws Exception {
        int before = storedNotes().size();
        Anotaciones activity = Robolectric.buildActivity(Anotaciones.class).setup().get();

        activity.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.texto_anotacion_vacio), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btn_send).isEnabled());
        assertEquals(before, storedNotes().size());
    }
}
