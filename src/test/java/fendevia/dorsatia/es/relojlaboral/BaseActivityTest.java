/*
 * Checks BaseActivity's dialogs: showAlert shows its message under the app name, and a large toast
 * is closed once a newer alert takes its place in the activity's single dialog field.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void showAlertShowsTheMessageUnderTheAppName() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        activity.showAlert("Fichaje guardado", "BaseActivityTest");
        // The alert is shown through the main looper, so the looper is idled before its views are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.dialog.isShowing());
        // The title view is the AppCompat alert title, so the dialog is the androidx AlertDialog.
        TextView title = activity.dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());
        TextView message = activity.dialog.findViewById(android.R.id.message);
        assertEquals("Fichaje guardado", message.getText().toString());
    }

    @Test
    public void theLargeToastClosesItselfUnderANewerAlert() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        activity.showLargeToast("Entrada registrada", "BaseActivityTest", R.drawable.ic_time_circle);
        // Kept before the alert, because showAlert replaces activity.dialog with the new dialog.
        AlertDialog toast = activity.dialog;
        activity.showAlert("Fichaje guardado", "BaseActivityTest");
        // Five seconds of looper time lets any delayed closing of the toast run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertFalse(toast.isShowing());
        assertTrue(activity.dialog.isShowing());
    }
}
