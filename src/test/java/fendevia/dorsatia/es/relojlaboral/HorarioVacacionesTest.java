/*
 * Exercises the schedule and holiday calendar screen, HorarioVacaciones, the hours balance,
 * SaldoHoras, and the main menu's routing to them, against the Backend started before each test
 * with a user logged in. Each test builds its activity with Robolectric and uses waitFor to wait
 * for asynchronous ApiRequestTask replies before checking views. dayCell and dayColour find a
 * day's cell in the calendar's month grids by month number and day text. Some tests call
 * onProcessFinish directly with a hand-written reply to reach one branch of the screen.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static fendevia.dorsatia.es.relojlaboral.Sesion.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;


import backend.Backend;

/** The schedule, the holiday calendar and the hours balance, opened directly with a user logged in at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HorarioVacacionesTest {
    /**
     * Runs before each test: it starts Backend, logs in through ApiRequestTask and keeps the
     * session, so every screen below has a logged-in user.
     */
    @Before
    public void logIn() throws Exception {
        Backend.start();
        Context c = RuntimeEnvironment.getApplication();
        // A one-slot array lets the callback lambda write the reply, and waitFor polls it until it
        // is set.
        String[] reply = new String[1];
        ApiRequestTask task = new ApiRequestTask(c);
        task.callback = (result, error, msgerr, tag) -> reply[0] = result;
        task.execute("marta@oficina.example", "Marta-2024", "login");
        waitFor(() -> reply[0] != null);
        CommonUtils.leerLogin(reply[0], c);
        // What the login keeps for the requests that follow.
        c.getSharedPreferences("login", 0).edit().putString("cookie", CommonUtils.extractValue("cookie", reply[0]))
                .putString("principal", CommonUtils.extractValue("principal", reply[0])).commit();
    }


    @Test
    public void scheduleListsTheSeededDaysWithTheirHoursAndExtendAsksThirtyMore() throws Exception {
        HorarioVacaciones first = Robolectric.buildActivity(HorarioVacaciones.class).setup().get();
        // The first opening loads the schedule. Waiting for its adapter lets that finish before
        // the second screen is opened.
        waitFor(() -> ((ListView) first.findViewById(R.id.list_schedule)).getAdapter() != null);
        assertEquals("Marta López Gil", ((TextView) first.findViewById(R.id.username_label)).getText().toString());

        // Opened again, the screen starts from the schedule kept in horario.txt.
        HorarioVacaciones a = Robolectric.buildActivity(HorarioVacaciones.class).setup().get();
        ListView list = a.findViewById(R.id.list_schedule);
        waitFor(() -> list.getAdapter() != null);
        // Monday to Friday of the seeded week, in the 30 days from today.
        int days = list.getCount();
        // Any 30 days hold 4 full weeks, which is 20 weekdays, plus 2 days that add 0 to 2 more,
        // so the count is 20 to 22.
        assertTrue(days >= 20 && days <= 22);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("8:00", ((TextView) row.findViewById(R.id.time_in)).getText().toString());
        String end = ((TextView) row.findViewById(R.id.time_out)).getText().toString();
        // On the seeded data, a day ending at 15:00 shows 00:30 in the hours column, and any other
        // day shows 00:00.
        assertEquals(end.equals("15:00") ? "00:30" : "00:00", ((TextView) row.findViewById(R.id.tv_hours)).getText());
        assertEquals(a.getString(R.string.turnos_mensuales), ((TextView) a.findViewById(R.id.title_box)).getText());

        View extend = a.findViewById(R.id.button_extend);
        assertTrue(extend.isShown());
        extend.performClick();
        waitFor(() -> list.getCount() > days);
        // Sixty days hold 8 full weeks plus 4 days, which is 40 to 44 weekdays, so at least 40
        // rows shows that a further 30 days were added.
        assertTrue(list.getCount() >= 40);
    }

    @Test
    public void theMainMenuOpensTheScheduleTheCalendarTheBalanceAndTheNotes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        int[] items = {R.id.menu_horario, R.id.menu_calendario, R.id.menu_saldo_horas, R.id.menu_anotaciones, R.id.menu_nueva_anotacion};
        Class<?>[] screens = {HorarioVacaciones.class, HorarioVacaciones.class, SaldoHoras.class, AnotacionesPanel.class, Anotaciones.class};
        for (int i = 0; i < items.length; i++) {
            main.onOptionsItemSelected(new RoboMenuItem(items[i]));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // For the schedule and calendar items, the default passed is the opposite of the
            // expected value. The check therefore fails unless the horario extra is actually set:
            // true for the schedule and false for the calendar.
            if (i < 2)
                assertEquals(i == 0, next.getBooleanExtra("horario", i != 0));
        }
    }

    @Test
    public void theTokenOpensTheRequestPageOnce() throws Exception {
        HorarioVacaciones a = Robolectric.buildActivity(HorarioVacaciones.class).setup().get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.solicitar_cambio_horario));
        Intent[] page = new Intent[1];
        // The page opens only once the token reply arrives, so the wait polls the started intents
        // and keeps the one it finds.
        waitFor(() -> (page[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertTrue(page[0].getDataString().contains("accion=solicitar_cambio_horario&como_usuario=1&rltoken="));

        // A second token reply delivered by hand must not open the page again.
        a.onProcessFinish("<rltoken><error>0</error><token>otro</token></rltoken>", false, "", "GET_token");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void calendarColoursAndCountsTheSeededHolidays() throws Exception {
        String[] sent = new String[1];
        ApiRequestTask note = new ApiRequestTask(RuntimeEnvironment.getApplication());
        note.callback = (result, error, msgerr, tag) -> sent[0] = result;
        // First posts a note for day 10 of month 2 of the current year at 10:00, so the calendar
        // finds it when it loads.
        note.execute("marta@oficina.example", "", "anotacion", CommonUtils.anioActual + "-02-10T10:00", "Revisión");
        waitFor(() -> sent[0] != null);
        // A horario extra of false opens the calendar instead of the schedule.
        HorarioVacaciones a = Robolectric.buildActivity(HorarioVacaciones.class, new Intent().putExtra("horario", false))
                .setup().get();
        TextView summary = a.findViewById(R.id.summary_year);
        // The summary lists each day type with its count, written as name:count.
        waitFor(() -> summary.getText().toString().contains(a.getString(R.string.vacaciones) + ":1"));
        assertTrue(summary.getText().toString().contains("Formación:1"));

        LinearLayout months = a.findViewById(R.id.month_container);
        // Month numbers start at 1, so month 8 is the grid at child 7 of the container.
        assertEquals(ContextCompat.getColor(a, R.color.yellow), dayColour(months, 8, "14"));
        assertEquals(ContextCompat.getColor(a, R.color.red), dayColour(months, 1, "1"));
        // A tap shows the day's type under its date.
        ((View) dayCell(months, 8, "14").getParent()).performClick();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("VACACIONES", ((TextView) shown.findViewById(android.R.id.message)).getText().toString().trim());
        assertTrue(((TextView) shown.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString().startsWith("14-08-"));
        // A day with a note has the note icon, and a tap shows the note.
        waitFor(() -> ((ViewGroup) dayCell(months, 2, "10").getParent()).getChildCount() == 2);
        ((View) dayCell(months, 2, "10").getParent()).performClick();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains("10:00 Revisión"));

        // The legend names the company's own day types, once.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.leyenda));
        ViewGroup legend = a.findViewById(R.id.linear_layout_legend_top);
        assertTrue(legend.isShown());
        // Exactly two children means the day type is not repeated. The second child's second view
        // holds the type's name.
        assertEquals(2, legend.getChildCount());
        assertEquals("formación", ((TextView) ((ViewGroup) legend.getChildAt(1)).getChildAt(1)).getText().toString());
    }

    /** The fill of the day's cell in the month's grid. */
    private static int dayColour(LinearLayout months, int month, String day) {
        // Reads the fill colour of the cell's GradientDrawable background. The cast fails if the
        // cell has any other kind of background.
        return ((GradientDrawable) dayCell(months, month, day).getBackground()).getColor().getDefaultColor();
    }

    private static TextView dayCell(LinearLayout months, int month, String day) {
        // Searches the grid at child month - 1 and skips its first two children. Each day's
        // TextView is the first child of its container. Returns the first cell whose text equals
        // day, and otherwise fails the test.
        ViewGroup grid = (ViewGroup) months.getChildAt(month - 1);
        for (int w = 2; w < grid.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) grid.getChildAt(w);
            for (int d = 0; d < week.getChildCount(); d++) {
                TextView cell = (TextView) ((ViewGroup) week.getChildAt(d)).getChildAt(0);
                if (cell.getText().toString().equals(day))
                    return cell;
            }
        }
        throw new AssertionError("no day " + day);
    }

    @Test
    public void balanceShowsTheDaysWorkedHoursAndTheDifferenceToTheSchedule() throws Exception {
        SaldoHoras a = Robolectric.buildActivity(SaldoHoras.class).setup().get();
        // Sets a single-day range by hand through the year, month and day fields, and refreshDates
        // then asks for that day's balance.
        a.selectedYear = 2025;
        a.startMonth = a.endMonth = 3;
        a.startDay = a.endDay = 3;
        a.refreshDates();
        TextView ordinarias = a.findViewById(R.id.textViewOrdinarias);
        waitFor(() -> ordinarias.getText().toString().equals("04:00:00"));
        assertEquals("06:30:00", ((TextView) a.findViewById(R.id.textViewEstablecidas)).getText().toString());
        // The 02:30:00 difference is the scheduled 06:30:00 minus the 04:00:00 of ordinary hours.
        assertEquals("02:30:00", ((TextView) a.findViewById(R.id.textViewDifference)).getText().toString());
        assertEquals(a.getString(R.string.labelPersonalaCargoSaldoHoras),
                ((TextView) a.findViewById(R.id.textViewMensajeIzquierda)).getText().toString());
    }

    @Test
    public void aBalanceOfOnlyWorkedHoursGivesWayToTheNextRangesScheduleAndOrdinaryHours() throws Exception {
        SaldoHoras a = Robolectric.buildActivity(SaldoHoras.class).setup().get();
        TextView label = a.findViewById(R.id.textViewDiferenciasLabel), ordinarias = a.findViewById(R.id.textViewOrdinarias);
        // A reply with only worked hours, 3600 seconds, and zero ordinary and scheduled hours
        // switches the screen to the totals-only view: the label changes and the ordinary hours
        // are hidden.
        a.onProcessFinish("<trabajadas>3600</trabajadas><ordinarias>0</ordinarias><establecidas>0</establecidas>", false, "", "");
        assertEquals(a.getString(R.string.labelTotalHorasVigilados), label.getText().toString());
        assertEquals(View.GONE, ordinarias.getVisibility());

        a.selectedYear = 2025;
        a.startMonth = a.endMonth = 3;
        a.startDay = a.endDay = 3;
        a.refreshDates();
        // The reply for the next real range must show the ordinary hours again and restore the
        // scheduled-hours label.
        waitFor(() -> ordinarias.getText().toString().equals("04:00:00"));
        assertEquals(View.VISIBLE, ordinarias.getVisibility());
        assertEquals(a.getString(R.string.horas_establecidas), label.getText().toString());
    }

    @Test
    public void balanceKeepsBothDatesInOneYear() {
        SaldoHoras a = Robolectric.buildActivity(SaldoHoras.class).setup().get();
        // One year before the year the screen starts with.
        int last = a.selectedYear - 1;
        a.findViewById(R.id.editTextFechaFinal).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 11 is December, because DatePicker months are zero-based.
        picker.updateDate(last, 11, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the date listener before the fields are read.
        shadowOf(Looper.getMainLooper()).idle();

        // An end date in last year takes the start date there too.
        assertEquals("31-12-" + last, ((TextView) a.findViewById(R.id.editTextFechaFinal)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.fechaInicio)).getText().toString().endsWith("-" + last));
    }
}
