package fendevia.dorsatia.es.relojlaboral;

/**
 * Recibe el resultado de una peticion de {@link ApiRequestTask}.
 */
interface ServerCallback {

    /**
     * @param result respuesta del servidor
     * @param error  true si el servidor o la red devolvieron un error
     * @param msgerr mensaje de error (o el dato extra de la peticion si no hubo error)
     * @param tag    "METODO_operacion", por ejemplo "GET_login"
     */
    void onProcessFinish(String result, boolean error, String msgerr, String tag);
}
