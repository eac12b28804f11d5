/*
 * Builds the app's system notifications. The constructor registers two notification channels on
 * API 26 and up. buildNotification reads the message body, and for admins a user address found in
 * it, to choose which integer "directo_a" extra (and "usuario" extra) the intent that opens
 * MainActivity carries. It also picks which of the two channels the notification goes to. It
 * returns a configured builder that the caller must still post. The channel id strings are written
 * out both in the constructor and in buildNotification, so they must stay identical.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import app.lorledor.Logger;

public class NotificationBuilder extends ContextWrapper {


    /**
     * Used both as the Log.d tag and as the prefix of Logger messages; the leading newline
     * separates entries in Logger output.
     */
    static String logPrefix = "\n[NotificationUtils] ";

    /**
     * Filled lazily by getNotificationManager and reused after that.
     */
    private NotificationManager notificationManager;

    public NotificationBuilder(Context base) {
        super(base);

        // Notification channels exist only from API 26; on older releases none are created and the
        // builder is made without a channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "es.dorsatia.reloj-laboral.notificaciones.horario";
            String CHANNEL_NAME = "Notificaciones Horario";

            // Creating a channel whose id already exists is accepted by Android, so building this
            // class more than once is allowed.
            createChannel(CHANNEL_ID, CHANNEL_NAME);

            CHANNEL_ID = "es.dorsatia.reloj-laboral.notificaciones.otras";
            CHANNEL_NAME = "Otras notificaciones";
            createChannel(CHANNEL_ID, CHANNEL_NAME);

        }

    }


    /**
     * Requires non-null body and role, because indexOf and equalsIgnoreCase are called on them.
     * Checks run in order and the first matching phrase wins, so the order of the branches decides
     * the extras.
     */
    public Notification.Builder buildNotification(String title, String body, String role) {


        // Default channel; only the last two non-admin branches switch to the schedule channel.
        String channel_id = "es.dorsatia.reloj-laboral.notificaciones.otras";

        Intent notificationIntent = new Intent(this, MainActivity.class);

        // The user is the word around the first "@" of the body
        String usuario = "";
        // Only an "@" after position 0 counts. A missing "@" or one at the very start leaves
        // usuario empty, which sends even admins down the non-admin branch.
        int arrobaUsuario = body.indexOf("@");
        if (arrobaUsuario > 0) {
            String nombreUsuario1 = body.substring(0, arrobaUsuario);
            String nombreUsuario2 = body.substring(arrobaUsuario + 1);
            int posEspacio = nombreUsuario1.lastIndexOf(" ");
            // posEspacio > 0 skips a space at index 0; without any space the whole left part is
            // kept.
            if (posEspacio > 0) {
                nombreUsuario1 = nombreUsuario1.substring(posEspacio + 1);
            }
            posEspacio = nombreUsuario2.indexOf(" ");
            if (posEspacio > 0) {
                nombreUsuario2 = nombreUsuario2.substring(0, posEspacio);
            }
            usuario = nombreUsuario1 + "@" + nombreUsuario2;
        }
        Log.d(logPrefix, "usuario " + usuario);

        // Admin handling needs both the role (compared case-insensitively) and an extracted user;
        // each matched admin message passes that user on in the "usuario" extra.
        if (role.equalsIgnoreCase("admin") && usuario.length() > 0) {
            if (body.contains("Correcci\u00f3n de") ||
                    body.contains("L\u00edmite de horas") ||
                    body.contains("Nuevo fichaje") ||
                    body.contains("Eliminaci\u00f3n de fichaje")) {
                Logger.printLog(logPrefix+"Entra 1");
                notificationIntent.putExtra("directo_a", 7);
                notificationIntent.putExtra("usuario", usuario);
            } else if (body.contains("Nueva anotaci\u00f3n de")) {
                notificationIntent.putExtra("directo_a", 8);
                notificationIntent.putExtra("usuario", usuario);
            } else if (body.contains("Solicitud de cambio de horario")) {
                Logger.printLog(logPrefix+"Entra 2");
                notificationIntent.putExtra("directo_a", 5);
                notificationIntent.putExtra("usuario", usuario);
            } else if (body.contains("Solicitud de cambio de calendario laboral")) {
                Logger.printLog(logPrefix+"Entra 3");
                notificationIntent.putExtra("directo_a", 6);
                notificationIntent.putExtra("usuario", usuario);
            } else {
                Logger.printLog(logPrefix+"No encontro coincidencia con ninguna notificacion");
            }
        } else {
            if (body.contains("Cambio de horario") ||
                    body.contains("Horario modificado") ||
                    body.contains("Horario enviado por su administrador")) {
                notificationIntent.putExtra("directo_a", 1);
                Logger.printLog(logPrefix+"Entra 4");
            } else if (body.contains("Calendario laboral modificado")) {
                notificationIntent.putExtra("directo_a", 2);
                Logger.printLog(logPrefix+"Modificacion de calendario => Directo 2");
            } else if (body.contains("Cambios en el calendario laboral")) {
                notificationIntent.putExtra("directo_a", 9);
            } else if (body.contains("Correcci\u00f3n de fichaje solicitada") ||
                    body.contains("Correcci\u00f3n de horarios solicitada") ||
                    body.contains("Nuevo fichaje solicitado") ||
                    body.contains("Eliminaci\u00f3n de fichaje solicitada")) {
                notificationIntent.putExtra("directo_a", 4);
                Logger.printLog(logPrefix+"Entra 6");
            } else if (body.contains("Correcci\u00f3n de ")
                    || body.contains("Nueva anotaci\u00f3n")
                    || body.contains("Nuevo fichaje")
                    || body.contains("Eliminaci\u00f3n de fichaje")) {
                notificationIntent.putExtra("directo_a", 3);
                Logger.printLog(logPrefix+"Es un mensaje del administrador al usuario");
            } else if (body.startsWith("Dame ubicacion")) {
                Logger.printLog(logPrefix+"Quiera la ubicacion actual");
                channel_id = "es.dorsatia.reloj-laboral.notificaciones.horario";
            } else {
                Logger.printLog(logPrefix+"No hay coincidencias (2)");
                Log.d("Nora", "No hay coincidencias");
                channel_id = "es.dorsatia.reloj-laboral.notificaciones.horario";
            }
        }

        Notification.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = new Notification.Builder(getApplicationContext(), channel_id);
        }
        else
            builder = new Notification.Builder(getApplicationContext());

        // Auto-cancel removes the notification when tapped; BigTextStyle shows the whole body when
        // expanded, since the plain content text is one line.
        builder.setContentTitle(title);
        builder.setContentText(body)
                .setSmallIcon(R.drawable.ic_notification_icon)

                .setAutoCancel(true);
        builder.setStyle(new Notification.BigTextStyle().bigText(body))
                .setShowWhen(true);
        builder.setColor(getColor(R.color.Verde_3));
        // FLAG_IMMUTABLE is required when targeting API 31 and up. All extras are set above
        // because the PendingIntent takes the intent as it is at this point. The request code follows the message
        // and role the extras come from: under one code the system hands back the first PendingIntent, old extras and all.
        builder.setContentIntent(PendingIntent.getActivity(this, (role + body).hashCode(), notificationIntent, PendingIntent.FLAG_IMMUTABLE));

        return builder;
    }


    /**
     * TargetApi only silences lint; NotificationChannel exists only on API 26+, so callers must
     * check the SDK level first, as the constructor does.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createChannel(String CHANNEL_ID, String CHANNEL_NAME) {
        Logger.printLog("Creamos el canal "+CHANNEL_ID);
        // High importance and private lock-screen visibility: the notification can pop up on
        // screen, and its content is hidden on a secured lock screen.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager().createNotificationChannel(notificationChannel);
    }

    /**
     * Fetches the system service once and caches it in the field.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

}
