/*
 * Declares eight static native methods that take strings or an int and return an int, a string or
 * nothing. Their bodies live in a native library, which must be loaded before any of them is
 * called.
 */
package es.dorsatia.android_ayuda;

public class manda_printfJNI {
    public static final native int comprueba_respuesta(String nonce, String response);

    public static final native String dame_nonce();

    public static final native void escribe_limite_debug(int limit);

    public static final native void fich_log_debug_set(String path);

    public static final native int lee_limite_debug();

    public static final native void manda_info(String info);

    public static final native void manda_printf(String message);

    public static final native void registra_mac(String mac);
}
