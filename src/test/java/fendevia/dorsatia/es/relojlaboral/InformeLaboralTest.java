/*
 * Drives the work report screen in Robolectric for a user whose server records hold two punches on
 * one Monday. The setup logs in, opens the report from the main menu, picks the year in the period
 * spinner and blocks until the list holds both punches of that year. Each test then builds rows
 * fresh from the adapter or follows a row's button or a menu action into the next screen.
 * Server-side effects are read back from the user's record files through Sesion.stored.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The work report of marta (two seeded punches on Monday 2025-03-03), from the main menu, and the screens opened from its rows. */
@RunWith(RobolectricTestRunner.class)
public class InformeLaboralTest {
    /**
     * Account whose records the server writes, and whose correction proposals are read back under
     * this name.
     */
    private static final String MARTA = "marta@oficina.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private InformeLaboral report;
    private ListView list;

    /**
     * Runs before each test, so every test starts on the report already filtered to the year with
     * its two rows loaded.
     */
    @Before
    public void openReportOf2025() throws Exception {
        // Logging in first gives MainActivity an account; without one the start goes to
        // pre-registration instead of offering the report menu.
        Sesion.logIn(app, MARTA, "Marta-2024");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_informe);
        // The report is built from the intent the menu click started, so it gets whatever extras
        // the start screen passes.
        report = Robolectric.buildActivity(InformeLaboral.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The spinner's labels are collected so the year is chosen by its text rather than by a
        // fixed position that would shift if more periods were listed.
        Spinner period = report.findViewById(R.id.informe_periodo);
        List<String> periods = new ArrayList<>();
        for (int i = 0; i < period.getCount(); i++)
            periods.add(period.getItemAtPosition(i).toString());
        period.setSelection(periods.indexOf("2025"));
        list = report.findViewById(R.id.informe_lista);
        // Two rows alone could come from a reply for another period; also checking that the first
        // parsed punch's text starts with the year ties the wait to the selected period.
        Sesion.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && CommonUtils.fichajesRegistrados.get(0).rawText.startsWith("2025"));
    }

    /**
     * A null convertView makes the adapter inflate a new row on each call, so a row reflects
     * CommonUtils.fechaHoy as it is at the moment of the call.
     */
    private View row(int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Wraps the checked exception of Sesion.stored so it can be called inside the BooleanSupplier
     * given to waitFor; a failed read fails the test as an AssertionError.
     */
    private static List<java.util.Map<String, String>> proposals() {
        try {
            return Sesion.stored(MARTA, "correcciones");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePunchesUnderTheirDayWithTheDayTotal() {
        View in = row(0), out = row(1);
        assertEquals("LUNES 3 MARZO 2025", text(in, R.id.fecha));
        assertEquals("08:00:00", text(in, R.id.titulo));
        // Only the first punch of a day shows the date section and only the last shows the footer,
        // so a day's heading appears once above it and its totals once below it.
        assertEquals(View.GONE, in.findViewById(R.id.informe_pie_fila).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.seccion_fecha).getVisibility());
        assertEquals("12:00:00", text(out, R.id.titulo));
        // 4 h worked less the schedule's 30 min rest, against Monday's 7 h less the rest
        assertEquals("00:30:00", text(out, R.id.rest_row_time));
        // Worked through: expected 7:00 less 0:30 gives 06:30:00, and 12:00 less 08:00 is 4:00,
        // less 0:30 gives the accumulated 03:30:00.
        assertEquals("Horas establecidas 06:30:00 - Acumulado 03:30:00", text(out, R.id.texto));
    }

    /**
     * The edit button stays on through the last day of the month after the punch's month and is
     * gone from the first day of the month after that.
     */
    @Test
    public void aPunchCanBeEditedInItsMonthAndTheNextOnlyAndThenIsLocked() {
        try {
            CommonUtils.fechaHoy = "2025-04-30";
            assertEquals(View.VISIBLE, row(1).findViewById(R.id.editar_borrar).getVisibility());
            CommonUtils.fechaHoy = "2025-05-01";
            assertEquals(View.GONE, row(1).findViewById(R.id.editar_borrar).getVisibility());
        } finally {
            // Clearing the override in finally keeps a failed assertion from leaving a fixed today
            // in the static field for the other tests.
            CommonUtils.fechaHoy = null;
        }
    }

    @Test
    public void detailsShowThePunchsPlaceAndTheServersGeoTag() throws Exception {
        row(0).findViewById(R.id.ver_registro).performClick();
        Intent details = shadowOf(report).getNextStartedActivity();
        VistaRegistro screen = Robolectric.buildActivity(VistaRegistro.class, details).setup().get();
        TextView place = screen.findViewById(R.id.textViewGeoloc_);
        // The place is filled in after a reply, so it is awaited; the address and time are checked
        // only once that wait has passed.
        Sesion.waitFor(() -> place.getText().toString().equals("Oficina central"));
        assertEquals("192.0.2.10", ((TextView) screen.findViewById(R.id.textViewIP_)).getText().toString());
        assertEquals("2025-03-03 08:00:00", ((TextView) screen.findViewById(R.id.textViewFecha_)).getText().toString());
    }

    @Test
    public void aCorrectionIsSentOnlyWithAReasonAndIsListed() throws Exception {
        CommonUtils.fechaHoy = "2025-03-20";  // a day in the punch's month, where it can still be edited
        View editButton = row(1).findViewById(R.id.editar_borrar);
        // The row was already built with the override, so its button keeps that visibility;
        // clearing the override at once keeps a failing assertion from leaving it set.
        CommonUtils.fechaHoy = null;
        assertEquals(View.VISIBLE, editButton.getVisibility());
        editButton.performClick();
        EditarRegistro edit = Robolectric.buildActivity(EditarRegistro.class, shadowOf(report).getNextStartedActivity()).setup().get();
        assertEquals("03-03-2025", ((TextView) edit.findViewById(R.id.enter_date)).getText().toString());

        // Sending with no reason must only show the edit_reason dialog; the empty proposal list
        // below shows nothing reached the server.
        edit.findViewById(R.id.send).performClick();
        Sesion.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.edit_reason), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(Sesion.stored(MARTA, "correcciones").isEmpty());

        ((EditText) edit.findViewById(R.id.reason)).setText("Sali a las 12:30");
        ((TextView) edit.findViewById(R.id.enter_time)).setText("12:30:00");
        // The new moment stored is the punch's own day joined to the time typed in the form.
        edit.findViewById(R.id.send).performClick();
        Sesion.waitFor(() -> !proposals().isEmpty());
        assertEquals("2025-03-03 12:30:00", Sesion.stored(MARTA, "correcciones").get(0).get("nuevo_momento"));
        Sesion.waitFor(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .equals(app.getString(R.string.be_revised_edit)));

        // The proposals screen lists the one correction: the reason as title, the user's full name
        // as subtitle, the old moment in the date column and the new one in the time column.
        report.onOptionsItemSelected(new RoboMenuItem(R.id.action_correcciones));
        Correcciones corrections = Robolectric.buildActivity(Correcciones.class, shadowOf(report).getNextStartedActivity()).setup().get();
        ListView listed = corrections.findViewById(R.id.correcciones_listView);
        Sesion.waitFor(() -> listed.getAdapter() != null && listed.getAdapter().getCount() == 1);
        View item = listed.getAdapter().getView(0, null, listed);
        assertEquals("Sali a las 12:30", text(item, R.id.InformlLaboralTitulo));
        assertEquals("Marta López Gil", text(item, R.id.InformlLaboralSubtitulo));
        assertEquals("2025-03-03 12:00:00", text(item, R.id.InformlLaboralDate));
        assertEquals("2025-03-03 12:30:00", text(item, R.id.InformlLaboralTime));
    }

    @Test
    public void thePeriodsPdfLandsInDownloads() throws Exception {
        // The file is named after the first and last day of the selected year and is written
        // asynchronously, so the test waits until it exists and is not empty.
        report.onOptionsItemSelected(new RoboMenuItem(R.id.action_descargar_pdf));
        Path pdf = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toPath()
                .resolve("registro_2025-01-01_2025-12-31.pdf");
        Sesion.waitFor(() -> Files.exists(pdf) && pdf.toFile().length() > 0);
        // ISO-8859-1 maps each byte to one char, so the binary parts of the PDF cannot break the
        // decoding and the uncompressed Tj text operator for the punch can be searched as a
        // string.
        String body = new String(Files.readAllBytes(pdf), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(body.startsWith("%PDF-1.4") && body.contains("(2025-03-03 08:00:00  Entrada  ) Tj"));
    }
}
