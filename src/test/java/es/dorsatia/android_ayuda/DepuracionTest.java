/*
 * Tests the debug screen Depuracion. Its send-to-file checkbox turns Logger file output on and
 * off, writing to a file named after the app extra in external storage. When storage was refused
 * before, a tap asks for the write permission again.
 */
package es.dorsatia.android_ayuda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;

import app.lorledor.Logger;
import app.lorledor.ViewIds;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DepuracionTest {
    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("soporte");
    }

    @Test
    public void fileSwitchSendsTheLogToTheFile() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Depuracion.class).putExtra("app", "reloj");
        // Built with the app extra that also names the log file checked below.
        Depuracion activity = Robolectric.buildActivity(Depuracion.class, intent).setup().get();
        CheckBox sendFile = activity.findViewById(ViewIds.sendFileCheckBox);

        // The first click switches file output on and the second switches it off, so only the line
        // logged between them lands in the file.
        sendFile.performClick();
        Logger.printLog("linea en el fichero");
        sendFile.performClick();
        Logger.printLog("linea fuera del fichero");

        // The file is named after the "app" extra and sits directly inside the external storage
        // directory.
        File log = new File(Environment.getExternalStorageDirectory(), "reloj");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("linea en el fichero"));
        assertFalse(text.contains("linea fuera del fichero"));
    }

    /** Storage refused once before: ticking the file box asks for it again. */
    @Test
    public void fileSwitchAsksForStorageAfterARefusal() {
        // Marks the permission as one to explain, the state the platform reports after a refusal.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Depuracion.class).putExtra("app", "reloj");
        Depuracion activity = Robolectric.buildActivity(Depuracion.class, intent).setup().get();

        ((CheckBox) activity.findViewById(ViewIds.sendFileCheckBox)).performClick();

        // Exactly one permission is requested, the storage write permission.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
