/*
 * Declares one static native method, decodifica_login, which maps a string to a string.
 */
package es.dorsatia.android_ayuda;

public class qrdecodeJNI
{
    public static final native String decodifica_login(String code);
}
