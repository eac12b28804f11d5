/*
 * Keeps the user's location flowing to the work-clock server while an app screen is open or while
 * automatic geolocation is on. onCreate checks permission, reads preferences and builds a fused
 * location request shaped by CommonUtils.autoGeo and tipoAutoGeo. It then posts a runnable every
 * 20 seconds that takes a one-shot fix while a screen is open, and starts or stops continuous
 * updates according to CommonUtils.trabajando. Server replies come back through onProcessFinish,
 * which sets the working flag, logs in again on an expired session, stores a fresh cookie, saves
 * clockings offline or sends registro_adicional. State is shared with the rest of the app through
 * static CommonUtils fields, and the static handler and runnable exist only once onCreate has run.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.lorledor.Logger;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A started service that can also be bound through a Messenger; it passes itself as the
 * ServerCallback of each ApiRequestTask, so every server reply lands in onProcessFinish.
 */
public class LocationUpdateService extends Service implements ServerCallback {

    private final IBinder binder = new LocalBinder();

    /**
     * Gates loadPreferences, which builds locationClient only while this is true. It is set in
     * onCreate, or later by requestCurrentLocation or the runnable once permission shows up, and
     * each of those paths then calls loadPreferences.
     */
    boolean hasLocationPermission=false;

    private FusedLocationProviderClient locationClient;
    /**
     * Registered by startLocationUpdates on the main looper. stopLocationUpdates removes this same
     * instance, so it must stay the one object passed to both calls.
     */
    private LocationCallback locationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            Logger.printLog("\n[GeolocalizacionService] Pasa por el callback");

            // A result can carry a batch of fixes; getLastLocation takes the newest, which
            // replaces any one-shot fix held in ubicacionInicial.
            Location loc= locationResult.getLastLocation();


            CommonUtils.ubicacionInicial=loc;

            Logger.printLog("\n[GeolocalizacionService] " + loc.getLatitude() +","+ loc.getLongitude());

