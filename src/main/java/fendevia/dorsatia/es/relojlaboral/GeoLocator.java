/*
 * Tracks the device location for the app and publishes the results in shared CommonUtils fields.
 * checkLocationSettings checks the fine, coarse and background permissions and the system location
 * mode, then either starts or resumes LocationUpdateService or marks geolocation inactive and
 * prepares a retry action. The screen forwards permission results to onRequestPermissionsResult,
 * which records a denial in the default shared preferences. When "fuerza_geo" is set, it asks the
 * BaseActivity to show the location warning and flags a forced retry. Fixes delivered to
 * locationCallback update ubicacionInicial, lastLocation and precisionGeo, and start a reverse
 * geocode that writes textoUbicacionInicial; isActive and checkForcedState expose the outcome.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.LocationResult;

import app.lorledor.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Manages location permission checks, the location update service and reverse geocoding; the
 * shared results are stored in CommonUtils fields. Made with new by the screen that uses it, which
 * hands on its permission results.
 */
public class GeoLocator {

    /**
     * Used for permission checks, system services, preferences and toasts; handleMissingLocation
     * acts only when this is a BaseActivity.
     */
    Context context;
    LocationListener locationListener;
    /**
     * Gates the per-fix detail logging in locationCallback.
     */
    boolean verbose = true;
    /**
     * Set true when location is required ("fuerza_geo") but the permission was denied or no cached
     * fix existed; checkForcedState then re-shows the warning while active is false.
     */
    boolean forcedRetry = false;
    /**
     * Written by checkLocationSettings and onRequestPermissionsResult and read through isActive
     * and getStatusSummary.
     */
    boolean active = false; // geolocalizacion activa o no
    /**
     * When false, the failing branch of checkLocationSettings asks for background location.
     */
    boolean backgroundAllowed = true;
    private com.google.android.gms.location.FusedLocationProviderClient fusedClient;  // Proveedor de localizacion de google
    /**
     * The pending retryAction is removed from this handler once location is active or updates are
     * stopped.
     */
    private final Handler handler = new Handler();
    /**
     * Set to re-run checkLocationSettings with the same activity each time that check fails.
     */
    Runnable retryAction;
    /**
     * checkLocationSettings returns false only while this is still 0, so the consent prompt is
     * signalled at most once per instance.
     */
    int askCount = 0; // Contamos el numero de veces que pedimos el permiso

    /**
     * Built for LocationUpdateService inside startLocationService, on every call on newer Android
     * and only when the service is not running on older versions.
     */
    Intent serviceIntent = null;
    PendingIntent pendingIntent = null;

    /**
     * Fixes are handled in delivery order, so after a batch ubicacionInicial holds the last one.
     */
    com.google.android.gms.location.LocationCallback locationCallback = new com.google.android.gms.location.LocationCallback() {
        @Override
        public void onLocationResult(com.google.android.gms.location.LocationResult locationResult) {
            Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__onLocationResult()");
            for (Location location : locationResult.getLocations()) {
                if (verbose) Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__Tenemos " + locationResult.getLocations().size() + " localizaciones");
                if (location != null) {
                    // precisionGeo becomes the distance in metres from the previous fix to this
                    // one. For example, two fixes 15 m apart give 15. On the very first fix it is
                    // left unchanged.
                    if (CommonUtils.ubicacionInicial != null) {
                        if (verbose) Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__Localizacion => " + location.getLatitude() + "," + location.getLongitude() + " accuracy:" + location.getAccuracy() + " tiempo:" + location.getTime() + " dpunto anterior:" + CommonUtils.ubicacionInicial.distanceTo(location));
                        CommonUtils.precisionGeo = CommonUtils.ubicacionInicial.distanceTo(location);
                    }
                    // The new fix replaces ubicacionInicial here, so the duplicate test below
                    // compares it with lastLocation, not with the previous fix.
                    CommonUtils.ubicacionInicial = location;
                    // lastLocation is filled only while it is empty, and the first fix never
                    // triggers a lookup. Later fixes with exactly the same latitude and longitude
                    // as lastLocation are skipped; any other fix starts an AddressLookupTask.
                    if (CommonUtils.lastLocation == null) {
                        CommonUtils.lastLocation = CommonUtils.ubicacionInicial;
                    } else {
                        if (CommonUtils.ubicacionInicial.getLongitude() == CommonUtils.lastLocation.getLongitude() && CommonUtils.ubicacionInicial.getLatitude() == CommonUtils.lastLocation.getLatitude()) {
                            Log.d("Desi","Repe");
                        } else {
                            new AddressLookupTask().execute(location);
                        }
                    }
                    if (verbose) Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__isFromMockProvider:" + location.isFromMockProvider() + " provider:" + location.getProvider());
                }
            }
        }
    };

