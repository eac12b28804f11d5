package app.lorledor;

import es.dorsatia.android_ayuda.qrdecodeJNI;

/**
 * Wrapper de decodificación QR.
 */
public class QrCodec {
	/**
	 * Decodifica los datos de login de un código QR.
	 *
	 * @param qrData Datos QR.
	 * @return Cadena decodificada.
	 */
	public static String decodeQrLogin(String qrData) {
		// Passes the raw QR text to the native decoder and returns its result unchanged.
		return qrdecodeJNI.decodifica_login(qrData);
	}
}
