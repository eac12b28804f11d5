/*
 * Runs one server API call per execution on an AsyncTask background thread and reports the outcome
 * to a ServerCallback on the UI thread. doInBackground unpacks the String parameters into fields,
 * checks connectivity and dispatches on the operation name. Some builders only return a GET URL,
 * which the end of doInBackground sends through HttpRequester.sendGet; the POST, DELETE and
 * multipart builders send the request themselves and return the server's answer. The fields
 * operation, moment, extraData, httpMethod and accountIndex are written by doInBackground, read by
 * the builders and then by onPostExecute. onPostExecute parses the <error> and <msgerr> tags of
 * the answer and calls onProcessFinish with a tag of the form method_operation.
 */
package fendevia.dorsatia.es.relojlaboral;


import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import app.lorledor.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Takes the request parameters as Strings, publishes a Boolean progress value and yields the
 * server answer as a String, where null stands for a failure that produced no answer at all.
 */
class ApiRequestTask extends AsyncTask<String, Boolean, String>
{
    /**
     * Account number passed to HttpRequester.sendGet. It stays 0 unless a download operation other
     * than descargar_fichero, descargar_foto_colega and descargar_pagina_previsualizacion supplies
     * it in params[1].
     */
    int accountIndex;
    private final String logPrefix = "\n[OperacionesAPI] "; // Siempre debe comenzar siempre por un salto de linea

    /**
     * Fourth parameter; stays null when only three parameters are given. It is forwarded to most
     * HttpRequester calls, sent as momento by the annotation builder and sent as codigo by
     * validar_firma.
     */
    private String moment = null;
    /**
     * Fifth parameter, holding operation-specific data: a raw query fragment, a folder or record
     * id, an annotation text, a token, or a separator-delimited list, depending on the operation.
     * Builders that read it need at least five parameters, otherwise it is null.
     */
    private String extraData;

    /**
     * Third parameter. It selects the switch branch, serves as the path segment for login, logout,
     * registro and estoy_trabajando, and forms the second half of the callback tag.
     */
    private String operation;

    private Context context;

    /**
     * Starts as GET and may be overridden by a sixth parameter; the registro, registro_adicional
     * and notificaciones builders choose POST or GET/DELETE from it. Branches then overwrite it
     * with the method actually used, because onPostExecute builds its callback tag from it and
     * checks it for the POST registro case.
     */
    private String httpMethod = "GET";

    /**
     * Receiver of the final result. When it is null, onPostExecute only logs, so it must be
     * assigned before execute for the caller to hear back.
     */
    ServerCallback callback;


    /**
     * The context is kept for the whole task. The background work uses it for connectivity,
     * preferences, resource strings and HttpRequester calls, and onPostExecute uses it for Toasts
     * and error texts.
     */
    ApiRequestTask(Context context)
    {
        accountIndex = 0;
        this.context = context;
    }

    /**
     * Extrae el texto entre las etiquetas pasadas como parametros.
     *
     * @param tag  Etiqueta de apertura HTML.
     * @param text Texto con el XML.
     * @return Texto de dentro de la etiqueta.
     */
    private String extractTag(String tag, String text)
    {
        int init;
        int end;
        String result = "";

        // The content starts right after the opening tag, whose length is tag.length() + 2 for the
        // two angle brackets. For tag "error" and text "<error>0</error>", init is 0, end is 8 and
        // substring(7, 8) gives "0".
        init = text.indexOf("<" + tag + ">");
        if (init >= 0)
        {
            end = text.indexOf("</" + tag + ">");
            // Only the first occurrence of each tag is used. A missing opening or closing tag
            // yields the empty string, which callers treat as not-success.
            if (end > 0)
            {
                result = text.substring(init + tag.length() + 2, end);
            }
        }

        return result;
    }

    /**
     * Comprueba si existe una red disponible.
     *
     * @return True si hay conexion a la red, false en otro caso.
     */
    private boolean isNetworkAvailable()
    {
        NetworkInfo networkInfo;
        ConnectivityManager connectivityManager;
        boolean result;

        networkInfo = null;
        // A missing ConnectivityManager is treated the same as having no active network, so the
        // method returns false in both cases.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // An active network is not enough on its own: it must also report isConnected. Both
        // doInBackground and onPostExecute call this method; onPostExecute uses it to choose
        // between the no-connection message and the generic error message.
        result = ((networkInfo != null) && (networkInfo.isConnected()));

        return result;
    }

