/*
 * Turns incoming push data into a system notification and keeps the latest push token. For each
 * message, any data entry whose key is contenido in any letter case is shown through
 * showNotification, which builds it from the app name, the message text and the stored role.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.app.Notification;
import android.app.NotificationManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.lorledor.Logger;

public class MiFirebaseMessagingService extends FirebaseMessagingService
{
 static
    {
        // Loads the native library soporte when the class is first used.
        System.loadLibrary("soporte");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        Map<String,String> mensaje=remoteMessage.getData();
        Logger.printLog("recibe mensaje");
        for (Map.Entry<String, String> stringStringEntry : mensaje.entrySet()) {
            if (stringStringEntry.getKey().equalsIgnoreCase("contenido")) {
                showNotification(stringStringEntry.getValue());
            }
        }
    }

    @Override
    public void onNewToken( String mToken )
    {
        super.onNewToken( mToken );
        Logger.printLog( "\n[MiFirebaseMessagingService] Refresh token: " + mToken );
        // Keeps the latest push token where the requests read it.
        CommonUtils.tokenApp = mToken;
    }

void showNotification(String msg) {
    Logger.printLog("lanzar notificacion");
    Notification.Builder builder=new NotificationBuilder(this).buildNotification(getString(R.string.app_name),msg,RelojLaboral.getRol(this));


    NotificationManager referencia = (NotificationManager)getSystemService( NOTIFICATION_SERVICE);
    if (referencia!=null) {
        // With the fixed id 0, each new notification replaces the one before.
        referencia.notify(0, builder.build());
    }
    Log.d("Desi","Pasa del notify");
}
}