    /**
     * Returns a cached last-known fix, or null without fine or coarse permission, without a
     * LocationManager, or when no provider has a cached fix. Between GPS and network it picks the
     * newer by getTime; the passive fix is only logged.
     */
    @SuppressLint("MissingPermission")
    private Location findLastBestLocation() {
        long gpsloc_datetime, netloc_datetime;

        Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__getLastBestLocation()");
        LocationManager locationmanager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__No tiene permiso para consultar la localizacion");
            return null;
        }
        if (locationmanager == null) {
            Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__GetSystemService location == null");
            return null;
        }

        // Only a log warning; it does not change the choice below.
        if (locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__LOCALIZACION solo GPS PUEDE HABER PROBLEMAS");
        }

        Location gpslocation = locationmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networklocation = locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location passivelocation = locationmanager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        // A missing fix counts as time 0, so the other provider wins the comparison.
        gpsloc_datetime = (gpslocation != null) ? gpslocation.getTime() : 0;
        netloc_datetime = (networklocation != null) ? networklocation.getTime() : 0;

        if (passivelocation != null) {
            Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__PROVIDER PASSIVE SI");
            Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__Passive => " + passivelocation.getLatitude() + "," + passivelocation.getLongitude() + " time:" + passivelocation.getTime() + " accuracy:" + passivelocation.getAccuracy());
        } else Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__PROVIDER PASSIVE NO");

