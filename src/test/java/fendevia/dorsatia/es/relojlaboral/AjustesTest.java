/*
 * Robolectric tests for the screens reached from MainActivity's menu: notifications, configuration
 * and the fingerprint option. Before each test, logIn opens a session with Sesion.logIn. Most
 * tests reach their screen through fromMenu, which clicks a menu item, checks which activity that
 * click starts and then builds that activity from the same intent. Server-side effects are read
 * back with Sesion.stored. Replies that arrive later are awaited with Sesion.waitFor, which
 * watches the latest toast text.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import es.dorsatia.android_ayuda.Comentarios;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;


/** Settings, the fingerprint option and the notifications, with a user logged in on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {
    Application app;

    /**
     * Runs before every test, so each screen sees a logged-in user; it also sets app, which the
     * fingerprint test uses for its shadows and preferences.
     */
    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Sesion.logIn(app, Sesion.ANA, "Ana-2024");
    }

    /** The screen that an item of MainActivity's menu opens. */
    private <T extends Activity> T fromMenu(int item, Class<T> screen) {
        // MainActivity is fully set up so its options menu exists before the click. The started
        // intent is only captured, not run, and the target screen is then built from that intent
        // so any extras it carries reach it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void theNotificationsScreenFromTheMenuOpensTheFeedbackOfItsRow() {
        CambiarNotificacion screen = fromMenu(R.id.menu_notificaciones, CambiarNotificacion.class);
        // The preferences live in a SettingsFragment held in the screen's
        // R.id.cambiar_notificacion container; findPreference resolves keys only within that
        // fragment.
        SettingsFragment fragment = (SettingsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.cambiar_notificacion);

        fragment.findPreference("comentarios").performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Comentarios.class.getName(), next.getComponent().getClassName());
        // The feedback screen must receive the logged-in user under the "usuario" extra.
        assertEquals(Sesion.ANA, next.getStringExtra("usuario"));
    }

    @Test
    public void theSettingsOpenAfterAPushMessageAndNameTheChannelsSound() {
        // The notification sound is prepared first, then a push message with a "contenido" data
        // entry is delivered to the messaging service; only after that is the settings screen
        // opened.
        Sesion.notificationSound(app);
        Robolectric.setupService(MiFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("reloj")
                .addData("contenido", "Horario modificado").build());
        Configuracion settings = fromMenu(R.id.menu_configuracion, Configuracion.class);
        // Idling the main looper lets pending fragment work run before findPreference reads the
        // summary.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.placeholder);
        assertNotNull(fragment.findPreference("notificaciones_android").getSummary());
    }

    @Test
    public void theScheduleNotificationsSwitchTurnsTheServersTokenOnAndOff() throws Exception {
        // A NEW_TOKEN intent hands the messaging service the token that the server must later
        // receive with the POST.
        Robolectric.setupService(MiFirebaseMessagingService.class).handleIntent(
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-de-ana"));
        // Counting the stored records first means the two clicks are read at indexes before and
        // before + 1, whatever earlier tests left on the server.
        int before = Sesion.stored(Sesion.ANA, "notificaciones").size();
        Configuracion settings = Robolectric.buildActivity(Configuracion.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.placeholder);

        // The first click turns the switch on and must send a POST with the token; the second
        // click must send a DELETE.
        fragment.findPreference("notificaciones_horario").performClick();
        Sesion.waitFor(() -> "Notificaciones activadas".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> on = Sesion.stored(Sesion.ANA, "notificaciones").get(before);
        assertEquals("POST", on.get("metodo"));
        assertEquals("token-de-ana", on.get("token"));

        fragment.findPreference("notificaciones_horario").performClick();
        Sesion.waitFor(() -> "Notificaciones desactivadas".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("DELETE", Sesion.stored(Sesion.ANA, "notificaciones").get(before + 1).get("metodo"));
    }

    @Test
    public void theScheduleNotificationsReplyIsShownWhenTheSettingsWereLeftBeforeIt() throws Exception {
        ActivityController<Configuracion> settings = Robolectric.buildActivity(Configuracion.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(R.id.placeholder);
        fragment.findPreference("notificaciones_horario").performClick();
        // The screen is destroyed while the request is still running. The test passes only if a
        // toast still appears afterwards, so the reply must not be lost along with the activity.
        settings.pause().stop().destroy();
        Sesion.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void theFingerprintIsOnlyTurnedOffOnceItIsRecognised() {
        // The granted permission, the system feature, detected hardware and one enrolled
        // fingerprint together make a reader available to HuellaDigital.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The option starts on, so clicking the box is an attempt to turn it off.
        prefs.edit().putBoolean("usar_huella", true).apply();
        HuellaDigital screen = fromMenu(R.id.menu_huella, HuellaDigital.class);
        CheckBox box = screen.findViewById(R.id.fingerprint_status);

        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A failed read must change nothing: the box stays checked, the preference stays true and
        // the screen stays open. Only the later successful read clears the preference and finishes
        // the screen.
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
