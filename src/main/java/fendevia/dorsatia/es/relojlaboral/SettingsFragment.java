/*
 * Shows the app's settings as a preference fragment whose content is chosen by currentSection and
 * the root key: a share section, a help section, or the main settings, where the fingerprint
 * option is shown, hidden or locked by device support and by company flags kept in the "login"
 * preferences. Clicks on some screen entries go to the hosting BaseActivity's openSection.
 * Toggling "notificaciones_horario" sends a POST or DELETE through ApiRequestTask, whose reply
 * reaches onProcessFinish and is shown as a toast. The change listener only logs, and only between
 * onResume and onPause.
 */
package fendevia.dorsatia.es.relojlaboral;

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
    /**
     * Must be set before onCreatePreferences runs, because it picks the XML there; the empty
     * default falls through to the rootKey check.
     */
    public String currentSection = "";
    public String title = "";
    // The app's context, for the reply to a request: the user may leave the screen before it arrives
    Context appContext;
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registered in onResume.
        this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }
    @Override
    public void onResume() {
        // Runs on every resume, so the notification entry picks up changes made while the user was
        // away, such as in the system notification settings.
        updateNotificationPreference();
        super.onResume();
        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        Logger.printLog(LOG_PREFIX+"onResume()");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        boolean forzarHuellaPorEmpresa = false;
        boolean forzarHuellaPorEmpresaSiDisponible = false;
        Logger.printLog(LOG_PREFIX+ "onCreatePreferences s:" + rootKey);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        // Company flags; each defaults to false when the "login" file lacks it.
        SharedPreferences prefsEmpresa = this.requireContext().getSharedPreferences("login", Context.MODE_PRIVATE);
        forzarHuellaPorEmpresa = prefsEmpresa.getBoolean("obligar_huella", false);
        forzarHuellaPorEmpresaSiDisponible = prefsEmpresa.getBoolean("obligar_huella_si_hw", false);

        // Section names are matched ignoring case and are checked before rootKey; any other
        // section with a non-null rootKey adds no preferences at all.
        if (this.currentSection.equalsIgnoreCase("seccion_recomendar")) {
            this.addPreferencesFromResource(R.xml.compartir_preferences);
        } else if (this.currentSection.equalsIgnoreCase("ayuda")) {
            this.addPreferencesFromResource(R.xml.ayuda_preferences);
        } else if (rootKey == null) {
            this.addPreferencesFromResource(R.xml.configuracion_preferences);
            //Toca revisar la categoría para poder decidir si se establece el modo
            // de autenticación por huella
            CheckBoxPreference usarHuella = this.findPreference("usar_huella");
            //Si el dispositivo no admite la autenticación biométrica se deshabilita y oculta la opción usar_huella
            if(!CommonUtils.biometricSupported){
                usarHuella.setEnabled(false);
                usarHuella.setVisible(false);
            }
            else {
                //Si el dispositivo no dispone de lector de huellas entonces se añade al sumario
                // el aviso de que no hay lector de huellas.
                if (!CommonUtils.huellaHardware) {
                    usarHuella.setEnabled(true);
                    usarHuella.setSummary(usarHuella.getSummary() + getString(R.string.no_fingerprint_reader));
                } else {
                    //Si el dispositivo dispone de lector de huellas pero la empresa debe activarla o forzarla siempre
                    // entonces deshabilitamos esta opción.
                    if (forzarHuellaPorEmpresaSiDisponible || forzarHuellaPorEmpresa) {
                        usarHuella.setEnabled(false);
                        usarHuella.setVisible(true);
                    } else
                        usarHuella.setEnabled(true);
                }
            }
            // Only the main settings refresh the notification entry at this point; the other
            // sections rely on the call in onResume.
            this.updateNotificationPreference();

        }
    }
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Logger.printLog(LOG_PREFIX+"hizo click en:" + preference.getKey() + "  class " + preference.getClass().toString());
        // Only PreferenceScreen entries with one of these five keys, matched ignoring case, are
        // forwarded; the click still goes on to the key checks below.
        if ((preference.getClass() == PreferenceScreen.class)&&(
                preference.getKey().equalsIgnoreCase("notificaciones_android")||
                        preference.getKey().equalsIgnoreCase("comentarios")||
                        preference.getKey().equalsIgnoreCase("wiki")||
                        preference.getKey().equalsIgnoreCase("soporte")||
                        preference.getKey().equalsIgnoreCase("acercade"))) {
            BaseActivity activity = (BaseActivity) this.getActivity();
            // A null activity means the fragment is no longer attached, so navigation is skipped.
            if(activity!=null)
                activity.openSection(preference.getKey());

        }
        if(preference.getKey().equalsIgnoreCase("usar_huella")) {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        }else if(preference.getKey().equalsIgnoreCase("notificaciones_horario")) {
            ApiRequestTask task= new ApiRequestTask(this.requireContext());
            task.callback = this;
            appContext = this.requireContext().getApplicationContext();
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
            // Falls back to an empty string when the fragment has no activity.
            String token = this.getActivity()!=null?CommonUtils.getUsername(this.getActivity()):"";
            // By the time this handler runs, the checkbox has already toggled and saved its new
            // value, so true means notifications were just turned on and a POST is sent, while
            // false sends a DELETE.
            if (prefs.getBoolean("notificaciones_horario", false)) {
                Logger.printLog(LOG_PREFIX + "ACTIVA LAS NOTIFICACIONES");
                // Both branches pass the same arguments in the same order; only the final HTTP
                // method differs.
                task.execute(token,"", "notificaciones",CommonUtils.getCookie(this.getActivity()),CommonUtils.tokenApp,"POST");
            } else {
                //Llamada a la API para que elimine las notificaciones.
                Logger.printLog(LOG_PREFIX + "DESACTIVA LAS NOTIFICACIONES");
                task.execute(token,"", "notificaciones",CommonUtils.getCookie(this.getActivity()),CommonUtils.tokenApp,"DELETE");
            }
        }
        // Every click is reported as handled, including keys not matched above.
        return true;
    }
    void updateNotificationPreference() {
        NotificationManager notificationManager;
        NotificationChannel channel;
        Uri uriSound;
        Ringtone ringtone;
        String nameSound;

        // Null when the loaded XML has no entry with this key, as in the share or help sections,
        // so each later use checks it and logs instead.
        Preference prefApp = this.findPreference("notificaciones_android");
        notificationManager = (NotificationManager) this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        Log.v(LOG_PREFIX,"El token es:"+CommonUtils.tokenApp);
        // areNotificationsEnabled needs API 24, so on older devices the entry keeps the icon and
        // summary from its XML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!notificationManager.areNotificationsEnabled()) {
                Logger.printLog(LOG_PREFIX + "No tiene las notificaciones permitidas");
                if (prefApp != null) {
                    prefApp.setIcon(ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_add_alert_black));
                    prefApp.setSummary(R.string.notifications_system_state_n_summary);
                } else
                    Logger.printLog(LOG_PREFIX + "notificaciones_android == NULL");
            } else {
                Logger.printLog(LOG_PREFIX + "sIIIII TIENE LAS NOTIFICACIONES PERMITIDAS");
                if (prefApp != null) {
                    prefApp.setIcon(ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_notifications_black));
                } else {
                    Logger.printLog(LOG_PREFIX + "notificaciones_android == NULL");
                }
                // Notification channels exist from API 26; the summary becomes the title of the
                // ringtone set on this channel, and if no channel with this id exists the summary
                // is left as it was.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channel = notificationManager.getNotificationChannel("es.dorsatia.reloj-laboral.notificaciones.horario");
                    if (channel != null) {
                        uriSound = channel.getSound();
                        ringtone = RingtoneManager.getRingtone(this.getActivity(), uriSound);
                        nameSound = ringtone.getTitle(this.getActivity());
                        if (prefApp != null) {
                            prefApp.setSummary(nameSound);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onProcessFinish(String s, boolean err, String msgerr, String tag) {
        //Se revisa la respuesta del servidor: un <msgerr> indica un mensaje de error
        Logger.printLog(LOG_PREFIX+"resultado "+s);
        // The reply is checked by substring, with "<msgerr>" taking precedence over "token"; any
        // other reply shows the failure text, and the err flag is not consulted.
        if(s.contains("<msgerr>")){
            //Mostrar el mensaje de error que ha llegado del servidor
            s = msgerr;
            // Uses the application context kept when the request was sent, so the toast can still
            // be shown after the fragment has been detached.
            Toast.makeText(appContext,s, Toast.LENGTH_LONG).show();
        }else if(s.contains("token")){
            Toast.makeText(appContext,appContext.getString(R.string.notifications_message_ok), Toast.LENGTH_LONG).show();
        }else
            Toast.makeText(appContext,appContext.getString(R.string.notifications_message_notok), Toast.LENGTH_LONG).show();
    }
}
