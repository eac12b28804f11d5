/*
 * Handles geofence broadcasts from Play services location. Entering or leaving a fence posts a
 * notification naming it, staying inside is only logged, and events that are missing or carry an
 * error stop after logging. Both enter and exit notify with id 0, so each new notice replaces the
 * previous one.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.lorledor.Logger;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.printLog("valla DETECTA EL AREA.....");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // hasError is read only on a non-null event; the null case is handled just after.
        if (geofencingEvent != null && geofencingEvent.hasError()) {
            String errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
            Logger.printLog("valla Error " + errorMessage);
            return;
        }
        if (geofencingEvent == null)
        {
            Logger.printLog("valla TRANSICION NULA");
            return;
        }


        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        String body = "";
        NotificationBuilder mNotificationHelper = new NotificationBuilder(context);


        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

            Logger.printLog("Entra en la valla");
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // The fence id goes into the text only when exactly one fence fired; with several, the
            // sentence ends without a name.
            if (triggeringGeofences.size() == 1) {
                body = "Has entrado de " + triggeringGeofences.get(0).getRequestId();
            } else {
                body = "Has entrado de ";
            }

            // Built from the app name, this body and the user's role from CommonUtils.
            Notification.Builder nb = mNotificationHelper.buildNotification(context.getString(R.string.app_name), body, CommonUtils.getRol(context));

            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (mNM != null) {
                mNM.notify(0, nb.build());
            }

        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            Logger.printLog("Sale de la valla");
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            if (triggeringGeofences.size() == 1) {
                body = "Has salido de " + triggeringGeofences.get(0).getRequestId();
            } else {
                body = "Has salido de ";
            }

            Notification.Builder nb = mNotificationHelper.buildNotification(context.getString(R.string.app_name), body, CommonUtils.getRol(context));

            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNM != null) {
                mNM.notify(0, nb.build());
            }

        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            Logger.printLog("Se mantiene en la valla");

        } else {
            // Any other transition value is only logged.
            Logger.printLog("valla ERROR ");
        }

    }

}
