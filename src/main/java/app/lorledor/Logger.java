package app.lorledor;

import es.dorsatia.android_ayuda.manda_printfJNI;

/**
 * Thin static wrappers over native functions; each call goes straight to JNI.
 */
public class Logger {
	/*
	Interface de Java con las funciones en C
	 */

	// Comprueba la respuesta recibida
	public static int checkResponse(String text1, String text2) {
		return manda_printfJNI.comprueba_respuesta(text1, text2);
	}

	//Obtiene un nonce
	public static String getNonce() {return manda_printfJNI.dame_nonce();}

	public static void setDebugLimit(int value) {
		manda_printfJNI.escribe_limite_debug(value);
	}

	public static int getDebugLimit() {
		return manda_printfJNI.lee_limite_debug();
	}

	// Envía información
	public static void sendInfo(String text) {manda_printfJNI.manda_info(text);}

	// Printf al log
	public static void printLog(String msg ) {
		// Every log line in these screens goes through this native call.
		manda_printfJNI.manda_printf(msg);
	}

	// Registra la macAddress
	public static void registerMac(String macAddress) {
		manda_printfJNI.registra_mac(macAddress);
	}

	// Establece el fichero de log de depuración
	public static void setDebugLogFile(String file) {
		manda_printfJNI.fich_log_debug_set(file);
	}
}
