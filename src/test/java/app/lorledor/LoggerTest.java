/*
 * Exercises Logger's static calls. It covers the debug limit setter and getter, a debug log file
 * switched on by a path and off by an empty string, nonces that differ on each call and a rejected
 * arbitrary response. It also checks that a plain QR login string passes through QrCodec
 * unchanged.
 */
package app.lorledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void loadLibrary() {
        // Loaded once for the whole class, before any test calls into Logger.
        System.loadLibrary("soporte");
    }

    @Test
    public void debugLimitReadsBackWhatWasSet() {
        Logger.setDebugLimit(42);
        assertEquals(42, Logger.getDebugLimit());
    }

    @Test
    public void debugFileTakesLogLinesUntilItIsTurnedOff() throws Exception {
        File log = new File(folder.getRoot(), "debug.log");
        Logger.setDebugLogFile(log.getAbsolutePath());
        Logger.printLog("primera linea");
        Logger.sendInfo("informacion");
        // The empty path is what turns file output off, so the line printed after it must not
        // reach the file.
        Logger.setDebugLogFile("");
        Logger.printLog("no debe llegar");

        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("primera linea"));
        assertTrue(text.contains("informacion"));
        assertFalse(text.contains("no debe llegar"));
    }

    @Test
    public void everyNonceIsFreshAndNoResponseUnlocks() {
        String first = Logger.getNonce();
        String second = Logger.getNonce();
        assertFalse(first.isEmpty());
        assertNotEquals(first, second);
        // An arbitrary response to a fresh nonce must not come back as 1.
        assertNotEquals(1, Logger.checkResponse(first, "123456"));
    }

    @Test
    public void qrLoginComesBackAsItCame() {
        assertEquals("usuario@empresa.es:clave", QrCodec.decodeQrLogin("usuario@empresa.es:clave"));
    }
}