        if ((gpslocation == null) && (networklocation == null) && (passivelocation == null)) {
            Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__No hay localizaciones cacheadas");
            return null;
        }
        // The test is strictly greater, so ties go to network. For example, GPS at 1000 and
        // network at 900 gives GPS; both at 1000 gives network.
        if (gpsloc_datetime - netloc_datetime > 0) {
            return gpslocation;
        } else {
            return networklocation;
        }
    }

    private void startLocationService() {
        Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__getLocation()");

        // On API 34 and above, the branch depends on CommonUtils.autoGeo. Above 0, a stopped
        // service is started as a foreground service, and a running one has its runnable restarted
        // only if it is not already scheduled. At 0 or below, a running service always has its
        // runnable restarted and a stopped one is started normally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            serviceIntent = new Intent(context, LocationUpdateService.class);
            Logger.printLog("\n[Geolocalizacion] LLEGA AQUIIIIIIII SERVICIO BACKGROUND tauto_geo=" + CommonUtils.autoGeo);
            if (CommonUtils.autoGeo > 0) {
                if (!(LocationUpdateService.isServiceRunning())) {
                    Logger.printLog("\n[Geolocalizacion] depuracion El servicio NO estaba corriendo");
                    // Android expects a service started this way to call startForeground within a
                    // few seconds.
                    context.startForegroundService(serviceIntent);
                } else {
                    Logger.printLog("\n[Geolocalizacion] depuracion El servicio SI estaba corriendo");
                    if (!LocationUpdateService.isRunnableScheduled()) {
                        LocationUpdateService.restartRunnable();
                    } else Logger.printLog("\n[Geolocalizacion] El runnable esta funcionando");
                }
            } else {
                if (LocationUpdateService.isServiceRunning()) {
                    Logger.printLog("\n[Geolocalizacion] depuracion YA ESTABA CORRIENDO");
                    LocationUpdateService.restartRunnable();
                } else {
                    context.startService(serviceIntent);
                    Logger.printLog("\n[Geolocalizacion] depuracion NO ESTABA CORRIENDO");
                }
            }
        } else {
            Logger.printLog("\n[Geolocalizacion] depuracion ENTRA POR AQUIIII ANTIGUO");
            // Below API 34, a running service is left as it is.
            if(!(LocationUpdateService.isServiceRunning())) {
                serviceIntent = new Intent(context, LocationUpdateService.class);
                context.startService(serviceIntent);
            } else {
                Logger.printLog("\n[Geolocalizacion] depuracion Ya estaba corriendo");
            }
        }
    }

    public void onRequestPermissionsResult(int requestcode, String[] permissions, int[] grantresults) {

        SharedPreferences prefs;

        // Only request code 1, used by requestFineLocation, is handled; the code 2 background
        // request is ignored. Empty result arrays, as from a cancelled dialog, leave all state
        // unchanged.
        if (requestcode == 1) {
            Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__volvio de la peticion de permiso");
            if (permissions.length > 0 && grantresults.length > 0) {
                Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__El permiso es " + permissions[0] + "   el resultado es " + grantresults[0]);
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Only the first permission and result are examined. A fine-location denial is
                // stored under "denegada_geo".
                if (permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION) && grantresults[0] == PackageManager.PERMISSION_DENIED) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("denegada_geo", true);
                    editor.apply();
                    // If location is required, the warning is shown and the state stays inactive
                    // with a forced retry. If it is optional, a toast is shown and active is set
                    // true despite the denial.
                    if (prefs.getBoolean("fuerza_geo", false)) {
                        handleMissingLocation();
                        active = false;
                        forcedRetry = true;
                    } else {
                        Toast.makeText(context, context.getString(R.string.no_geo), Toast.LENGTH_LONG).show();
                        active = true;
                        forcedRetry = false;
                    }
                } else {
                    Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__Activa correctamente el permiso de localizacion");
                    // Any result other than a fine-location denial lands here. The cached fix
                    // seeds ubicacionInicial, and a null fix leads to the same required/optional
                    // split as a denial.
                    CommonUtils.ubicacionInicial = findLastBestLocation();
                    Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__getlocation(1)");
                    if (CommonUtils.ubicacionInicial == null) {
                        if (prefs.getBoolean("fuerza_geo", false)) {
                            handleMissingLocation();
                            active = false;
                            forcedRetry = true;
                        } else {
                            Toast.makeText(context, context.getString(R.string.no_geo), Toast.LENGTH_LONG).show();
                            active = true;
                            forcedRetry = false;
                        }
                    } else {
                        active = true;
                    }
                }
            }
        }
    }

    public void stopLocationUpdates() {
        // Also drops any pending retry so it does not re-run the checks after stopping.
        if (fusedClient != null) fusedClient.removeLocationUpdates(locationCallback);
        handler.removeCallbacks(retryAction);
    }

    public void requestFineLocation(Activity activity){
        // Revisa los permisos de localizacion
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 routes the answer to onRequestPermissionsResult; nothing is asked if
            // fine location is already granted.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            Logger.printLog("\n[Geolocalizacion] Pasa por aquiiiiii  22222 pedir_permiso_geo");
        }

    }

    public void requestBackgroundLocation(Activity activity){
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Background location is a separate runtime permission only from Android 10 (Q); below
            // that, the call is just logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
            } else Logger.printLog("\n[Geolocalizacion] Su version de Android es vieja para Manifest.permission.ACCESS_BACKGROUND_LOCATION");
        }

    }

    /**
     * Returns false only on the first call without foreground permission when consent was not
     * denied, which tells the caller to ask for consent; it returns true in every other case.
     * Foreground permission counts only when both fine and coarse are granted, and
     * CommonUtils.locationPermissionGranted is only ever set true here.
     */
    @SuppressLint("MissingPermission")
    public boolean checkLocationSettings(Activity activity) {
        Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__comprobaciones_geolocalizacion()");

        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
            Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__*** Si tiene permiso");
            CommonUtils.locationPermissionGranted = true;
        } else {
            Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__*** No tiene permiso");
        }

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED){
            Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__*** Si tiene permiso background");
            backgroundAllowed = true;
        } else {
            Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__*** No tiene permiso background");
        }

        CommonUtils.locationEnabled = isLocationEnabled(context);
        if (CommonUtils.locationEnabled) Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__SI ESTA ACTIVA");
        else Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__NO ESTA ACTIVA");

        // With location on and permission held, it marks active, starts or resumes the service and
        // cancels any pending retry.
        if (CommonUtils.locationEnabled == true && CommonUtils.locationPermissionGranted == true){

            active = true;
            startLocationService();

            Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__Geolocalizacion activa y con permiso");
            handler.removeCallbacks(retryAction);
        } else {
            Logger.printLog("\n[Geolocalizacion] AQUIII MOSTRAMOS EL AVISO DE CONSENTIMIENTO " + CommonUtils.consentDenied);
            active = false;
            // The retry re-runs this whole check, so it picks up permission or location mode
            // changes made in the meantime.
            retryAction = () -> recheckLocation(activity);
            if (!CommonUtils.locationPermissionGranted) {
                // After the first failing call askCount is 1, so later failures fall through to
                // the background check and return true.
                if (askCount == 0) {
                    askCount++;
                    if (!CommonUtils.consentDenied) {
                        Logger.printLog("\n[Geolocalizacion] PEDIMOS EL CONSENTIMIENTO");
                        return false;
                    }
                    Logger.printLog("\n[Geolocalizacion] EL CONSENTIMIENTO FUE DENEGADO");
                    // en este caso no volvemos a preguntar
                }
            }
            if (!backgroundAllowed) {
                requestBackgroundLocation(activity);
            }
        }
        return true;
    }

    private void recheckLocation(Activity activity){
        // Tenemos que volver a comprobar si el localisation se deshabilita
        checkLocationSettings(activity);
    }

    /** With location required and none to be had, the screen that made this shows the location warning. */
    private void handleMissingLocation() {
        // With any other kind of context nothing is shown.
        if (context instanceof BaseActivity)
            ((BaseActivity) context).showLocationWarning();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns false and re-shows the warning only when location is required, was unavailable, and
     * has not since become active.
     */
    public boolean checkForcedState(){
        if (forcedRetry && !active) {
            handleMissingLocation();
            return false;
        }
        return true;
    }

    /**
     * Any LOCATION_MODE other than OFF counts as enabled; a missing setting counts as disabled.
     */
    boolean isLocationEnabled(Context context) {
        try {
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) !=
                        Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
        }
    }

    /**
     * A one-line debug summary. When no location is known it prints <0,0>, so it reads the same as
     * a real fix at 0,0.
     */
    public String getStatusSummary() {
        String status = "permiso:" + CommonUtils.locationPermissionGranted + " fuerza_ge: " + forcedRetry + " activa:" + CommonUtils.locationEnabled + "  estado:" + active;
        if (CommonUtils.ubicacionInicial != null) {
            return status + " coordenadas <" + CommonUtils.ubicacionInicial.getLatitude() + "," + CommonUtils.ubicacionInicial.getLongitude() + ">";
        } else {
            return status + " coordenadas <0,0>";
        }
    }

    /**
     * Runs the Geocoder off the main thread and returns the first address line of the best match.
     */
    private class AddressLookupTask extends AsyncTask<Location, Void, String > {
        @Override
        protected String doInBackground(Location... locations) {
            // The default locale makes the address text follow the device language.
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Asks for at most one result; an IOException leaves addresses null.
                addresses = geocoder.getFromLocation(locations[0].getLatitude(), locations[0].getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // With no result the task returns "", which still overwrites any earlier
            // textoUbicacionInicial.
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                return address.getAddressLine(0);
            } else {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String address) {
            // Runs on the main thread, so textoUbicacionInicial is replaced only there.
            CommonUtils.textoUbicacionInicial = address;
        }
    }



    /**
     * Stores the context and builds a LocationListener that only logs. Nothing is requested or
     * started here.
     */
    GeoLocator(Context ctx) {

        Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__CREAMOS LA CLASE GEOLOCALIZACION");
        context = ctx;

        locationListener = new LocationListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onLocationChanged(@NonNull Location location) {
                Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__CAMBIA LA LOCALIZACION " +
                        location.getLatitude() + "    long " + location.getLongitude());
            }

            @Override
            public void onProviderDisabled(String provider) {
                Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__PROVIDER DISABLED " + provider);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__PROVIDER ENABLED " + provider);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Logger.printLog("\n[Geolocalizacion] __GEOLOCALIZACION3__CAMBIA EL ESTADO " + provider);
            }
        };
    }
}
