/*
 * Ignores every broadcast it receives; its only other content is intervalMillis,
 * CommonUtils.intervalMinutes converted to milliseconds.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    private static final int intervalMillis = CommonUtils.intervalMinutes * 60 * 1000;
}