    /**
     * Lanza la peticion HTTP al servidor y devuelve el resultado como una cadena.
     *
     * @param params Array con los parametros de la operacion.
     * @return Copia de la respuesta del servidor (en XML).
     */
    @Override
    protected String doInBackground(String... params)
    {
        String user;
        String data = null;
        String filePath = null;

        String urlRequest = "";

        // Published before any parameter is read, so the progress signal fires even for calls that
        // later return null or fail.
        publishProgress(true);

        // Expected layout: user, data, operation, then optionally moment and extra data, then
        // optionally the HTTP method. For some operations data holds something else, such as a
        // password, a project, a file path or a newline-separated list of attachments.
        user = params[0];
        data = params[1];
        operation = params[2];
        Logger.printLog("\n[OperacionesAPI] PIDE " + operation);

        // Download operations carry an account number or a file path in params[1] instead of
        // ordinary data.
        if (operation.startsWith("descargar"))
        {
            if (operation.equalsIgnoreCase("descargar_fichero"))
            {
                filePath = params[1];
            } else if (!operation.equalsIgnoreCase("descargar_foto_colega") && !operation.equalsIgnoreCase("descargar_pagina_previsualizacion"))
            {
                // params[1] must then be a decimal integer. The parse runs before the try block,
                // so a NumberFormatException is not turned into a null result.
                accountIndex = Integer.parseInt(params[1]);
            }

            Logger.printLog("\n[OperacionesAPI] La cuenta es:" + accountIndex + " nombre_fichero: " + filePath);
        }

        // Without a network the task returns null before touching moment or extraData.
        // onPostExecute then checks connectivity again and reports sin_conexion through the
        // callback.
        if (!isNetworkAvailable())
        {
            return null;
        }

        // More than three parameters implies a fifth one, so callers pass three, five or six
        // parameters. The sixth, when present, replaces the default GET.
        if (params.length > 3)
        {
            moment = params[3];
            extraData = params[4];
        }

        if (params.length == 6)
            httpMethod = params[5];

        try
        {
            // Branches that break only have a URL and fall through to the GET at the end of the
            // try. Branches that return already hold the server answer, an empty string, or an
            // error string of their own.
            switch (operation)
            {
                case "login":
                    urlRequest = getLoginRequest(user, data);
                    break;

                case "logout":
                    urlRequest = getLogoutRequest(user);
                    break;

                case "registro":
                    // getRegistroRequest returns either a GET URL or, when httpMethod is POST, the
                    // answer of the POST it has already sent; the same string variable carries
                    // both.
                    urlRequest = getRegistroRequest(data, user);

                    // En POST ya se ha enviado la peticion y se tiene la respuesta del servidor
                    if (httpMethod.equalsIgnoreCase("POST"))
                        return urlRequest;

                    break;

                case "vacaciones":
                    urlRequest = getVacacionesRequest(user);

                    break;

                case "horario":
                    urlRequest = getHorarioRequest(user);
                    break;

                case "notificaciones":
                    // Whether this enables or disables notifications depends on httpMethod: POST
                    // registers the token, and anything else sends a DELETE.
                    return getActivarNotificacionesRequest(user);

                case "registro_adicional":
                    urlRequest = getRegistroAdicionalURL(user, data);

                    // En POST ya se ha enviado la peticion y se tiene la respuesta del servidor
                    if (httpMethod.equalsIgnoreCase("POST"))
                        return urlRequest;

                    break;

                case "anotacion":
                    // The annotation builder posts as a plain form, or as a multipart upload when
                    // data lists attachments. It needs moment to be non-null.
                    return getAnotacionesRequest(data, user);

                case "borrar_anotacion":
                    return getBorrarAnotacionRequest(user);

                case "propuesta_cambio_registro":
                    return getPropuestaCambioRegistroRequest(data, user);

                case "ver_correcciones_registro":
                    urlRequest = getVerCorreccionesRegistroRequest(user);
                    break;

                case "token":
                    // extraData is appended without a separator after idioma, so it must be empty
                    // or begin with &.
                    urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/rltoken" + "?usuario=" + user +
                            "&source=android&version=" + CommonUtils.versionApp
                            + "&idioma=" + Locale.getDefault().getLanguage() + extraData;
                    break;

                case "listar_proyectos":
                    urlRequest = getListarProyectosRequest(user);
                    break;

                case "nuevo_proyecto":
                    return getNuevoProyectoRequest(user);

                case "obtener_movil_firma":
                    urlRequest = getMovilFirmaRequest(user);
                    break;

                case "solicitar_codigo":
                    return getSolicitarCodigoRequest(user);

                case "firmar_reporte":
                    return getFirmarReporteRequest(user);

                case "descargar_logo":
                    urlRequest = getDescargarLogoRequest(user);

                    break;

                case "descargar_foto":
                    urlRequest = getDescargarFotoRequest(user);

                    break;

                case "obtener_geo_etiqueta":
                    // An empty URL means no request is needed: either no coordinates were given
                    // and no location is known, or the known location was already sent. The empty
                    // string then reaches onPostExecute, which finds no error tag, takes the error
                    // path and sets CommonUtils.errorEtiquetaGeo.
                    urlRequest = getObtenerGeoEtiquetaRequest(user, data);

                    // Sin ubicacion nueva no se lanza la peticion
                    if (urlRequest.isEmpty())
                        return "";

                    // The flag is set only once a request is about to be sent, after the empty-URL
                    // exit above.
                    CommonUtils.etiquetaGeoPedida = true;
                    Logger.printLog("\n[OperacionesAPI] pedimos ETIQUETA__ getURL=>" + urlRequest);
                    break;
                case "descargar_pdf":
                    urlRequest = getPdfRegistroURL(user);
                    break;

                case "obtener_documentos":
                    urlRequest = getDocumentosDropboxRequest(user);
                    Logger.printLog("\n[OperacionesAPI] La url es " + urlRequest);
                    break;

                case "descargar_fichero":
                    // Here data and filePath both hold params[1]; this name is used only for
                    // logging.
                    String nombre_fichero_dropbox = data;

                    HttpRequester httpRequester = new HttpRequester();
                    httpRequester.filePath = filePath;

                    // A POST downloads from a fixed external content address with no form values,
                    // while any other method treats extraData as the complete URL to fetch. In
                    // both cases filePath reaches the requester through its field, set on the same
                    // instance that performs the call.
                    if (httpMethod.equalsIgnoreCase("POST"))
                    {
                        Logger.printLog("\n[OperacionesAPI] Es una descarga de dropbox nombre_fichero : " + nombre_fichero_dropbox);
                        return httpRequester.sendPost("https://content.dropboxapi.com/2/files/download", null, operation, moment, context);
                    }
                    else
                        return httpRequester.sendGet(extraData, moment, operation, accountIndex, context);

                case "consultar_colegas":
                    // getColegasRequest appends extraData directly after the user name, so a
                    // non-empty value must start with &.
                    urlRequest = getColegasRequest(user, extraData);
                    break;

                case "lanzar_llamada":
                    // Goes to a different host from the other calls, and sends the user as
                    // principal.
                    urlRequest = getMandarPeticionCallBack(user, extraData);
                    break;

                case "descargar_foto_colega":
                    // For this operation accountIndex is not parsed from params[1], so sendGet
                    // receives the constructor's 0.
                    urlRequest = getDescargarFotoColegaRequest(user, extraData);
                    break;

                case "obtener_datos_trabajador":
                    urlRequest = getDatosTrabajadorRequest(user);
                    break;

                case "crear_carpeta":
                    // Folder creation, deletion, copy and rename all use the same GET endpoint;
                    // only the caller's extraData fragment differs between them.
                    urlRequest = getEditarNubeRequest(user);
                    break;

                case "subir_fichero":
                    Logger.printLog("\n[OperacionesAPI] subir fichero nube");
                    // Uploads use a multipart POST to the same endpoint that the folder operations
                    // call by GET. The action and the target folder id from extraData are carried
                    // as form fields.
                    urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/editar_nube";

                    Map<String, String> uploadContent = new HashMap<>(2);
                    uploadContent.put("usuario", user);
                    uploadContent.put("bd", String.valueOf(CommonUtils.getBd(context)));
                    uploadContent.put("rol", CommonUtils.getRol(context));
                    uploadContent.put("accion", "subir_fichero");
                    uploadContent.put("idcarpeta", extraData);
                    uploadContent.put("cuenta", CommonUtils.getPrincipal(context));
                    uploadContent.put("dispositivo", CommonUtils.deviceId);
                    uploadContent.put("devfrom", Build.MODEL + " " + Build.VERSION.RELEASE);
                    uploadContent.put("source", "Android");
                    uploadContent.put("version", CommonUtils.versionApp);
                    uploadContent.put("idioma", Locale.getDefault().getLanguage());

                    Logger.printLog("\n[OperacionesAPI] PARAMETROS =>" + uploadContent);
                    Logger.printLog("\n[OperacionesAPI] " + urlRequest);
                    // Set before the upload so the callback tag reads POST_subir_fichero.
                    httpMethod = "POST";

                    // data is passed as the file argument of uploadMultipart, and the stored
                    // cookie accompanies the request.
                    return new HttpRequester().uploadMultipart(context, urlRequest, uploadContent, data, CommonUtils.getCookie(context), operation);

                case "borrar_fichero":
                    Logger.printLog("\n[OperacionesAPI] lLEGA AQUIII");
                    urlRequest = getEditarNubeRequest(user);
                    break;

                case "copiar_fichero":
                    Logger.printLog("\n[OperacionesAPI] Copia el fichero");
                    urlRequest = getEditarNubeRequest(user);
                    break;

                case "cambiar_nombre":
                    Logger.printLog("\n[OperacionesAPI] Cambiar nombre");
                    urlRequest = getEditarNubeRequest(user);
                    break;

                case "obtener_anotaciones":
                    Logger.printLog("\n[OperacionesAPI] Obtenemos las anotaciones");
                    // extraData is inserted as a raw query fragment between the source and idioma
                    // parameters, so it must already be encoded.
                    urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/anotaciones?usuario=" + user
                            + "&source=android&" + extraData
                            + "&idioma=" + Locale.getDefault().getLanguage();
                    break;

                case "saldo_horas":
                    Logger.printLog("\n[OperacionesAPI] Ver propuestas de correccion");
                    // Same pattern: extraData is a ready-made fragment placed right after the user
                    // parameter.
                    urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/horas?usuario=" + user
                            + "&" + extraData
                            + "&source=android&version=" + CommonUtils.versionApp
                            + "&idioma=" + Locale.getDefault().getLanguage();
                    break;

                case "firmar_documento":
                    Logger.printLog("\n[OperacionesAPI] Firmamos el documento");

                    //  Si firmamos el documento
                    Map<String, String> content = new HashMap<>(2);
                    // Form fields for signing a document: the stored password, the URL-encoded
                    // full name, the signing phone, and the page positions of the QR code and the
                    // signature taken from extraData.
                    content.put("metodo", "password");
                    content.put("usuario", user);
                    content.put("password", CommonUtils.getContrasena(context));
                    Logger.printLog("\n[OperacionesAPI] MOVIL FIRMA: <" + CommonUtils.movilFirma
                            + ">  NOMBRE Y APELLIDOS: <" + CommonUtils.nombreApellidos + ">");
                    // Encoding uses the charset name UTF8; an unsupported name would throw, and
                    // the outer catch would return null.
                    content.put("nombreyapellidos", URLEncoder.encode(CommonUtils.nombreApellidos, "UTF8"));

                    Logger.printLog("\n[OperacionesAPI] movil_firma:" + CommonUtils.movilFirma);
                    content.put("movil_firma", CommonUtils.movilFirma);

                    String[] extras = {
                            "qr_paginas",
                            "qr_x",
                            "qr_y",
                            "qr_angulo",
                            "firma_paginas",
                            "firma_x",
                            "firma_y",
                            "firma_angulo"
                    };

                    // extraData holds up to eight values separated by apostrophes, matched in
                    // order to the names above. For "1'10'20'0'2'30'40'90", qr_paginas is 1 and
                    // firma_angulo is 90. With fewer values only the first names are sent, and a
                    // ninth value runs past extras and ends in the outer catch.
                    String[] datos = extraData.split("'");

                    for (int index = 0; index < datos.length; index++)
                    {
                        content.put(extras[index], datos[index]);
                    }

                    content.put("dispositivo", CommonUtils.deviceId);
                    content.put("devfrom", Build.MODEL + " " + Build.VERSION.RELEASE);
                    content.put("source", "Android");
                    content.put("version", CommonUtils.versionApp);
                    content.put("idioma", Locale.getDefault().getLanguage());
                    content.put("sms", "android");
                    content.put("hash", CommonUtils.appSignatureHash);

                    // La contrasena no se escribe en el log
                    Map<String, String> logContent = new HashMap<>(content);
                    logContent.remove("password");
                    Logger.printLog("\n[OperacionesAPI] PARAMETROS =>" + logContent);
                    // Signing goes to a separate fixed host rather than to CommonUtils.dominioApp.
                    urlRequest = "https://sign.example/cgi-bin/firma";
                    Logger.printLog("\n[OperacionesAPI] " + urlRequest);
                    httpMethod = "POST";

                    return new HttpRequester().uploadMultipart(context, urlRequest, content, data, CommonUtils.getCookie(context), operation);

                case "previsualizar_documento":
                    Logger.printLog("\n[OperacionesAPI] Previsualizamos el documento");

                    //  Previsualizamos el documento
                    content = new HashMap<>(2);
                    // Preview sends only the user and device details, plus the document in data,
                    // as a multipart POST to the same signing host.
                    content.put("usuario", user);

                    content.put("dispositivo", CommonUtils.deviceId);
                    content.put("devfrom", Build.MODEL + " " + Build.VERSION.RELEASE);
                    content.put("source", "Android");
                    content.put("version", CommonUtils.versionApp);
                    content.put("idioma", Locale.getDefault().getLanguage());

                    Logger.printLog("\n[OperacionesAPI] PARAMETROS =>" + content);
                    urlRequest = "https://sign.example/cgi-bin/preview";
                    Logger.printLog("\n[OperacionesAPI] " + urlRequest);
                    httpMethod = "POST";

                    return new HttpRequester().uploadMultipart(context, urlRequest, content, data, CommonUtils.getCookie(context), operation);
                case "descargar_pagina_previsualizacion":
                    // extraData names the preview image and serves both as the query parameter and
                    // as the local path given to the requester. The GET is sent here directly
                    // instead of at the end of the switch, and the user comes from
                    // CommonUtils.getUsername rather than params[0].
                    filePath = extraData;
                    urlRequest = "https://sign.example/cgi-bin/preview?usuario=" + CommonUtils.getUsername(context) +
                            "&imagen=" + filePath;
                    httpRequester = new HttpRequester();
                    httpRequester.filePath = filePath;
                    return httpRequester.sendGet(urlRequest, moment, operation, accountIndex, context);

                case "validar_firma":
                    // Parameters take other meanings here: data is the password, moment is the
                    // code and extraData is the hash being validated.
                    ContentValues values = new ContentValues(5);
                    values.put("hash_original", extraData);
                    values.put("usuario", user);
                    values.put("password", data);
                    values.put("metodo", "password");
                    values.put("codigo", moment);
                    values.put("source", "Android");
                    values.put("version", CommonUtils.versionApp);
                    values.put("idioma", Locale.getDefault().getLanguage());

                    // La contrasena no se escribe en el log
                    ContentValues logValues = new ContentValues(values);
                    logValues.remove("password");
                    Logger.printLog("\n[OperacionesAPI] VALORES => " + logValues);
                    // The null fourth argument sits where other sendPost calls pass moment.
                    return new HttpRequester().sendPost("https://sign.example/cgi-bin/firma", values, operation, null, context);
                case "mandar_informacion":
                    // Sends a text from extraData to a logging endpoint. onPostExecute gives no
                    // callback for this operation, on success or on failure.
                    values = new ContentValues(5);
                    values.put("usuario", user);
                    values.put("texto", extraData);

                    Logger.printLog("\n[OperacionesAPI] VALORES => " + values);
                    return new HttpRequester().sendPost("https://timeclock.example/cgi-bin/reloj-laboral/al_log", values, operation, moment, context);
                case "cambiar_foto_usuario":
                    Logger.printLog("\n[OperacionesAPI] Cambia la foto de usuario");
                    // The multipart form carries only the user; the photo comes from data.
                    content = new HashMap<>(2);
                    content.put("usuario", user);

                    Logger.printLog("\n[OperacionesAPI] " + "https://timeclock.example/cgi-bin/reloj-laboral/foto");
                    httpMethod = "POST";
                    return new HttpRequester().uploadMultipart(context, "https://timeclock.example/cgi-bin/reloj-laboral/foto", content, data, CommonUtils.getCookie(context), operation);
                case "eliminar_foto_usuario":
                    // Removal uses sendDelete on the same address that the upload posts to.
                    values = new ContentValues();
                    values.put("usuario", user);
                    values.put("source", "android");
                    values.put("version", CommonUtils.versionApp);
                    values.put("idioma", Locale.getDefault().getLanguage());

                    return new HttpRequester().sendDelete(context, "https://timeclock.example/cgi-bin/reloj-laboral/foto", values, operation, moment);
                case "estoy_trabajando":
                    // The URL is built with the operation as path segment and sent by the shared
                    // GET below.
                    urlRequest = getEstoyTrabajandoRequest(user);
                    Logger.printLog("\n[OperacionesAPI] La url es " + urlRequest);
                    break;

                default:
                    // An unknown operation returns null, which onPostExecute reports as a network
                    // error message rather than as an unknown operation.
                    Logger.printLog("\n[OperacionesAPI] No coincide con ninguna accion");
                    return null;
            }

            // Every branch that reaches this point is a GET, so the method is reset even if a
            // sixth parameter set POST. onPostExecute relies on this for its callback tag.
            httpMethod = "GET";
            Logger.printLog("\n[OperacionesAPI] LANZAR cuenta:" + accountIndex + " operacion " + operation);
            return new HttpRequester().sendGet(urlRequest, moment, operation, accountIndex, context);
        } catch (Exception e)
        {
            // Any exception from the builders or from HttpRequester becomes a null result, handled
            // like a missing answer in onPostExecute.
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Sends the value stored in the login preferences as actualizado when one exists; without a
     * stored value the same URL is built without that parameter.
     */
    private String getDatosTrabajadorRequest(String user)
    {
        SharedPreferences prefs;
        String actualizado;
        String urlRequest;

        urlRequest = "";
        prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // The key uses CommonUtils.getUsername, not the user argument, so both must refer to the
        // same account for the stored value to match. onPostExecute removes this key when it falls
        // back to the local data file.
        actualizado = prefs.getString("actualizado_" + CommonUtils.getUsername(context), "");

        if (!actualizado.isEmpty())
            urlRequest = "https://" + CommonUtils.dominioApp +
                    "/cgi-bin/reloj-laboral/datos?usuario=" + user + "&actualizado=" + actualizado + "&source=android&version=" + CommonUtils.versionApp
                    + "&idioma=" + Locale.getDefault().getLanguage();
        else
            urlRequest = "https://" + CommonUtils.dominioApp +
                    "/cgi-bin/reloj-laboral/datos?usuario=" + user + "&source=android&version=" + CommonUtils.versionApp
                    + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * extraData is inserted after the user as a raw fragment, such as the action and ids for the
     * folder operation. Account, database and role read through CommonUtils follow it.
     */
    private String getEditarNubeRequest(String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/editar_nube?usuario=" + user
                + "&" + extraData
                + "&cuenta=" + CommonUtils.getPrincipal(context)
                + "&bd=" + CommonUtils.getBd(context)
                + "&rol=" + CommonUtils.getRol(context)
                + "&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * The colleague id is appended unencoded, and the photo size is fixed at 120.
     */
    private String getDescargarFotoColegaRequest(String user, String data)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/foto_colega?usuario=" + user
                + "&colega=" + data +
                "&size=120&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * With user u and data "&grupo=3" the query becomes ?usuario=u&grupo=3&source=android..., and
     * an empty data adds nothing.
     */
    private String getColegasRequest(String user, String data)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/colegas" +
                "?usuario=" + user + data +
                "&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * data is placed after an & as a raw fragment; the app parameter is fixed.
     */
    private String getMandarPeticionCallBack(String user, String data)
    {
        String urlRequest;
        urlRequest = "https://webcall.example/cgi-bin/telefacil2/telefacil_m_webcall?principal=" + user +
                "&" + data +
                "&app=fendevia&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * extraData is the folder id whose contents are requested; account, database and role come
     * from CommonUtils.
     */
    private String getDocumentosDropboxRequest(String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/reloj_ficheros?usuario=" + user
                + "&cuenta=" +
                CommonUtils.getPrincipal(context) +
                "&bd=" + CommonUtils.getBd(context) + "&idcarpeta=" + extraData +
                "&source=android&version=" + CommonUtils.versionApp
                + "&rol=" + CommonUtils.getRol(context) + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * extraData is sent as periodo, unencoded.
     */
    private String getPdfRegistroURL(String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/pdf_registro" +
                "?usuario=" + user + "&periodo=" + extraData +
                "&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * Returns a GET URL, or the empty string when nothing should be requested. As a side effect it
     * may update CommonUtils.lastLocation.
     */
    private String getObtenerGeoEtiquetaRequest(String user, String data)
    {
        String urlRequest;
        Logger.printLog("\n[OperacionesAPI] pedimos ETIQUETA__");
        // More than two characters is taken as an explicit coordinate string from the caller.
        if (data.length() > 2)
        {
            Logger.printLog("\n[OperacionesAPI] pedimos ETIQUETA__1");

            Logger.printLog("\n[OperacionesAPI] ANTES <" + data + ">");
            // Spaces are removed so the value fits in the query; "40.1, -3.7" becomes "40.1,-3.7".
            data = data.replaceAll(" ", "");
            Logger.printLog("\n[OperacionesAPI] DESPUES <" + data + ">");

            urlRequest = "https://" + CommonUtils.dominioApp +
                    "/cgi-bin/reloj-laboral/geo?usuario=" + user + "&geo=" + data
                    + "&source=android&version=" + CommonUtils.versionApp
                    + "&idioma=" + Locale.getDefault().getLanguage();
        } else
        {
            // Without caller coordinates the current location is used; when no location is known,
            // nothing is requested.
            if (CommonUtils.ubicacionInicial == null)
            {
                Logger.printLog("\n[OperacionesAPI] pedimos ETIQUETA__3");

                Logger.printLog("\n[OperacionesAPI] La geo es null");
                return "";
            } else
            {
                Logger.printLog("\n[OperacionesAPI] pedimos ETIQUETA__2");
                // Enviamos la latitud y la longitud
                urlRequest = "https://" + CommonUtils.dominioApp +
                        "/cgi-bin/reloj-laboral/geo?usuario=" + user + "&geo=" + CommonUtils.ubicacionInicial.getLatitude()
                        + "," + CommonUtils.ubicacionInicial.getLongitude() +
                        "&source=android&version=" + CommonUtils.versionApp
                        + "&idioma=" + Locale.getDefault().getLanguage();

                // The location is compared with the last one sent by exact equality of latitude
                // and longitude, and an identical position returns empty so the same label is not
                // requested twice. Otherwise lastLocation is updated here, before the request is
                // sent, so a failed request is not repeated for the same position.
                if (CommonUtils.lastLocation != null && CommonUtils.ubicacionInicial.getLongitude()
                        == CommonUtils.lastLocation.getLongitude() && CommonUtils.ubicacionInicial.getLatitude()
                        == CommonUtils.lastLocation.getLatitude())
                {
                    Logger.printLog("\n[OperacionesAPI] pedimos ETIQUETA__2 falla");
                    return "";
                }
                else
                    CommonUtils.lastLocation = CommonUtils.ubicacionInicial;
            }
        }
        return urlRequest;
    }

    /**
     * Fetches the user's own photo at size 120. The account chosen in doInBackground is only
     * logged here and reaches sendGet through accountIndex.
     */
    private String getDescargarFotoRequest(String user)
    {
        String urlRequest;
        Logger.printLog("\n[OperacionesAPI] descargar_foto cuenta:" + accountIndex);
        urlRequest = "https://" + CommonUtils.dominioApp +
                "/cgi-bin/reloj-laboral/foto?usuario=" + user + "&size=120" +
                "&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * Same shape as the photo request, without a size.
     */
    private String getDescargarLogoRequest(String user)
    {
        String urlRequest;
        Logger.printLog("\n[OperacionesAPI] descargar_logo cuenta:" + accountIndex);

        urlRequest = "https://" + CommonUtils.dominioApp +
                "/cgi-bin/reloj-laboral/logo?usuario=" + user +
                "&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * Sends a POST to the signing endpoint of dominioApp and returns the answer; extraData carries
     * the month, year and signing phone.
     */
    private String getSolicitarCodigoRequest(String user)
    {
        String urlRequest;
        Logger.printLog("\n[OperacionesAPI] solicitar codigo firma");

        //Peticion HTTP POST
        urlRequest = "https://" + CommonUtils.dominioApp +
                "/cgi-bin/reloj-laboral/firma";

        ContentValues values = new ContentValues();
        values.put("usuario", user);
        // Splitting on & turns "mes&anyo&movil" into three parts, used in that order. With fewer
        // than three parts none of them is sent, and any parts beyond the third are ignored.
        String datos[] = extraData.split("&");
        try
        {
            if (datos.length >= 3)
            {
                String mes = datos[0];
                String anyo = datos[1];
                String movilFirma = datos[2];

                values.put("mes", mes);
                values.put("anyo", anyo);
                values.put("movil_firma", movilFirma);
            }
            values.put("dispositivo", CommonUtils.deviceId);
            values.put("devfrom", Build.MODEL + " " + Build.VERSION.RELEASE);
            values.put("source", "Android");
            values.put("sms", "android");
            values.put("hash", CommonUtils.appSignatureHash);
            values.put("version", CommonUtils.versionApp);
            values.put("idioma", Locale.getDefault().getLanguage());

            Logger.printLog("\n[OperacionesAPI] PARAMETROS =>" + values);

            Logger.printLog("\n[OperacionesAPI] " + urlRequest);
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        // Set so the callback tag reads POST_solicitar_codigo.
        httpMethod = "POST";
        return new HttpRequester().sendPost(urlRequest, values, operation, moment, context);
    }

    /**
     * Same endpoint and layout as the code request, but the third part of extraData is the
     * received code, and the current location is attached when known.
     */
    private String getFirmarReporteRequest(String user)
    {
        String urlRequest;
        Logger.printLog("\n[OperacionesAPI] firmar reporte");

        //Peticion HTTP POST
        urlRequest = "https://" + CommonUtils.dominioApp +
                "/cgi-bin/reloj-laboral/firma";

        ContentValues values = new ContentValues();
        values.put("usuario", user);
        String datos[] = extraData.split("&");
        try
        {
            if (datos.length >= 3)
            {
                String mes = datos[0];
                String anyo = datos[1];
                String codigo = datos[2];

                values.put("mes", mes);
                values.put("anyo", anyo);
                values.put("codigo", codigo);
            }
            values.put("dispositivo", CommonUtils.deviceId);
            values.put("devfrom", Build.MODEL + " " + Build.VERSION.RELEASE);
            values.put("source", "Android");
            values.put("version", CommonUtils.versionApp);
            values.put("idioma", Locale.getDefault().getLanguage());

            if (CommonUtils.ubicacionInicial != null)
            {
                values.put("geo", CommonUtils.ubicacionInicial.getLatitude() + "," + CommonUtils.ubicacionInicial.getLongitude());
                values.put("precision", CommonUtils.ubicacionInicial.getAccuracy());
                // Location times are sent in whole seconds: a getTime() of 12345678 milliseconds
                // is sent as 12345.
                values.put("geotimestamp", CommonUtils.ubicacionInicial.getTime() / 1000);
            } else
                Logger.printLog("\n[OperacionesAPI] No tiene geo");

            Logger.printLog("\n[OperacionesAPI] PARAMETROS =>" + values);

            Logger.printLog("\n[OperacionesAPI] " + urlRequest);
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        httpMethod = "POST";
        return new HttpRequester().sendPost(urlRequest, values, operation, moment, context);
    }

    /**
     * This is the GET form of the endpoint that the code and signing builders POST to; the shared
     * GET at the end of doInBackground sends it.
     */
    private String getMovilFirmaRequest(String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp +
                "/cgi-bin/reloj-laboral/firma?usuario=" + user +
                "&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * extraData is the project name to create, sent here as a form POST.
     */
    private String getNuevoProyectoRequest(String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/proyectos";

        ContentValues values = new ContentValues();
        values.put("usuario", user);
        values.put("proyecto", extraData);
        values.put("dispositivo", CommonUtils.deviceId);
        values.put("devfrom", Build.MODEL + " " + Build.VERSION.RELEASE);
        values.put("source", "Android");
        values.put("version", CommonUtils.versionApp);
        values.put("idioma", Locale.getDefault().getLanguage());

        Logger.printLog("\n[OperacionesAPI] PARAMETROS =>" + values);
        Logger.printLog("\n[OperacionesAPI] " + urlRequest);
        httpMethod = "POST";
        return new HttpRequester().sendPost(urlRequest, values, operation, moment, context);
    }

    /**
     * A GET on the same projects endpoint that the creation request posts to, without a project
     * field.
     */
    private String getListarProyectosRequest(String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp +
                "/cgi-bin/reloj-laboral/proyectos?usuario=" + user +
                "&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * A plain GET; the caller's extraData is not used.
     */
    private String getVerCorreccionesRegistroRequest(String user)
    {
        String urlRequest;
        Logger.printLog("\n[OperacionesAPI] Ver propuestas de correccion");
        urlRequest = "https://" + CommonUtils.dominioApp +
                "/cgi-bin/reloj-laboral/correcciones?usuario=" + user +
                "&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * data is the project to assign, and extraData holds the time, the record id and an optional
     * comment separated by &.
     */
    private String getPropuestaCambioRegistroRequest(String data, String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/correcciones";

        ContentValues values = new ContentValues();
        values.put("usuario", user);
        values.put("accion", "proponer");

        if (data.length() > 0)
        {
            Logger.printLog("\n[OperacionesAPI] El proyecto que quiere poner es <" + data + ">");
            // A project equal, ignoring case, to the localized sin_proyecto string is sent as an
            // empty value. An empty data sends no project field at all.
            values.put("nuevo_proyecto", data.equalsIgnoreCase(context.getString(R.string.sin_proyecto)) ? "" : data);
        }

        // For "M&42&revisar", nuevo_momento is M, reg_id is 42 and texto is revisar. With two
        // parts texto is empty, and a comment containing & splits into four parts and is also sent
        // as empty. With fewer than two parts none of these fields is sent.
        String datos[] = extraData.split("&");
        if (datos.length >= 2)
        {
            String momento = datos[0];
            String registroId = datos[1];
            String comentario = "";
            if (datos.length == 3)
                comentario = datos[2];

            values.put("texto", comentario);
            values.put("nuevo_momento", momento);
            values.put("reg_id", registroId);
        }

        values.put("dispositivo", CommonUtils.deviceId);
        values.put("devfrom", Build.MODEL + " " + Build.VERSION.RELEASE);
        values.put("source", "Android");
        values.put("version", CommonUtils.versionApp);
        values.put("idioma", Locale.getDefault().getLanguage());

        Logger.printLog("\n[OperacionesAPI] PARAMETROS =>" + values);
        httpMethod = "POST";
        return new HttpRequester().sendPost(urlRequest, values, operation, moment, context);
    }

    /**
     * Deletes the annotation whose id is in extraData, using DELETE with form values.
     */
    private String getBorrarAnotacionRequest(String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/anotaciones";

        ContentValues values = new ContentValues();
        values.put("usuario", user);
        values.put("id", extraData);
        values.put("source", "android");
        values.put("version", CommonUtils.versionApp);
        values.put("idioma", Locale.getDefault().getLanguage());

        httpMethod = "DELETE";

        return new HttpRequester().sendDelete(context, urlRequest, values, operation, moment);
    }

    /**
     * Posts an annotation whose text is extraData, adding location, time zone and device. The
     * moment is added only when it is non-empty, and it must not be null here.
     */
    private String getAnotacionesRequest(String data, String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/anotaciones";

        // Construimos los POST PARAMETERS
        ContentValues values = new ContentValues();
        values.put("usuario", user);
        values.put("texto", extraData);

        Logger.printLog("\n[OperacionesAPI] texto " + extraData);

        if (CommonUtils.ubicacionInicial != null)
        {
            values.put("geo", CommonUtils.ubicacionInicial.getLatitude() + "," + CommonUtils.ubicacionInicial.getLongitude());
            values.put("precision", CommonUtils.ubicacionInicial.getAccuracy());
            values.put("geotimestamp", CommonUtils.ubicacionInicial.getTime() / 1000);
            values.put("mockprovider", CommonUtils.ubicacionInicial.isFromMockProvider());
        }

        // GUARDAMOS zona horaria actual
        Calendar calendario = Calendar.getInstance();

        TimeZone tz = calendario.getTimeZone();
        values.put("tz", tz.getID());

        // GUARDAMOS el dispositivo
        values.put("dispositivo", CommonUtils.deviceId);
        values.put("devfrom", android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE);
        values.put("source", "android");
        values.put("version", CommonUtils.versionApp);
        values.put("idioma", Locale.getDefault().getLanguage());

        if (!moment.isEmpty())
            values.put("momento", moment);

        httpMethod = "POST";

        // A non-empty data lists attachments separated by newlines and switches to a multipart
        // upload of the same fields, converted to strings. Two names separated by a newline give
        // num_adjuntos 2.
        if (!data.isEmpty())
        {
            Map<String, String> content = new HashMap<>(2);

            Logger.printLog("\n[OperacionesAPI] Tiene ficheros adjuntos");

            content.put("usuario", user);
            Logger.printLog("\n[OperacionesAPI] USUARIO " + user);
            content.put("texto", extraData);

            if (CommonUtils.ubicacionInicial != null)
            {
                content.put("geo", CommonUtils.ubicacionInicial.getLatitude() + "," + CommonUtils.ubicacionInicial.getLongitude());
                content.put("precision", String.valueOf(CommonUtils.ubicacionInicial.getAccuracy()));
                content.put("geotimestamp", String.valueOf(CommonUtils.ubicacionInicial.getTime() / 1000));
                content.put("mockprovider", String.valueOf(CommonUtils.ubicacionInicial.isFromMockProvider()));
            }

            content.put("tz", tz.getID());
            content.put("dispositivo", CommonUtils.deviceId);
            content.put("devfrom", android.os.Build.MODEL + " " + Build.VERSION.RELEASE);
            content.put("source", "android");
            content.put("version", CommonUtils.versionApp);
            content.put("idioma", Locale.getDefault().getLanguage());
            content.put("num_adjuntos", String.valueOf(data.split("\n").length));

            if (!moment.isEmpty())
                content.put("momento", moment);

            return new HttpRequester().uploadMultipart(context, urlRequest, content, data, CommonUtils.getCookie(context), operation);
        }
        // Without attachments the values are sent as an ordinary form POST.
        return new HttpRequester().sendPost(urlRequest, values, operation, CommonUtils.getCookie(context), context);
    }

    /**
     * With GET it only builds the geoqr URL for doInBackground to send. With POST it builds the
     * form from extraData, sends it and returns the answer.
     */
    private String getRegistroAdicionalURL(String user, String data)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/geoqr?usuario=" + user;

        if (httpMethod.equalsIgnoreCase("POST"))
        {
            ContentValues values = new ContentValues();
            values.put("usuario", user);

            // Si la data (el qr es vacia) mandamos mandamos la localizacion
            if (extraData.isEmpty())
            {
                Logger.printLog("\n[OperacionesAPI] mandamos la localizacion");
                if (CommonUtils.ubicacionInicial != null)
                {
                    values.put("geo", CommonUtils.ubicacionInicial.getLatitude() + "," + CommonUtils.ubicacionInicial.getLongitude());
                    values.put("precision", CommonUtils.ubicacionInicial.getAccuracy());
                    values.put("geotimestamp", CommonUtils.ubicacionInicial.getTime() / 1000);
                    values.put("mockprovider", CommonUtils.ubicacionInicial.isFromMockProvider());
                }
            } else
            {
                // "background" marks a location captured in the background; the current location
                // is still added below.
                if (extraData.equalsIgnoreCase("background"))
                {
                    Logger.printLog("\n[OperacionesAPI] indicamos que es una localizacion en el background");
                    values.put("background", "true");
                } else
                {
                    if (extraData.equalsIgnoreCase("background&offline"))
                    {
                        // La contrasena trae los campos geo, precision, geotimestamp, mockprovider y delay separados por @
                        String[] fieldValues = data.split("@");
                        Logger.printLog("\n[OperacionesAPI] CONTRASENA " + data);

                        if (fieldValues.length >= 5)
                        {
                            values.put("geo", fieldValues[0]);
                            values.put("precision", fieldValues[1]);
                            values.put("geotimestamp", fieldValues[2]);
                            values.put("mockprovider", fieldValues[3]);
                            values.put("delay", fieldValues[4]);
                            values.put("background", "true");

                            Logger.printLog("\n[OperacionesAPI] METIO LOS DATOS CORRECTAMENTE ");
                        }
                    } else
                    {
                        Logger.printLog("\n[OperacionesAPI] mandamos el qr:<" + extraData + ">");
                        // Any other extraData is taken as the scanned QR content.
                        values.put("qr", extraData);
                    }
                }

                // Si tiene la localizacion, la mandamos
                if (CommonUtils.ubicacionInicial != null && !extraData.equalsIgnoreCase("background&offline"))
                {
                    // The offline case is excluded so the stored coordinates above are not
                    // replaced by the current location, since put overwrites an existing key.
                    values.put("geo", CommonUtils.ubicacionInicial.getLatitude() + "," + CommonUtils.ubicacionInicial.getLongitude());
                    values.put("precision", CommonUtils.ubicacionInicial.getAccuracy());
                    values.put("geotimestamp", CommonUtils.ubicacionInicial.getTime() / 1000);
                    values.put("mockprovider", CommonUtils.ubicacionInicial.isFromMockProvider());
                }
            }

            // GUARDAMOS zona horaria actual
            Calendar calendario = Calendar.getInstance();
            TimeZone tz = calendario.getTimeZone();
            values.put("tz", tz.getID());

            // GUARDAMOS el dispositivo
            values.put("dispositivo", CommonUtils.deviceId);
            values.put("devfrom", android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE);
            values.put("source", "Android");
            values.put("version", CommonUtils.versionApp);
            values.put("idioma", Locale.getDefault().getLanguage());

            httpMethod = "POST";

            Logger.printLog("\n[OperacionesAPI] PARAMETROS POST " + values.toString());

            return new HttpRequester().sendPost(urlRequest, values, operation, moment, context);
        }
        // In GET mode only the user is in the URL, and doInBackground sends it through the shared
        // GET.
        return urlRequest;
    }

    /**
     * The same URL and values serve both registering and removing the push token; only the method
     * differs.
     */
    private String getActivarNotificacionesRequest(String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/notificaciones" +
                "?usuario=" + user;

        ContentValues cv = new ContentValues();
        cv.put("usuario", user);
        cv.put("cloud", "gcm");
        cv.put("token", extraData);
        cv.put("source", "android");
        cv.put("version", CommonUtils.versionApp);
        cv.put("idioma", Locale.getDefault().getLanguage());

        // The device id is added only for the POST.
        if (httpMethod.equalsIgnoreCase("POST"))
        {
            Logger.printLog("\n[OperacionesAPI] http quiere activar las notificaciones token = " + extraData);

            cv.put("id", CommonUtils.deviceId);
            // A null token, as with fewer than five parameters, is not sent. Instead a <msgerr>
            // string without an <error> tag is returned, which onPostExecute treats as an error,
            // passing the sin_token text to the callback.
            if (extraData != null)
            {
                httpMethod = "POST";
                return new HttpRequester().sendPost(urlRequest, cv, operation, moment, context);
            } else
            {
                Logger.printLog("\n[OperacionesAPI] ATENCION: No se activan las notificaciones porque el token es nulo");
                return "<msgerr>" + context.getString(R.string.sin_token) + "</msgerr>";
            }
        } else
        {
            Logger.printLog("\n[OperacionesAPI] quiere desactivar las notificaciones token= " + extraData);
            // Recorded as DELETE so the callback tag reads DELETE_notificaciones.
            httpMethod = "DELETE";
            return new HttpRequester().sendDelete(context, urlRequest, cv, operation, moment);
        }
    }

    private String getHorarioRequest(String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp +
                "/cgi-bin/reloj-laboral/horarios?usuario=" + user
                + "&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();

        // A non-empty extraData is appended as an extra query fragment; extraData must not be null
        // here.
        if (!extraData.isEmpty())
        {
            Logger.printLog("\n[OperacionesAPI] Siii tiene adicional " + extraData);
            urlRequest += "&" + extraData;
        }

        return urlRequest;
    }

    /**
     * Same pattern as the schedule request: a non-empty extraData is appended after an &.
     */
    private String getVacacionesRequest(String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp +
                "/cgi-bin/reloj-laboral/vacaciones?usuario=" + user
                + "&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();

        if (!extraData.isEmpty())
        {
            urlRequest += "&" + extraData;
        }
        return urlRequest;
    }

    /**
     * The path segment is the operation name. In GET mode extraData selects what to fetch; in POST
     * mode it describes the clock event.
     */
    private String getRegistroRequest(String data, String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/" + operation + "?usuario=" + user
                + "&descansos=1";

        if (httpMethod.equalsIgnoreCase("POST"))
        {
            ContentValues values = new ContentValues();
            boolean qr = false;

            // An extraData ending in qr=1 marks a QR clock event. Without a delay it is cut to its
            // first character, so "1&qr=1" becomes "1"; with a delay only "&qr=1" is removed, so
            // "delay=300&qr=1" becomes "delay=300".
            if (extraData.endsWith("qr=1"))
            {
                qr = true;
                if (!extraData.contains("delay"))
                    extraData = extraData.substring(0, 1);
                else
                    extraData = extraData.replace("&qr=1", "");
            }

            values.put("usuario", user);

            boolean delay = false;

            // substring(6) drops the six characters of "delay=", so extraData must start with it;
            // "delay=300" sends delay 300. Otherwise extraData is sent as activo.
            if (extraData.contains("delay="))
            {
                delay = true;

                // Concatenar fecha
                String fecha = extraData.substring(6);
                Logger.printLog("\n[OperacionesAPI] delay valor " + fecha);
                values.put("delay", fecha);

            } else
                values.put("activo", extraData);

            // An empty data sends no project.
            if (!data.isEmpty())
                values.put("proyecto", data);

            if (CommonUtils.ubicacionInicial != null)
            {
                values.put("geo", CommonUtils.ubicacionInicial.getLatitude() + "," + CommonUtils.ubicacionInicial.getLongitude());
                values.put("precision", CommonUtils.ubicacionInicial.getAccuracy());
                values.put("geotimestamp", CommonUtils.ubicacionInicial.getTime() / 1000);
                values.put("mockprovider", CommonUtils.ubicacionInicial.isFromMockProvider());

                Logger.printLog("\n[OperacionesAPI] Valores precision:" + CommonUtils.ubicacionInicial.getAccuracy() + "  time:" + CommonUtils.ubicacionInicial.getTime() / 1000 + "  esmock:" + CommonUtils.ubicacionInicial.isFromMockProvider());
            }

            // qr is sent, as the integer 1, only for QR events.
            if (qr)
                values.put("qr", 1);

            // GUARDAMOS zona horaria actual
            Calendar calendario = Calendar.getInstance();

            TimeZone tz = calendario.getTimeZone();
            values.put("tz", tz.getID());

            // GUARDAMOS el dispositivo
            values.put("dispositivo", CommonUtils.deviceId);
            values.put("devfrom", android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE);
            values.put("source", "android");
            values.put("version", CommonUtils.versionApp);
            values.put("idioma", Locale.getDefault().getLanguage());

            httpMethod = "POST";

            if (delay)
                Logger.printLog("\n[OperacionesAPI] [ModoSinConexion] " + values);

            return new HttpRequester().sendPost(urlRequest, values, operation, moment, context);
        }

        // GET mode adds the common parameters to the registro URL before the caller's fragment.
        urlRequest += "&source=android&idioma=" + Locale.getDefault().getLanguage() + "&version=" + CommonUtils.versionApp;

        // Spaces in the fragment become %20 unless it contains solo_ultima_entrada, in which case
        // it is appended unchanged.
        if (!extraData.contains("solo_ultima_entrada"))
            extraData = extraData.replaceAll(" ", "%20");
        // An empty fragment, or one containing servicio, is dropped entirely, and the annotation
        // and set-hours flags are then left out as well.
        if (!extraData.isEmpty() && !extraData.contains("servicio"))
            urlRequest += "&" + extraData + "&anotaciones=1&horas_establecidas=1";

        return urlRequest;
    }

    /**
     * The path segment is the operation name, so the URL ends in logout.
     */
    private String getLogoutRequest(String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/" + operation + "?usuario=" + user +
                "&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * Only the password is URL-encoded, with UTF-8; the user name goes into the query unchanged.
     * Both travel in the GET query string.
     */
    private String getLoginRequest(String user, String password) throws UnsupportedEncodingException
    {
        String urlRequest;
        String pass;
        Logger.printLog("\n[OperacionesAPI] Hace el login usuario:" + user);

        pass = URLEncoder.encode(password, StandardCharsets.UTF_8.name());
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/" + operation + "?usuario=" + user +
                "&password=" + pass +
                "&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();
        return urlRequest;
    }

    /**
     * Built like the logout URL, with the operation as path segment, and sent by the shared GET.
     */
    private String getEstoyTrabajandoRequest(String user)
    {
        String urlRequest;
        urlRequest = "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/" + operation + "?usuario=" + user +
                "&source=android&version=" + CommonUtils.versionApp
                + "&idioma=" + Locale.getDefault().getLanguage();

        return urlRequest;
    }


    /**
     * Notifica al callback el resultado de la operacion segun la respuesta del servidor.
     *
     * @param result Copia de la respuesta del servidor (en XML).
     */
    @Override
    protected void onPostExecute(String result)
    {
        // Runs on the UI thread, which is why Toasts can be shown here. A non-null result counts
        // as success only when its <error> tag holds 0; any other answer, including an empty
        // string, takes the error path with the <msgerr> text. The last argument of every
        // onProcessFinish call is the method and the operation joined by an underscore, for
        // example POST_registro.
        String res;
        String msgerr;

        if (result != null)
        {
            res = extractTag("error", result);
            if (callback == null)
            {
                Logger.printLog("\n[OperacionesAPI] DELEGATE NULL no hacemos nada result no null");
            } else
            {
                if (res.equalsIgnoreCase("0"))
                {
                    Logger.printLog("res = 0 (guay) tipo_peticion " + httpMethod + " operacion " + operation);

                    if (operation.equalsIgnoreCase("login") || operation.equals("notificaciones"))
                    {
                        Logger.printLog("\n[OperacionesAPI] " + res);
                    }

                    if (operation.equalsIgnoreCase("descargar_foto"))
                    {
                        Logger.printLog("\n[OperacionesAPI] TERMINA DE DESCARGAR LA FOTO");
                        // The photo download passes an empty third argument; the PDF and file
                        // downloads below pass extraData instead.
                        callback.onProcessFinish(result, false, "", httpMethod + "_" + operation);
                    }
                    else if (operation.equalsIgnoreCase("descargar_pdf"))
                    {
                        Logger.printLog("\n[OperacionesAPI] viene del pdf mostramos un toast y nada mas");
                        // A Toast confirms the download before the callback is called.
                        Toast.makeText(context, context.getString(R.string.pdf_descargado), Toast.LENGTH_LONG).show();
                        callback.onProcessFinish(result, false, extraData, httpMethod + "_" + operation);
                    } else
                    {
                        if (operation.equalsIgnoreCase("descargar_fichero"))
                        {
                            Logger.printLog("\n[OperacionesAPI] viene de descargar fichero mostramos un toast y nada mas");
                            Toast.makeText(context, context.getString(R.string.fichero_descargado), Toast.LENGTH_LONG).show();
                            callback.onProcessFinish(result, false, extraData, httpMethod + "_" + operation);
                        } else if (operation.equalsIgnoreCase("obtener_datos_trabajador"))
                        {
                            // With an empty body the stored actualizado value is dropped, so the
                            // next getDatosTrabajadorRequest builds its URL without it. The
                            // callback then receives the text of the current user's local datos
                            // file instead of the body.
                            if (result.isEmpty())
                            {
                                // Sin datos nuevos: se usan los datos guardados en el fichero local
                                SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("actualizado_" + CommonUtils.getUsername(context));
                                editor.apply();

                                // The file lives in the app's files directory, named datos_
                                // followed by the username; if it is missing, the callback is not
                                // called.
                                String filePath = context.getFilesDir().getAbsolutePath() + File.separator + "datos_" + CommonUtils.getUsername(context);

                                try
                                {
                                    File file = new File(filePath);

                                    if (file.exists())
                                    {
                                        FileInputStream in = new FileInputStream(filePath);
                                        InputStreamReader inputStreamReader = new InputStreamReader(in);

                                        String datosTrabajador = CommonUtils.leerTexto(inputStreamReader);
                                        Logger.printLog("\n[OperacionesAPI] Se han leido " + datosTrabajador.length() + " caracteres del fichero de datos");

                                        callback.onProcessFinish(datosTrabajador, false, "", httpMethod + "_" + operation);
                                    } else
                                        Logger.printLog("\n[OperacionesAPI] No hay fichero de datos del trabajador");

                                } catch (IOException e)
                                {
                                    // A read failure is rethrown unchecked on the UI thread
                                    // instead of being reported through the callback.
                                    throw new RuntimeException(e);
                                }
                            } else
                            {
                                callback.onProcessFinish(result, false, "", httpMethod + "_" + operation);
                            }
                        } else
                        {
                            // A successful POST registro is signalled to the callback with fichaje
                            // as the third argument.
                            if (httpMethod.equalsIgnoreCase("POST") && operation.equalsIgnoreCase("registro"))
                            {
                                Logger.printLog("\n[OperacionesAPI] hizo un fichaje");
                                callback.onProcessFinish(result, false, "fichaje", httpMethod + "_" + operation);
                            } else if (operation.equalsIgnoreCase("mandar_informacion"))
                            {
                                // Successful mandar_informacion answers are only logged.
                                Logger.printLog("\n[OperacionesAPI] informacion mandada bien");
                            } else
                            {
                                Logger.printLog("\n[OperacionesAPI] hizo otra cosa adicional tipo_peticion:" + httpMethod + " operacion " + operation);
                                // All other successes pass extraData back as the third argument.
                                callback.onProcessFinish(result, false, extraData, httpMethod + "_" + operation);
                            }
                        }
                    }
                } else
                {
                    // The <msgerr> text becomes the message given to the callback, after the
                    // adjustments below.
                    msgerr = extractTag("msgerr", result);
                    Logger.printLog("\n[OperacionesAPI] QUITAR! msgerr:" + result);
                    Logger.printLog("\n[OperacionesAPI] Es un error operacion <" + operation + "> tipo_peticion <" + httpMethod + ">  error <" + msgerr + ">");

                    // A host-unreachable message is replaced by the localized check-connection
                    // text.
                    if (msgerr.equalsIgnoreCase("Host unreachable"))
                        msgerr = context.getString(R.string.compruebe_conexion);
                    else
                    {
                        // When a login fails with the server's wrong-credentials message and a
                        // username is stored, a forgot-password hint is appended, and result is
                        // replaced by login before it is passed to the callback.
                        if (operation.equalsIgnoreCase("login") && !CommonUtils.getUsername(context).isEmpty() && msgerr.equalsIgnoreCase("Usuario y/o contrase\u00F1a incorrectos"))
                        {
                            msgerr = msgerr.concat("." + "\n\n" + context.getString(R.string.ayuda_forgot_password));
                            result = "login";
                        }
                    }

                    // Errors for geo labels and for mandar_informacion reach no callback; the geo
                    // case only sets CommonUtils.errorEtiquetaGeo.
                    if (operation.equalsIgnoreCase("obtener_geo_etiqueta") || operation.equalsIgnoreCase("mandar_informacion"))
                    {
                        Logger.printLog("\n[OperacionesAPI] Es un error de " + operation + " => " + msgerr);
                        if (operation.equalsIgnoreCase("obtener_geo_etiqueta"))
                            CommonUtils.errorEtiquetaGeo = true;
                    } else
                    {
                        if (operation.equalsIgnoreCase("descargar_fichero"))
                            callback.onProcessFinish(result, true, msgerr, httpMethod + "_" + operation);
                        else
                        {
                            callback.onProcessFinish(result, true, msgerr, httpMethod + "_" + operation);
                        }
                    }
                }
            }
        } else
        {
            if (callback == null)
            {
                Logger.printLog("\n[OperacionesAPI] DELEGATE NULL no hacemos nada result == null");
            } else
            {
                Logger.printLog("result es null OPERACION:" + operation);
                // When there is no answer at all, connectivity is checked again. Without a network
                // the callback gets sin_conexion and err_red_2; otherwise it gets otro_error and
                // err_red_1, which also covers unknown operations and exceptions in
                // doInBackground.
                if (!isNetworkAvailable())
                {
                    callback.onProcessFinish("sin_conexion", true, context.getString(R.string.err_red_2), httpMethod + "_" + operation);
                } else
                {
                    callback.onProcessFinish("otro_error", true, context.getString(R.string.err_red_1), httpMethod + "_" + operation);
                }
            }
        }
    }

}
