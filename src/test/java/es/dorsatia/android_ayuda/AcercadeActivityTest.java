/*
 * Starts AcercadeActivity with an app name extra and checks the version line it shows, found
 * through its id in ViewIds.
 */
package es.dorsatia.android_ayuda;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import app.lorledor.ViewIds;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcercadeActivityTest {
    @BeforeClass
    public static void loadLibrary() {
        // Loaded once before any activity of the class is built.
        System.loadLibrary("soporte");
    }

    @Test
    public void showsTheVersionOfThePackage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcercadeActivity.class)
                .putExtra("app", "Reloj Laboral");
        AcercadeActivity activity = Robolectric.buildActivity(AcercadeActivity.class, intent).setup().get();

        TextView version = activity.findViewById(ViewIds.versionText);
        assertEquals("Versión 1.0.1 (C)", version.getText().toString());
    }
}
