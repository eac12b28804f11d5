/*
 * Walks through the report-signing screen, opened either from the main menu for last month or
 * directly with mes and anyo extras. The screen requests an SMS code, gets the message as an
 * SmsRetriever broadcast and sends the code back. The first test checks the success dialog and the
 * month recorded in Sesion.stored's informes_firmados. The second test moves the main looper's
 * clock past the code's validity and checks that the countdown stops at zero.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing last month's report, from the main menu, with the code the stand-in server sends by SMS, read by SMSLector. */
@RunWith(RobolectricTestRunner.class)
public class FirmarReporteTest {
    /**
     * The application that receives the SMS broadcast and the login.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theMonthIsSignedWithTheCodeTheServerSent() throws Exception {
        Sesion.logIn(app, Sesion.ANA, "Ana-2024");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_firmar_reporte);
        FirmarReporte screen = Robolectric.buildActivity(FirmarReporte.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText phone = screen.findViewById(R.id.telefono);
        // Waits for the user's phone number, which is loaded after the screen opens, before asking
        // for the code.
        Sesion.waitFor(() -> phone.getText().toString().equals("600100200"));

        screen.findViewById(R.id.solicitar_sms).performClick();
        // introcod is looked up only after the code request has been answered.
        Sesion.waitFor(() -> screen.findViewById(R.id.introcod) != null);
        List<Map<String, String>> sms = Sesion.stored(Sesion.ANA, "sms");
        // Builds the broadcast Play services sends for a retrieved SMS: a successful status plus
        // the newest stored SMS text, which SMSLector reads to fill the code field.
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms.get(sms.size() - 1).get("texto"));
        app.sendBroadcast(retrieved);
        // A length of six means the whole code was copied into the field, and the send button must
        // then be enabled.
        Sesion.waitFor(() -> ((EditText) screen.findViewById(R.id.introcod)).length() == 6);
        assertTrue(screen.findViewById(R.id.enviar_cod_firma).isEnabled());

        screen.findViewById(R.id.enviar_cod_firma).performClick();
        Sesion.waitFor(() -> screen.dialog.findViewById(R.id.tvalert) != null);
        assertEquals(screen.getString(R.string.SMS_correcto), ((TextView) screen.dialog.findViewById(R.id.tvalert)).getText().toString());
        assertEquals(screen.getString(R.string.subject_report), ((TextView) screen.dialog.findViewById(R.id.titulodialog2)).getText().toString());
        screen.dialog.findViewById(R.id.buttonOK).performClick();
        // Tapping OK on the success dialog finishes the screen.
        assertTrue(screen.isFinishing());
        Map<String, String> signed = Sesion.stored(Sesion.ANA, "informes_firmados").get(0);
        // Calendar.MONTH is zero-based, hence the +1. In January, add(MONTH, -1) also steps the
        // year back, so the expected year follows the month.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        assertEquals((lastMonth.get(Calendar.MONTH) + 1) + "/" + lastMonth.get(Calendar.YEAR), signed.get("mes") + "/" + signed.get("anyo"));
    }

    @Test
    public void theCodesCountdownStopsAtZero() throws Exception {
        Sesion.logIn(app, Sesion.ANA, "Ana-2024");
        // Opened directly, with the month and the year passed as string extras.
        FirmarReporte screen = Robolectric.buildActivity(FirmarReporte.class, new Intent().putExtra("mes", "3").putExtra("anyo", "2026")).setup().get();
        screen.findViewById(R.id.solicitar_sms).performClick();
        Sesion.waitFor(() -> screen.findViewById(R.id.introcod) != null);
        TextView countdown = screen.findViewById(R.id.TextClockVW3);
        // idleFor moves Robolectric's clock forward by 400 seconds and runs every countdown tick
        // that falls due, so the code expires without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
        assertEquals(String.format(screen.getString(R.string.censor_correct_expired_text), "00:00"), countdown.getText().toString());
        // Another 60 seconds must leave secondsLeft unchanged, which shows the timer stopped at
        // zero instead of counting below it.
        int left = screen.secondsLeft;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(left, screen.secondsLeft);
    }
}
