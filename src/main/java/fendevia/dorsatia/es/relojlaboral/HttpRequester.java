/*
 * Sends the app's HTTP GET, POST, DELETE and multipart upload requests through HttpURLConnection
 * and turns each reply into a string, often an XML-like fragment such as <error>0</error>, or into
 * a saved file. Each request method loops at most twice: a SocketTimeoutException replaces
 * primaryHost with backupHost in the URL before the second try. The descripcionOperacion argument
 * picks the branch, so some operations write the body to app-private files or use saveToCache and
 * saveToDownloads instead of returning text. The filePath and fileType fields are shared state:
 * the file download branches read them and echo them in their replies.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import app.lorledor.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

class HttpRequester {

    /**
     * Prefix put before most of this class's log messages; a few branches use their own bracketed
     * tags instead.
     */
    final String logTag = "\n[PETICIONHTTP]";
    /**
     * Host text that the retry paths replace with backupHost after a connect timeout; replaceFirst
     * treats it as a regular expression, so each '.' in it matches any character.
     */
    String primaryHost;
    String backupHost;
    /**
     * Set by sendGet to the URL it was called with, before any host swap.
     */
    String lastRequest = "";
    /**
     * Cache file name for the download branches; a null value falls back to temporal.pdf, and
     * sendPost overwrites it with its last path segment.
     */
    String filePath ="";
    /**
     * Echoed unchanged inside <tipo_fichero> of the download replies; no method here sets it.
     */
    String fileType="";

    /**
     * Sets the two hosts used by the timeout fallback; a URL that does not contain primaryHost is
     * retried unchanged.
     */
    HttpRequester(){
        backupHost="backup.example:8443";
        primaryHost="primary.example";
    }
    /**
     * Reads the whole stream as text in the default charset and joins lines with no separator, so
     * line breaks are dropped. A read error is printed and the text read so far is returned; the
     * finally block closes the stream on both paths.
     */
    private String leer_flujo(InputStream is) {
        BufferedReader breader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while((line = breader.readLine()) != null)
                sb.append(line);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    /**
     * For content URIs, the resolver's MIME type is mapped to an extension and back, so the result
     * is null when MimeTypeMap knows neither step. For other schemes the result is the extension
     * from the path, e.g. /x/a.pdf gives pdf.
     */
    public static String getMimeType(Context context, Uri uri) {
        String extension;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            //If scheme is a content
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
            extension = mime.getMimeTypeFromExtension(extension);
        } else {
            //If scheme is a File
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());

        }

        return extension;
    }
    /**
     * Builds a form-urlencoded body: each key and value is URL-encoded as UTF-8, pairs are joined
     * with '&', and a null value becomes empty, so {a=1, b=null} gives a=1&b=. Pair order follows
     * ContentValues iteration; an empty set gives an empty string, and a null params throws
     * NullPointerException.
     */
    private String encodeParams(ContentValues params) throws UnsupportedEncodingException {
        boolean primero=true;
        StringBuilder sbParams = new StringBuilder();
        String clave,valor;
        for (Map.Entry<String, Object> clausula : params.valueSet()){
            clave = clausula.getKey();
            valor = clausula.getValue()!=null?clausula.getValue().toString():"";
            if (primero)
                primero=false;
            else
                sbParams.append("&");
            sbParams.append(URLEncoder.encode(clave, "UTF-8"));
            sbParams.append("=");
            sbParams.append(URLEncoder.encode(valor, "UTF-8"));
        }
        return sbParams.toString();
    }
    /**
     * Compares canonical paths, so a name with .. or a symlink that leads out of dir fails. The
     * added separator stops a sibling such as Download2 from matching Download, and dir itself
     * does not count as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
    /**
     * Callback body for MediaScannerConnection.scanFile in saveToDownloads; it only logs the
     * scanned path and the URI the scanner reports.
     */
    private static void logScanResult(String path, Uri uri) {
        Log.i("ExternalStorage", "Scanned " + path + ":");
        Log.i("ExternalStorage", "-> uri=" + uri);
    }
    /**
     * For content URIs, the DISPLAY_NAME column of the first row is used. If that column is
     * missing or empty of rows, or the scheme is not content, the last segment of the URI path is
     * taken instead, so /docs/a.pdf gives a.pdf.
     */
    public String getFileName(Uri uri, Context context) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) {
                        result = cursor.getString(idx);
                    }
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }
    /**
     * Returns "" when the file is written. Any other value is a message for the user, also the
     * message of a caught IOException.
     */
    String saveToDownloads(Context context, InputStream inputStream, String fileName){
        // The name is resolved under the public Downloads folder and checked with isInsideDir
        // before anything is created, so a name such as ../x returns the invalid-name message and
        // writes nothing.
        File fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file =new File(fileDir,fileName);
        try {
            if (!isInsideDir(fileDir, file)) {
                Logger.printLog(logTag + "Nombre de fichero no valido " + fileName);
                return "Nombre de fichero no valido";
            }
            // A failure to create the folder or file is only logged; a later step that then fails
            // throws IOException, and the catch below returns its message.
            if(!fileDir.exists()){
                if(!fileDir.mkdirs()){
                    Logger.printLog(logTag + "El path no existe y no se puede crear");
                }
            }
            if(!file.exists()){
                if (!file.createNewFile()){
                    Logger.printLog(logTag + "No se pudo crear el nuevo fichero");
                }
            }
            Logger.printLog(logTag + "path " + fileDir + " filename " + fileName);
            // Bloque que comprueba que se tiene permiso para escribir en el almacenamiento externo y si no se tiene se sale
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                Logger.printLog(logTag + "NO tiene permiso de escritura");
                return context.getString(R.string.se_necesita_permiso_escritura);
            } else { //Se tiene permiso y se guarda en el almacenamiento externo
                Logger.printLog(logTag + "Si tiene permiso de escritura");
                // Copies the stream in 1 KiB chunks until read returns -1; inputStream stays open
                // and belongs to the caller.
                OutputStream outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, byteCount);
                }
                outputStream.flush();
                outputStream.close();
                // The media scan registers the new file with the media store; its callback runs
                // later and only logs.
                MediaScannerConnection.scanFile(context,
                        new String[]{file.toString()},
                        null,
                        (path, uri) -> logScanResult(path, uri));
            }
            // The empty string is the success signal that callers test with isEmpty or length.
            return "";
        } catch (IOException e) {
            Logger.printLog(logTag + e.getLocalizedMessage());
            e.printStackTrace();
            return e.getLocalizedMessage();
        }
    }
    /**
     * Writes the stream to cacheDir/temporal/fileName and returns "" on success or an exception
     * message. Unlike saveToDownloads, it needs no permission check and catches every Exception.
     */
    String saveToCache(Context context, InputStream inputStream, String fileName){
        Logger.printLog(logTag + "guardar_internamente(" + fileName + ")");
        // getCacheDir returns an existing folder, so creating one level with mkdir is enough.
        File fileDir = new File(context.getCacheDir(), "temporal");
        if(!fileDir.exists()){
            if(!fileDir.mkdir()){
                Logger.printLog(logTag + "No se pudo crear el directorio temporal");
            }
        }
        try {
            File file = new File(fileDir, fileName);
            // A name that resolves outside the temporal folder is thrown as an IOException so it
            // reaches the same catch and comes back as a message.
            if (!isInsideDir(fileDir, file)) {
                throw new IOException("Nombre de fichero no valido: " + fileName);
            }
            if(!file.exists()){
                if (!file.createNewFile()){
                    Logger.printLog(logTag + "No se pudo crear el nuevo fichero");
                }
            }
            OutputStream outputStream = Files.newOutputStream(file.toPath());
            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, byteCount);
            }
            // getTotalSpace gives the size of the partition holding the file, not the number of
            // bytes written.
            Logger.printLog(logTag + "autorizacion tamano " + file.getTotalSpace());
            outputStream.flush();
            outputStream.close();
            return "";
        } catch (Exception e){
            e.printStackTrace();
            return e.getLocalizedMessage();
        }
    }
    /**
     * Sends a GET and, depending on descripcionOperacion, either stores the body as a file and
     * returns a short tag, or returns the body text with a newline after each line. A null cookie
     * sends no auth header, and a Set-Cookie from the reply is appended as <cookie>. An
     * IOException returns an <error>1</error> string at once. Two timeouts return the
     * cannot-connect message.
     */
    String sendGet(String uriString,String cookie,String descripcionOperacion,int cuenta, Context context){
        String salida="",campo;
        String cookies = "";
        Logger.printLog(logTag + "PETICION " + uriString);
        lastRequest=uriString;
        String responseMsg;
        StringBuilder stringBuilder = new StringBuilder();
        int j;
        // Dos intentos: si expira el tiempo de conexión se reintenta con el servidor de respaldo
        for (int i = 0; i < 2; i++) {
            Logger.printLog(logTag + "https:// intento " + i);
            try {
                URL url_get = new URL(uriString);
                HttpURLConnection conn_get = (HttpURLConnection) url_get.openConnection();
                conn_get.setRequestMethod("GET");
                // Only the connect phase is limited to 5000 ms, so the timeout branch below covers
                // a slow or unreachable host.
                conn_get.setConnectTimeout(5000);
                if(descripcionOperacion.equalsIgnoreCase("obtener_geo_etiqueta"))
                    Logger.printLog(logTag + "ETIQUETA__ hace la peticion " + uriString);
                // getHeaderField opens the connection, so with a null cookie the request leaves
                // here with no auth header. Only the part before the first ';' is kept, e.g.
                // SID=ab; Path=/ gives SID=ab.
                if (cookie == null) {
                    cookies = conn_get.getHeaderField("Set-Cookie");
                    if(cookies != null && !cookies.isEmpty()) {
                        Logger.printLog("LA COOKIE ES ***");
                        if ((j = cookies.indexOf(";")) > 0)
                            cookies = cookies.substring(0, j);
                    }
                } else {
                    // For descargar_fichero, the cookie argument holds the whole Authorization
                    // header value and not a cookie.
                    if (descripcionOperacion.equalsIgnoreCase("descargar_fichero")) {
                        Logger.printLog(logTag + "autorizacion ***");
                        conn_get.setInstanceFollowRedirects(true);
                    }
                    // An empty cookie sends neither header.
                    if (cookie.length() > 0) {
                        if (descripcionOperacion.equalsIgnoreCase("descargar_fichero")) {
                            conn_get.setRequestProperty("Authorization", cookie);//Autorización
                            Logger.printLog(logTag + "autorizacion pasa por aquiii rerere (" + descripcionOperacion + ")");
                        } else {
                            conn_get.setRequestProperty("Cookie", cookie);//Autorización
                            Logger.printLog(logTag + "autorizacion pasa por aquiii lar" +
                                    "alaralara (" + descripcionOperacion + ")");
                        }
                    }
                }
                // These four operations save the body in app-private storage as logo.png or
                // foto.png. A cuenta above 1 adds a suffix, so cuenta 3 gives foto_3.png, while 0
                // or 1 give none. MODE_PRIVATE replaces an earlier file of that name.
                if (descripcionOperacion.equalsIgnoreCase("descargar_logo") || descripcionOperacion.equalsIgnoreCase("descargar_foto") ||
                        descripcionOperacion.equalsIgnoreCase("cambiar_foto") || descripcionOperacion.equalsIgnoreCase("eliminar_foto"))  {
                    String sufijo = "";
                    if (cuenta > 1)
                        sufijo = "_" + String.valueOf(cuenta);
                    String logo;
                    if (descripcionOperacion.equalsIgnoreCase("descargar_logo"))
                        logo = "logo" + sufijo + ".png";
                    else
                        logo = "foto" + sufijo + ".png";
                    Logger.printLog("[LOGO ]" + descripcionOperacion + " nombre_fichero: " + logo + " cuenta:" + cuenta);
                    FileOutputStream fos = context.openFileOutput(logo, Context.MODE_PRIVATE);
                    InputStream in = conn_get.getInputStream();
                    byte[] buffer = new byte[1024];
                    int leidos;
                    // The loop stops on the first read that returns 0 or -1.
                    do {
                        leidos = in.read(buffer);
                        if (leidos > 0)
                            fos.write(buffer, 0, leidos);
                    } while (leidos > 0);
                    fos.close();
                    Logger.printLog("[LOGO] Termina de guardar la imagen");
                    // cambiar_foto and eliminar_foto also return the descargando_foto tag.
                    if (descripcionOperacion.equalsIgnoreCase("descargar_logo")) {
                        return "<error>0</error><descargando_logo>";
                    } else {
                        return "<error>0</error><descargando_foto>";
                    }
                }
                else if (descripcionOperacion.equalsIgnoreCase("descargar_foto_colega"))  {
                    int posicion1 = uriString.indexOf("&colega"), posicion2 = uriString.indexOf("&",posicion1 + 1);
                    String email = uriString.substring(posicion1+8, posicion2);
                    Logger.printLog("\n[PETICIONHTTP]El email del colega es <" + email + ">");
                    Logger.printLog("[FOTO_COLEGA] " + descripcionOperacion + " nombre_fichero: " + email);
                    FileOutputStream fos = context.openFileOutput(email, Context.MODE_PRIVATE);
                    InputStream in = conn_get.getInputStream();
                    byte[] buffer = new byte[1024];
                    int leidos;
                    do {
                        leidos = in.read(buffer);
                        if (leidos > 0)
                            fos.write(buffer, 0, leidos);
                    } while (leidos > 0);
                    fos.close();
                    Logger.printLog("[FOTO_COLEGA] Termina de guardar la foto del colega");
                    return "<error>0</error><descargando_foto_colega>";
                }
                else if  (descripcionOperacion.equalsIgnoreCase("descargar_pdf")) {
                    // Default name, used when the reply has no Content-Disposition filename.
                    String nombre_fichero = "reporte.pdf";
                    Logger.printLog("[REPORTE_PDF] " + descripcionOperacion + " nombre_fichero: " + nombre_fichero);
                    InputStream in = conn_get.getInputStream();

                    // Obtener el encabezado Content-Disposition
                    String contentDisposition = conn_get.getHeaderField("Content-Disposition");
                    // A header such as attachment; filename=r.pdf or filename="r.pdf" gives r.pdf:
                    // the value after "filename=" up to a ';', without quotes. If the header has
                    // no filename= the name above is kept.
                    if (contentDisposition != null) {
                        // Buscar el nombre del archivo dentro del encabezado
                        int fileNameIndex = contentDisposition.indexOf("filename=");
                        // A filename= at index 0 is not taken, since the check needs an index
                        // above 0.
                        if (fileNameIndex > 0)
                            nombre_fichero = contentDisposition.substring(fileNameIndex+9).replaceFirst(";.*", "").replace("\"", "").trim();
                    }
                    Logger.printLog(logTag + "NOMBRE DEL FICHERO " + nombre_fichero);
                    // saveToDownloads returns "" on success; otherwise its message is returned
                    // with <descargar_pdf> appended.
                    String savedToDownloads = saveToDownloads(context, in, nombre_fichero);
                    if (savedToDownloads.isEmpty()) {
                        Logger.printLog(logTag + "termina de descargar pdf");
                        return "<descargar_pdf><error>0</error><nombre_fichero>" + nombre_fichero + "</nombre_fichero></descargar_pdf>";
                    } else {
                        Logger.printLog(logTag + "el resultado es " + savedToDownloads);
                        return savedToDownloads + "<descargar_pdf>";
                    }
                }
                else if (descripcionOperacion.equalsIgnoreCase("descargar_fichero")
                        || descripcionOperacion.equalsIgnoreCase("descargar_pagina_previsualizacion")) {
                    // The cache file name comes from the filePath field, not from the response, so
                    // it must be set before the request.
                    InputStream in = conn_get.getInputStream();
                    Logger.printLog(logTag + "CUENTA(que debe ser el nombre del fichero): "+ this.filePath);
                    Logger.printLog(logTag + "NOMBRE DEL FICHERO " + this.filePath);
                    if(this.filePath == null)
                        this.filePath = "temporal.pdf";
                    // Bloque para guardar el binario leido del servidor en un fichero temporal
                    String saveResult = saveToCache(context, in, this.filePath);
                    // A non-empty result is the message from saveToCache, wrapped as error 1.
                    if (saveResult.length() > 0) {
                        return "<descargar_fichero><error>1</error><msgerr>" + saveResult + "</msgerr></descargar_fichero>";
                    } else {
                        Logger.printLog(logTag + "termina de descargar fichero");
                        return "<descargar_fichero><error>0</error><nombre_fichero>" + this.filePath + "</nombre_fichero><tipo_fichero>" + this.fileType + "</tipo_fichero></descargar_fichero>";
                    }
                }
                // Receiving a tag response clears the pending geo tag request flag in CommonUtils.
                if (descripcionOperacion.equalsIgnoreCase("obtener_geo_etiqueta")) {
                    Logger.printLog(logTag + "ETIQUETA__ llega respuesta");
                    CommonUtils.etiquetaGeoPedida=false;
                }
                // Every other operation reads the body as text in the default charset and adds a
                // newline after each line.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn_get.getInputStream()));
                while ((responseMsg = in.readLine())!=null) {
                    stringBuilder.append(responseMsg).append("\n");
                }
                in.close();
                // The <cookie> tag follows the body only when this call had no cookie and the
                // server sent one.
                if (cookie == null && cookies != null && cookies.length() > 0)
                    stringBuilder.append("<cookie>").append(cookies).append("</cookie>");
                if (descripcionOperacion.equalsIgnoreCase("obtener_geo_etiqueta"))
                    Logger.printLog(logTag + "__GEO_ETIQUETA__" + stringBuilder);
                // obtener_documentos only logs here and then returns the body text below.
                if(descripcionOperacion.equalsIgnoreCase("obtener_documentos")) {
                    Logger.printLog(logTag + " Tenemos el resultado" + " operacion:" + descripcionOperacion);
                } else if(descripcionOperacion.equalsIgnoreCase("obtener_datos_trabajador")) {
                    String responseData=stringBuilder.toString();
                    // The image feature flag is read from the reply; only the value
                    // "t" enables it.
                    campo = CommonUtils.extractValue("imagen", responseData);
                    if(campo.equalsIgnoreCase("t"))
                        CommonUtils.imagenHabilitada=true;
                    else
                        CommonUtils.imagenHabilitada=false;
                    // A reply with nombreyapellidos is stored in datos_<username>. A reply without
                    // it is replaced by that stored file's text, so the last saved copy is
                    // returned. If no copy exists, FileInputStream throws FileNotFoundException,
                    // an IOException, and the error string is returned.
                    String fichero="datos_"+CommonUtils.getUsername(context);
                    if(responseData.contains("nombreyapellidos")) {
                        Logger.printLog(logTag + "guardamos los datos de <" + fichero + ">");
                        FileOutputStream fos = context.openFileOutput(fichero, Context.MODE_PRIVATE);
                        fos.write(responseData.getBytes());
                        fos.close();
                    } else {
                        String rutaSD = context.getFilesDir().getAbsolutePath();
                        rutaSD+= File.separator + fichero;
                        FileInputStream fis = new FileInputStream(rutaSD);
                        InputStreamReader isr = new InputStreamReader(fis);
                        responseData = CommonUtils.leerTexto(isr);
                        Logger.printLog(logTag + "Se han leido " + responseData.length() + " caracteres del fichero " + filePath);
                    }
                    return responseData;
                }
                return stringBuilder.toString();
            } catch (SocketTimeoutException e) {
                Logger.printLog(logTag + "http timeouttttttttttttttttttttttttttttt");
                uriString = uriString.replaceFirst(primaryHost,backupHost);
                CommonUtils.dominioApp = backupHost;
            } catch (IOException e) {
                salida="<error>1</error><msgerr>"+e.getMessage()+"</msgerr>";
                responseMsg = e.getMessage();
                Logger.printLog(logTag + "Error en el get " +responseMsg);
                e.printStackTrace();
                return salida;
            }
        }
        // Reached only when both tries end in a timeout.
        return "<error>1</error><msgerr>No se pudo conectar al servidor</msgerr>";
    }
    /**
     * Sends a DELETE whose body is the form-encoded params, which must not be null. Returns the
     * reply text, a tag for eliminar_foto_usuario, "" for any status other than 200, or null when
     * both tries throw. The first timeout swaps to backupHost, and any other IOException is
     * printed before the same URL is tried again.
     */
    String sendDelete(final Context context,
                      String uriString,
                      ContentValues params,
                      String descripcionOperacion,
                      String cookie) {
        Logger.printLog(logTag + "PETICION DELETE (" + descripcionOperacion + "): " + uriString + " <***>");
        String responseMsg;
        HttpURLConnection conn_delete;
        URL url_delete;
        StringBuilder stringBuilder = new StringBuilder();
        for(int i=0; i<2; i++) {
            Logger.printLog(logTag + "https:// DELETE intento " + i);
            try {
                url_delete = new URL(uriString);
                conn_delete = (HttpURLConnection) url_delete.openConnection();
                conn_delete.setRequestMethod("DELETE");
                // setDoOutput allows the request body; the body is written completely before
                // getResponseCode sends the request and reads the status.
                conn_delete.setDoOutput(true);
                conn_delete.setConnectTimeout(5000);
                if (cookie!=null)
                    conn_delete.setRequestProperty("Cookie", cookie);//Autorización
                OutputStream os = conn_delete.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(encodeParams(params));
                writer.flush();
                writer.close();
                os.close();
                conn_delete.connect();
                int responseCode = conn_delete.getResponseCode();
                Logger.printLog(logTag + "respuesta : " + responseCode + " " + conn_delete.getResponseMessage());
                // Only 200 counts as success; for any other code the body is not read.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Logger.printLog(logTag + "Algo fue mala code:" + responseCode + " peticion " + descripcionOperacion);
                    return "";
                }
                else if(descripcionOperacion.equalsIgnoreCase("eliminar_foto_usuario")) {
                    InputStream in = conn_delete.getInputStream();
                    String sufijo = "";
                    if (CommonUtils.usuarioIndex > 1)
                        sufijo = "_" + String.valueOf(CommonUtils.usuarioIndex);
                    String logo = "foto" + sufijo + ".png";
                    Logger.printLog("[LOGO ]" + descripcionOperacion + " nombre_fichero: " + logo + " cuenta:" + CommonUtils.usuarioIndex);
                    FileOutputStream fos = context.openFileOutput(logo, Context.MODE_PRIVATE);
                    byte[] buffer = new byte[1024];
                    int leidos;
                    do {
                        leidos = in.read(buffer);
                        if (leidos > 0)
                            fos.write(buffer, 0, leidos);
                    } while (leidos > 0);
                    fos.close();
                    return "<error>0</error><eliminando_foto>";
                } else {
                    // Text replies keep a newline after each line, as in sendGet.
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn_delete.getInputStream()));
                    while ((responseMsg = in.readLine())!=null)
                        stringBuilder.append(responseMsg).append("\n");
                    return stringBuilder.toString();
                }
            } catch (SocketTimeoutException e) {
                Logger.printLog(logTag + "https:// timeouttttttttttttttttttttttttttttt");
                uriString = uriString.replaceFirst(primaryHost,backupHost);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Sends a multipart/form-data POST with the text parameters first and then one part per URI in
     * mFilePaths, whose URIs are separated by newlines. Returns the reply text, a tag for
     * cambiar_foto_usuario, or "" on a non-200 status or after two failed tries. A timeout swaps
     * to backupHost; any other exception is logged and the same URL is tried again.
     */
    public String uploadMultipart(Context context,
            String requestURL, Map<String,String>TXTParams,
            String mFilePaths, String cookie, String descripcionOperacion) {
        ArrayList<Uri> listaficheros = new ArrayList<>(5);
        // A string with no newline gives a list with a single URI.
        String mFilePath [] = mFilePaths.split("\n");
        Uri fileUri;
        for (String s : mFilePath) {
            fileUri = Uri.parse(s);
            listaficheros.add(fileUri);
        }
        Logger.printLog(logTag + "lficheros size " + listaficheros.size());
        // The boundary is the current time in milliseconds between asterisks; each part starts
        // with a line of -- plus this value.
        String uid= "*****" + System.currentTimeMillis() + "*****";
        HttpURLConnection con;
        DataOutputStream outputStream;
        Logger.printLog(logTag + "pASA POR AQUIIII");
        for(int j=0;j<2;j++) {
            try {
                URL url = new URL(requestURL);
                con =  (HttpURLConnection)url.openConnection();
                con.setConnectTimeout(5000);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Cookie", cookie);//Autorización
                Logger.printLog(logTag + "COOKIE:***");
                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + uid);
                outputStream = new DataOutputStream(con.getOutputStream());
                outputStream.writeBytes("--" + uid + "\r\n");
                String nombreClave,valor;
                // PARAMETROS DE TEXTO
                for(Map.Entry<String,String> param : TXTParams.entrySet()) {
                    nombreClave=param.getKey();
                    valor=param.getValue();
                    // Only the texto value is URL-encoded into ASCII; every value is written with
                    // writeBytes, which keeps only the low eight bits of each char.
                    if (nombreClave.equalsIgnoreCase("texto"))
                        valor = URLEncoder.encode(valor, "UTF-8");
                    outputStream.writeBytes("--" + uid + "\r\n");
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + nombreClave + "\"" + "\r\n");
                    outputStream.writeBytes("\r\n");
                    outputStream.writeBytes(valor);
                    outputStream.writeBytes("\r\n");
                    Logger.printLog(logTag + "valor:" + valor + "  clave:" + nombreClave);
                }
                outputStream.writeBytes("--" + uid + "\r\n");
                // The two signing URLs get fixed field names; any other URL names the file fields
                // by position.
                if (!requestURL.equalsIgnoreCase("https://sign.example/cgi-bin/firma")
                        && !requestURL.equalsIgnoreCase("https://sign.example/cgi-bin/preview")) {
                    Logger.printLog(logTag + "es subir fichero");
                    InputStream inputStream; String campofichero; String nombreFichero; String fileType;
                    for (int i=0; i < listaficheros.size(); i++){
                        inputStream = context.getContentResolver().openInputStream(listaficheros.get(i));
                        nombreFichero = getFileName(listaficheros.get(i), context);
                        fileType = getMimeType(context,listaficheros.get(i));
                        // When the URL contains foto after index 0 and there is exactly one file,
                        // the part is named imagen; otherwise the parts are adjunto0, adjunto1 and
                        // so on.
                        int posicion = url.toString().indexOf("foto");
                        if (posicion>0 && listaficheros.size()==1)
                            campofichero = "imagen";
                        else
                            campofichero = "adjunto" + i;
                        Logger.printLog(logTag + " campo:" + campofichero + "  filename: " + nombreFichero + " mimetype:" + fileType);
                        // Añadir contenido del fichero con la cabecera y el tipo MIME
                        outputStream.write(("Content-Disposition: form-data; name=\"" + campofichero + "\"; filename=\"" +
                                nombreFichero + "\"\r\n").getBytes(StandardCharsets.UTF_8));
                        // The disposition line above is written as UTF-8 bytes, so non-ASCII file
                        // names are kept; this header and the boundaries use writeBytes.
                        outputStream.writeBytes("Content-Type: " + fileType + "\r\n");
                        outputStream.writeBytes("\r\n");
                        // Chunks of up to 1 MiB until the end of the stream; available() may report
                        // zero or only part of what a content provider's stream holds.
                        int maxBufferSize = 1024 * 1024;
                        byte[] buffer = new byte[maxBufferSize];
                        int bytesRead = inputStream.read(buffer, 0, maxBufferSize);
                        while (bytesRead > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                            bytesRead = inputStream.read(buffer, 0, maxBufferSize);
                        }
                        outputStream.writeBytes("\r\n");
                        // A boundary opens the next file; the closing one follows the last file.
                        outputStream.writeBytes("--" + uid + (i < listaficheros.size() - 1 ? "" : "--") + "\r\n");
                        // Each input stream is closed after its part, but only when the copy
                        // finishes without throwing.
                        inputStream.close();
                    }
                }
                else {
                    // Firma y previsualización envían los campos fichero y garabato
                    Logger.printLog(logTag + "es firma");
                    // The first URI is sent as fichero and the second as garabato. A third URI
                    // makes campos.get throw, which the catch below logs, so the call ends with ""
                    // after both tries.
                    ArrayList<String> campos = new ArrayList<>(2);
                    InputStream inputStream;
                    campos.add("fichero");
                    campos.add("garabato");
                    for (int i=0; i < listaficheros.size(); i++){
                        Logger.printLog(logTag + "fichero => " + listaficheros.get(i).toString());
                        inputStream = context.getContentResolver().openInputStream(listaficheros.get(i));
                        String nombreCampo = campos.get(i);
                        Uri uri = listaficheros.get(i);
                        String fileName = getFileName(uri,context);
                        String fileType = getMimeType(context,listaficheros.get(i));
                        Logger.printLog(logTag + " campo:" + nombreCampo + "  filename: " + fileName + " mimetype:" + fileType);
                        // Add resource to the request
                        outputStream.write(("Content-Disposition: form-data; name=\"" + nombreCampo + "\"; filename=\"" +
                                fileName + "\"\r\n").getBytes(StandardCharsets.UTF_8));
                        outputStream.writeBytes("Content-Type: " + fileType + "\r\n");
                        outputStream.writeBytes("\r\n");
                        int maxBufferSize = 1024 * 1024;
                        byte[] buffer = new byte[maxBufferSize];
                        int bytesRead = inputStream.read(buffer, 0, maxBufferSize);
                        while (bytesRead > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                            bytesRead = inputStream.read(buffer, 0, maxBufferSize);
                        }
                        outputStream.writeBytes("\r\n");
                        // As in the other branch, the last file is followed by the closing
                        // boundary with the trailing --.
                        outputStream.writeBytes("--" + uid + (i < listaficheros.size() - 1 ? "" : "--") + "\r\n");
                        inputStream.close();
                    }
                }
                // getResponseCode finishes sending the body and reads the status; only 200 goes on
                // to read the reply.
                int responseStatus = con.getResponseCode();
                String responseMessage = con.getResponseMessage();
                Logger.printLog(logTag + "respuesta : " + responseStatus + " " + responseMessage);
                if (responseStatus!=HttpURLConnection.HTTP_OK) {
                    Logger.printLog(logTag + "NO FUNCIONA");
                    return "";
                } else {
                    Logger.printLog(logTag + "Fichero subido correctamente");

                    InputStream in = con.getInputStream();

                    // For cambiar_foto_usuario, the reply bytes are saved as foto.png or
                    // foto_N.png using CommonUtils.usuarioIndex, as in sendDelete.
                    if (descripcionOperacion.equalsIgnoreCase("cambiar_foto_usuario")) {

                        String sufijo = "";
                        if (CommonUtils.usuarioIndex > 1)
                            sufijo = "_" + String.valueOf(CommonUtils.usuarioIndex);
                        String logo = "foto" + sufijo + ".png";
                        Logger.printLog("[LOGO ]" + descripcionOperacion + " nombre_fichero: " + logo + " cuenta:" + CommonUtils.usuarioIndex);
                        FileOutputStream fos = context.openFileOutput(logo, Context.MODE_PRIVATE);
                        byte[] buffer = new byte[1024];
                        int leidos;
                        do {
                            leidos = in.read(buffer);
                            if (leidos > 0)
                                fos.write(buffer, 0, leidos);
                        } while (leidos > 0);
                        fos.close();
                        return "<error>0</error><descargando_foto>";
                    }
                    else {
                        // leer_flujo joins lines without newlines, unlike the text replies of
                        // sendGet and sendPost.
                        String respuesta = leer_flujo(in);
                        in.close();
                        outputStream.flush();
                        outputStream.close();
                        return respuesta;
                    }
                }
            } catch (SocketTimeoutException e) {
                Logger.printLog(logTag + "http timeouttttttttttttttttttttttttttttt");
                requestURL = requestURL.replaceFirst(primaryHost, backupHost);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.printLog(logTag + "Exception " + e.getLocalizedMessage());
            }
        }
        // Reached after two failed tries, giving the same "" as a non-200 status.
        return "";
    }
    /**
     * Posts params form-encoded, with no body when params is null. Returns the reply text, an
     * XML-like result for the descargar_fichero and validar_firma branches, or null after two
     * tries that both throw. The cookie is sent as Cookie, except for descargar_fichero, where it
     * is the Authorization value.
     */
    String sendPost(String uriString,
                    ContentValues params,
                    String descripcionOperacion,
                    String cookie,
                    Context context) {
        Logger.printLog(logTag + "PETICION POST (" + descripcionOperacion + ") : " + uriString + " <***>");
        Logger.printLog(logTag + "parametros " + params);
        String responseMsg;
        URL url;
        HttpURLConnection httpconn = null;
        StringBuilder stringBuilder = new StringBuilder();
        for(int request=1; request<=2;request++) {
            try {
                url = new URL(uriString);
                Logger.printLog(logTag + "url <" + uriString + ">");
                httpconn = (HttpURLConnection) url.openConnection();
                httpconn.setRequestMethod("POST");
                httpconn.setDoOutput(true);
                httpconn.setConnectTimeout(5000);
                if (cookie != null) {
                    if(descripcionOperacion.equalsIgnoreCase("descargar_fichero")) {
                        httpconn.setRequestProperty("Authorization", cookie);
                        // filePath is inserted as is, e.g. /docs/a.pdf gives {"path":
                        // "/docs/a.pdf"}.
                        httpconn.setRequestProperty("Dropbox-API-Arg", "{\"path\": \"" + this.filePath + "\"}");
                        httpconn.setRequestProperty("Content-Type", "application/octet-stream");
                    } else
                        httpconn.setRequestProperty("Cookie", cookie);//Autorización
                }
                // With null params nothing is written, and connect sends the POST with an empty
                // body.
                if(params != null) {
                    OutputStream os = httpconn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    writer.write(encodeParams(params));
                    writer.flush();
                    writer.close();
                    os.close();
                }
                httpconn.connect();
                int responseCode = httpconn.getResponseCode();
                Logger.printLog(logTag + "Response:" + responseCode + " " + httpconn.getResponseMessage());
                // descargar_fichero saves the body unless the status is 400. For any other error
                // status, getInputStream throws, and the IOException catch below starts the second
                // try.
                if (descripcionOperacion.equalsIgnoreCase("descargar_fichero") && responseCode!=HttpURLConnection.HTTP_BAD_REQUEST) {
                    InputStream in = httpconn.getInputStream();
                    String resultadoDropbox = httpconn.getHeaderField("Dropbox-Api-Result");
                    Logger.printLog(logTag + "Es una descarga de dropbox masinfo " + resultadoDropbox);
                    if(this.filePath == null)
                        this.filePath = "temporal.pdf";
                    // Only the last path segment is kept and written back to the field, so
                    // /docs/a.pdf is saved and reported as a.pdf. A name whose only '/' is at
                    // index 0, such as /a.pdf, is kept whole.
                    int posicion = this.filePath.lastIndexOf("/");
                    if(posicion > 0)
                        this.filePath=this.filePath.substring(posicion+1);
                    Logger.printLog(logTag + "NOMBRE DEL FICHERO " + this.filePath);
                    String saveResult = saveToCache(context, in, this.filePath);
                    if (saveResult.length() > 0) {
                        return "<descargar_fichero><error>1</error><msgerr>" + saveResult + "</msgerr></descargar_fichero>";
                    } else {
                        Logger.printLog(logTag + "termina de descargar fichero");
                        return "<descargar_fichero><error>0</error><nombre_fichero>" + this.filePath + "</nombre_fichero><tipo_fichero>" + this.fileType + "</tipo_fichero></descargar_fichero>";
                    }
                }
                // For validar_firma with status 200, the signed file's name comes from
                // Content-Disposition. A header without filename= returns the signing error
                // without reading the body.
                if(descripcionOperacion.equalsIgnoreCase("validar_firma") && responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = httpconn.getInputStream();
                    String contentDisposition = httpconn.getHeaderField("Content-Disposition");
                    if(contentDisposition == null)
                        contentDisposition = httpconn.getHeaderField("content-Disposition");
                    String nombreFichero = null;
                    if (contentDisposition != null && contentDisposition.contains("filename=")) {
                        Logger.printLog(logTag + "<" + contentDisposition + ">");
                        // The name is the value after "filename=" up to a ';', without quotes, so
                        // filename="f.v2.pdf" and filename=f.v2.pdf give f.v2.pdf.
                        int fileNameIndex = contentDisposition.indexOf("filename=");
                        // The name is the value after "filename=" up to a ';', without quotes, so
                        // filename="s.pdf"; x=1 gives s.pdf.
                        if (fileNameIndex > 0)
                            nombreFichero = contentDisposition.substring(fileNameIndex+9).replaceFirst(";.*", "").replace("\"", "").trim();
                        Logger.printLog(logTag + "nombre del fichero: " + nombreFichero);
                        // The signed file goes to the public Downloads folder, and the result is
                        // wrapped in firmar_fichero with a fixed application/pdf type.
                        String saveResult = saveToDownloads(context, in, nombreFichero);
                        if (saveResult.length() > 0) {
                            return "<firmar_fichero><error>1</error><msgerr>" + saveResult + "</msgerr></firmar_fichero>";
                        } else {
                            Logger.printLog(logTag + "termina de descargar fichero");
                            return "<firmar_fichero><error>0</error><nombre_fichero>" + nombreFichero + "</nombre_fichero><tipo_fichero>application/pdf</tipo_fichero></firmar_fichero>";
                        }
                    } else {
                        return "<firmar_fichero><error>1</error><msgerr>Error al firmar el documento</msgerr></firmar_fichero>";
                    }
                }
                // Every other operation returns the body text with a newline after each line.
                BufferedReader in = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
                while ((responseMsg = in.readLine())!=null)
                    stringBuilder.append(responseMsg).append("\n");
                in.close();
                return stringBuilder.toString();
            } catch (SocketTimeoutException e) {
                Logger.printLog(logTag + "http timeouttttttttttttttttttttttttttttt");
                uriString = uriString.replaceFirst(primaryHost,backupHost);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when both tries throw.
        return null;
    }
}
