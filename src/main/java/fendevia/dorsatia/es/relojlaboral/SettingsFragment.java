package fendevia.dorsatia.es.relojlaboral;

import api.ServerCallback;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.lorledor.Logger;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, ServerCallback {
    SharedPreferences prefs;
    public String pendingKey = "";
    static {
        System.loadLibrary("soporte");
    }
    static String LOG_PREFIX = "\n[ConfiguracionFragment] ";
    public String currentSection = "";
    @Override
    public void B0() {
        super.B0();
    }

    @Override
    public void M0() {
        super.M0();
        // The listener is unregistered here and never registered in the code shown, so
        // onSharedPreferenceChanged is not called by this class's own registration.
        this.V1().E().unregisterOnSharedPreferenceChangeListener(this);

    }
    @Override
    public void R0() {
        // The notification summary is refreshed on resume because the user may have changed system
        // notification settings while away.
        updateNotificationPreference();
        super.R0();
        Logger.printLog(LOG_PREFIX+"onResume()");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        boolean forzarHuellaPorEmpresa = false;
        boolean forzarHuellaPorEmpresaSiDisponible = false;
        Logger.printLog(LOG_PREFIX+ "onCreatePreferences s:" + rootKey);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.q());
        SharedPreferences prefsEmpresa = this.A().getSharedPreferences("login", Context.MODE_PRIVATE);
        forzarHuellaPorEmpresa = prefsEmpresa.getBoolean("obligar_huella_siempre", false);
        forzarHuellaPorEmpresaSiDisponible = prefsEmpresa.getBoolean("obligar_huella_si_hw", false);

        // Section selection takes priority over rootKey, so the share and help screens load even
        // when a root key is given.
        if (this.currentSection.equalsIgnoreCase("seccion_recomendar")) {
            this.R1(R.xml.compartir_preferences);
        } else if (this.currentSection.equalsIgnoreCase("ayuda")) {
            this.R1(R.xml.ayuda_preferences);
        } else if (rootKey == null) {
            this.R1(R.xml.configuracion_preferences);
            //Toca revisar la categoría para poder decidir si se establece el modo
            // de autenticación por huella
            CheckBoxPreference usarHuella = (CheckBoxPreference)this.e("usar_huella");
            //Si el dispositivo no admite la autenticación biométrica se deshabilita y oculta la opción usar_huella
            if(!CommonUtils.biometricSupported){
                usarHuella.q0(false);
                usarHuella.K0(false);
            }
            else {
                //Si el dispositivo no dispone de lector de huellas entonces se añade al sumario
                // el aviso de que no hay lector de huellas.
                if (!CommonUtils.hasFingerprintReader) {
                    usarHuella.q0(true);
                    usarHuella.A0(usarHuella.F() + a0(R.string.no_fingerprint_reader));
                } else {
                    //Si el dispositivo dispone de lector de huellas pero la empresa debe activarla o forzarla siempre
                    // entonces deshabilitamos esta opción.
                    if (forzarHuellaPorEmpresaSiDisponible || forzarHuellaPorEmpresa) {
                        usarHuella.q0(false);
                        usarHuella.K0(true);
                    } else
                        usarHuella.q0(true);
                }
            }
            this.updateNotificationPreference();

        }
    }
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Logger.printLog(LOG_PREFIX+"hizo click en:" + preference.u() + "  class " + preference.getClass().toString());
        // Only these preference screen keys are routed to the activity to open a section; other
        // clicks fall through to the checks below.
        if ((preference.getClass() == PreferenceScreen.class)&&(
                preference.u().equalsIgnoreCase("notificaciones_android")||
                        preference.u().equalsIgnoreCase("comentarios")||
                        preference.u().equalsIgnoreCase("wiki")||
                        preference.u().equalsIgnoreCase("soporte")||
                        preference.u().equalsIgnoreCase("acercade"))) {
            Configuracion cf = (Configuracion) this.q();
            if(cf!=null)
                cf.openSection(preference.u());

        }
        if(preference.u().equalsIgnoreCase("usar_huella")) {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this.q());
        }else if(preference.u().equalsIgnoreCase("notificaciones_horario")) {
            ApiRequestTask res= new ApiRequestTask(this.A());
            res.callback = this;
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this.q());
            String token = this.q()!=null?CommonUtils.getAuthToken(this.q()):"";
            // The checkbox value is read after the click has already toggled it, so true means
            // notifications were just turned on.
            if (prefs.getBoolean("notificaciones_horario", false)) {
                Logger.printLog(LOG_PREFIX + "ACTIVA LAS NOTIFICACIONES");
                res.execute(token,"", "notificaciones",CommonUtils.getAccountId(this.q()),CommonUtils.notificationToken,"POST");
            } else {
                //Llamada a la API para que elimine las notificaciones.
                Logger.printLog(LOG_PREFIX + "DESACTIVA LAS NOTIFICACIONES");
                res.execute(token,"", "notificaciones",CommonUtils.getAccountId(this.q()),CommonUtils.notificationToken,"DELETE");
            }
        }
        // Always returns true, which marks every click as handled by this fragment.
        return true;
    }
    void updateNotificationPreference() {
        NotificationManager notificationManager;
        NotificationChannel channel;
        Uri uriSound;
        Ringtone ringtone;
        String nameSound;

        Preference prefApp = (PreferenceScreen) this.e("notificaciones_android");
        notificationManager = (NotificationManager) this.q().getSystemService(Context.NOTIFICATION_SERVICE);
        Log.v(LOG_PREFIX,"El token es:"+CommonUtils.notificationToken);
        // areNotificationsEnabled needs API 24 and notification channels need API 26; on older
        // versions the preference is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!notificationManager.areNotificationsEnabled()) {
                Logger.printLog(LOG_PREFIX + "No tiene las notificaciones permitidas");
                if (prefApp != null) {
                    prefApp.t0(ContextCompat.getDrawable(this.q(), R.drawable.ic_add_alert_black));
                    prefApp.z0(R.string.notifications_system_state_n_summary);
                } else
                    Logger.printLog(LOG_PREFIX + "notificaciones_android == NULL");
            } else {
                Logger.printLog(LOG_PREFIX + "sIIIII TIENE LAS NOTIFICACIONES PERMITIDAS");
                if (prefApp != null) {
                    prefApp.t0(ContextCompat.getDrawable(this.q(), R.drawable.ic_notifications_black));
                } else {
                    Logger.printLog(LOG_PREFIX + "notificaciones_android == NULL");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel id must match the one used when the channel is created, or no
                    // sound name is shown.
                    channel = notificationManager.getNotificationChannel("es.dorsatia.reloj-laboral.notificaciones.horario");
                    if (channel != null) {
                        uriSound = channel.getSound();
                        ringtone = RingtoneManager.getRingtone(this.q(), uriSound);
                        nameSound = ringtone.getTitle(this.q());
                        if (prefApp != null) {
                            prefApp.A0(nameSound);
                        } else
                            Logger.printLog(LOG_PREFIX + "notificaciones_android == NULL");
                    }
                }
            }
        }
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.printLog(LOG_PREFIX+"onSharedPreferenceChanged key : " + key);
    }


    @Override
    public void q0(Bundle savedInstanceState) {
        super.q0(savedInstanceState);
    }

    @Override
    public void onServerResponse(String s, boolean err, String title, String msg) {
        //Se revisa la respuesta del servidor: un <msgerr> indica un mensaje de error
        Logger.printLog(LOG_PREFIX+"resultado "+s);
        if(s.contains("<msgerr>")){
            //Mostrar el mensaje de error que ha llegado del servidor
            s = s.substring("<msgerr>".length(),s.length() - 16);
            Toast.makeText(this.q(),s, Toast.LENGTH_LONG).show();
        }else if(s.contains("token")){
            Toast.makeText(this.q(),a0(R.string.notifications_message_ok), Toast.LENGTH_LONG).show();
        }else
            Toast.makeText(this.q(),a0(R.string.notifications_message_notok), Toast.LENGTH_LONG).show();
    }
}
