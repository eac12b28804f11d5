/*
 * Checks how CommonUtils reads the server's tagged replies. leerLogin stores the login flags and
 * values in the login SharedPreferences, and stores nothing when the reply is an error.
 * parsearHorario fills the static horarioList with one entry per day, each with only its own rest.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void leerLoginStoresTheFlagsAndValuesOfTheReply() {
        // Flags arrive as t or f. The value of tiempo_minimo_fichajes is kept under the key
        // tiempo_minimo_fichar.
        CommonUtils.leerLogin("<error>0</error><puede_ver_registros>f</puede_ver_registros>"
                + "<puede_ver_crono>t</puede_ver_crono><usar_geoqr>t</usar_geoqr><bd>10</bd><rol>admin</rol>"
                + "<tiempo_minimo_fichajes>30</tiempo_minimo_fichajes><cookie>SID=abc</cookie>", context);

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // Each default is the opposite of the expected value, so a key that was not written fails
        // the assertion.
        assertFalse(prefs.getBoolean("puede_ver_registros", true));
        assertTrue(prefs.getBoolean("puede_ver_crono", false));
        assertTrue(prefs.getBoolean("usar_geoqr", false));
        assertEquals(10, CommonUtils.getBd(context));
        assertEquals("admin", CommonUtils.getRol(context));
        assertEquals(30, prefs.getInt("tiempo_minimo_fichar", 0));
    }

    /** A schedule day without a rest of its own has none, whatever the day before had. */
    @Test
    public void eachScheduleDayHasOnlyItsOwnRest() {
        CommonUtils.parsearHorario("<entrada><inicio>8:00</inicio><final>15:00</final><dia>Lunes</dia><idia>1</idia>"
                + "<descanso>1800</descanso></entrada><entrada><inicio>8:00</inicio><final>14:00</final><dia>Martes</dia>"
                + "<idia>2</idia></entrada>", context);
        assertEquals(2, CommonUtils.horarioList.size());
        // A descanso of 1800 seconds is shown as 00:30. The second day has no descanso element, so
        // its rest is an empty string.
        assertEquals("00:30", CommonUtils.horarioList.get(0).rest);
        assertEquals("", CommonUtils.horarioList.get(1).rest);
    }

    @Test
    public void leerLoginStoresNothingForAnErrorReply() {
        CommonUtils.leerLogin("<error>1</error><msgerr>Usuario y/o contrase\u00f1a incorrectos</msgerr>", context);

        // Not even the error flag is written for an error reply.
        assertTrue(context.getSharedPreferences("login", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
