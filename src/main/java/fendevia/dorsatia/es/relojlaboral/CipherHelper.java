package fendevia.dorsatia.es.relojlaboral;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifra con AES-GCM los datos de login que se guardan en el dispositivo. La clave AES se obtiene
 * de la cadena de clave con SHA-256; el texto cifrado lleva delante su vector inicial y va en Base64.
 */
class CipherHelper {

    private static final int IV_BYTES = 12;

    String encrypt(String key, String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        new SecureRandom().nextBytes(iv);
        byte[] cifrado = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] salida = new byte[IV_BYTES + cifrado.length];
        System.arraycopy(iv, 0, salida, 0, IV_BYTES);
        System.arraycopy(cifrado, 0, salida, IV_BYTES, cifrado.length);
        return Base64.encodeToString(salida, Base64.NO_WRAP);
    }

    /**
     * @throws GeneralSecurityException si la clave no es la que cifro el texto
     */
    String decrypt(String key, String text) throws GeneralSecurityException {
        byte[] entrada = Base64.decode(text, Base64.NO_WRAP);
        if (entrada.length <= IV_BYTES)
            throw new GeneralSecurityException("Texto cifrado demasiado corto");
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(entrada, IV_BYTES));
        return new String(cipher.doFinal(entrada, IV_BYTES, entrada.length - IV_BYTES), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] clave = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(clave, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
