package es.dorsatia.android_ayuda;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

/**
 * Cierra la aplicacion: termina sus tareas (con sus actividades) y su proceso.
 */
public class Salida {

    public static void salir(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.AppTask task : manager.getAppTasks()) {
                task.finishAndRemoveTask();
            }
        }
        Process.killProcess(Process.myPid());
    }
}
