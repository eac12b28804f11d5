/*
 * Robolectric tests for writing notes in Anotaciones and AnotacionesPanel against the backend
 * started by Backend.start. logIn performs the real login request and stores the encrypted user
 * and the cookie in the "login" preferences. The tests then cover attachments, the camera,
 * scheduled notes and the list's date handling. Results are checked in the server's files under
 * STORED through storedNotes and Sesion.stored, or in the latest dialog or toast. clickText and
 * shownTitle drive and read the dialogs, and position locates a note in the list by its comment.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static fendevia.dorsatia.es.relojlaboral.Sesion.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Notes against the stand-in server, with ana logged in through the real login request. */
@RunWith(RobolectricTestRunner.class)
public class AnotacionesTest {
    private static final String USER = "ana@oficina.example";
    /**
     * Per-user server directory: notes are appended to anotaciones.txt here, and each attachment
     * is saved as a file beside it.
     */
    private static final Path STORED = Path.of("target/server-data", USER);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        // The native library is loaded before the backend and the login path run.
        System.loadLibrary("soporte");
        Backend.start();
        // A one-element array lets the callback lambda hand the result out; waitFor polls until
        // the callback has filled it.
        String[] reply = new String[1];
        ApiRequestTask task = new ApiRequestTask(app);
        task.callback = (result, error, msgerr, tag) -> reply[0] = result;
        task.execute(USER, "Ana-2024", "login");
        waitFor(() -> reply[0] != null);
        // commit writes synchronously, so the user (encrypted with CommonUtils.getAppId()) and the
        // cookie from the login reply are stored before the test body builds any activity.
        app.getSharedPreferences("login", 0).edit()
                .putString("usuario", new CipherHelper().encrypt(CommonUtils.getAppId(), USER))
                .putString("cookie", CommonUtils.extractValue("cookie", reply[0])).commit();
    }


    /**
     * Walks the view tree depth-first and clicks every Button whose text equals text exactly; if
     * several buttons match, all of them are clicked.
     */
    private static void clickText(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text))
            v.performClick();
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                clickText(((ViewGroup) v).getChildAt(i), text);
    }

    /**
     * Returns "" when there is no dialog or the latest one is hidden, so waiting for a non-empty
     * title waits for a dialog to show. The dialog must contain a TextView with titleId.
     */
    private static String shownTitle(int titleId) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(titleId)).getText().toString();
    }

    private static List<String> storedNotes() throws Exception {
        Path notes = STORED.resolve("anotaciones.txt");
        // A missing file means no notes are stored yet and gives an empty list instead of an
        // exception.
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
        // The attach button opens a chooser dialog. Its "attach file" button starts a picker for a
        // result, which is answered with the file's URI.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.text_adjuntar_archivo));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        activity.findViewById(R.id.btn_send).performClick();
        waitFor(() -> !shownTitle(R.id.tv_title).isEmpty());

        assertEquals(activity.getString(R.string.text_envio_correcto), shownTitle(R.id.tv_title));
        String note = storedNotes().stream().filter(l -> l.contains("texto=Nota+con+parte")).findFirst().orElse("");
        // Pulls the id from the stored line: "texto=Nota+con+parte&id=a1b2" becomes "a1b2". If the
        // line has no id entry, the whole line comes back unchanged.
        String id = note.replaceAll(".*(^|&)id=([0-9a-f]+).*", "$2");
        // Attachments are stored as anotacion_<id>_<index>_<name>, with index 0 for the first
        // attachment.
        assertArrayEquals(content, Files.readAllBytes(STORED.resolve("anotacion_" + id + "_0_parte.txt")));
        // The send button must be enabled again once the reply has arrived.
        assertTrue(activity.findViewById(R.id.btn_send).isEnabled());
    }

    @Test
    public void aNoteFromThePanelIsListedAndCanBeDeleted() throws Exception {
        AnotacionesPanel panel = Robolectric.buildActivity(AnotacionesPanel.class).setup().get();
        ((EditText) panel.findViewById(R.id.input_text)).setText("Nota para borrar");
        panel.findViewById(R.id.send_button).performClick();
        waitFor(() -> panel.getString(R.string.post_ok).equals(shownTitle(R.id.activityTitle)));
        // The success dialog is dismissed so that later dialog lookups find the delete
        // confirmation.
        ShadowDialog.getLatestDialog().dismiss();

        panel.findViewById(R.id.btn_formulario).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = panel.findViewById(R.id.listaAnotaciones);
        waitFor(() -> list.getAdapter() != null && position(list, "Nota para borrar") >= 0);
        // The current adapter is kept so that a replacement adapter signals the list has been
        // reloaded after the delete.
        ListAdapter shown = list.getAdapter();
        // getView builds the note's row so its delete button can be clicked; the confirmation's
        // positive button then sends the delete.
        shown.getView(position(list, "Nota para borrar"), null, list).findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> list.getAdapter() != shown);
        assertEquals(-1, position(list, "Nota para borrar"));
        assertFalse(storedNotes().stream().anyMatch(l -> l.contains("texto=Nota+para+borrar")));
    }

    @Test
    public void fiveAttachmentsAreTheMost() throws Exception {
        File file = new File(app.getCacheDir(), "parte.txt");
        Files.write(file.toPath(), new byte[]{1});
        Anotaciones activity = Robolectric.buildActivity(Anotaciones.class).setup().get();
        View attach = activity.findViewById(R.id.btn_attach_file);
        // Each round checks that the button is still enabled before attaching; after the fifth
        // attachment it must be disabled.
        for (int i = 0; i < 5; i++) {
            assertTrue(attach.isEnabled());
            attach.performClick();
            clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.text_adjuntar_archivo));
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        assertFalse(attach.isEnabled());

        // Taking one off frees a place.
        ViewGroup shown = activity.findViewById(R.id.ll_attachments);
        ((ViewGroup) shown.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(4, shown.getChildCount());
        assertTrue(attach.isEnabled());
    }

    @Test
    public void aCameraPhotoGoesThroughTheFileProviderIntoTheNote() throws Exception {
        // The camera permission is granted and an app is registered for ACTION_IMAGE_CAPTURE, so
        // the activity finds a camera to start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camara.example";
        camera.activityInfo.name = "Camara";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Anotaciones activity = Robolectric.buildActivity(Anotaciones.class).setup().get();

        ((EditText) activity.findViewById(R.id.et_message)).setText("Nota con foto");
        activity.findViewById(R.id.btn_attach_file).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.text_tomar_foto));
        Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 7, 7, (byte) 0xFF, (byte) 0xD9};
        // The capture intent carries its output URI in EXTRA_OUTPUT. The test writes the six bytes
        // there as a camera would, then returns RESULT_OK with null data, because the picture is
        // already at that URI.
        try (OutputStream out = app.getContentResolver().openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg);
        }
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        activity.findViewById(R.id.btn_send).performClick();
        waitFor(() -> !shownTitle(R.id.tv_title).isEmpty());

        Map<String, String> note = Sesion.stored(USER, "anotaciones").stream()
                .filter(n -> n.get("texto").equals("Nota con foto")).reduce((a, b) -> b).orElseThrow();
        // adjunto0 names the first attachment's file inside STORED.
        assertArrayEquals(jpeg, Files.readAllBytes(STORED.resolve(note.get("adjunto0"))));
    }

    @Test
    public void thePanelsCameraAsksForThePermissionAndSaysWhenItIsRefused() {
        AnotacionesPanel panel = Robolectric.buildActivity(AnotacionesPanel.class).setup().get();
        panel.findViewById(R.id.attach_button).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), panel.getString(R.string.take_photo));
        ShadowActivity.PermissionsRequest asked = shadowOf(panel).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);

        panel.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(panel.getString(R.string.camara_on_request_permission_result_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNoteScheduledThreeMonthsBackKeepsItsMomentAndCannotBeDeleted() throws Exception {
        // Calendar.MONTH is 0-based, hence the + 1. Run in February 2026, back falls in November
        // 2025, so the date field shows "15-11-2025" and the stored moment is "2025-11-15
        // 09:05:00"; add also carries the year back.
        Calendar back = Calendar.getInstance();
        back.add(Calendar.MONTH, -3);
        int year = back.get(Calendar.YEAR), month = back.get(Calendar.MONTH) + 1;
        Anotaciones activity = Robolectric.buildActivity(Anotaciones.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_message)).setText("Nota programada");
        // The schedule switch is turned on before the date and time fields are used.
        activity.findViewById(R.id.sw_schedule).performClick();
        activity.findViewById(R.id.et_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes a 0-based month, so month - 1.
        date.updateDate(year, month - 1, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format("15-%02d-%d", month, year), ((EditText) activity.findViewById(R.id.et_date)).getText().toString());
        activity.findViewById(R.id.et_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_send).performClick();
        waitFor(() -> !shownTitle(R.id.tv_title).isEmpty());
        String moment = String.format("%d-%02d-15 09:05:00", year, month);
        assertTrue(Sesion.stored(USER, "anotaciones").stream().anyMatch(n -> n.get("momento").equals(moment)));

        // Listed for its month, it offers no delete: only this month's notes and the two before can go.
        AnotacionesPanel panel = Robolectric.buildActivity(AnotacionesPanel.class).setup().get();
        panel.findViewById(R.id.btn_formulario).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AnotacionesFragment shown = (AnotacionesFragment) panel.getSupportFragmentManager()
                .findFragmentById(R.id.fl_contenedor_fragmento);
        // The fragment's range fields are set directly to the 1st to 28th of that month, and
        // refrescar_fecha reloads the list with them; the 28th exists in every month.
        shown.nyear = year;
        shown.nmes_inicio = shown.nmes_fin = month;
        shown.ndia_inicio = 1;
        shown.ndia_fin = 28;
        shown.refrescar_fecha();
        ListView list = panel.findViewById(R.id.listaAnotaciones);
        waitFor(() -> list.getAdapter() != null && position(list, "Nota programada") >= 0);
        // For a note three months back, the row's delete button must be GONE.
        assertEquals(View.GONE, list.getAdapter().getView(position(list, "Nota programada"), null, list)
                .findViewById(R.id.deleteButton).getVisibility());
    }

    @Test
    public void theListsDateHeadersFollowTheItemsAndAStartInThePreviousYearLeavesTheEndsYear() {
        AnotacionesPanel panel = Robolectric.buildActivity(AnotacionesPanel.class).setup().get();
        panel.findViewById(R.id.btn_formulario).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Rows drawn bottom-up, as when the list is scrolled back: a header only where the date changes.
        ArrayList<StampInfo> items = new ArrayList<>();
        // Two stamps share 1 December and the third falls on 2 December, so only the first two
        // share a date.
        for (String raw : new String[]{"2026-12-01 09:00:00", "2026-12-01 10:00:00", "2026-12-02 09:00:00"}) {
            StampInfo item = new StampInfo();
            item.rawText = item.comment = raw;
            items.add(item);
        }
        AnotacionesFragment.AnotacionesAdapter rows = new AnotacionesFragment.AnotacionesAdapter(panel, R.layout.model_anotacion, items, null);
        int[] headers = new int[3];
        // The rows are drawn from index 2 down to 0. The expected VISIBLE, GONE, VISIBLE shows
        // that each header depends on the dates of neighbouring items, not on drawing order: row 1
        // shares row 0's date and row 2 does not.
        for (int i = 2; i >= 0; i--)
            headers[i] = rows.getView(i, null, new ListView(panel)).findViewById(R.id.dateHeader).getVisibility();
        assertArrayEquals(new int[]{View.VISIBLE, View.GONE, View.VISIBLE}, headers);

        // A start picked last December (the six-month window reaches it in spring) keeps the end date's year.
        EditText end = panel.findViewById(R.id.ff);
        String endBefore = end.getText().toString();
        panel.findViewById(R.id.fi).performClick();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The date listener is called directly with month 11, that is December, of the previous
        // year. The start field must show "01-12-<year - 1>" and the end field must keep its
        // earlier text.
        shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog()).getOnDateSetListenerCallback().onDateSet(null, year - 1, 11, 1);
        assertEquals("01-12-" + (year - 1), ((EditText) panel.findViewById(R.id.fi)).getText().toString());
        assertEquals(endBefore, end.getText().toString());
    }

    /**
     * Linear scan comparing each item's comment with text; returns -1 when no item matches, and
     * the adapter's items must be StampInfo.
     */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((StampInfo) list.getAdapter().getItem(i)).comment.equals(text))
                return i;
        return -1;
    }

    @Test
    public void anEmptyNoteIsNotSent() throws Exception {
        // The note count is taken before sending, so the test checks that the empty send stores
        // nothing.
        int before = storedNotes().size();
        Anotaciones activity = Robolectric.buildActivity(Anotaciones.class).setup().get();

        activity.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // An empty text gives the texto_anotacion_vacio toast, leaves the send button enabled and
        // stores no note.
        assertEquals(activity.getString(R.string.texto_anotacion_vacio), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btn_send).isEnabled());
        assertEquals(before, storedNotes().size());
    }
}
