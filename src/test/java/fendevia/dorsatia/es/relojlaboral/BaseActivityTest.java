package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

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
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.dialog.isShowing());
        TextView title = activity.dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());
        TextView message = activity.dialog.findViewById(android.R.id.message);
        assertEquals("Fichaje guardado", message.getText().toString());
    }
}
