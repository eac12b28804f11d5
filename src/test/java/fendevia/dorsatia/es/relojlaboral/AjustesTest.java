package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Settings, the fingerprint option and the notifications, with a user logged in on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {
    static final String ANA = "ana@oficina.example";

    Application app;

    @Before
    public void logIn() throws Exception {
        System.loadLibrary("soporte");
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        CommonUtils.usuarioIndex = 1;
        String[] reply = new String[1];
        ApiRequestTask task = new ApiRequestTask(app);
        task.callback = (result, error, msgerr, tag) -> reply[0] = result;
        task.execute(ANA, "Ana-2024", "login");
        waitFor(() -> reply[0] != null);
        // Kept as the login screen keeps it.
        CommonUtils.leerLogin(reply[0], app);
        app.getSharedPreferences("login", 0).edit()
                .putString("usuario", new CipherHelper().encrypt(CommonUtils.getAppId(), ANA))
                .putString("cookie", CommonUtils.extractValue("cookie", reply[0]))
                .putLong("cookie_guardada", System.currentTimeMillis() / 1000).apply();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The user's records of a list, as the stand-in server wrote them. */
    static List<Map<String, String>> stored(String user, String list) throws Exception {
        Path file = Path.of("target/server-data", user, list + ".txt");
        return Files.exists(file) ? Files.readAllLines(file).stream().map(line -> {
            Map<String, String> record = new HashMap<>();
            for (String pair : line.split("&"))
                record.put(pair.substring(0, pair.indexOf('=')),
                        URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
            return record;
        }).toList() : List.of();
    }

    @Test
    public void theScheduleNotificationsSwitchTurnsTheServersTokenOnAndOff() throws Exception {
        CommonUtils.tokenApp = "token-de-ana";
        int before = stored(ANA, "notificaciones").size();
        Configuracion settings = Robolectric.buildActivity(Configuracion.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.placeholder);

        fragment.findPreference("notificaciones_horario").performClick();
        waitFor(() -> "Notificaciones activadas".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> on = stored(ANA, "notificaciones").get(before);
        assertEquals("POST", on.get("metodo"));
        assertEquals("token-de-ana", on.get("token"));

        fragment.findPreference("notificaciones_horario").performClick();
        waitFor(() -> "Notificaciones desactivadas".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("DELETE", stored(ANA, "notificaciones").get(before + 1).get("metodo"));
    }

    @Test
    public void theFingerprintIsOnlyTurnedOffOnceItIsRecognised() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("usar_huella", true).apply();
        HuellaDigital screen = Robolectric.buildActivity(HuellaDigital.class).setup().get();
        CheckBox box = screen.findViewById(R.id.fingerprint_status);

        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        reader.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.isChecked());
        assertTrue(prefs.getBoolean("usar_huella", false));
        assertFalse(screen.isFinishing());

        reader.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("usar_huella", true));
        assertTrue(screen.isFinishing());
    }
}
