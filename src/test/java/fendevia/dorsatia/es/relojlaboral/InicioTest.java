/*
 * Checks the start screen in Robolectric in three states: no stored account, an account logged in
 * on the local server, and a server publishing a version newer than the installed one. Each test
 * builds MainActivity and reads its labels, the activity it starts next or the latest dialog it
 * shows.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** The start: MainActivity, the EULA and the pre-registration screen. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /**
     * With no account the start labels the user as sin_cuenta and hands over to pre-registration,
     * which shows the EULA before its Continue button is used.
     */
    @Test
    public void withNoAccountTheStartShowsTheEulaAndThenThePreRegistration() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.sin_cuenta), ((TextView) main.findViewById(R.id.main_usuario)).getText().toString());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PreRegistroActivity.class.getName(), next.getComponent().getClassName());

        PreRegistroActivity pre = Robolectric.buildActivity(PreRegistroActivity.class, next).setup().get();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work left pending by the button click, so the dialog's
        // dismissal and the stored acceptance are in place before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(eula.isShowing());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));

        pre.findViewById(R.id.continue_button).performClick();
        assertEquals(RegistroActivity.class.getName(), shadowOf(pre).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The working status is filled after the server replies, hence the wait for non-empty text; no
     * started activity shows that a logged-in start does not redirect.
     */
    @Test
    public void withAnAccountTheStartShowsTheUserAndWhetherTheyAreWorking() throws Exception {
        Sesion.logIn(RuntimeEnvironment.getApplication(), Sesion.ANA, "Ana-2024");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView working = main.findViewById(R.id.main_trabajando);
        Sesion.waitFor(() -> working.getText().length() > 0);
        assertEquals(main.getString(R.string.trabajando_no), working.getText().toString());
        assertEquals(Sesion.ANA, ((TextView) main.findViewById(R.id.main_usuario)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theStartOffersTheUpdateWhenTheStandInPublishesANewerVersion() throws Exception {
        // The server is started here directly because this test does not log in.
        Backend.start();
        // An install one build behind the version the stand-in's seed publishes (1.0.170)
        CommonUtils.versionApp = "1.0.169";
        Robolectric.buildActivity(MainActivity.class).setup();
        // The update dialog depends on the server's reply, so it is awaited rather than read right
        // after setup.
        Sesion.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("1.0.170"));
    }
}
