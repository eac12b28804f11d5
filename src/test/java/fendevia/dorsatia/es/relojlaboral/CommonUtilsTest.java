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
        CommonUtils.leerLogin("<error>0</error><puede_ver_registros>f</puede_ver_registros>"
                + "<puede_ver_crono>t</puede_ver_crono><usar_geoqr>t</usar_geoqr><bd>10</bd><rol>admin</rol>"
                + "<tiempo_minimo_fichajes>30</tiempo_minimo_fichajes><cookie>SID=abc</cookie>", context);

        SharedPreferences prefs = context.getSharedPreferences("login", 0);
        assertFalse(prefs.getBoolean("puede_ver_registros", true));
        assertTrue(prefs.getBoolean("puede_ver_crono", false));
        assertTrue(prefs.getBoolean("usar_geoqr", false));
        assertEquals(10, CommonUtils.getBd(context));
        assertEquals("admin", CommonUtils.getRol(context));
        assertEquals(30, prefs.getInt("tiempo_minimo_fichar", 0));
    }

    @Test
    public void leerLoginStoresNothingForAnErrorReply() {
        CommonUtils.leerLogin("<error>1</error><msgerr>Usuario y/o contrase\u00f1a incorrectos</msgerr>", context);

        assertTrue(context.getSharedPreferences("login", 0).getAll().isEmpty());
    }
}