            if (CommonUtils.trabajando && CommonUtils.autoGeo>0) {
                // Each fix triggers an estoy_trabajando request. The reply, handled in
                // onProcessFinish, sends registro_adicional while the user is still working.
                requestCurrentState();      // Si esta trabajando y con autogeo pedimos el estado para poder mandar la informacion.
            }
        }
    };
    /**
     * Built in loadPreferences, and stays null until that runs with permission held.
     */
    private LocationRequest locationRequest;

    /**
     * onBind hands out this Messenger's binder, so bound clients reach ServiceHandler rather than
     * LocalBinder.
     */
    Messenger messenger = new Messenger(createHandler());
    public static int activityRequestCode=123;
    public static int foregroundNotificationId =321;
    /**
     * Both statics are assigned in onCreate; isRunnableScheduled and restartRunnable use them
     * without checks, so they must only be called after the service has been created.
     */
    static Handler handler;
    static Runnable periodicRunnable;

    /**
     * True from onCreate until onDestroy.
     */
    private static boolean serviceRunning=false;

    static boolean isServiceRunning() {
        return serviceRunning;
    }

    static boolean isRunnableScheduled() {
        // Handler.hasCallbacks exists only from API 29, so on older devices this reports false
        // even while a tick is queued.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
            return handler.hasCallbacks(periodicRunnable);
        return false;
    }

    // Relanza el runnable periodico de inmediato.
    static void restartRunnable() {
        // The runnable reposts itself from its finally block, so removing the queued copy first
        // keeps a single chain; posting without it would leave two chains, each ticking every 20
        // seconds.
        handler.removeCallbacks(periodicRunnable);
        handler.postDelayed(periodicRunnable, 0);
    }

    String userLogin="";
    /**
     * True between startLocationUpdates and stopLocationUpdates. onProcessFinish uses it to decide
     * whether an estoy_trabajando reply only sets the working flag or acts on it.
     */
    boolean locationUpdatesActive=false;

    /**
     * Stays 0 in distance mode, where only distance limits updates.
     */
    long intervalMillis=0;

    public class LocalBinder extends Binder {
    }

    /**
     * This method builds locationRequest and locationClient, but only when location permission is
     * held. startLocationUpdates and requestCurrentLocation use locationClient, so they need this
     * to have run with permission first.
     */
    private void loadPreferences () {


        // Reads the shared "login" preferences file; with no stored user index, user 1 is taken.
        SharedPreferences settings = getSharedPreferences("login", Context.MODE_PRIVATE);
        CommonUtils.usuarioIndex = settings.getInt("uactual", 1);
        try {
            // If this read throws, the assignment is skipped and autoGeo keeps whatever value it
            // held before the call.
            CommonUtils.autoGeo = settings.getInt("auto_geo", 0);
        }
        catch (Exception ex) {
            Logger.printLog("\n[GeolocalizacionService] Hubo un error");
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("auto_geo", "0");
            editor.apply();

        }

        Logger.printLog("\n[GeolocalizacionService] ENTRA EN INIT DATA tauto_geo " + CommonUtils.autoGeo + " Comun uactual " + CommonUtils.usuarioIndex);
        if (hasLocationPermission) {


            // Interval, minimum interval and maximum delay are all 5 s and the minimum distance is
            // 0, so fixes are neither batched nor held back for lack of movement.
            if (CommonUtils.autoGeo == 0) {
                intervalMillis = 5 * 1000L; // Cada 5 segundos preguntamos la ubicacion.
                locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMillis)
                        .setMinUpdateIntervalMillis(intervalMillis)
                        .setMaxUpdateDelayMillis(intervalMillis)
                        .setMinUpdateDistanceMeters(0)
                        .build();

                Logger.printLog("\n[GeolocalizacionService] No tiene autogeo, programamos la ubicacion cada 5 segundos si esta el programa abierto");
            } else {
                // For two fixed usernames autoGeo is forced to 2, giving a two-minute interval in
                // time mode or a 2-metre step in distance mode.
                if (CommonUtils.getUsername(this).equalsIgnoreCase("usuario.uno@empresa.example") ||
                        CommonUtils.getUsername(this).equalsIgnoreCase("usuario.dos@correo.example"))
                    CommonUtils.autoGeo = 2;

                // autoGeo counts minutes here; for example, 15 gives 15 × 60000 = 900000 ms
                // between fixes.
                intervalMillis = CommonUtils.autoGeo * 60000L;  // Cada autoGeo minutos

                // In distance mode autoGeo is taken as metres instead; with autoGeo 50 a new fix
                // is delivered only after moving at least 50 m, since the interval is 0.
                if (CommonUtils.tipoAutoGeo.equalsIgnoreCase("distancia")) {
                    intervalMillis = 0;
                    locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMillis)
                            .setMinUpdateDistanceMeters(CommonUtils.autoGeo)
                            .build();
                } else {

                    Logger.printLog("\n[GeolocalizacionService] PASA POR AQUIII tiempo " + intervalMillis);

                    // setWaitForAccurateLocation(false) lets the first fix arrive without waiting
                    // for a high-accuracy one.
                    locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMillis)
                            .setWaitForAccurateLocation(false)
                            .setMinUpdateIntervalMillis(intervalMillis)
                            .setMaxUpdateDelayMillis(intervalMillis)
                            .setMinUpdateDistanceMeters(0)
                            .build();
                }
            }

            // Built after the request so that startLocationUpdates, which needs both, finds them
            // ready once permission was held here.
            locationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

            // This asks the server whether the user is working. The reply sets
            // CommonUtils.trabajando, which the runnable uses to start updates.
            requestCurrentState();
        } else
            Logger.printLog("\n[GeolocalizacionService] No tiene permiso GEO");
    }

    /**
     * Handles a one-shot fix: stores it, starts the address lookup and, while a screen is open and
     * the user has moved more than 5 m, asks the server for the tagged address.
     */
    private void onLocationTaskComplete(Task<Location> task) {

        if (task.isSuccessful()) {
            CommonUtils.ubicacionInicial =  task.getResult();
            if (CommonUtils.ubicacionInicial !=null) {
                Logger.printLog("\n[GeolocalizacionService] Encuentra geo");
                // Geocoder.getFromLocation blocks, so it runs on its own thread, off the completion
                // listener's (main) thread. An IOException leaves the address text empty.
                Location found = CommonUtils.ubicacionInicial;
                new Thread(() -> resolveAddress(found.getLatitude(), found.getLongitude(), this)).start();

                // The 100 m default makes the very first fix pass the 5 m test.
                float distancia = 100;
                // previousLocation is only set while it is null, so later fixes are measured
                // against that first stored one: a fix 3 m away from it gives 3 and no geo-tag
                // request.
                if (CommonUtils.previousLocation!=null) {
                    distancia = CommonUtils.ubicacionInicial.distanceTo(CommonUtils.previousLocation);
                }
                else
                    CommonUtils.previousLocation = CommonUtils.ubicacionInicial;

                Logger.printLog("\n[GeolocalizacionService] DISTANCIA = "+distancia + "  actividades abiertas = " + CommonUtils.openActivities+" uactual=" + CommonUtils.usuarioIndex);
                if (CommonUtils.openActivities>0 && distancia>5) {  // Si esta la aplicacion abierta obtenemos la direccion etiquetada.
                    // The reply comes back to onProcessFinish as GET_obtener_geo_etiqueta and
                    // fills direccionEtiquetada.
                    ApiRequestTask req2= new ApiRequestTask(getApplicationContext ());
                    req2.callback=this;
                    req2.execute(CommonUtils.getUsername(this), String.valueOf(CommonUtils.usuarioIndex),"obtener_geo_etiqueta", CommonUtils.getCookie(this),"");
                    Logger.printLog("\n[GeolocalizacionService] Pide la geoetiqueta");
                }
                else
                    Logger.printLog("\n[GeolocalizacionService] NOOOO Pide la geoetiqueta");
            }
        } else {
            Logger.printLog("\n[GeolocalizacionService] No hubo exito");
        }
    }

    /**
     * Android creates services through a public no-argument constructor, so this must stay.
     */
    public LocationUpdateService() {
    }

    public Handler createHandler() {
        return new ServiceHandler(this);
    }
    static int codeOne=1;
    static int codeTwo=2;
    static int codeThree=3;

    static {
        // Runs once, when the class is first initialised; if the native library cannot be loaded,
        // the class fails to initialise and the service cannot start.
        System.loadLibrary("soporte");
    }


    // Inicia la recogida periodica de la ubicacion.
    void startCollecting() {
        Logger.printLog("\n[GeolocalizacionService] INICIAMOS LA RECOGIDA");
        startLocationUpdates();
    }

    /**
     * Takes one high-accuracy fix and passes the finished task to onLocationTaskComplete; the
     * runnable calls this on each tick while a screen is open.
     */
    void requestCurrentLocation() {
        Logger.printLog("\n[GeolocalizacionService] depuracion obtener_current_location");


        // This token never reports cancellation, so the request runs until the provider completes
        // it.
        CancellationToken token = new CancellationToken() {
            @Override
            public boolean isCancellationRequested() { return false; }

            @Override
            public CancellationToken onCanceledRequested(OnTokenCanceledListener onTokenCanceledListener) { return null; }
        };
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
            // locationClient is built in loadPreferences when permission is held. Permission that
            // came after the service started, with an activity open, has them built here.
            if (!hasLocationPermission) {
                hasLocationPermission = true;
                loadPreferences();
                if (CommonUtils.autoGeo > 0)
                    showForegroundNotification();
            }
            // Each path that sets hasLocationPermission to true also ran loadPreferences, so
            // locationClient is built by now. The completion listener runs on the main thread.
            locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, token).addOnCompleteListener(task -> {
                onLocationTaskComplete(task);
            });
        } else {
            Logger.printLog("\n[GeolocalizacionService] SIN PERMISO No tiene permiso para coger la ubicacion");
        }
    }

    // Guarda en CommonUtils.textoUbicacionInicial la direccion de las coordenadas, o vacio si no se encuentra.
    void resolveAddress(double latitude, double longitude, Context context) {
        Logger.printLog("\n[GeolocalizacionService] obtener_direccion(" + latitude + "," + longitude + ")");
        // Runs on a background thread started by onLocationTaskComplete and writes the shared
        // static field from there. Only IOException is caught, and at most one address is asked
        // for.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException ex) {
            ex.printStackTrace();
            addresses = null;
        }
        if (addresses != null && !addresses.isEmpty())
            CommonUtils.textoUbicacionInicial = addresses.get(0).getAddressLine(0);
        else
            CommonUtils.textoUbicacionInicial = "";
    }



    /**
     * Also drops the foreground state and its notification on API 24+. It can be called before
     * updates ever started: a null client is skipped and the flag just goes false.
     */
    void stopLocationUpdates() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        if (locationClient != null)
            locationClient.removeLocationUpdates(locationCallback);
        locationUpdatesActive=false;
    }

    /**
     * With autoGeo at 0 nothing is sent, so trabajando keeps its previous value.
     */
    void requestCurrentState() {
        Logger.printLog("\n[GeolocalizacionService] PEDIMOS ESTADO ACTUAL");
        // The state query is only useful for auto-geolocation. Its reply arrives in
        // onProcessFinish as GET_estoy_trabajando.
        if (CommonUtils.autoGeo>0) {
            // Pedimos recordemos el estado.
            ApiRequestTask req = new ApiRequestTask(getApplicationContext());
            req.callback=this;
            Logger.printLog("\n[GeolocalizacionService] COOKIE <***>");
            req.execute(CommonUtils.getUsername(this),"", "estoy_trabajando", CommonUtils.getCookie(this),"");
        } else
            Logger.printLog("\n[GeolocalizacionService] No tiene auto geo");
    }

    /**
     * Needs locationClient and locationRequest, which loadPreferences builds only with permission
     * held; the permission is checked again because it can be revoked while the service runs.
     */
    private void startLocationUpdates() {
        Logger.printLog("\n[GeolocalizacionService] startLocationUpdates()");
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.printLog("\n[GeolocalizacionService] SIN PERMISO tienen permisos no permitidos");
            return;
        }
        // Fixes are delivered to locationCallback on the main looper, the same thread as the
        // runnable and the server callbacks.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

        locationUpdatesActive=true;
        Logger.printLog("\n[GeolocalizacionService] PASAAAAAAAAAAAAAAAAAAAAAAAA");

    }






    /**
     * Static and holding only a weak reference, so messages still queued after the service is
     * destroyed do not keep it in memory.
     */
    private static class ServiceHandler extends Handler
    {

        // WeakReference to the service
        private final WeakReference<LocationUpdateService> service;

        public ServiceHandler(LocationUpdateService service)
        {

            this.service = new WeakReference<LocationUpdateService>(service);

        }

        public void handleMessage(Message msg)
        {

            LocationUpdateService service;

            // If the Service reference is null, it simply returns
            if((service = this.service.get()) == null)
            {
                return;
            }

        }

    }


    // periodically check and try to fetch location information. Depending on this, information is sent.
    @Override
    public void onCreate() {

        super.onCreate();

        // Fine or coarse location counts as permission, as in the start and one-shot request methods.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED)
            hasLocationPermission=true;
        else
        if (CommonUtils.autoGeo>0)  {   // No tiene permiso de ubicacion aunque tenga autogeolocalizacion
            // autoGeo is tested here before loadPreferences reads it, so it holds whatever value
            // CommonUtils already had in this process.
            Logger.printLog("\n[GeolocalizacionService] MANDAMOS LA INFO COMO ANOTACION");
        }
        // Must follow the permission check, since loadPreferences builds the location client and
        // asks for the state only when hasLocationPermission is set.
        loadPreferences();


        serviceRunning = true;

        Logger.printLog("\n[GeolocalizacionService] depuracion ONCREATE DE SERVICIO");

        // Start to request the location periodically.
        handler = new Handler();
        // Each tick takes a fix if a screen is open, stops the service when nothing needs it,
        // picks up permission granted later, then starts or stops continuous updates from autoGeo
        // and trabajando.
        periodicRunnable = new Runnable() {
            public void run() {
                try {
                    Logger.printLog("\n[GeolocalizacionService] º***********************");
                    Logger.printLog("\n[GeolocalizacionService] depuracion ENTRA EN EL RUNNABLE actividades abiertas:" + CommonUtils.openActivities + " Geo:" + CommonUtils.ubicacionInicial + " tauto_geo:" + CommonUtils.autoGeo + " trabajando:" + CommonUtils.trabajando);
                    if (CommonUtils.offlineClockings != null) {
                        Logger.printLog("\n[GeolocalizacionService] Hay " + CommonUtils.offlineClockings.pendingCount() + " fichajes pendientes.");
                    }
                    if (CommonUtils.openActivities > 0) {

                        Logger.printLog("\n[GeolocalizacionService] depuracion ENTRA EN PEDIR LOCATION");
                        requestCurrentLocation();
                    } else {
                        if (CommonUtils.autoGeo == 0) {
                            // Si no hay seguimiento automatico a traves de la ubicacion cerramos el servicio una vez que no haya ninguna actividad abierta.
                            Logger.printLog("\n[GeolocalizacionService] Paramos el servicio porque auto_geo == 0");
                            // Even after this return the finally block runs; openActivities and
                            // autoGeo are both 0 here, so the tick is not posted again.
                            stopSelf();
                            return;
                        } else {
                            // Obtenemos el permiso cuando no tenemos acceso a la ubicacion,  pero el auto_geo esta activado
                            if (!hasLocationPermission)
                                if (ContextCompat.checkSelfPermission(LocationUpdateService.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                        ContextCompat.checkSelfPermission(LocationUpdateService.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    // Permission granted after start is noticed here, about every
                                    // 20 s, even with no screen open; the notification makes the
                                    // service foreground so tracking can go on.
                                    hasLocationPermission = true;
                                    loadPreferences();
                                    if (CommonUtils.autoGeo > 0)
                                        showForegroundNotification();
                                }
                            Logger.printLog("\n[GeolocalizacionService] No pedimos aquí la ubicación porque esta programada");
                        }
                    }

                    // The first else belongs to the locationUpdatesActive check and the second to
                    // this condition. trabajando comes from the GET_estoy_trabajando reply, so
                    // collection begins on the first tick after the server says the user is
                    // working.
                    if (CommonUtils.autoGeo > 0 && CommonUtils.trabajando)
                        if (locationUpdatesActive) {
                            Logger.printLog("\n[GeolocalizacionService] Ya estaba recogiendo la ubicacion en el callback");
                        } else
                            startCollecting(); // Si hay que recoger la ubicación y se está registrando el trabajo iniciamos la recogida.
                    else {
                        // Reached when autoGeo is 0 or the user is not working; stopping also
                        // removes the foreground notification.
                        if (locationUpdatesActive) {
                            Logger.printLog("\n[GeolocalizacionService] Paramos de recoger la ubicacion");
                            stopLocationUpdates();
                        } else
                            Logger.printLog("\n[GeolocalizacionService] Continuamos sin hacer nada");
                        if (!CommonUtils.trabajando && CommonUtils.openActivities == 0)
                            Logger.printLog("\n[GeolocalizacionService] Trabajando ");
                    }

                } catch (Exception ex) {
                    // Se ignora; el bloque finally decide si se reprograma el runnable.
                }
                finally {
                    Logger.printLog("\n[GeolocalizacionService] abiertas " + CommonUtils.openActivities + " tauto_geo " + CommonUtils.autoGeo + "  trabajando " + CommonUtils.trabajando);
                    // Any exception above still ends here. For example, openActivities 0 with
                    // autoGeo 5 reposts the tick in 20 s; with both at 0 the chain ends until
                    // restartRunnable posts it again.
                    if (CommonUtils.openActivities != 0 || CommonUtils.autoGeo != 0) {
                        handler.postDelayed(this, 20000);
                    } else
                    {
                        Logger.printLog("\n[GeolocalizacionService] Paro el runnable");
                    }
                    Logger.printLog("\n[GeolocalizacionService] ***********************\n\n");
                }

            }
        };

        userLogin=CommonUtils.getUsername(this);

        // The first tick is queued at once on the main thread, so it runs only after onCreate has
        // returned.
        handler.postDelayed(periodicRunnable, 0);

        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.printLog("\n[GeolocalizacionService] RECIBE BROADCAST");
            }
        };

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending tick is removed as well, otherwise the static handler would keep running it
        // after the service is gone.
        serviceRunning = false;
        Logger.printLog("\n[GeolocalizacionService] depuracion ondestroy");
        stopLocationUpdates();
        handler.removeCallbacks(periodicRunnable);

    }


    @Override
    public IBinder onBind(Intent intent) {
        Logger.printLog("\n[GeolocalizacionService] onbind");
        return  messenger.getBinder();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.printLog("\n[GeolocalizacionService] onStartCommand Service");


        // onCreate has already run, so hasLocationPermission and the autoGeo read from preferences
        // are current. Without permission the server is told SIN_PERMISO_GEO through
        // mandar_informacion.
        if (CommonUtils.autoGeo>0 && this.hasLocationPermission)
            showForegroundNotification();
        else
        if (CommonUtils.autoGeo ==0)
            Logger.printLog("\n[GeolocalizacionService] No tiene autogeo");
        else {
            Logger.printLog("\n[GeolocalizacionService] No tiene permiso");
            ApiRequestTask req = new ApiRequestTask(this);
            req.callback = LocationUpdateService.this;
            req.execute(CommonUtils.getUsername(this), "", "mandar_informacion", CommonUtils.getCookie(this), "SIN_PERMISO_GEO");
        }

        // START_STICKY lets the system recreate the service after it is killed, running onCreate
        // again and calling this with a null intent, which this method does not read.
        return START_STICKY;

    }


    @Override
    public void onProcessFinish(String result, boolean error, String msgError, String tipo_peticion) {
        Logger.printLog("\n[GeolocalizacionService] ULTIMA ENTRADA tipo_peticion " + tipo_peticion + "   => " + result + " error:" + error + "  msgerr:" + msgError );

        // The request type is the request name with a GET_ prefix, as set by ApiRequestTask.
        if (tipo_peticion.equalsIgnoreCase("GET_estoy_trabajando")) {
            // No connection is an error reply: while updates run it goes on to the offline saving below.
            if (error && !(locationUpdatesActive && result.equalsIgnoreCase("sin_conexion"))) {
                // An expired session logs in again with the stored username and password of the
                // current user index; its reply comes back as GET_login, which asks for the state
                // again.
                if (msgError.equalsIgnoreCase("Sesión no iniciada")) {

                    if (!CommonUtils.getUsuarioIndex(this, CommonUtils.usuarioIndex).isEmpty()) {
                        ApiRequestTask req = new ApiRequestTask(getApplicationContext());
                        req.execute(CommonUtils.getUsuarioIndex(this, CommonUtils.usuarioIndex), CommonUtils.getContrasenaIndex(this,
                                CommonUtils.usuarioIndex), "login");
                        req.callback = this;
                        // Si ha dado error recuperemos antes de mandar la geolocalizacion.
                    } else {
                        Logger.printLog("\n[GeolocalizacionService] El usuario estaba vacio usuario " + CommonUtils.getUsuarioIndex(this, CommonUtils.usuarioIndex));
                    }
                }
            } else {
                // While not collecting, the reply only sets the flag; the next runnable tick, up
                // to 20 s later, starts collection from it.
                if (!locationUpdatesActive) {
                    String trabajando = CommonUtils.extractValue("trabajando", result);
                    CommonUtils.trabajando = (trabajando.equalsIgnoreCase("t")) ;

                } else
                {
                    // With updates running and no connection, the clocking is saved as pending and
                    // the pending list is written to its file, to be sent once a later reply
                    // arrives online.
                    if (result.equalsIgnoreCase("sin_conexion")) {
                        Logger.printLog("\n[GeolocalizacionService] sin conexion");
                        if (CommonUtils.offlineClockings != null) {
                            Logger.printLog("\n[GeolocalizacionService] UBICACIONES PENDIENTES =>" + CommonUtils.offlineClockings.pendingCount());
                            CommonUtils.offlineClockings.savePendingClocking("", true);
                            CommonUtils.offlineClockings.writePendingFile();
                        }
                    } else
                    {
                        String trabajando = CommonUtils.extractValue("trabajando", result);
                        // Only the first pending clocking is sent per reply, so a backlog drains
                        // one at a time as fixes keep arriving.
                        if (trabajando.equalsIgnoreCase("t")) { // Esta trabajando, reportamos...
                            // Comprobemos primero si hay fichajes pendientes y enviemoslos.
                            if (CommonUtils.offlineClockings != null) {
                                if (CommonUtils.offlineClockings.pendingCount() > 0)
                                    CommonUtils.offlineClockings.sendFirstPending();
                            }
                            Logger.printLog("\n[GeolocalizacionService] SI ESTA TRABAJANDO MANDAMOS LOS DATOS");
                            if (CommonUtils.autoGeo > 0) {
                                ApiRequestTask req = new ApiRequestTask(getApplicationContext());
                                req.callback = this;
                                req.execute(CommonUtils.getUsername(this), "", "registro_adicional", CommonUtils.getCookie(this), "background", "POST");
                            }

                        } else
                            if (trabajando.equalsIgnoreCase("f")) {   // Ha parado de trabajar...

                            // Any value other than t or f only logs and leaves trabajando and the
                            // updates as they were.
                            Logger.printLog("\n[GeolocalizacionService] NO ESTA TRABAJANDO");

                            CommonUtils.trabajando = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                stopForeground(STOP_FOREGROUND_REMOVE);
                            }
                            stopLocationUpdates();
                        } else   Logger.printLog("\n[GeolocalizacionService] valor indefinido");

                    }
                }

            }
        }
        else
        if (tipo_peticion.equalsIgnoreCase("GET_obtener_geo_etiqueta")) {

            // geoTagReady tells the rest of the app that direccionEtiquetada holds the answer to
            // the latest geo-tag request.
            CommonUtils.direccionEtiquetada = CommonUtils.extractValue("direccion",result);

            Logger.printLog("\n[GeolocalizacionService] DEPULOCATION direccion_etiquetada = " + CommonUtils.direccionEtiquetada);
            // Ya se ha obtenido.
            CommonUtils.geoTagReady = true;
            // De este punto solo actualizamos la etiqueta, vamos..
        } else
        if (tipo_peticion.equalsIgnoreCase("GET_login")) {
            // indexOf > 0 needs "cookie" after the first character. A reply that starts with it is
            // treated as a failed login. Only a login that brought a cookie asks for the state
            // again, so wrong credentials do not loop between login and state.
            if (result.indexOf("cookie") > 0) {
                Logger.printLog("\n[GeolocalizacionService] PASA 1- Vuelve de refrescar la cookie o cambia de usuario o actualiza la contrasena");
                CommonUtils.cookieUpdated = true;
                CommonUtils.sessionExpired = false;
                String new_cookie = CommonUtils.extractValue("cookie", result);
                Logger.printLog("\n[GeolocalizacionService] COOKIE NUEVA ***");

                // Guardamos la cookie
                SharedPreferences settings = getSharedPreferences("login", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // getTimeInMillis is the same in any time zone; dividing by 1000 stores whole
                // seconds since the epoch next to the cookie.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long time_actual = calendar.getTimeInMillis() / 1000L;
                editor.putString("cookie", new_cookie);
                editor.putLong("cookie_guardada", time_actual);
                editor.apply();
                // Pedimos recordemos el estado.
                requestCurrentState();
            }
        }
    }

    /**
     * Can run more than once; creating a channel with an existing ID leaves it in place, and
     * reusing foregroundNotificationId replaces the notification rather than adding one.
     */
    private void showForegroundNotification() {

        Logger.printLog("\n[GeolocalizacionService] prepareForegroundNotification");
        final String CHANNEL_ID = "es.dorsatia.reloj-laboral.localizacion";
        // Create the NotificationChannel, but only on API 26+ because
// the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Localizacion";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,name, importance);

            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent;
        // Opens MainActivity when tapped; FLAG_IMMUTABLE is required for PendingIntents on API 31
        // and above.
        pendingIntent = PendingIntent.getActivity(this, activityRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = null;

        notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_geolocation))
                .setSmallIcon(R.drawable.ic_launcher_legacy)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();


        // From API 34 a location foreground service must declare its type when it starts, so the
        // location type is passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(foregroundNotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(foregroundNotificationId, notification);
        }

    }

}
