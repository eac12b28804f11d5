/*
 * Shows one stored registro (its IP, date and geolocation, taken from the Intent extras) with an
 * address and a map marker. When the solo_ubicacion extra is true, it shows only the initial
 * location held in CommonUtils. onCreate reads the extras, looks up an address for the coordinates
 * and sends an "obtener_geo_etiqueta" request; the answer, handled in onProcessFinish, can replace
 * that address with a labelled one. onMapReady places the marker from the latitud and longitud
 * fields set in onCreate. In solo_ubicacion mode, a menu item sends a message to a Messenger-based
 * service, but only once conexion has reported a connection.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.lorledor.Logger;

public class VistaRegistro extends BaseActivity implements ServerCallback, OnMapReadyCallback {
    TextView ipView;
    TextView geoView;
    TextView fechaView;
    TextView textoUbicacion;
    String fecha;
    String registroId;
    boolean activo;
    LinearLayout layoutDireccion;
    LinearLayout layoutMapa;
    /**
     * These stay 0 when no coordinates are known; onMapReady treats 0,0 as no location and draws
     * nothing.
     */
    double latitud=0;
    double longitud=0;
    boolean soloUbicacion=false;

    /**
     * Set by conexion; requestLocationUpdate sends nothing while it is false.
     */
    Boolean connected= false;
    // carga la biblioteca nativa
    static {
        System.loadLibrary("soporte");
    }
    static String logPrefix="\n[VistaRegistro] ";
    Messenger servicio = null;
    /**
     * Passed as replyTo on outgoing messages so the service has somewhere to answer; ReplyHandler
     * ignores every message it receives.
     */
    Messenger replyMessenger = new Messenger(new ReplyHandler());

    public class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }
    /**
     * Sends only while connected and holding a Messenger; a RemoteException is printed rather than
     * thrown, so the menu action has no visible effect when sending fails.
     */
    private void requestLocationUpdate() {
        if (connected && servicio!=null) {
            Logger.printLog(logPrefix+"mService != null");
            try {
                Message msg = Message.obtain(null, 25, 23, 0);
                msg.replyTo = replyMessenger;
                servicio.send(msg);
                Logger.printLog(logPrefix+"MANDAMOS MENSAJE");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onServiceConnected wraps the binder in a Messenger and sends an empty message carrying only
     * replyTo; unlike requestLocationUpdate, it rethrows a RemoteException as a RuntimeException.
     */
    ServiceConnection conexion = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                           IBinder service) {
            connected=true;
            servicio = new Messenger(service);
            if (servicio != null) {
                Message msg = Message.obtain();
                msg.replyTo = replyMessenger;
                try {
                    servicio.send(msg);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // servicio is left in place, so connected alone decides whether requestLocationUpdate
            // sends.
            connected=false;
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registros_cargados);
        setTitle(R.string.titleventanaInfoEntry);

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map callback is registered before latitud and longitud are filled in below;
        // onMapReady reads whatever values they hold when it runs.
        if (mapFragment!=null)
            mapFragment.getMapAsync(this);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            // Whether the Up arrow appears depends on CommonUtils.isHomeUpEnabled; Up only calls
            // finish, as getSupportParentActivityIntent shows.
            if (CommonUtils.isHomeUpEnabled(this))
                actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ipView = findViewById(R.id.textViewIP_);
        geoView = findViewById(R.id.textViewGeoloc_);
        fechaView = findViewById(R.id.textViewFecha_);
        textoUbicacion = findViewById(R.id.textoUbicacion);


        Bundle extras = getIntent().getExtras();

        layoutDireccion = findViewById(R.id.seccionDireccion_);
        layoutMapa = findViewById(R.id.seccionMarca_);

        String geo_extra="";

        // With no extras, neither branch runs and geo_extra stays empty, so the screen ends up
        // showing the no-geolocation text.
        if(extras!=null){

            soloUbicacion  = extras.getBoolean("solo_ubicacion");
            if(!soloUbicacion) {
                ipView.setText((String) extras.get("ip"));
                fechaView.setText((String) extras.get("fecha"));
                fecha=(String) extras.get("fecha");
                // The cast unboxes a Boolean, so a missing "activo" extra throws
                // NullPointerException here.
                activo=(boolean) extras.get("activo");
                registroId=(String) extras.get("id");

                float lat= 0;
                float lon = 0 ;
                geo_extra = (String) extras.get("geolocalizacion");
                // First parse, splitting on "," only: "1.5, 2.5" gives two parts, and
                // Float.parseFloat ignores the space; any other number of parts leaves lat and lon
                // at 0.
                String[] elements = geo_extra.split(",");
                if (elements.length == 2) {
                    lat = Float.parseFloat(elements[0]);
                    lon = Float.parseFloat(elements[1]);
                }
                Logger.printLog(logPrefix+"lat:"+lat+" long:"+lon);


                geoView.setText(geo_extra);
                //si hay coordenadas buscamos la direccion
                if (lat!=0 && lon!=0) {
                    // The address lookup runs only when both values are nonzero; an empty result
                    // keeps the raw coordinate text.
                    String direccion = CommonUtils.getDireccion(this, lat, lon);


                    Logger.printLog(logPrefix+"La direccion es:" + direccion);
                    if (direccion.length() > 0) {
                        geoView.setText(direccion);
                    }
                }

                //pedimos la etiqueta_
                ApiRequestTask tarea = new ApiRequestTask (this.getApplicationContext());
                tarea.callback=this;
                // Sends the raw geolocalizacion string as the second argument; the answer arrives
                // in onProcessFinish.
                tarea.execute(CommonUtils.getUsername(this),geo_extra,"obtener_geo_etiqueta",

                        CommonUtils.getCookie(this),"");
            }
            else
            {
                //solo se muestra la ubicacion inicial guardada
                layoutMapa.setVisibility(View.GONE);
                layoutDireccion.setVisibility(View.GONE);

                // Without a stored initial location, latitud and longitud stay 0 and the map draws
                // no marker.
                if(CommonUtils.ubicacionInicial!=null) {
                    latitud = CommonUtils.ubicacionInicial.getLatitude();
                    longitud = CommonUtils.ubicacionInicial.getLongitude();
                }


                if (CommonUtils.textoUbicacionInicial.length()>0) {

                    textoUbicacion.setText(CommonUtils.textoUbicacionInicial);
                }
                this.setTitle(getString(R.string.ubicacion_inicial_actividad));
            }
        }
        Logger.printLog("GEO "+geo_extra);
        // Second parse, into the doubles that the map uses, splitting on ", ": "1.5, 2.5" works,
        // but "1.5,2.5" yields one part and leaves latitud and longitud unchanged. In
        // solo_ubicacion mode geo_extra is empty, so control goes to the else branch.
        if (geo_extra.length()>0)
        {
            String[] elements = geo_extra.split(", ");
            if (elements.length==2) {
                latitud = Double.parseDouble(elements[0]);
                longitud = Double.parseDouble(elements[1]);
                Logger.printLog(logPrefix+" latitud:"+latitud+" longitud "+longitud);
            }
        }
        else
            geoView.setText(getString(R.string.geolocalizacion_inexistente));

        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu with the location-update action exists only in solo_ubicacion mode; returning
        // false otherwise shows no menu.
        if (soloUbicacion)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_ubicacion_actividad, menu);
            return true;
        }
        else
            return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_obtener_ubicacion_actual) {
            Logger.printLog(logPrefix+"Volvemos a pedir la geo");
            requestLocationUpdate();
        }
        // Every item, the update action included, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onMapReady(GoogleMap map) {

        // 0,0 is the unset value of both fields, so nothing is drawn.
        if (longitud==0 && latitud == 0) {
            Logger.printLog(logPrefix+"Sin valores de localizacion");
            return;
        }

        LatLng place = new LatLng(latitud, longitud);
        map.addMarker(new MarkerOptions().position(place).title(getString(R.string.label_latitud) +
            ":" +latitud+","+getString(R.string.label_longitud)+":"+longitud));
        map.moveCamera(CameraUpdateFactory.newLatLng(place));

        float max = map.getMaxZoomLevel();
        float min = map.getMinZoomLevel();

        // Replaces the previous camera move with one at 75% of the map's maximum zoom; a maximum
        // of 20 gives 15.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, max/100*75));
        Logger.printLog("ZOOM MAX "+max+"   zoom min "+min);



    }

    @Override
    public void onProcessFinish(String valorResultado, boolean error ,String msgerr,String requestType)
    {
        Logger.printLog(logPrefix+"devuelve_resultado (en VistaRegistro) tipo_peticion = "+requestType+"  s2s=> "+valorResultado.length());
        Logger.printLog(logPrefix+"resultado "+valorResultado);
        if(msgerr!=null)
            Logger.printLog(logPrefix+"msgerr = "+msgerr);
        if(requestType!=null)
            Logger.printLog(logPrefix+"tipo_peticion = "+requestType);
        // A non-empty "direccion" in the answer replaces whatever geoView shows, including the
        // address from getDireccion.
        String direccion_etiquetada = CommonUtils.extractValue("direccion",valorResultado);
        if (direccion_etiquetada.length()>0) {
            Logger.printLog(logPrefix + "direccion_etiquetada = " + direccion_etiquetada);
            geoView.setText(direccion_etiquetada);
        }

    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Finalizamos la actividad.
        finish();

        // Returning null stops AppCompat from starting a parent activity; unlike SaldoHoras, no
        // result is set before finish.
        return null;
    }

}
