/*
 * Checks that a push message handled by MiFirebaseMessagingService and a geofence exit broadcast
 * each post a notification, and that a push notification leads to the screen its message names.
 * Each case logs a user in through Sesion, delivers the message or broadcast, and reads the
 * notification with id 0 from the NotificationManager shadow. For a push, the notification's saved
 * content intent is replayed into MainActivity, and the activity that MainActivity starts next is
 * compared with the expected screen.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages and geofence transitions become notifications. */
@RunWith(RobolectricTestRunner.class)
public class AvisosTest {
    /**
     * Robolectric's application: it supplies the system services and receives the geofence
     * broadcast.
     */
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Every case here reads the notification with id 0, so one posted under another id would not
     * be found.
     */
    Notification posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void aPushMessageToAnAdminOpensTheScreenItNamesForTheUserItNames() throws Exception {
        Sesion.logIn(app, Sesion.LUIS, "Luis-2024");
        MiFirebaseMessagingService service = Robolectric.setupService(MiFirebaseMessagingService.class);

        service.onMessageReceived(new RemoteMessage.Builder("reloj")
                .addData("contenido", "Nueva anotación de ana@oficina.example").build());
        // The saved intent is what a tap on the notification would start: MainActivity with
        // directo_a 8 and, as usuario, the user whose address the message text holds.
        Intent opens = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(8, opens.getIntExtra("directo_a", 0));
        assertEquals(Sesion.ANA, opens.getStringExtra("usuario"));
        // With an admin logged in, MainActivity started with that intent forwards straight to
        // Administrador.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opens).setup().get();
        assertEquals(Administrador.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Posts the message to ana and starts MainActivity from its notification: the screen it opens. */
    Intent opened(String message) {
        // A new service is set up for each message, so the two messages in one test don't share an
        // instance.
        Robolectric.setupService(MiFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("reloj")
                .addData("contenido", message).build());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(posted().contentIntent).getSavedIntent())
                .setup().get();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aScheduleChangeThenACalendarChangeEachOpenTheirOwnScreen() throws Exception {
        Sesion.logIn(app, Sesion.ANA, "Ana-2024");
        Intent next = opened("Horario modificado");
        assertEquals(HorarioVacaciones.class.getName(), next.getComponent().getClassName());
        // The horario extra picks the view HorarioVacaciones opens: true for a schedule change,
        // false for a calendar change. Each default passed to getBooleanExtra is the opposite
        // value, so a missing extra fails.
        assertEquals(true, next.getBooleanExtra("horario", false));
        next = opened("Calendario laboral modificado");
        assertEquals(HorarioVacaciones.class.getName(), next.getComponent().getClassName());
        assertEquals(false, next.getBooleanExtra("horario", true));
    }

    @Test
    public void aGeofenceExitPostsItsNotification() {
        app.sendBroadcast(new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{"Oficina"}));
        // The receiver's work is queued on the main looper, and idling it posts the notification
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Has salido de Oficina", posted().extras.getString(Notification.EXTRA_TEXT));
    }
}
