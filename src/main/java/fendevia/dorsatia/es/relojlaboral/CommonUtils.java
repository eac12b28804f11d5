package fendevia.dorsatia.es.relojlaboral;

import androidx.core.app.ActivityCompat;
import app.lorledor.Logger;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class CommonUtils {

    static int diasOperacionFamiliar = 0;
    static long tiempoPausa;
    static int ultimoDia;
    static int diasReposo = 0;
    static int diasFestivoLaborable = 0;
    static int diasMudanza = 0;
    static int diasCompensado = 0;
    static int diasMatrimonio = 0;
    static long descansoHoy;
    static int diasPermisoRecuperable = 0;
    static int diasFallecimiento = 0;

    static int diasBaja = 0;
    static int diasVacaciones;
    static int diasFestivos;

    static boolean horarioCargado = false;

    //VACACIONES Y CALENDARIO
    static int ultimoIndice = 0;


    static int countAsuntosPropios = 0; // Contador de días de asuntos propios
    static int diasEnfermedadFamiliar = 0; // Contador de días de enfermedad familiar
    static boolean huellaHardware = false;
    static boolean huellaRegistrada = false;
    static boolean biometricSupported = false; // Si el dispositivo tiene hardware biométrico (Configuracion)
    static boolean modoHuella;
    static int diasPermisoHoras = 0; // Contador de días de permiso por horas
    static int minutosPermisoHoras = 0; // Contador de minutos de permiso por horas

    static long segundosHoy;
    static String versionApp;
    static boolean controlarFechaAlta = true; // Si se comprueba la fecha de alta antes de fichar
    static long segundosSemana;
    static long segundosMes;
    static long segundosMesAnterior;
    static long segundosMesAnteriorAnterior;


    static long descansoSemana;

    static String nombreApp;

    static long descansoMes;
    static long descansoMesAnterior;
    static long descansoMesAnteriorAnterior;
    static boolean bloqueoEntrada;
    static boolean bloqueoSalida;
    static ArrayList<Ficheros.FileEntry> ficherosList;

    static String textoHorario = "";
    static String anotacionEstado = "";
    static boolean esDiaTrabajo;
    static int versionHorario = 1;
    static int tiempoMinimoFichar = 60;       // Tiempo mínimo entre fichajes, leído en el login
    static int usuarioIndex = 1;          // Índice del usuario activo (1, 2, 3...)
    static int totalUsuarios = 0;        // Cuántos usuarios están guardados
    static int contadorFichajes = 0;
    static boolean flagLoginPendiente = false;
    static boolean hayNubes = false;           // Indica si hay nubes
    static int ultimoMinuto = 0;
    static String ultimoRegistro = "";
    static String tokenNotif = null;
    static boolean notificacionBorrar = false;

    static String ultimoTexto = "";
    static boolean esTurno = false; // true si el horario usa turnos
    static boolean horarioRepetido = false; // true si el horario repite días (rep_dias)
    static String textoMovimiento;
    static int contadorDescansos = 0;
    static String textoDescanso = "";
    static String dominioApp = "reloj.servidor.example"; // Dominio del servidor
    static int contadorLecturas = 0;
    static boolean primerPlano = false;
    static boolean vuelveDeFondo = false;

    static boolean entradaDirecta = false;
    static Uri fotoUri;
    static boolean esPrincipal = false;

    static boolean resultadoFondo = false;
    static boolean errorFondo = false;
    static boolean avisoPendiente = false;

    static ArrayList<StampInfo> fichajesRegistrados;    // Filas del informe laboral (fichajes y anotaciones)
    static ArrayList<DayTotal> listaAcumulados = new ArrayList<>();             // Segundos trabajados por dia
    static ArrayList<DayHours> listaHorasEstablecidas = new ArrayList<>();      // Segundos establecidos por dia
    static ArrayList<DayRest> listaDescansos = new ArrayList<>();               // Segundos de descanso por dia
    static String fechaHoy;                     // Dia de hoy (yyyy-MM-dd) para el informe
    static ArrayList<Correccion> listaCorrecciones;
    static String textoUbicacionInicial = "";   // Direccion de la ubicacion inicial
    static boolean notificacionesPendientes;
    static ArrayList<StampInfo> entradasAnotacion;

    static boolean modoPrueba = false;

    static Location lastLocation;

    static String tipoAutoGeo = "tiempo";
    static int autoGeo = 0;
    static String fechaAnterior;
    static String nombreUsuario;
    static boolean horarioCaducado;
    static String nombreEmpresa;
    static String codigoEmpresa;
    static String info;
    static String nombreChat;
    static String uidChat;

    static Location ubicacionInicial;
    static Location ubicacionFin;
    static Location previousLocation;         // Primera ubicacion del servicio, para medir cuanto se ha movido
    static String direccionEtiquetada = "";   // Nombre que da el servidor a la ubicacion (geo)
    static boolean geoTagReady = false;
    static boolean consentDenied = false;     // El usuario no quiso dar su ubicacion
    static boolean cookieUpdated = false;
    static boolean sessionExpired = false;
    static PendingPunchQueue offlineClockings; // Fichajes hechos sin conexion, pendientes de enviar

    static float precisionGeo = 0;

    static String tokenApp;
    static String tokenWeb; // Token del servidor que se pasa a la pagina web abierta a continuacion
    static String firstPhone = ""; // Primer telefono del usuario (datos del trabajador), desde el que llama a sus compañeros
    static int intervalMinutes = 15; // Intervalo de BootReceiver, en minutos

    static String formatoFechaHora = "yyyy-MM-dd HH:mm:ss";
    static String formatoFechaLarga = "EEEE d MMMM yyyy";
    static boolean trabajando = false;
    static String formatoFecha = "dd/MM/yyyy HH:mm:ss";

    static boolean huellaActivada;
    static ArrayList<RecordData> horarioList;
    static ArrayList<String> proyectos;

    static boolean huellaVerificada;
    static ArrayList<RecordData> horarioDiario;


    static ArrayList<RecordData> horarioSemanal;
    static boolean obligarHuella = false;
    static boolean puedeVerCrono = false;
    static boolean puedeVerRegistros = false;
    static ArrayList<WorkDay> vacacionesList;
    static ArrayList<WorkDay> diasCustomList;

    static Locale localeEs = new Locale("es", "ES");
    static int anioActual = Calendar.getInstance().get(Calendar.YEAR);
    static int diaActual = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    static int mesActualIndex = Calendar.getInstance().get(Calendar.MONTH); // Mes actual (0 = enero)
    static int proximoUsuario = -1;        // Usuario al que se cambia
    static long tiempoTrabajo;
    static int openActivities = 0;          // Pantallas de la app visibles ahora
    static boolean locationPermissionGranted = false;
    static boolean locationEnabled = false;
    static boolean etiquetaGeoPedida = false;
    static boolean errorEtiquetaGeo = false;
    static boolean imagenHabilitada = false;
    static String deviceId = "";
    static String appConfig = "";          // Configuracion que muestra y registra la pantalla de soporte
    static String appSignatureHash = "";   // Hash de la app que lleva el SMS de firma
    static String movilFirma = "";
    static String nombreApellidos = "";
    static String originalHash = "";          // Hash del documento enviado a firmar
    static String signaturePages = "";
    static String qrPages = "";
    static boolean puedeFirmar = false;
    static Uri pendingUri;

    /**
     * Construye el rango de fechas del mes actual.
     */
    static String getMesActualRango() {
        Calendar c = Calendar.getInstance();  // Calendar es un calendario que me ofrece métodos y propiedades para controlar mejor los meses, días, horas...
        int dia = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Coge el día máximo de su mes : 28 (o 29), 30, o 31

        int month = c.get(Calendar.MONTH) + 1;  // Es importante que le sume uno al mes, pues el 0 es enero

        String mes;
        if (month < 10) //  Y aquí le sumamos 0 para que no me de el mes como un dígito, sino como dos, es decir, me pondrá 01, 02, 03, 04...
            mes = "0" + month;
        else
            mes = month + "";

        // The day is not zero-padded, but the last day of a month is always 28 to 31, so it always
        // has two digits. "%20" is a URL-encoded space, because the result goes straight into a
        // query string. Example for April 2024: "2024-04-30%2023:59:59".
        String fpar2 = c.get(Calendar.YEAR) + "-" + mes + "-" + dia + "%2023:59:59";
        String fpar1 = CommonUtils.getInicioMes();

        return "finicio=" + fpar1 + "&ffinal=" + fpar2;
    }

    /**
     * Construye el rango de fechas para el mes anterior.
     * Si estamos en enero, el mes anterior es diciembre del año anterior.
     */
    static String getMesAnteriorRango() {
        String fpar1, fpar2;

        int dia;
        int mes;

        Calendar c = Calendar.getInstance(); //Calendar intancia un nuevo calendario para usarlo

        int year = c.get(Calendar.YEAR);

        // Calendar.MONTH counts from 0, so the current index is already the 1-based number of the
        // previous month. Example: in March (index 2) the previous month is "02".
        if (c.get(Calendar.MONTH) == 0) { //Si estamos en enero
            year--;
            mes = 12;
        } else
            mes = c.get(Calendar.MONTH);  // El índice del mes actual es el número del mes anterior

        String month;

        if (mes < 10) //  Y aquí le sumamos 0 para que no me de el mes como un dígito, si no como dos, es decir, me pondrá 01, 02, 03, 04...
            month = "0" + mes;
        else
            month = "" + mes;

        fpar1 = year + "-" + month + "-01%2000:00:00";

        // Calendar.set takes a 0-based month, hence mes - 1. This gives the last day of that
        // month, including 29 for a leap-year February.
        c.set(year, mes - 1, 1); // seleccionamos el mes que queremos saber cual ha sido su último día

        dia = c.getActualMaximum(Calendar.DAY_OF_MONTH);     // Coge el día máximo de su mes : 28 (o 29), 30, o 31, importante: en el day of month es de 1 a 31, no de 0 a 30

        fpar2 = year + "-" + month + "-" + dia + "%2023:59:59";

        return "finicio=" + fpar1 + "&ffinal=" + fpar2;
    }

    /**
     * Devuelve "MM&yyyy" del mes anterior al actual.
     */
    static String getMesAnteriorAnio() {
        String titulo;
        Calendar c = Calendar.getInstance();
        //Chequeamos si estamos en enero, y si es así mandamos diciembre y del año anterior.
        int mes = c.get(Calendar.MONTH);
        int year;
        // January rolls back to December of the previous year. For any other month the 0-based
        // index is the previous month's number, so in May (index 4) the result is "04&2024".
        if (mes + 1 == 1) {
            year = c.get(Calendar.YEAR) - 1;
            mes = 12;
        } else
            year = c.get(Calendar.YEAR);

        if (mes < 10) //  Y aquí le sumamos 0 para que no me de el mes como un dígito, sino como dos, es decir, me pondrá 01, 02, 03, 04...
            titulo = "0" + mes + "&" + year;
        else
            titulo = mes + "&" + year;

        return titulo;
    }

    /**
     * Devuelve "MM&yyyy" de dos meses antes del actual.
     */
    static String getMesPrevioAnio() {
        String titulo;

        Calendar c = Calendar.getInstance();

        int mes = c.get(Calendar.MONTH);
        int year;
        //El mes Calendar va de 0 a 11 siendo Enero el valor 0
        // En enero y febrero, el resultado cae en el año anterior
        if (mes + 1 == 1) {
            year = c.get(Calendar.YEAR) - 1;
            mes = 11;
        } else if (mes + 1 == 2) {
            year = c.get(Calendar.YEAR) - 1;
            mes = 12;
        } else {
            mes = mes - 1;
            year = c.get(Calendar.YEAR);
        }

        if (mes < 10) //  Y aquí le sumamos 0 para que no me de el mes como un dígito, sino como dos, es decir, me pondrá 01, 02, 03, 04...
            titulo = "0" + mes + "&" + year;
        else
            titulo = mes + "&" + year;

        return titulo;
    }

    /**
     * Determina si el usuario puede fichar en el mes indicado por el desplazamiento
     * (-1 o -2), según su fecha de alta y los bloqueos de entrada y salida.
     *
     * @return true si el mes está permitido y no está bloqueado
     */
    static boolean puedeFichar(Context context, int mesesAtras) {
        int mes;
        int year;

        if (controlarFechaAlta) {
            mes = CommonUtils.mesActualIndex;
            year = CommonUtils.anioActual;

            // Calendar.MONTH is 0-based. For -1 the month checked is the current index plus -1 or
            // -2. January rolls back to December of the previous year, using 12 or 11. February
            // uses 1 for -1, and 12 of the previous year for -2.
            if (mes == 0) {
                year--;
                mes = 12;
                if (mesesAtras != -1)
                    mes--;

            } else if (mes == 1) {
                if (mesesAtras != -1)
                    year--;

                mes = 12;

                if (mesesAtras == -1)
                    mes = 1;

            } else
                mes = CommonUtils.mesActualIndex + mesesAtras;

            // The result is true only when the check is on, the month passes mesPermitido, and the
            // matching lock is off: the entry lock for -1, the exit lock for -2. Any other
            // mesesAtras value gives false.
            if (mesPermitido(context, year, mes)) {
                // Estamos en un mes apto para trabajar
                if ((mesesAtras == -1) && !bloqueoEntrada)
                    return true;
                else if ((mesesAtras == -2) && !bloqueoSalida)
                    return true;
            }
        }
        // When controlarFechaAlta is false the method always returns false.
        return false;
    }

    /**
     * get_bd: devuelve la BD activa del usuario desde SharedPreferences.
     */
    static int getBd(Context c) {

        SharedPreferences prefs = c.getSharedPreferences("login", Context.MODE_PRIVATE);
        // With no stored value the default is 12.
        return prefs.getInt("bd", 12);// Recupero la base de datos activa
    }

    /**
     * get_canal: obtiene el canal del usuario desde SharedPreferences.
     */
    static int getCanal(Context c) {

        SharedPreferences prefs = c.getSharedPreferences("login", Context.MODE_PRIVATE);
        // With no stored value the default is 1.
        return prefs.getInt("canal", 1);
    }

    /**
     * get_app_id: devuelve la clave con la que se descifran el usuario y la contraseña guardados.
     */
    static String getAppId() {

        return "CLAVE_CIFRADO_PLACEHOLDER";
    }

    /**
     * Recupera la contraseña del usuario actual
     * y la descifra si fue cifrada.
     */
    static String getContrasena(Context context) {
        // Recuperamos la contraseña según el índice del usuario actual

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);

        CipherHelper cipherHelper = new CipherHelper();
        String pass;

        try {
            // User 1 uses the key without a suffix and every other user uses "_N". A stored value
            // that cannot be decrypted gives "".
            if (usuarioIndex == 1)
                pass = prefs.getString("contrasena", "");
            else
                pass = prefs.getString("contrasena_" + usuarioIndex, "");

            if (!pass.isEmpty())
                pass = cipherHelper.decrypt(getAppId(), pass);
        } catch (Exception e) {
            Logger.printLog("Excepcion al leer el usuario");
            Log.e("\n[Comun] ", e.getLocalizedMessage());
            pass = "";
        }

        return pass;
    }

    /**
     * Igual que getContrasena() pero para un
     * índice de usuario específico.
     */
    static String getContrasenaIndex(Context context, int iusuario) {

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        CipherHelper cipherHelper = new CipherHelper();
        String pass;

        try {
            // Same key rule as getContrasena, but for the index given instead of the active one.
            if (iusuario == 1)
                pass = prefs.getString("contrasena", "");
            else
                pass = prefs.getString("contrasena_" + iusuario, "");

            if (!pass.isEmpty())
                pass = cipherHelper.decrypt(getAppId(), pass);
        } catch (Exception e) {
            Logger.printLog("Excepcion al leer el usuario");
            Log.e("\n[Comun] ", e.getLocalizedMessage());
            pass = "";
        }

        return pass;
    }


    /**
     * Recupera la cookie guardada desde las SharedPreferences.
     *
     * @return Cookie almacenada o cadena vacía si no existe
     */
    static String getCookie(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return prefs.getString("cookie", "");
    }


    /**
     * get_direccion: convierte coordenadas GPS a una dirección legible usando el servicio Geocoder de Android.
     * Devuelve string vacío si el servicio falla o no hay resultados.
     */
    static String getDireccion(Context context, double latitud, double longitud) {
        // Convierte coordenadas GPS a dirección humana

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());  // Objeto Geocoder para coger coordenadas
        List<Address> addresses;

        String locality;
        try {
            // Obtener lista de direcciones posibles (máximo 1)

            addresses = geocoder.getFromLocation(latitud, longitud, 1);  // Con esto sacamos la calle
        } catch (IOException ioException) {
            Log.e("\n[Comun] ", ioException.getLocalizedMessage());
            addresses = null;
        }
        // Extraer la línea de dirección si se encontró

        if (addresses == null || addresses.isEmpty())
            locality = "";
        else
            locality = addresses.get(0).getAddressLine(0);

        Logger.printLog("\n[Comun] La direccion es <" + locality + ">");

        return locality;

    }

    /**
     * get_alta: devuelve la fecha de alta del usuario actual desde SharedPreferences.
     */
    static String getAlta(Context context) {

        Logger.printLog("\n[Comun] uctual en obtener_usuario es:" + usuarioIndex);

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return prefs.getString("fecha", "");   // el login guarda la fecha de alta como "fecha"
    }

    /**
     * Devuelve un array con 7 fechas consecutivas empezando por la fecha indicada.
     *
     * @param fecha fecha en formato "yyyy-MM-dd" a partir de la cual se genera la semana
     * @return array de 7 strings en formato "yyyy-MM-dd", sin rellenar si el formato de fecha no es válido
     */
    static String[] getSemana(String fecha) {   // Función que devuelve los valores de la semana, empiezan en el día que sea introducido como fecha y devuelve en un array de string los días equivalentes a 7 días, en formato valido para obtener los registros de ésa semana.

        String[] dayOfTheWeek = new String[7]; // Array de string que contendrá en su interior los 7 días de la semana
        String[] numbers = fecha.split("-"); // Dividimos la fecha en tres numerales

        // Input that is not split into three parts returns an array of seven nulls. A non-numeric
        // part throws NumberFormatException.
        if (numbers.length == 3) {
            // The start date is kept exactly as given and the next six days are formatted as
            // yyyy-MM-dd. Month ends and year ends roll over, so "2024-12-30" continues with
            // "2024-12-31" and "2025-01-01".
            dayOfTheWeek[0] = fecha; // Indicamos que la fecha introducida como variable sea la que contenga el primer valor
            GregorianCalendar calendario = new GregorianCalendar(); //Funcion que me crea un calendario con métodos para realizare cálculos con días/meses/años

            calendario.set(Calendar.MONTH, Integer.parseInt(numbers[1]) - 1);
            calendario.set(Calendar.YEAR, Integer.parseInt(numbers[0]));
            calendario.set(Calendar.DAY_OF_MONTH, Integer.parseInt(numbers[2]));

            calendario.add(Calendar.DAY_OF_MONTH, 1);
            dayOfTheWeek[1] = formatFecha(calendario.getTime());

            calendario.add(Calendar.DAY_OF_MONTH, 1);
            dayOfTheWeek[2] = formatFecha(calendario.getTime());

            calendario.add(Calendar.DAY_OF_MONTH, 1);
            dayOfTheWeek[3] = formatFecha(calendario.getTime());

            calendario.add(Calendar.DAY_OF_MONTH, 1);
            dayOfTheWeek[4] = formatFecha(calendario.getTime());

            calendario.add(Calendar.DAY_OF_MONTH, 1);
            dayOfTheWeek[5] = formatFecha(calendario.getTime());

            calendario.add(Calendar.DAY_OF_MONTH, 1);
            dayOfTheWeek[6] = formatFecha(calendario.getTime());
        }

        return dayOfTheWeek; // Devolvemos los valores
    }

    /**
     * Obtiene el fichero de la foto del usuario
     * en el almacenamiento interno.
     */
    static File getFotoFile(Context context, int indice) {

        File file;

        // User 1 uses foto.png and user N uses foto_N.png.
        if (indice == 1)
            file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "foto.png");
        else
            file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "foto_" + indice + ".png");

        return file;
    }

    /**
     * guardar_valor: lee una etiqueta XML específica y la guarda en SharedPreferences según su tipo: int para correcciones, boolean para cadenas "t"/"f",
     * String directo para otros.
     *
     * @param s_valor  etiqueta XML a extraer
     * @param doc      documento DOM ya parseado
     * @param xml      parser con el que se lee el texto de la etiqueta
     * @param b_string true si el valor debe guardarse como String en lugar de boolean
     */
    static void guardarValor(String s_valor, Document doc, XmlParser xml, boolean b_string, Context context) {
        // leo un campo y lo guardo en disco segun su tipo

        SharedPreferences preferencias = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();

        String valorExtraido;

        if (s_valor.equalsIgnoreCase("obligar_huella_si_hw") || s_valor.equalsIgnoreCase("tipo_festivo"))
            Logger.printLog("\n[Comun] Estoy buscando el estado_cuenta ");

        // Serializamos los datos tipo TAG
        NodeList y = doc.getElementsByTagName(s_valor);
        Element line = (Element) y.item(0);
        valorExtraido = xml.getText(line);

        if (s_valor.equalsIgnoreCase("alta"))
            Logger.printLog("\n[Comun] Es el ALTAAAAAAAAA " + valorExtraido);

        if (s_valor.equalsIgnoreCase("auto_geo")) {

            int mod = 0;
            try {
                mod = Integer.parseInt(valorExtraido);
            } catch (NumberFormatException nfe) {
            }
            // A value that is not a number is stored as 0.
            editor.putInt("auto_geo", mod);  // Si no es un número, le asignamos 0

            Logger.printLog("auto_geo " + mod);
            autoGeo = mod;

        } else if (s_valor.equalsIgnoreCase("auto_geo_tipo"))
            tipoAutoGeo = valorExtraido;

        else {
            // Las correcciones se guardan como int; el resto como String o como boolean ("t"/"f")

            if (s_valor.contains("correcciones")) {

                // Keys containing "correcciones" are stored as int when the value is not empty.
                if (valorExtraido != null && !valorExtraido.isEmpty())
                    editor.putInt(s_valor, Integer.parseInt(valorExtraido));
            } else
                if (s_valor.equalsIgnoreCase("num_clouds"))
                    hayNubes = !valorExtraido.equalsIgnoreCase("0");
                else if (b_string) {
                    // estado_cuenta and alta are not overwritten with an empty value. Any other
                    // string key is stored even when empty.
                    if (!(s_valor.equalsIgnoreCase("estado_cuenta") || s_valor.equalsIgnoreCase("alta")) || !valorExtraido.isEmpty())
                        editor.putString(s_valor, valorExtraido);
                } else {
                    // Campo booleano: guarda solo si hay valor
                    if (!valorExtraido.isEmpty())
                        editor.putBoolean(s_valor, valorExtraido.equalsIgnoreCase("t"));
                }

        }
        // apply() writes asynchronously. The in-memory fields set above are visible at once.
        editor.apply();
    }

    /**
     * get_path_logo: devuelve la ruta al logo de la empresa del usuario actual dentro del directorio de archivos.
     */
    static String getLogoPath(Context context) {

        String rlogo;

        Logger.printLog("\n[Comun] uactual en el logo es " + usuarioIndex);

        // Same naming rule: logo.png for user 1 and logo_N.png for the rest.
        if (usuarioIndex == 1)
            rlogo = context.getFilesDir().getAbsolutePath() + File.separator + "logo.png";
        else
            rlogo = context.getFilesDir().getAbsolutePath() + File.separator + "logo_" + usuarioIndex + ".png";

        Logger.printLog("\n[Comun] El fichero del logo es" + rlogo);

        return rlogo;
    }

    /**
     * get_rol: devuelve el rol por defecto del usuario.
     */
    static String getRolDefault(Context c) {

        return "empleado";
    }

    /**
     * Lee desde las preferencias el número de nubes (num_clouds).
     */
    static int tieneNube(Context context) {

        int r = 0;
        String nclouds;

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);

        // num_clouds is stored as a String by leerLogin. It is parsed here and is 0 when missing.
        nclouds = prefs.getString("num_clouds", "0");

        if (!nclouds.isEmpty())
            r = Integer.parseInt(nclouds);

        return r;
    }

    /**
     * Devuelve el nombre y apellidos guardados para el índice de usuario indicado.
     */
    static String getNombreApellidos(Context c, int i) {

        SharedPreferences prefs;

        prefs = c.getSharedPreferences("login", Context.MODE_PRIVATE);

        return prefs.getString("nombreyapellidos_" + i, "");
    }

    /**
     * Whether the registration screen's own account (slot 1, the bare "usuario" key) is stored.
     */
    static boolean hasLorleDor(Context context) {
        return !context.getSharedPreferences("login", Context.MODE_PRIVATE).getString("usuario", "").isEmpty();
    }

    /**
     * contar_usuarios: recorre SharedPreferences contando cuántos usuarios están guardados.
     * Actualiza total_usuarios y lo devuelve.
     */
    static int contarUsuarios(Context context) {
        // Cuento cuantos usuarios hay en el dispositivo

        SharedPreferences prefs;
        int i = 1;     // Índice del usuario que se está leyendo
        int n = 0;     // Contador final de usuarios encontrados

        String usuario;

        prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        usuario = prefs.getString("usuario", "");

        // Users are stored as "usuario", "usuario_2", "usuario_3" and so on, and counting stops at
        // the first missing or empty key. Example: if usuario and usuario_2 exist but usuario_3
        // does not, the count is 2 even when usuario_4 exists.
        while (usuario.isEmpty() == false) {
            n++;
            i++;
            usuario = prefs.getString("usuario_" + i, "");
        }

        Logger.printLog("\n[Comun] Hay un total de " + n + " usuarios");

        // The count is also cached in totalUsuarios.
        totalUsuarios = n;

        return n;
    }

    /**
     * Lee un valor booleano desde las preferencias del sistema
     * usando la clave indicada.
     */
    static boolean getBooleanPref(Context c, String s) {

        SharedPreferences prefs = c.getSharedPreferences("login", Context.MODE_PRIVATE);
        return prefs.getBoolean(s, false);
    }

    /**
     * get_stringpref: lee un valor String desde SharedPreferences por clave, devuelve cadena vacía si no existe.
     */
    static String getStringPref(Context c, String s) {

        SharedPreferences prefs = c.getSharedPreferences("login", Context.MODE_PRIVATE);
        return prefs.getString(s, "");
    }

    /**
     * Devuelve el identificador principal del usuario
     * guardado en las preferencias.
     */
    static String getPrincipal(Context context) {
        // Si no existe, devolvemos la cadena vacia

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return prefs.getString("principal", "");
    }

    /**
     * get_rol: devuelve el rol del usuario según SharedPreferences.
     * Devuelve la cadena vacía si no existe.
     */
    static String getRol(Context context) {
        // Si no existe, devolvemos la cadena vacia

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return prefs.getString("rol", "");
    }

    /**
     * Lee el rol del usuario para un índice
     * específico desde las preferencias.
     */
    static String getRolIndex(Context context, int iusuario) {

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);

        // Si no existe, devolvemos la cadena vacia
        return prefs.getString("rol_" + iusuario, "");
    }

    /**
     * Construye el rango de fechas correspondiente
     * a un año completo dado.
     */
    static String getAnioRango(int year) {
        // Ejemplo: "finicio=2017-01-01%2000:00:00&ffinal=2017-12-31%2023:59:59"

        String fpar2;
        String fpar1;

        fpar1 = year + "-" + "01" + "-" + "01" + "%2000:00:00";
        fpar2 = year + "-12-" + "31" + "%2023:59:59";

        return "finicio=" + fpar1 + "&ffinal=" + fpar2;
    }

    /**
     * get_usuario_actual: devuelve el nombre de usuario activo obtenido de SharedPreferences.
     */
    static String getUsername(Context c) {

        String r;  // Usuario
        SharedPreferences prefs;
        CipherHelper cipherHelper; // Descifrar los datos de login

        cipherHelper = new CipherHelper();

        try {
            prefs = c.getSharedPreferences("login", Context.MODE_PRIVATE);

            // The name is read for the active index: the plain key for user 1 and "_N" for the
            // rest. Any failure gives "".
            if (usuarioIndex == 1)
                r = prefs.getString("usuario", "");
            else
                r = prefs.getString("usuario_" + usuarioIndex, "");

            if (!r.isEmpty())
                r = cipherHelper.decrypt(getAppId(), r);

        } catch (Exception e) {
            Logger.printLog("Excepcion al leer el usuario");
            Log.e("\n[Comun] ", e.getLocalizedMessage());
            r = "";
        }

        return r;
    }

    /**
     * Borra los ficheros locales asociados
     * al usuario especificado por índice.
     */
    static void borrarFicheros(Context context, int iusuario) {

        File fichero;

        if (iusuario == 1)
            // Borro el fichero de horario
            fichero = new File(context.getFilesDir() + File.separator + "horario.txt");
        else
            fichero = new File(context.getFilesDir() + File.separator + "horario_" + iusuario + ".txt");

        if (!fichero.delete())
            Logger.printLog("\n[Comun] Hubo un erro al borrar el fichero de horario");

        if (iusuario == 1)
            // Borro el fichero de vacaciones
            fichero = new File(context.getFilesDir() + File.separator + "vacaciones.txt");
        else
            fichero = new File(context.getFilesDir() + File.separator + "vacaciones_" + iusuario + ".txt");

        if (!fichero.delete())
            Logger.printLog("\n[Comun] Hubo un error al borrar el fichero de vacaciones");

        if (iusuario == 1)
            // Borro la foto del usuario
            fichero = new File(context.getFilesDir() + File.separator + "foto_usuario.png");
        else
            fichero = new File(context.getFilesDir() + File.separator + "foto_usuario_" + iusuario + ".png");

        // A failed delete is reported as missing or as an error, depending on whether the file
        // still exists afterwards.
        if (!fichero.delete())
            if (fichero.exists() == false)
                // Es posible que el usuario no tuviera foto
                Logger.printLog("\n[Comun] No tenia foto de usuario");
            else
                Logger.printLog("\n[Comun] No se pudo borrar la foto del usario");

        if (iusuario == 1)
            // Borro el logo de la empresa
            fichero = new File(context.getFilesDir() + File.separator + "logo.png");
        else
            fichero = new File(context.getFilesDir() + File.separator + "logo_" + iusuario + ".png");

        if (!fichero.delete())
            if (fichero.exists() == false)
                // Es posible que no hubiera logo
                Logger.printLog("\n[Comun] No existia el logo de la empresa");
            else
                Logger.printLog("\n[Comun] No se pudo borrar el logo de la empresa");

        // The registros files have no per-user suffix, so they are deleted whatever the index.
        fichero = new File(context.getFilesDir() + File.separator + "registros_hoy");
        if (!fichero.delete())
            if (fichero.exists() == false)
                // Es posible q no haya fichero
                Logger.printLog("\n[Comun] No existe el fichero registros_hoy");
            else
                Logger.printLog("\n[Comun] Hubo un error al borrar registros_hoy");

        fichero = new File(context.getFilesDir() + File.separator + "registros_mes");
        if (!fichero.delete())
            if (fichero.exists() == false)
                // Es posible q no haya fichero
                Logger.printLog("\n[Comun] No existe el fichero registros_mes");
            else
                Logger.printLog("\n[Comun] Hubo un error al borrar registros_mes");

        fichero = new File(context.getFilesDir() + File.separator + "registros_semana");
        if (!fichero.delete())
            if (fichero.exists() == false)
                // Es posible q no haya fichero
                Logger.printLog("\n[Comun] No existe el fichero registros_semana");
            else
                Logger.printLog("\n[Comun] Hubo un error al borrar registros_semana");

        // Fichero de registros del mes anterior
        fichero = new File(context.getFilesDir() + File.separator + "registros_mes_anterior");
        if (!fichero.delete())
            if (fichero.exists() == false)
                // Es posible q no haya fichero
                Logger.printLog("\n[Comun] No existe el fichero registros_mes_anterior");
            else
                Logger.printLog("\n[Comun] Hubo un error al borrar registros_mes_anterior");

        fichero = new File(context.getFilesDir() + File.separator + "registros_mes_anterior_anterior");
        if (!fichero.delete())
            if (fichero.exists() == false)
                // Es posible q no haya fichero
                Logger.printLog("\n[Comun] No existe el fichero registros_mes_anterior_anterior");
            else
                Logger.printLog("\n[Comun] Hubo un error al borrar registros_mes_anterior_anterior");


    }

    /**
     * Obtiene la fecha de caducidad de
     * sesión para un usuario determinado.
     */
    static String getCaducidad(Context c, int iusuario) {
        String caducidad;

        SharedPreferences prefs;

        prefs = c.getSharedPreferences("login", Context.MODE_PRIVATE);

        if (iusuario == 1)
            caducidad = prefs.getString("caducidad", "");
        else
            caducidad = prefs.getString("caducidad_" + iusuario, "");

        return caducidad;
    }

    /**
     * get_tag: extrae el primer texto entre etiquetas del tipo <etiqueta>texto</etiqueta> usando indexOf. En lugar de regexp. Válido solo para XMLs simples
     * sin atributos en las etiquetas.
     *
     * @param etiqueta nombre de la etiqueta (sin < ni >)
     * @param texto    texto completo en el que buscar
     * @return string encontrado, o String vacío si no existe
     */
    static String extractValue(String etiqueta, String texto) {

        String res;
        int i1;
        int i2;
        String stag1 = "<" + etiqueta + ">";
        String stag2 = "</" + etiqueta + ">";

        res = "";
        // The start offset skips "<" + tag + ">", which is the tag length plus 2. Example: in
        // "<a>x</a>" the opening tag is at 0 and the text starts at 3. Only the first occurrence
        // is read, and a missing tag gives "".
        i1 = texto.indexOf(stag1);
        if (i1 >= 0) {
            i2 = texto.indexOf(stag2);
            if (i2 > 0)
                res = texto.substring(i1 + etiqueta.length() + 2, i2);
        }
        return res;
    }

    /**
     * Obtiene el nombre de usuario para un índice
     * de usuario dado, descifrándolo si es necesario.
     */
    static String getUsuarioIndex(Context c, int iusuario) {

        String r;
        SharedPreferences prefs;
        CipherHelper cipherHelper; // Descifrar los datos de login

        cipherHelper = new CipherHelper();

        try {
            prefs = c.getSharedPreferences("login", Context.MODE_PRIVATE);
            // Same key rule as getUsername, for the given index.
            if (iusuario == 1)
                r = prefs.getString("usuario", "");
            else
                r = prefs.getString("usuario_" + iusuario, "");

            if (!r.isEmpty())
                r = cipherHelper.decrypt(getAppId(), r);
        } catch (Exception e) {
            Logger.printLog("Excepcion al leer el usuario");
            Log.e("\n[Comun] ", e.getLocalizedMessage());
            r = "";
        }

        return r;
    }

    /**
     * Devuelve los minutos que hay entre dos horas en formato "HH:mm".
     */
    public static int minutosEntre(String hora1, String hora2) {
        Date date1, date2, date_dif;
        long milesegundos;

        DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);

        try {

            date1 = sdf.parse(hora1);
            date2 = sdf.parse(hora2);

            // The difference is built as a time of day, so only hours mod 24, minutes and seconds
            // are kept, and it is formatted back as HH:mm. Example: "08:15" to "10:45" gives
            // "02:30", which is 150 minutes.
            date_dif = diferencia(date1, date2);

            milesegundos = date_dif.getTime();
            Logger.printLog("\n[Comun] milisegundos de diferencia " + milesegundos);
            String segums = sdf.format(date_dif);
            String[] nmseg = segums.split(":"); // Separo las horas y los minutos

            if (nmseg.length == 2) {
                String horazz = nmseg[0];
                String minuz = nmseg[1];
                return (Integer.parseInt(horazz) * 60) + Integer.parseInt(minuz);
            } else
                return 0;

        } catch (ParseException e) {
            Log.e("\n[Comun] ", e.getLocalizedMessage());
        }

        // An unparsable hour gives 0.
        return 0;
    }

    /**
     * Obtiene el contenido de un campo
     * específico a partir de un documento XML.
     */
    static String leerCampo(String busco, Document doc, XmlParser xml) {
        String valorExtraido;

        // Serializamos los datos tipo TAG

        NodeList y = doc.getElementsByTagName(busco);
        Element line = (Element) y.item(0);

        valorExtraido = xml.getText(line);
        Logger.printLog("\n[Comun] " + busco + ":<" + valorExtraido + ">");

        return valorExtraido;
    }

    /**
     * cambiar_usuario: borra las notificaciones del usuario actual en el servidor, fija el nuevo usuario,
     * reinicia el estado de trabajo y borra los ficheros locales.
     *
     * @param iusuario índice del usuario objetivo
     */
    static void cambiarUsuario(int iusuario, Context c, ServerCallback configCallback) {

        Logger.printLog("\n[Comun] Cambiamos al usuario " + iusuario + " " + getUsuarioIndex(c, iusuario));

        notificacionesPendientes = false;
        Logger.printLog("\n[Comun] Empezamos quitando las notificaciones");

        // Borramos las notificaciones que tenga cada usuario al cambiarlos
        ApiRequestTask apiRequestTask = new ApiRequestTask(c);
        apiRequestTask.callback = configCallback;
        // The DELETE of notifications is sent with the credentials and cookie of the user still
        // active, before proximoUsuario changes below.
        apiRequestTask.execute(
                getUsername(c),
                "",
                "notificaciones",
                getCookie(c),
                tokenApp,
                "DELETE");

        anotacionEstado = "";
        proximoUsuario = iusuario;

        trabajando = false;
        Logger.printLog("\n[Comun] Cambia trabajando = " + trabajando + " operacion=cambio_usuario");
        tiempoPausa = 0; // Borro el tiempo de pausa
        tiempoTrabajo = 0; // Borro el tiempo acumulado
        ultimoRegistro = "";
        horarioRepetido = false;

        // Tras el cambio y borrar las notificaciones borramos los ficheros para volver a cargarlos

        borrarFicheros(c, usuarioIndex);
    }

    /**
     * get_version: lee el nombre de versión de la app desde PackageManager y lo guarda en versionApp.
     */
    static String getVersion(Context c) {

        String versionName = "";

        try {
            PackageInfo packageInfo = c.getApplicationContext().getPackageManager().getPackageInfo(c.getApplicationContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
            // The suffix ".170" is appended to the package version name. If the package lookup
            // fails, the value from the previous call is returned, which may be null.
            versionApp = versionName + ".170";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("\n[Comun] ", e.getLocalizedMessage());
        }

        return versionApp;
    }

    // =========================================================================
    //  PARSEAN XMLS
    // =========================================================================

    /**
     * Busca una vacación o ausencia específica
     * dentro de la lista de días.
     */
    static WorkDay buscarVacacion(String fecha) {

        String fecha1;

        String[] fechaord = fecha.split("-"); // Separo la fecha por los guiones que separan el año del mes
        // The date is reordered from yyyy-MM-dd to dd-MM-yyyy to match the stored names. Example:
        // "2024-03-15" becomes "15-03-2024".
        if (fechaord.length == 3)
            fecha1 = fechaord[2] + "-" + fechaord[1] + "-" + fechaord[0];
        else
            fecha1 = "";

        String diav = "";
        String dia2 = "";
        int ini;

        if (vacacionesList != null)
            // Leo si es un día de vacaciones
            for (int car = 0; car < vacacionesList.size(); car++) {
                WorkDay v = vacacionesList.get(car);

                if (v.date != null && !v.date.isEmpty()) {
                    ini = v.date.indexOf("-");
                    if (ini > 0)
                        diav = v.date.substring(ini);
                    else
                        diav = "";
                } else
                    diav = "";

                if (!fecha1.isEmpty()) {
                    ini = fecha1.indexOf("-");
                    if (ini > 0)
                        dia2 = fecha1.substring(ini);
                    else
                        dia2 = "";
                } else
                    dia2 = "";

                // Coincide la fecha concreta, o, si el código es 1, coinciden mes y día de cualquier año

                if ((v.date != null) && (v.date.equalsIgnoreCase(fecha1)
                        || (v.siguientes == 1) && dia2.equalsIgnoreCase(diav)))
                    return v;
            }

        return null;
    }

    /**
     * Interpreta la respuesta XML de anotaciones
     * y reconstruye la lista local de comentarios.
     */
    static void parsearAnotaciones(String xml) {

        Logger.printLog("parsear_anotaciones()");

        Document doc;
        XmlParser xmlParser;
        NodeList y;
        Element line;

        xmlParser = new XmlParser();

        doc = xmlParser.parse(xml);

        if (entradasAnotacion == null)
            entradasAnotacion = new ArrayList<>();  // Creo el array si no existe
        else
            entradasAnotacion.clear();  // Vacío la lista de anotaciones

        // The list is emptied before the empty and null checks, so a response that is empty or
        // cannot be parsed leaves no anotaciones.
        if (xml.isEmpty())
            return;
        if (doc == null)
            return;

        // Serializamos los datos tipo TAG
        y = doc.getElementsByTagName("entrada");

        Logger.printLog("\n[Comun] ANOTACIONES nelementos:" + y.getLength());

        // Serializamos los datos tipo TAG
        for (int i = 0; i < y.getLength(); i++) {

            line = (Element) y.item(i);
            Logger.printLog("\n[Comun] ANOTACIONES texto " + xmlParser.getTag(line, "texto"));
            StampInfo ft = new StampInfo();
            ft.comment = xmlParser.getTag(line, "texto");
            ft.rawText = xmlParser.getTag(line, "momento");
            ft.timestamp = xmlParser.getTag(line, "momento_utc");
            ft.id = xmlParser.getTag(line, "id");
            entradasAnotacion.add(ft);
        }

        Logger.printLog("\n[Comun] Total anotaciones contabilizadas " + entradasAnotacion.size());

    }

    /**
     * Lee la respuesta de registro (el informe): las filas, en el orden en que llegan, en fichajesRegistrados, y
     * por dia el tiempo trabajado, el descanso y las horas establecidas (segundos). Las listas se vacian antes, de
     * modo que una respuesta sustituye a la anterior.
     */
    static void parsearRegistros(String xml) {
        XmlParser xmlParser = new XmlParser();
        Document doc = xmlParser.parse(xml);

        if (fichajesRegistrados == null)
            fichajesRegistrados = new ArrayList<>();
        fichajesRegistrados.clear();
        listaAcumulados.clear();
        listaHorasEstablecidas.clear();
        listaDescansos.clear();
        if (doc == null)
            return;

        NodeList y = doc.getElementsByTagName("entrada");
        for (int i = 0; i < y.getLength(); i++) {
            Element line = (Element) y.item(i);
            StampInfo ft = new StampInfo();
            ft.type = xmlParser.getTag(line, "tipo");
            ft.id = xmlParser.getTag(line, "id");
            ft.rawText = xmlParser.getTag(line, "momento");
            ft.timestamp = ft.rawText;
            ft.utcTimestamp = xmlParser.getTag(line, "momento_utc");
            ft.active = xmlParser.getTag(line, "activo").equals("t");
            ft.project = xmlParser.getTag(line, "proyecto");
            ft.place = xmlParser.getTag(line, "geo");
            ft.ip = xmlParser.getTag(line, "ip");
            ft.comment = xmlParser.getTag(line, "texto");
            ft.notes = ft.comment;
            ft.createdBy = xmlParser.getTag(line, "creado_por");
            fichajesRegistrados.add(ft);
        }

        y = doc.getElementsByTagName("dia");
        for (int i = 0; i < y.getLength(); i++) {
            Element line = (Element) y.item(i);
            String fecha = xmlParser.getTag(line, "fecha");
            listaAcumulados.add(new DayTotal(fecha, Long.parseLong(xmlParser.getTag(line, "acumulado"))));
            if (!xmlParser.getTag(line, "descanso").isEmpty())
                listaDescansos.add(new DayRest(fecha, xmlParser.getTag(line, "descanso")));
            if (!xmlParser.getTag(line, "horas_establecidas").isEmpty())
                listaHorasEstablecidas.add(new DayHours(fecha, xmlParser.getTag(line, "horas_establecidas")));
        }
    }

    /**
     * Detecta si la lectura de huella está disponible y registrada en el dispositivo.
     */
    static void comprobarHuella(Context context) {
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

        if (fingerprintManager != null) {
            // huellaRegistrada is only updated when there is hardware, so without a sensor it
            // keeps its earlier value.
            huellaHardware = fingerprintManager.isHardwareDetected();
            if (huellaHardware)
                huellaRegistrada = fingerprintManager.hasEnrolledFingerprints();
        }
    }

    /**
     * Interpreta el XML del horario y
     * guarda la semana o turnos del usuario.
     */
    static void parsearHorario(String xml, Context context) {

        Logger.printLog("parsear_horario s.length():" + xml.length());

        Document et;
        NodeList y;
        Element line;
        String color, nombre, diainicio, diafin, dia, h, fecha, rep_dias;
        int idia;
        long desca_segundos;
        XmlParser xmlParser;

        xmlParser = new XmlParser();
        et = xmlParser.parse(xml);

        // The parse runs before the empty check. If xml is empty, et is discarded and every static
        // field is left untouched.
        if (xml.isEmpty())
            return;

        if (et == null)
            return;

        y = et.getElementsByTagName("entrada");

        // Serializamos los datos tipo TAG
        esTurno = false;
        // A schedule is read from "entrada" nodes. Only when there are none are "turno" nodes
        // used, and in that case esTurno marks the schedule as shift-based.
        if (y.getLength() == 0) {
            y = et.getElementsByTagName("turno");
            if (y.getLength() > 0)
                esTurno = true; // Indica al sistema que el horario es por turnos
        }

        horarioList = new ArrayList<>();
        // desca is declared outside the loop; an entry without a descanso tag gets an empty one.
        String desca = "";
        for (int i = 0; i < y.getLength(); i++) {

            line = (Element) y.item(i);

            h = xmlParser.getTag(line, "descanso");

            if (h != null && !h.isEmpty()) {

                desca_segundos = 0;

                try {
                    desca_segundos = Integer.parseInt(h);
                } catch (NumberFormatException nfe) {
                }

                // Seconds are turned into "HH:MM:SS" and the seconds part is then dropped.
                // Example: 5400 becomes "01:30:00" and then "01:30".
                desca = formatSeconds(desca_segundos);
                String[] partes = desca.split(":");

                if (partes.length == 3)     // Me devuelve HH:MM:SS y yo solo quiero HH:MM
                    desca = partes[0] + ":" + partes[1];
            } else
                desca = "";

            color = xmlParser.getTag(line, "color");
            nombre = xmlParser.getTag(line, "nombre");
            diainicio = xmlParser.getTag(line, "inicio");
            diafin = xmlParser.getTag(line, "final");
            rep_dias = xmlParser.getTag(line, "rep_dias");
            fecha = xmlParser.getTag(line, "fecha");

            dia = xmlParser.getTag(line, "dia");
            h = xmlParser.getTag(line, "idia");
            idia = -1; // El día no vale
            try {
                idia = Integer.parseInt(h);
            } catch (NumberFormatException nfe) {
            }

            // An idia that is missing or not numeric stays at -1, and that entry is skipped.
            if (idia >= 0) {
                RecordData rd = new RecordData(diainicio, diafin, dia, idia, false, desca);
                // Solo añado el día si es válido el idia

                rd.name = nombre;
                rd.color = color;

                if ((rep_dias != null) && !rep_dias.isEmpty())
                    rd.repeatDays = Integer.parseInt(rep_dias);

                rd.date = invertirFecha(fecha);

                horarioList.add(rd);
            }
        }

        // horarioRepetido follows only the first entry's rep_dias count. With an empty list it
        // keeps its previous value.
        if (!horarioList.isEmpty()) {
            if (horarioList.get(0).repeatDays > 0)
                horarioRepetido = true;
            else
                horarioRepetido = false;
        }

        //Parsemos temporal
        y = et.getElementsByTagName("temporal");

        // Serializamos los datos tipo TAG
        for (int i = 0; i < y.getLength(); i++) {

            line = (Element) y.item(i);

            h = xmlParser.getTag(line, "descanso");

            if (h != null && !h.isEmpty()) {

                desca_segundos = 0;

                try {
                    desca_segundos = Integer.parseInt(h);
                } catch (NumberFormatException nfe) {
                }

                desca = formatSeconds(desca_segundos);
                String[] partes = desca.split(":");

                if (partes.length == 3)     // Me devuelve HH:MM:SS y yo solo quiero HH:MM
                    desca = partes[0] + ":" + partes[1];
            } else
                desca = "";

            diainicio = xmlParser.getTag(line, "inicio");
            diafin = xmlParser.getTag(line, "final");
            fecha = xmlParser.getTag(line, "fecha");

            h = xmlParser.getTag(line, "idia");
            idia = -1; // El día no vale
            try {
                idia = Integer.parseInt(h);
            } catch (NumberFormatException nfe) {
            }

            if (idia >= 0) {
                // Temporal entries are appended after the regular ones. They are flagged true and
                // use the fecha as the day text.
                RecordData rd = new RecordData(diainicio, diafin, fecha, idia, true, desca);
                // Solo añado el día si es válido el idia

                horarioList.add(rd);
            }
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("login", Context.MODE_PRIVATE).edit();

        String mostrar_horas_extra;
        // These flags are set only when the tag reads "t". A missing tag stores false.
        mostrar_horas_extra = extractValue("mostrar_horas_extra", xml);
        editor.putBoolean("mostrar_horas_extra", mostrar_horas_extra.equalsIgnoreCase("t"));

        String auto_terminar;
        auto_terminar = extractValue("auto_terminar", xml);
        editor.putBoolean("auto_terminar", auto_terminar.equalsIgnoreCase("t"));

        String horario_estricto;
        horario_estricto = extractValue("horario_estricto", xml);
        editor.putBoolean("horario_estricto", horario_estricto.equalsIgnoreCase("t"));

        editor.apply();

        // A value of -1 means the server sent no amount or an invalid one. Rest times fall back to
        // 0 instead. Both are reset here so data from an earlier schedule does not remain.
        segundosHoy = -1;
        segundosMes = -1;
        segundosSemana = -1;
        segundosMesAnterior = -1;
        segundosMesAnteriorAnterior = -1;
        descansoMesAnteriorAnterior = 0;

        descansoMesAnterior = 0;
        descansoHoy = 0;
        descansoMes = 0;
        descansoSemana = 0;

        y = et.getElementsByTagName("segundos_a_cumplir");  // Obtengo los segundos a cumplir: hoy, semana, mes y meses anteriores

        if (y != null) {
            line = (Element) y.item(0);
            // When there is no segundos_a_cumplir block, all targets stay at -1 and all rest times
            // at 0.
            if (line != null) {
                String s_hoy = "";
                String s_mes = "";
                String s_semana = "";
                String s_mes_anterior = "";
                String s_mes_anterior_anterior = "";
                String s_descanso_hoy = "";
                String s_descanso_semana = "";
                String s_descanso_mes = "";
                String s_descanso_mes_anterior = "";
                String s_descanso_mes_anterior_anterior = "";

                s_hoy = xmlParser.getTag(line, "hoy");
                s_semana = xmlParser.getTag(line, "semana");
                s_mes = xmlParser.getTag(line, "mes");
                s_mes_anterior = xmlParser.getTag(line, "mes_anterior");
                s_mes_anterior_anterior = xmlParser.getTag(line, "mes_anterior_anterior");
                s_descanso_hoy = xmlParser.getTag(line, "descanso_hoy");      // Bloque descansos
                s_descanso_semana = xmlParser.getTag(line, "descanso_semana");
                s_descanso_mes = xmlParser.getTag(line, "descanso_mes");
                s_descanso_mes_anterior = xmlParser.getTag(line, "descanso_mes_anterior");
                s_descanso_mes_anterior_anterior = xmlParser.getTag(line, "descanso_mes_anterior_anterior");

                Logger.printLog("\n[Comun] VALORES HOY:<" + s_hoy + ">  semana:<" + s_semana + "> MES:<" + s_mes + "> mes_anterior <" + s_mes_anterior + ">  mes_anterior_anterior: <" + s_mes_anterior_anterior + ">");

                if (!s_hoy.isEmpty())
                    try {
                        segundosHoy = Integer.parseInt(s_hoy);
                    } catch (NumberFormatException e) {
                        segundosHoy = -1;
                    }

                if (!s_mes.isEmpty())
                    try {
                        segundosMes = Integer.parseInt(s_mes);
                    } catch (NumberFormatException e) {
                        segundosMes = -1;
                    }

                if (!s_semana.isEmpty())
                    try {
                        segundosSemana = Integer.parseInt(s_semana);
                    } catch (NumberFormatException e) {
                        segundosSemana = -1;
                    }

                if (!s_mes_anterior.isEmpty())
                    try {
                        segundosMesAnterior = Integer.parseInt(s_mes_anterior);
                    } catch (NumberFormatException e) {
                        segundosMesAnterior = -1;
                    }

                if (!s_mes_anterior_anterior.isEmpty())
                    try {
                        segundosMesAnteriorAnterior = Integer.parseInt(s_mes_anterior_anterior);
                    } catch (NumberFormatException e) {
                        segundosMesAnteriorAnterior = -1;
                    }

                if ((s_descanso_hoy != null) && !s_descanso_hoy.isEmpty()) {
                    try {
                        descansoHoy = Integer.parseInt(s_descanso_hoy);
                    } catch (NumberFormatException e2) {
                        descansoHoy = 0;
                    }
                }
                if (s_descanso_mes != null && !s_descanso_mes.isEmpty()) {
                    try {
                        descansoMes = Integer.parseInt(s_descanso_mes);
                    } catch (NumberFormatException e2) {
                        descansoMes = 0;
                    }
                }
                if ((s_descanso_semana != null) && !s_descanso_semana.isEmpty()) {
                    try {
                        descansoSemana = Integer.parseInt(s_descanso_semana);
                    } catch (NumberFormatException e2) {
                        descansoSemana = 0;
                    }
                }

                if ((s_descanso_mes_anterior != null) && !s_descanso_mes_anterior.isEmpty()) {
                    try {
                        descansoMesAnterior = Integer.parseInt(s_descanso_mes_anterior);
                    } catch (NumberFormatException e2) {
                        descansoMesAnterior = 0;
                    }
                }

                if ((s_descanso_mes_anterior_anterior != null) && !s_descanso_mes_anterior_anterior.isEmpty()) {
                    try {
                        descansoMesAnteriorAnterior = Integer.parseInt(s_descanso_mes_anterior_anterior);
                    } catch (NumberFormatException e2) {
                        descansoMesAnteriorAnterior = 0;
                    }
                }

            }

        } else
            Logger.printLog("\n[Comun] No existe el bloque");

    }

    /**
     * Obtiene la rotación
     * de una imagen según sus datos EXIF.
     */
    static int getRotacion(File imageFile) {
        int rotationAngle = 0;
        try {
            // EXIF rotation is read only on Android 10 and later. Earlier versions always report
            // 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ExifInterface exif = new ExifInterface(imageFile.getPath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotationAngle = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotationAngle = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotationAngle = 270;
                }
            }

        } catch (IOException e) {
            // A file that cannot be read turns into an unchecked exception.
            throw new RuntimeException(e);
        }

        Logger.printLog("\n[Comun] La imagen está rotada  " + rotationAngle + " grados");

        return rotationAngle;
    }

    /**
     * Interpreta el XML de proyectos y
     * guarda el listado en memoria.
     */
    static void parsearProyectos(String s_xml, Context context) {

        Logger.printLog("parsear_proyectos");

        Document doc;
        NodeList y;
        Element line;

        String ss1;
        XmlParser xmlParser;

        xmlParser = new XmlParser();

        doc = xmlParser.parse(s_xml);

        if (s_xml.isEmpty())
            return;

        if (doc == null)
            return;

        y = doc.getElementsByTagName("proyecto");
        // The project list is rebuilt on every call. Input that is empty or cannot be parsed
        // leaves the previous list in place.
        proyectos = new ArrayList<>();

        // Serializamos los datos tipo TAG
        for (int i = 0; i < y.getLength(); i++) {

            line = (Element) y.item(i);

            ss1 = xmlParser.getTag(line, "nombre");

            proyectos.add(ss1);
        }

        Logger.printLog("\n[Comun] Total proyectos " + proyectos.size());

        SharedPreferences.Editor editor = context.getSharedPreferences("login", Context.MODE_PRIVATE).edit();
        String usar_proyectos;
        // These flags are read with extractValue on the raw text, and only "t" stores true.
        usar_proyectos = extractValue("usar_proyectos", s_xml);
        editor.putBoolean("usar_proyectos", usar_proyectos.equalsIgnoreCase("t"));

        String fichar_solo_con_qr;
        fichar_solo_con_qr = extractValue("fichar_solo_con_qr", s_xml);
        editor.putBoolean("fichar_solo_con_qr", fichar_solo_con_qr.equalsIgnoreCase("t"));


        String fichar_sin_proyecto;
        fichar_sin_proyecto = extractValue("fichar_sin_proyecto", s_xml);
        editor.putBoolean("fichar_sin_proyecto", fichar_sin_proyecto.equalsIgnoreCase("t"));

        String anadir_nuevos_proyectos;
        anadir_nuevos_proyectos = extractValue("anadir_nuevos_proyectos", s_xml);
        editor.putBoolean("anadir_nuevos_proyectos", anadir_nuevos_proyectos.equalsIgnoreCase("t"));

        editor.apply();
    }

    /**
     * Comprueba si la cookie guardada
     * sigue siendo válida.
     */
    static boolean cookieValida(Context context) {

        Logger.printLog("\n[Comun] comprobamos la validez de la cookie");

        long tiempo_cookie_guardado;
        long t;

        SharedPreferences prefs;
        prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // The stored value is in epoch seconds. 0 means no cookie was ever saved, which makes it
        // invalid.
        tiempo_cookie_guardado = prefs.getLong("cookie_guardada", 0);  // En segundos epoch

        TimeZone tzUTC = TimeZone.getTimeZone("UTC"); //Establecemos la zona horaria UTC
        Calendar now = Calendar.getInstance(tzUTC);
        t = now.getTimeInMillis() / 1000;

        Logger.printLog("\n[Comun] tiempo_cookie : " + tiempo_cookie_guardado + " ahora " + t);

        // La cookie se da por válida durante algo menos de 24 horas

        return ((t - tiempo_cookie_guardado) < (60 * 60 * 24 - 100));

    }

    /**
     * Interpreta las vacaciones devueltas
     * por el servidor y cuenta los días de cada tipo.
     */
    static void parsearVacaciones(String xml, int anio) {

        Logger.printLog("parsear_vacaciones (s, " + xml + ")");

        Document doc;
        NodeList y;
        Element line;

        XmlParser xmlParser;

        xmlParser = new XmlParser();

        doc = xmlParser.parse(xml);

        if (xml.isEmpty())
            return;

        if (doc == null)
            return;

        // Every counter and both lists are reset before parsing, so each call reflects only this
        // response. The reset happens after the empty-input return, so empty input keeps the
        // previous counts.
        diasBaja = 0;
        diasVacaciones = 0;
        diasFestivos = 0;
        diasMatrimonio = 0;
        diasMudanza = 0;
        diasReposo = 0;
        diasFallecimiento = 0;
        diasCompensado = 0;
        diasFestivoLaborable = 0;
        countAsuntosPropios = 0; // Contador de días de asuntos propios
        diasEnfermedadFamiliar = 0; // Contador de días de enfermedad familiar
        diasOperacionFamiliar = 0;
        diasPermisoRecuperable = 0;
        minutosPermisoHoras = 0; // Contador de minutos de permiso
        diasPermisoHoras = 0; // Contador de días de permiso
        if (vacacionesList == null)
            vacacionesList = new ArrayList<>();  // Creo el array si no existe
        else
            vacacionesList.clear();  // Vacío el array de vacaciones

        if (diasCustomList == null)
            diasCustomList = new ArrayList<>();  // Creo la lista de días custom
        else
            diasCustomList.clear();

        // Serializamos los datos de los días custom
        y = doc.getElementsByTagName("dia_custom");

        String cstm_nombre;
        String cstm_tipo;
        String cstm_color;

        for (int i = 0; i < y.getLength(); i++) {
            line = (Element) y.item(i);

            cstm_nombre = xmlParser.getTag(line, "cstm_nombre");
            cstm_tipo = xmlParser.getTag(line, "cstm_tipo");
            cstm_color = xmlParser.getTag(line, "cstm_color");

            //  Añado el día custom a la lista de días custom
            WorkDay rd = new WorkDay(cstm_tipo, cstm_nombre, cstm_color);

            diasCustomList.add(rd);
        }

        // Con esto obtendremos las solicitudes
        y = doc.getElementsByTagName("solicitud");

        for (int i = 0; i < y.getLength(); i++) {
            // Serializamos los datos tipo TAG
            line = (Element) y.item(i);

            String s1 = xmlParser.getTag(line, "siguientes");
            int sig = 0;
            try {
                sig = Integer.parseInt(s1);
            } catch (NumberFormatException e) {
                Logger.printLog("\n[Comun] NumberFortaExcaption " + e.getLocalizedMessage());
            }

            // Añado las solicitudes solo para mostrarlos en calendario
            WorkDay rd = new WorkDay(xmlParser.getTag(line, "dia"), sig, xmlParser.getTag(line, "tipo"), xmlParser.getTag(line, "itipo"), true);
            // Solicitudes go into the same list as the days but are flagged true, and they are
            // never counted.
            vacacionesList.add(rd);
        }

        // Con esto obtendremos los días, incluidos los de tipo -3, que traen franjas horarias

        y = doc.getElementsByTagName("entrada");

        Calendar currentDate = Calendar.getInstance();

        int day = currentDate.get(Calendar.DAY_OF_MONTH); // Día del mes actual
        int month = currentDate.get(Calendar.MONTH) + 1; // Mes actual (sumamos 1 porque los meses en Calendar son 0-indexed)
        int year = 0;

        // Año de la entrada; se conserva el de la anterior si la fecha no trae un año de 4 dígitos
        int yearl = 0;

        for (int i = 0; i < y.getLength(); i++) {
            // Serializamos los datos tipo TAG
            line = (Element) y.item(i);

            String s1 = xmlParser.getTag(line, "siguientes");
            int sig = 0;
            try {
                sig = Integer.parseInt(s1);
            } catch (NumberFormatException e) {
                Logger.printLog("\n[Comun] NumberFortaExcaption " + e.getLocalizedMessage());
            }

            WorkDay rd = new WorkDay(xmlParser.getTag(line, "dia"), sig, xmlParser.getTag(line, "tipo"), xmlParser.getTag(line, "itipo"));

            // Entries whose itipo is "-3" are disabled and carry their own list of time slots
            // taken from the nested "franja" nodes.
            if (xmlParser.getTag(line, "itipo").equalsIgnoreCase("-3")) {

                rd.wholeDay = false;

                rd.entries = new ArrayList<>();

                NodeList pp = line.getElementsByTagName("franja");
                // Serializamos los datos tipo TAG
                for (int x = 0; x < pp.getLength(); x++) {
                    // The franja loop reuses the variable line, so after this point line points at
                    // the last franja rather than the entrada. Nothing later in this iteration
                    // reads line.
                    line = (Element) pp.item(x);

                    String inicial = xmlParser.getTag(line, "inicio");
                    String finale = xmlParser.getTag(line, "final");
                    String motivo_baja = xmlParser.getTag(line, "motivo");

                    Logger.printLog("\n[Comun]   INICIO " + inicial + "  FIN " + finale + "  MOTIVO " + motivo_baja);
                    rd.entries.add(new TimeSlot(inicial, finale, motivo_baja));
                }
            }
            vacacionesList.add(rd);

            //Contamos los días de cada tipo
            String c = rd.date;
            // The entry name is split as yyyy-MM-dd to find its year. Example: "2024-08-15" gives
            // 2024.
            String[] fechaord = rd.date.split("-"); // Separo la fecha por los guiones que separan el año del mes
            int dia, mes;

            if (fechaord.length == 3)
                if (fechaord[0].length() == 4)       // El año es de 4 digitos
                    try {
                        yearl = Integer.parseInt(fechaord[0]);
                    } catch (NumberFormatException e) {
                        yearl = 0;
                    }

            // Entries with siguientes 1 are counted whatever their year. Any other entry is counted only
            // when yearl equals the requested year. yearl keeps the year of the previous entry
            // when this date has no four-digit year, and it starts at 0, so such an entry at the
            // head of the list is skipped.
            if ((yearl != anio) && (rd.siguientes != 1))
                continue; // salta las entradas que no correspondan al año pedido

            if (rd.label.equalsIgnoreCase("baja"))
                diasBaja++;
            else if (rd.label.equalsIgnoreCase("vacaciones"))
                diasVacaciones++;
            else if (rd.label.equalsIgnoreCase("festivo")) {

                c = rd.date;

                year = 0;

                if ((c != null) && (c.length() > 4))
                    year = Integer.parseInt(c.substring(0, 4));

                // A festivo from a different year, while the requested year is not later than
                // anioActual, is counted only if its month and day are still ahead of today.
                // Example: today is 10 March, so "xxxx-03-10" is not counted and "xxxx-03-11" is.
                // A festivo in the requested year, or when a later year is requested, is always
                // counted.
                if ((year != anio) && (anio <= anioActual)) {
                    String[] part = new String[0];

                    if (c != null)
                        part = (c.split("-"));

                    if (part.length == 3) {
                        if (!part[1].isEmpty())
                            mes = Integer.parseInt(part[1]);
                        else
                            mes = 0;

                        if (!part[2].isEmpty())
                            dia = Integer.parseInt(part[2]);
                        else dia = 0;

                        // Solo cuenta si el festivo aún no ha pasado
                        if (!((mes < month) || (mes == month && dia <= day)))
                            diasFestivos++;
                    }
                } else
                    diasFestivos++;
            } else if (rd.label.equalsIgnoreCase("asuntos propios"))
                countAsuntosPropios++;
            else if (rd.label.equalsIgnoreCase("matrimonio"))
                diasMatrimonio++;
            else if (rd.label.equalsIgnoreCase("festivo laborable"))
                diasFestivoLaborable++;
            else if (rd.label.equalsIgnoreCase("mudanza"))
                diasMudanza++;
            else if (rd.label.equalsIgnoreCase("dia compensado"))
                diasCompensado++;
            else if (rd.label.equalsIgnoreCase("reposo medico"))
                diasReposo++;
            else if (rd.label.equalsIgnoreCase("fallecimiento"))
                diasFallecimiento++;
            else if (rd.label.equalsIgnoreCase("operacion familiar"))
                diasOperacionFamiliar++;
            else if (rd.label.equalsIgnoreCase("enfermedad familiar"))
                diasEnfermedadFamiliar++;
            else if (rd.label.equalsIgnoreCase("permiso retribuido recuperable"))
                diasPermisoRecuperable++;
            else if (rd.label.equalsIgnoreCase("permiso por horas")) {
                diasPermisoHoras++;

                // Only "permiso por horas" entries add up minutes. Each franja adds its
                // start-to-end length, so 09:00-11:30 plus 16:00-16:45 adds 195 minutes.
                for (int p = 0; p < rd.entries.size(); p++)
                {
                    // Sumamos los minutos de cada franja del permiso
                    TimeSlot t = rd.entries.get(p);
                    int minutesPermiso = minutosEntre(t.start, t.end);

                    Logger.printLog("\n[Comun] MINUTOS FRANJA " + minutesPermiso + "  dpermiso_horas " + minutosPermisoHoras);

                    minutosPermisoHoras += minutesPermiso;
                }
            } else {
                // Labels not handled above are matched against the custom day types, comparing the
                // entry's typeId with each custom label. Every custom type that matches gets its
                // days raised by one, and an entry that matches none is not counted.
                for (int dcu = 0; dcu < diasCustomList.size(); dcu++)
                    if (rd.typeId.equalsIgnoreCase(diasCustomList.get(dcu).label))
                        diasCustomList.get(dcu).days++;
            }
        }

        Logger.printLog("parsear_vacaciones " + "Total vacaciones:<" + vacacionesList.size() + ">" + " festivos:<" + diasFestivos + ">" + "  vacaciones:<" + diasVacaciones + ">" + "  bajas:<" + diasBaja + ">" + " dias_custom:<" + diasCustomList.size() + ">");

    }

    /**
     * Guarda un fichero recibido en formato
     * Base64 en la carpeta de descargas.
     */
    public static String guardarBase64Archivo(String base64, Context context, Activity activity) {

        Logger.printLog("\n[Comun] entra en createandsaveFileFromBase64URL");
        File fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS); //Obtenemos el directorio downloads

        File file;
        String extension = ""; //extension inicializamos la variable vacia
        // The input is expected as a data URI such as "data:<mime>;base64,<payload>". The header
        // before the comma picks the extension, and only Excel gets "xls".
        String type = base64.substring(0, base64.indexOf(",")); // Obtenemos el tipo de documento
        //  Comparamos el tipo de archivo depediente del mimetype

        if (type.contains("vnd.ms-excel")) {//mimetype para excel
            extension = "xls"; //guardamos la extension en la variable
        } else {
            extension = ""; //guardamos la extension en la variable
        }
        // The name is the current time in milliseconds, so two saves in the same millisecond use
        // the same file.
        String filename = System.currentTimeMillis() + "." + extension;//creamos el nombre del archivo
        file = new File(fileDir, filename); //creamos el archivo

        byte[] data; //array de tipo byte para guardar el BASE64
        OutputStream o = null; // Variable para el Stream
        try {

            Logger.printLog("\n[Comun] path " + fileDir + " filename " + filename);

            data = Base64.decode(base64.substring(base64.indexOf(",") + 1), Base64.DEFAULT); // Decodificamos nuestro BASE64

            // The storage permission is checked only up to Android 12L. On later versions the
            // write goes ahead without it.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                Logger.printLog("\n[Comun] NO tiene permiso de escritura");

                // When permission is missing, the request uses code 68 and nothing is written, but
                // the path is still returned.
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 68);

            } else {
                Logger.printLog("\n[Comun] Si tiene permiso de escritura");

                o = Files.newOutputStream(file.toPath());   // Creamos el stream de salida

                o.write(data); // Escribimos en el archivo que hemos creado antes
                o.flush(); // Vaciamos el stream
                o.close();

                Toast.makeText(context, context.getString(R.string.file_saved_in_download_folder), Toast.LENGTH_LONG).show();
            }

        } catch (IOException e) { // Debemos capturar errores
            e.printStackTrace();
        }

        return file.toString(); // Retornamos la ruta del fichero
    }

    /**
     * Formatea minutos totales a un
     * texto tiempo en horas y minutos.
     */
    static String formatearMinutos(int minutes) {
        int resto;

        // resto holds the leftover minutes. Example: 135 gives 2 hours and 15,
        // so "2:15". The hours are not padded.
        resto = minutes % 60;
        minutes = minutes - resto;
        minutes = minutes / 60;
        if (resto < 10)
            return (minutes + ":0" + resto);
        else
            return minutes + ":" + resto;
    }

    public static String formatearFecha(Calendar d, boolean inicio) {
        // Para crear el inicio o el final de un día

        String mes;
        String salida;

        int month = d.get(Calendar.MONTH) + 1;  // Es importante que le sume uno al mes, pues el 0 es enero

        if (month < 10) //  Y aquí le sumamos 0 para que no me de el mes como un dígito, sino como dos, es decir, me pondrá 01, 02, 03, 04...
            mes = "0" + month;
        else
            mes = month + "";

        if (inicio)
            salida = d.get(Calendar.YEAR) + "-" + mes + "-" + d.get(Calendar.DATE) + " 00:00:00";
        else
            salida = d.get(Calendar.YEAR) + "-" + mes + "-" + d.get(Calendar.DATE) + " 23:59:59";

        return salida;
    }

    /**
     * tiene_usuario: comprueba si hay un usuario guardado y activo en SharedPreferences.
     * Devuelve true si se encontró un usuario.
     */
    static boolean tieneUsuario(Context context) {

        boolean tengo = true;

        String usuario;

        usuario = getUsername(context);

        if (usuario.isEmpty()) {
            tengo = false;
        }

        return tengo;
    }

    /**
     * Indica si las pantallas muestran el boton de volver: lo hacen cuando hay un usuario.
     */
    static boolean isHomeUpEnabled(Context context) {
        return tieneUsuario(context);
    }

    /**
     * Construye el rango de fechas de dos meses antes del actual.
     */
    static String getMesPrevioRango() {
        String fpar1, fpar2;
        int dia;
        int mes;

        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        mes = c.get(Calendar.MONTH);  // Coge el índice del mes actual (0 = enero)

        Logger.printLog("\n[Comun] MESACTUAL " + mes);

        // Same month rule as getMesPrevioAnio. January gives 11 and February gives 12 of
        // the previous year; otherwise the 0-based index minus one is the 1-based month two back.
        // In May this gives "03".
        if (mes == 0) { //Si estamos en enero
            year--;
            mes = 11;
        } else if (mes == 1) {
            year--;
            mes = 12;
        } else
            mes--;

        String month;

        if (mes < 10) //  Y aquí le sumamos 0 para que no me de el mes como un dígito, sino como dos, es decir, me pondrá 01, 02, 03, 04...
            month = "0" + mes;
        else
            month = mes + "";

        fpar1 = year + "-" + month + "-01%2000:00:00";

        // The month here is 1-based, so it is lowered by one for Calendar.set before asking for
        // the last day.
        c.set(year, mes - 1, 1); // seleccionamos el mes que queremos saber cual ha sido su último día

        dia = c.getActualMaximum(Calendar.DAY_OF_MONTH);     // Coge el día máximo de su mes : 28 (o 29), 30, o 31, importante: en el day of month es de 1 a 31, no de 0 a 30

        fpar2 = year + "-" + month + "-" + dia + "%2023:59:59";

        return "finicio=" + fpar1 + "&ffinal=" + fpar2;
    }

    /**
     * rotar_bitmap: rota un Bitmap el número de grados indicado usando una Matrix de transformación.
     * Libera el bitmap original antes de devolver la versión rotada.
     */
    static Bitmap rotarBitmap(Bitmap bitmap, int grados) {

        Matrix matrix = new Matrix();
        matrix.postRotate(grados);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        // The input bitmap is recycled, so callers must use only the returned one.
        bitmap.recycle(); // Liberamos el bitmap
        return newBitmap;
    }

    /**
     * Indica si el principal del usuario
     * guardado empieza por '4'.
     */
    static boolean esPrincipal4(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String p = prefs.getString("principal", "");
        // The result is false for an empty principal.
        return (!p.isEmpty() && (p.charAt(0) == '4'));
    }

    /**
     * Construye el rango de fechas de la semana actual.
     */
    static String getSemanaRango() {
        String ffinal;
        final Calendar c = Calendar.getInstance();

        // The start day follows the default locale's first day of the week. The end is six days
        // later at 23:59:59.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd 23:59:59", CommonUtils.localeEs);
        c.add(Calendar.DATE, 6);
        ffinal = sdf2.format(c.getTime());

        return "finicio=" + getInicioSemana() + "&ffinal=" + ffinal;
    }

    /**
     * mes_permitido: verifica que el mes/año indicado no es anterior a la fecha de alta del usuario.
     */
    static boolean mesPermitido(Context context, int anio, int mes) {

        boolean r = false;

        String alta;
        int anio1 = CommonUtils.anioActual;
        int mes1 = CommonUtils.mesActualIndex;

        alta = getAlta(context);

        // alta is expected as yyyy-MM-dd. The month is lowered by one so it is 0-based like
        // Calendar.MONTH. Example: "2023-05-10" gives anio1 2023 and mes1 4.
        String[] numupp = alta.split("-");  // La fecha de alta llega como yyyy-MM-dd

        // An alta with fewer than three parts falls back to the current year and month index, so
        // only months from the current one onward pass.
        if (numupp.length > 2) {
            anio1 = Integer.parseInt(numupp[0]);
            mes1 = Integer.parseInt(numupp[1]);
            mes1--;
        }

        // Any later year is allowed. The same year is allowed from the month of alta onward, and
        // earlier years never are.
        if (anio >= anio1) {
            if (anio == anio1) {
                // Comprueba que no sea anterior al mes de alta:
                r = mes >= mes1;
            } else
                r = true;
        }
        return r;
    }

    /**
     * Formatea un número de segundos a
     * una cadena "HH:MM:SS".
     */
    static String formatSeconds(long s) {
        long seconds;
        long minute;
        long hour;
        String ss = "";

        if (s > 0) {
            // A non-positive value gives "00:00:00". Hours are padded to two digits but are not
            // capped, so 360000 s gives "100:00:00".
            hour = s / 3600;
            seconds = s - hour * 3600; // Le quitamos a los segundos totales las horas exactas
            minute = seconds / 60;
            seconds = seconds - minute * 60; // También los minutos, dejando los segundos
        } else
            hour = minute = seconds = 0;

        if (hour >= 10)
            ss = hour + ":";
        else
            ss = "0" + hour + ":";

        if (minute >= 10)
            ss = ss + minute + ":";
        else
            ss = ss + "0" + minute + ":";

        if (seconds >= 10)
            ss = ss + seconds;
        else
            ss = ss + "0" + seconds;

        return ss;
    }

    // Formateamos la fecha introducida como "yyyy-MM-dd"
    static String formatDate(Calendar d) {

        String dz = "", mz = "", salida = "";


        if (d.get(Calendar.MONTH) + 1 < 10)
            mz = "0" + (d.get(Calendar.MONTH) + 1);
        else
            mz = (d.get(Calendar.MONTH) + 1) + "";

        if (d.get(Calendar.DATE) < 10)
            dz = "0" + d.get(Calendar.DATE);
        else
            dz = d.get(Calendar.DATE) + "";

        // Guardamos dia, mes y año
        return d.get(Calendar.YEAR) + "-" + mz + "-" + dz;
    }

    /**
     * Formatea una fecha como "yyyy-MM-dd".
     */
    static String formatFecha(Date fecha) {

        String mes = "", dia = "";
        Calendar calend2 = Calendar.getInstance();
        calend2.setTime(fecha);     // Convertimos a un lenguaje que entiendan Date y Calendar

        if (calend2.get(Calendar.MONTH) + 1 < 10)
            mes = "0" + (calend2.get(Calendar.MONTH) + 1);
        else
            mes = (calend2.get(Calendar.MONTH) + 1) + "";

        if (calend2.get(Calendar.DATE) < 10)
            dia = "0" + calend2.get(Calendar.DATE);
        else
            dia = calend2.get(Calendar.DATE) + "";

        // Guardamos dia, mes y año
        return calend2.get(Calendar.YEAR) + "-" + mes + "-" + dia;
    }

    /**
     * Devuelve la diferencia en formato de
     * fecha entre dos instantes.
     */
    public static Date diferencia(Date inicio, Date fin) {

        long diferencia;
        diferencia = (fin.getTime() - inicio.getTime());

        // Only the part under one day is kept: seconds, minutes, and hours mod 24. These are set
        // on today's date, so the result is a clock time and not an interval.
        int segundos = (int) (diferencia / 1000) % 60;
        int minutos = (int) ((diferencia / (1000 * 60)) % 60);
        int horas = (int) ((diferencia / (1000 * 60 * 60)) % 24);

        Calendar fechaDiferencia = Calendar.getInstance();
        fechaDiferencia.set(Calendar.SECOND, segundos);
        fechaDiferencia.set(Calendar.MINUTE, minutos);
        fechaDiferencia.set(Calendar.HOUR_OF_DAY, horas);
        return fechaDiferencia.getTime();
    }

    /**
     * Invierte el orden de las partes
     * de una fecha separada por guiones.
     */
    static String invertirFecha(String s_fecha) {

        String ddmmyyy;

        String[] numupp = s_fecha.split("-");

        // Input that is not in three hyphen-separated parts is returned as it is.
        if (numupp.length == 3)
            ddmmyyy = numupp[2] + "-" + numupp[1] + "-" + numupp[0];
        else
            ddmmyyy = s_fecha;

        return ddmmyyy;
    }

    /**
     * Recupera la extensión de un fichero
     * a partir de su URI.
     */
    public static String getExtension(Context c, Uri uri) {
        String extension;

        // For content URIs the extension comes from the resolver's MIME type and can be null. For
        // file paths it comes from the name.
        if (uri.getScheme() != null && uri.getScheme().
                equals(ContentResolver.SCHEME_CONTENT)) {
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(c.getContentResolver()
                    .getType(uri));
        } else if (uri.getPath() != null) {

            extension = MimeTypeMap.getFileExtensionFromUrl
                    (Uri.fromFile(new File(uri.getPath()))
                            .toString());
        } else
            extension = "";

        return extension;
    }

    /**
     * Escala un Bitmap a un cuadrado de lado size.
     */
    static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    /**
     * Redondea las esquinas de un Bitmap
     * según un radio dado.
     */
    public static Bitmap redondear(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap
                .getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;

        final Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, bitmap
                .getWidth(), bitmap.getHeight());

        final RectF rectF = new RectF(rect);

        final float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the source pixels only where the rounded rectangle was drawn, so the
        // corners become transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * get_hoy_inicio: devuelve la fecha de hoy a las 00:00 en formato "yyyy-MM-dd 00:00:00".
     */
    public static String getHoyInicio() {
        final Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00", CommonUtils.localeEs);

        return sdf.format(c.getTime());
    }

    // Devuelve el inicio del mes actual con el formato para poder ser leido por el servidor
    static String getInicioMes() {
        String res;
        String m;
        final Calendar c = Calendar.getInstance();
        int mes = c.get(Calendar.MONTH) + 1;

        if (mes < 10) //  Y aquí le sumamos 0 para que no me de el mes como un dígito, sino como dos, es decir, me pondrá 01, 02, 03, 04...
            m = "0" + mes;
        else
            m = mes + "";

        int year = c.get(Calendar.YEAR);

        res = year + "-" + m + "-01%2000:00:00";

        Logger.printLog("\n[Comun] INICIO MES " + res);

        return res;
    }

    /**
     * get_inicio_semana: devuelve el inicio de la semana actual según Calendar.getFirstDayOfWeek.
     */
    static String getInicioSemana() {
        // Coloca el dia a 00:00:00 del primer dia de la semana

        String iweekini = "";

        final Calendar c = Calendar.getInstance();
        // The week start follows Calendar.getFirstDayOfWeek for the default locale, so it is
        // Monday in Spain and Sunday in the US.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00", CommonUtils.localeEs);
        iweekini = sdf.format(c.getTime());

        return iweekini;
    }

    /**
     * Comprueba si hay una red activa por datos móviles, WiFi o Ethernet.
     */
    public static boolean hayRed(Context context) {
        // Comprobamos el estado de la red

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {

            // Only mobile data, Wi-Fi and Ethernet count. Any other transport, or having no active
            // network, gives false.
            NetworkCapabilities activeNetwork = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (activeNetwork != null) {

                // Comprobar qué tipo de red hay
                if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    // for cellular
                    Log.i("\n[Comun] ", "NetworkCapabilities.TRANSPORT_CELLULAR");

                    return true;

                } else if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // for WIFI
                    Log.i("\n[Comun] ", "NetworkCapabilities.TRANSPORT_WIFI");

                    return true;

                } else if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    // for Ethernet connection
                    Log.i("\n[Comun] ", "NetworkCapabilities.TRANSPORT_ETHERNET");

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The whole text of a reader, read until it ends: a file's chars can be fewer than its bytes,
     * and one read may return only part of them.
     */
    static String leerTexto(Reader lectura) throws IOException {
        char[] b = new char[1024];
        StringBuilder texto = new StringBuilder();
        int leidos;
        while ((leidos = lectura.read(b)) != -1)
            texto.append(b, 0, leidos);
        return texto.toString();
    }

    /**
     * Carga los datos del horario desde el
     * almacenamiento interno.
     */
    static void leerHorarioFichero(Context context) {

        Logger.printLog("\n[Comun] leer_fichero horario:" + horarioList);

        String nf;

        // The file name has no user suffix.
        nf = context.getFilesDir().getAbsolutePath() + File.separator + "horario.txt";

        try {
            //Creamos un objeto File con la dirección del fichero
            File datosText = new File(nf);

            //Comprobamos si existe
            if (!datosText.exists()) {
                return;
            }
            //Creamos un canal de entrada para leer ese fichero
            FileInputStream entrada = new FileInputStream(nf);
            Reader lectura = new InputStreamReader(entrada);

            //Lo leemos todo
            String texto = leerTexto(lectura);
            Logger.printLog("\n[Comun] Se han leido " + texto.length() + " caracteres del fichero " + nf);

            // The text is handed to parsearHorario. If the file is missing, nothing is reset.
            parsearHorario(texto, context);

        } catch (IOException e) {
            Log.e("\n[Comun] ", e.getLocalizedMessage());
        }
    }

    /**
     * Procesa el XML recibido al hacer login
     * y guarda los datos de sesión.
     */
    static void leerLogin(String xml, Context context) {

        Logger.printLog("\n[Comun] leer_login()");

        String alta;
        Document et;
        XmlParser xmlParser;

        int pos_cookie, ultima_pos;

        xmlParser = new XmlParser();

        // Solo se lee lo que va antes de la cookie
        pos_cookie = xml.indexOf("<cookie>");
        // Only the text before "<cookie>" is parsed. If the response has no opening cookie tag, or
        // no closing one after a non-zero position, xml becomes empty and the method returns
        // without saving anything.
        if (pos_cookie >= 0) {
            ultima_pos = xml.indexOf("</cookie>");
            if (ultima_pos > 0) {
                xml = xml.substring(0, pos_cookie);
            } else
                xml = "";
        } else
            xml = "";

        Logger.printLog("\n[Comun] EL CONTENIDO ANTES DE LEER ES " + xml);

        et = xmlParser.parse(xml);

        SharedPreferences.Editor editor = context.getSharedPreferences("login", Context.MODE_PRIVATE).edit();
        // This second editor writes to the default preferences, not to "login". fuerza_geo and
        // alta live there, so readers of those keys must use the default store.
        SharedPreferences.Editor editor1 = PreferenceManager.getDefaultSharedPreferences(context).edit();

        if (xml.isEmpty())
            return;
        if (et == null)
            return;
        // The configuration as the login read it is what the support screen shows and registers
        appConfig = xml;

        String tmp_val = leerCampo("puede_ver_registros", et, xmlParser);
        if (tmp_val.equalsIgnoreCase("t")) {
            editor.putBoolean("puede_ver_registros", true);
            puedeVerRegistros = true;
        } else {
            editor.putBoolean("puede_ver_registros", false);
            puedeVerRegistros = false;
        }

        tmp_val = leerCampo("puede_ver_crono", et, xmlParser);
        if (tmp_val.equalsIgnoreCase("t")) {
            editor.putBoolean("puede_ver_crono", true);
            puedeVerCrono = true;
        } else {
            editor.putBoolean("puede_ver_crono", false);
            puedeVerCrono = false;
        }

        tmp_val = leerCampo("obligar_geo", et, xmlParser);
        Logger.printLog("\n[Comun] DETECTA GEOOOOOOOOO");
        if (tmp_val.equalsIgnoreCase("t"))
            editor1.putBoolean("fuerza_geo", true);
        else if (tmp_val.equalsIgnoreCase("f"))
            editor1.putBoolean("fuerza_geo", false);

        tmp_val = leerCampo("usar_geoqr", et, xmlParser);
        if (tmp_val.equalsIgnoreCase("t"))
            editor.putBoolean("usar_geoqr", true);
        else if (tmp_val.equalsIgnoreCase("f"))
            editor.putBoolean("usar_geoqr", false);

        tmp_val = leerCampo("usar_geoloc", et, xmlParser);
        if (tmp_val.equalsIgnoreCase("t"))
            editor.putBoolean("usar_geoloc", true);
        else if (tmp_val.equalsIgnoreCase("f"))
            editor.putBoolean("usar_geoloc", false);

        tmp_val = leerCampo("es_principal", et, xmlParser);
        if (tmp_val.equalsIgnoreCase("t"))
            esPrincipal = true;
        else if (tmp_val.equalsIgnoreCase("f"))
            esPrincipal = false;

        tmp_val = leerCampo("usar_anotaciones", et, xmlParser);
        editor.putBoolean("usar_anotaciones", tmp_val.equalsIgnoreCase("t"));

        tmp_val = leerCampo("tiempo_minimo_fichajes", et, xmlParser);
        if (!tmp_val.isEmpty())
            tiempoMinimoFichar = Integer.parseInt(tmp_val);

        // tiempo_minimo_fichar is always written. If the tag is empty, the value already in memory
        // is kept, starting from 60.
        editor.putInt("tiempo_minimo_fichar", tiempoMinimoFichar);

        tmp_val = leerCampo("horario_estricto", et, xmlParser);
        if (tmp_val.equalsIgnoreCase("t"))
            editor.putBoolean("horario_estricto", true);
        else if (tmp_val.equalsIgnoreCase("f"))
            editor.putBoolean("horario_estricto", false);

        tmp_val = leerCampo("auto_terminar", et, xmlParser);
        if (tmp_val.equalsIgnoreCase("t"))
            editor.putBoolean("auto_terminar", true);
        else if (tmp_val.equalsIgnoreCase("f"))
            editor.putBoolean("auto_terminar", false);

        tmp_val = leerCampo("auto_geo", et, xmlParser);

        if ((tmp_val != null) && !tmp_val.isEmpty()) {
            int nmod = Integer.parseInt(tmp_val);
            editor.putInt("auto_geo", nmod);
            autoGeo = nmod;
        } else
            editor.putInt("auto_geo", 0);


        tmp_val = leerCampo("mostrar_horas_extra", et, xmlParser);
        if (tmp_val.equalsIgnoreCase("t"))
            editor.putBoolean("mostrar_horas_extra", true);
        else if (tmp_val.equalsIgnoreCase("f"))
            editor.putBoolean("mostrar_horas_extra", false);

        tmp_val = leerCampo("rol", et, xmlParser);  //rol sin tilde
        editor.putString("rol", tmp_val);
        // The role is saved twice: under the plain key and under a key suffixed with the active
        // user index. getRol and getRolIndex read one each.
        editor.putString("rol_" + usuarioIndex, tmp_val);

        tmp_val = leerCampo("usar_proyectos", et, xmlParser);
        editor.putBoolean("usar_proyectos", tmp_val.equalsIgnoreCase("t"));

        tmp_val = leerCampo("fichar_sin_proyecto", et, xmlParser);
        editor.putBoolean("fichar_sin_proyecto", tmp_val.equalsIgnoreCase("t"));

        tmp_val = leerCampo("anadir_nuevos_proyectos", et, xmlParser);
        editor.putBoolean("anadir_nuevos_proyectos", tmp_val.equalsIgnoreCase("t"));

        tmp_val = leerCampo("fichar_solo_con_qr", et, xmlParser);
        editor.putBoolean("fichar_solo_con_qr", tmp_val.equalsIgnoreCase("t"));

        tmp_val = leerCampo("obligar_huella_si_hw", et, xmlParser);
        // apply() here writes the edits so far, and the final apply() writes the rest.
        if (tmp_val.equalsIgnoreCase("t")) {
            editor.putBoolean("obligar_huella_si_hw", true);
            editor.apply();
        } else
            editor.putBoolean("obligar_huella_si_hw", false);

        tmp_val = leerCampo("obligar_huella", et, xmlParser);
        if (tmp_val.equalsIgnoreCase("t")) {
            obligarHuella = true;
            editor.putBoolean("obligar_huella", true);
        } else {
            editor.putBoolean("obligar_huella", false);
            obligarHuella = false;
        }
        // The fingerprint screens read the company's choice from the default preferences, as fuerza_geo.
        editor1.putBoolean("fuerza_huella", obligarHuella);

        tmp_val = leerCampo("bd", et, xmlParser);
        // bd and canal are written only when present, so earlier values survive an empty tag.
        if (!tmp_val.isEmpty())
            editor.putInt("bd", Integer.parseInt(tmp_val));

        tmp_val = leerCampo("canal", et, xmlParser);
        if (!tmp_val.isEmpty())
            editor.putInt("canal", Integer.parseInt(tmp_val));

        tmp_val = leerCampo("principal", et, xmlParser);

        if (!tmp_val.isEmpty()) {
            editor.putString("principal", tmp_val);
        }
        // Con este principal, la sesión caduca en una hora
        if (tmp_val.equalsIgnoreCase("418473113")) {
            Long tiempo_nuevo = (System.currentTimeMillis() / 1000) + 3600;    // En epoch
            Logger.printLog("\n[Comun] USUARIO ACTUAL CADUCIDAD " + usuarioIndex + " caducidad:" + tiempo_nuevo);

            if (usuarioIndex == 1)
                editor.putString("caducidad", String.valueOf(tiempo_nuevo));
            else
                editor.putString("caducidad_" + usuarioIndex, String.valueOf(tiempo_nuevo));
        }

        tmp_val = leerCampo("nombre_horas_extra", et, xmlParser);
        if (!tmp_val.isEmpty()) {
            Logger.printLog("\n[Comun] nombre_horas_extra:" + tmp_val);
            editor.putString("nombre_horas_extra", tmp_val);
        }

        nombreApellidos = leerCampo("nombreyapellidos", et, xmlParser);
        editor.putString("nombreyapellidos_" + usuarioIndex, nombreApellidos);
        puedeFirmar = leerCampo("puede_firmar", et, xmlParser).equalsIgnoreCase("t");

        tmp_val = leerCampo("puede_modificar_cloud", et, xmlParser);
        if (!tmp_val.isEmpty()) {
            Logger.printLog("\n[Comun] puede_modificar_cloud:" + tmp_val);
            editor.putBoolean("puede_modificar_cloud", tmp_val.equalsIgnoreCase("t"));
        }

        tmp_val = leerCampo("puede_colegas_algun_grupo", et, xmlParser);
        if (!tmp_val.isEmpty()) {
            Logger.printLog("\n[Comun] puede_colegas_algun_grupo:" + tmp_val);
            editor.putString("puede_colegas_algun_grupo", tmp_val);
        }

        tmp_val = leerCampo("puede_colegas_llamar_algun_grupo", et, xmlParser);
        if (!tmp_val.isEmpty()) {
            Logger.printLog("\n[Comun] puede_colegas_llamar_algun_grupo:" + tmp_val);
            editor.putString("puede_colegas_llamar_algun_grupo", tmp_val);
        }

        tmp_val = leerCampo("ngrupos", et, xmlParser);
        if (!tmp_val.isEmpty())
            editor.putString("ngrupos", tmp_val);

        tmp_val = leerCampo("puede_recargar", et, xmlParser);
        editor.putBoolean("puede_recargar", tmp_val.equalsIgnoreCase("t"));

        tmp_val = leerCampo("geo_precision_minima", et, xmlParser);
        if (!tmp_val.isEmpty())
            editor.putString("geo_precision_minima", tmp_val);

        tmp_val = leerCampo("num_clouds", et, xmlParser);
        if (!tmp_val.isEmpty())
            editor.putString("num_clouds", tmp_val);

        // Guardamos la fecha del alta en el sistema

        alta = leerCampo("alta", et, xmlParser);
        Logger.printLog("\n[Comun] alta en leer_login <" + alta + ">");
        // alta is written even when empty, so a login that has no alta clears the stored one.
        editor1.putString("alta", alta);
        editor1.apply();

        editor.apply();
    }

    /**
     * Carga de almacenamiento interno los datos de
     * vacaciones del año indicado.
     */
    static void leerVacaciones(Context context, int anio) {

        Logger.printLog("\n[Comun] leer_vacaciones(s, anio:" + anio + ")");

        String nf;

        // Both lists are emptied before the file is read, so without a file the calendar ends up
        // empty.
        if (vacacionesList == null)
            vacacionesList = new ArrayList<>();  // Creo el array si no existe
        else
            vacacionesList.clear();  // Vacío el array de vacaciones

        if (diasCustomList == null)
            diasCustomList = new ArrayList<>();  // Creo la lista de días custom
        else
            diasCustomList.clear();

        nf = context.getFilesDir().getAbsolutePath() + File.separator + "vacaciones.txt";

        try {
            //Creamos un objeto File con la dirección del fichero
            File datosText = new File(nf);

            //Comprobamos si existe
            if (datosText.exists()) {
                //Creamos un canal de entrada para leer ese fichero
                FileInputStream entrada = new FileInputStream(nf);
                Reader lectura = new InputStreamReader(entrada);

                //Lo leemos todo
                String texto = leerTexto(lectura);
                Logger.printLog("\n[Comun] Se han leido " + texto.length() + " caracteres del fichero " + nf);

                // Counting uses the requested year. Entries from other years stay in the list but
                // are not counted.
                parsearVacaciones(texto, anio);
                Logger.printLog("\n[Comun]  Hay " + vacacionesList.size() + " dias de vacaciones");
            } else
                Logger.printLog("\n[Comun] No hay fichero de vacaciones");
        } catch (IOException e) {
            Log.e("\n[Comun] ", e.getLocalizedMessage());
        }
    }

    /**
     * logueamos_proximo_usuario: borra la cookie del usuario anterior, fija el usuario activo y lanza un nuevo login.
     */
    static void logueamosProximoUsuario(Context context, ServerCallback configCallback) {

        Logger.printLog("\n[Comun] logueamos_proximo_usuario()");

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor;
        editor = prefs.edit();
        // The cookie and its timestamp are removed first, so cookieValida returns false and the
        // new user cannot reuse the previous user's session.
        editor.remove("cookie");
        editor.remove("cookie_guardada");
        editor.apply();

        Logger.printLog("\n[Comun] COOKIE LA BORRO la cookie");

        // The target index becomes the active one, and it is persisted as "uactual" so it survives
        // a restart.
        usuarioIndex = proximoUsuario;
        editor.putInt("uactual", usuarioIndex);
        editor.apply();

        // Leemos y logueamos el nuevo usuario
        ApiRequestTask apiRequestTask = new ApiRequestTask(context);
        // The login arguments are read from proximoUsuario. Because usuarioIndex was just set to
        // the same value, they match the user now marked active.
        apiRequestTask.execute(
                getUsuarioIndex(context, proximoUsuario),
                getContrasenaIndex(context, proximoUsuario),
                "login"
        );
        // The callback is set after execute() has been called.
        apiRequestTask.callback = configCallback;
    }

}
