/*
 * Logs every uninstall-related broadcast it receives, then scans the EXTRA_PACKAGES array and logs
 * again when an entry equals "es.dorsatia.fendevia"; it takes no other action.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DesinstalacionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String[] packagesToDelete = intent.getStringArrayExtra(Intent.EXTRA_PACKAGES);
        Log.d("RELOJ", "Llega al broadcast receiver de desintalacion");

        // Intents without the package array give null and are skipped.
        if (packagesToDelete != null) {

            for (String packageName : packagesToDelete) {

               if (packageName != null && packageName.equals("es.dorsatia.fendevia")) {
                    Log.d("RECEIVER", "Detecta que vamos a desinstalar");
                }

            }
        }
    }
}
