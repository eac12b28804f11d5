/*
 * Round-trips a password holding a non-ASCII letter through CipherHelper with one key. It checks
 * that the encrypted text differs from the input and that decrypting under another key throws
 * GeneralSecurityException rather than returning wrong text.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherHelperTest {

    @Test
    public void decryptsWhatItEncryptedAndRefusesAnotherKey() throws Exception {
        CipherHelper cipher = new CipherHelper();
        String cifrado = cipher.encrypt("clave", "contrase\u00f1a");

        assertNotEquals("contrase\u00f1a", cifrado);
        assertEquals("contrase\u00f1a", cipher.decrypt("clave", cifrado));
        assertThrows(GeneralSecurityException.class, () -> cipher.decrypt("otra clave", cifrado));
    }
}
