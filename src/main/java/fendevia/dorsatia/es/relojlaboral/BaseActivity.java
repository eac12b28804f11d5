/*
 * Shared activity base that shows the app's dialogs and opens settings, help and support screens.
 * Most dialog methods build an AlertDialog and store it in the one shared dialog field, so each
 * new dialog replaces the reference to the previous one. The location warning keeps its own
 * locationDialog field instead. The lifecycle hooks lock phones to portrait and keep a global
 * count in CommonUtils of activities between onResume and onPause. openSection maps a section name
 * to an intent; below Android O the notification section opens a ringtone picker, whose result
 * comes back through onActivityResult and is stored by saveRingtone.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.lorledor.Logger;

import es.dorsatia.android_ayuda.AcercadeActivity;
import es.dorsatia.android_ayuda.Comentarios;

public class BaseActivity extends AppCompatActivity {

    /**
     * Log prefix for openSection and the ringtone handling; it starts with a newline and is also
     * passed as the tag to Log.v.
     */
    static String TAG = "\n[Configuracion] ";

    /**
     * Pairs the ringtone picker started in openSection with its result in onActivityResult.
     */
    static int RINGTONE_REQUEST_CODE = 5;

    /**
     * Dialog from the most recent show call. showMessageDialog, showErrorDialog, showSubmitResult
     * and showLargeToast dismiss the previous one before overwriting it; the plain alert methods
     * overwrite it directly.
     */
    AlertDialog dialog;
    /**
     * Used only by showLocationWarning; each of its three buttons dismisses it through this field.
     */
    AlertDialog locationDialog;
    LinearLayout rootLayout;

    /**
     * OK button of showAlert only logs, because an AlertDialog button closes its dialog by itself
     * after the click.
     */
    private static void onAlertOkClicked(DialogInterface dialog, int which) {
        Logger.printLog("\n[MiActividad] Onclick button alert");
    }

    /**
     * OK button of showAlertWithAction opens this app's system details screen, addressed by a
     * package: URI built from its own package name.
     */
    private void onOpenSettingsClicked(DialogInterface dialog, int which) {
        Logger.printLog("\n[MiActividad] Le dio al boton de ok");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Neutral button of showAlertWithAction starts whatever intent the caller passed in.
     */
    private void onOkStartActivity(Intent intent, DialogInterface dialog, int which) {
        Logger.printLog("\n[MiActividad] Le dio al boton de ok");
        startActivity(intent);
    }


    private static void onInfoOkClicked(DialogInterface dialog, int which) {
        Logger.printLog("\n[MiActividad] Onclick button alert");
    }

    private static void onErrorOkClicked(DialogInterface d, int which) {
        Logger.printLog("\n[MiActividad] Onclick button alert");
    }

    /**
     * Location warning button that opens the system location settings and then closes the warning.
     */
    private void onLocationSettingsClicked(final View v) {
        Intent gpsOptionsIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gpsOptionsIntent);

        if (locationDialog != null) {
            locationDialog.dismiss();
        }
    }

    /**
     * Location warning button that opens this app's details settings and then closes the warning.
     */
    private void onAppSettingsClicked(final View v) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);

        if (locationDialog != null) {
            locationDialog.dismiss();
        }
    }

    private void onHideNoticeClicked(final View v) {
        Logger.printLog("\n[MiActividad] Ocultamos el aviso");
        if (locationDialog != null) {
            locationDialog.dismiss();
        }
    }

    /**
     * Neutral button of showErrorDialog closes the dialog through the shared field rather than
     * through the d it receives.
     */
    private void onErrorDismissClicked(DialogInterface d, int which) {
        dialog.dismiss();
    }

    /**
     * Close button of the result layout closes whichever dialog the shared field holds at click
     * time.
     */
    private void onCloseClicked(final View v) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Runs from the delayed runnable posted by showLargeToast, with the toast it was posted for;
     * the shared field may hold a newer dialog by then. Any exception from dismiss is swallowed,
     * so the posted runnable never throws.
     */
    private void dismissIfShowing(AlertDialog toast) {
        if (toast.isShowing()) {
            try {
                toast.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Dismiss listener of showLargeToast. It removes the pending auto-close runnable, so a toast
     * closed by hand leaves nothing queued; the dialog argument is not used.
     */
    private static void removeDismissCallback(Handler h, Runnable runnable, DialogInterface d) {
        h.removeCallbacks(runnable);
    }

    /**
     * Alert titled with the app name and icon; its OK button only logs. The activity argument is
     * used only in the log line.
     */
    public void showAlert(String text, String activity) {
        Logger.printLog("\n[MiActividad]  " + activity + "mostrar_alerta(" + text + ")");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> onAlertOkClicked(dialog, which));
        builder.setIcon(R.drawable.ic_time_circle);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * OK opens app settings, while the neutral "continue" button starts the given intent, so the
     * intent runs only from the neutral button.
     */
    public void showAlertWithAction(String text, String activity, Intent intent) {
        Logger.printLog("\n[MiActividad]  " + activity + "mostrar_alerta(" + text + ")");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> onOpenSettingsClicked(dialog, which));
        builder.setNeutralButton(R.string.continue_label,
                (dialog, which) -> onOkStartActivity(intent, dialog, which));
        builder.setIcon(R.drawable.ic_time_circle);
        dialog = builder.create();
        dialog.show();

    }

    /**
     * Same as showAlert, but with a title supplied by the caller and no icon.
     */
    public void showTitledAlert(String text, String title, String activity) {
        Logger.printLog("\n[MiActividad] mostrar_alerta(" + text + "," + activity);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(title);
        adb.setMessage(text);
        adb.setPositiveButton(android.R.string.ok,
                (dialog, which) -> onInfoOkClicked(dialog, which));
        dialog = adb.create();
        dialog.show();
    }

    /**
     * Builds the same dialog as showAlert; only the log line differs.
     */
    public void showSimpleAlert(String text, String activity) {

        Logger.printLog("\n[MiActividad] mostrar_alerta(" + text + "," + activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> onErrorOkClicked(dialog, which));

        builder.setIcon(R.drawable.ic_time_circle);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Custom warning with one on/off icon for location permission and one for device location. The
     * button that fixes a check is hidden when that check already passes. The CommonUtils flags
     * are read once, when the warning is built.
     */
    public void showLocationWarning() {
        Logger.printLog("\n[MiActividad] mostrar_alerta_sin_localizacion()");
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View layout = inflater.inflate(R.layout.alertdialog_nolocalizacion,
                    findViewById(R.id.layout_root));

            Button settings = layout.findViewById(R.id.button_gotoRuntimeSettings);
            settings.setOnClickListener(this::onLocationSettingsClicked);

            Button settingsApp = layout.findViewById(R.id.button_gotoSettings);
            settingsApp.setOnClickListener(this::onAppSettingsClicked);

            ImageView checkLocation = layout.findViewById(R.id.imageCheckGPS);
            ImageView checkApp = layout.findViewById(R.id.imageCheckApp);

            // With permission granted, the app settings button is hidden and only the check icon
            // remains.
            if (CommonUtils.locationPermissionGranted) {
                checkApp.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ico_on));
                settingsApp.setVisibility(View.GONE);
            } else {
                checkApp.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ico_off));
            }


            if (CommonUtils.locationEnabled) {
                checkLocation.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ico_on));
                settings.setVisibility(View.GONE);
            } else {
                checkLocation.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ico_off));
            }


            Button okButton = layout.findViewById(R.id.button_ok);
            okButton.setOnClickListener(this::onHideNoticeClicked);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            // The earlier warning is closed before its reference is replaced, so it is not left on
            // screen with no field that points to it.
            if (locationDialog != null) {
                locationDialog.dismiss();
            }
            locationDialog = builder.create();
            locationDialog.show();


        } else {
            Logger.printLog("\n[MiActividad] Layout null");
        }
    }


    /**
     * Shows the text in the title view of the generic layout. Any previous shared dialog is
     * dismissed first.
     */
    void showMessageDialog(String text) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View layout = inflater.inflate(R.layout.alertdialog_generic,
                    findViewById(R.id.layout_root));

            TextView title = layout.findViewById(R.id.activityTitle);
            title.setText(text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);

            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = builder.create();
            dialog.show();


        } else {
            Logger.printLog("\n[MiActividad] Layout null");
        }
    }

    public void showInfoDialog(final String text, String activity) {
        // Shows the dialog only on the main thread; on any other thread it just logs. Unlike
        // showMessageDialog, it does not dismiss the previous dialog, and it tolerates a layout
        // without a title view.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Logger.printLog("\n[MiActividad] ES EL UI THREAD");
            Logger.printLog("\n[MiActividad] QUITA mostrar_dialogo_informativo() " + activity);

            // A finishing activity's window is going away, so no dialog is attached to it.
            if (isFinishing()) {
                Logger.printLog("\n[MiActividad] No mostramos nada porque va a cerrar la app");
                return;
            }

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View layout = inflater.inflate(R.layout.alertdialog_generic,
                        findViewById(R.id.layout_root));

                TextView title = layout.findViewById(R.id.activityTitle);

                if (title != null)
                    title.setText(text);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);

                dialog = builder.create();
                dialog.show();

                Logger.printLog("\n[MiActividad] CARGANDO muestra 2152 desde:" + activity);

            } else {
                Logger.printLog("\n[MiActividad] Layout null");
            }
        } else {
            Logger.printLog("\n[MiActividad] NOOOO ES EL UI THREAD");
        }

    }

    /**
     * A visible previous dialog is closed first; the new one has a single neutral button labelled
     * with error_ok.
     */
    public void showErrorDialog(String text, String activity) {
        Logger.printLog("\n[MiActividad] mostrar_error(texto:" + text + ", actividad:" + activity + ")");

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(this.getString(R.string.app_name));
        adb.setMessage(text);
        adb.setIcon(R.drawable.ic_time_circle);
        adb.setNeutralButton(R.string.error_ok,
                (dialog, which) -> onErrorDismissClicked(dialog, which));
        dialog = adb.create();
        dialog.show();
    }

    /**
     * Logs only; nothing is shown.
     */
    public void logErrorMessage(String text, String activity) {
        Logger.printLog("\n[MiActividad] mostrar_error(" + text + "," + activity);
    }

    /**
     * Result dialog for a submission. If resultadoEnvio equals post_ok ignoring case, the title is
     * that status and the message is the quoted note, plus a pending line: 3 gives pending_fetches
     * + " 3", 1 gives pending_fetch + " 1", and 0 or less adds nothing. Any other status gets the
     * post_error title with the raw status as message. resultadoEnvio must not be null.
     */
    public void showSubmitResult(String resultadoEnvio, String textoNota, int numero_fichajes) {
        Logger.printLog("\n[MiActividad] muestra_resultado_del_envio()");

        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View layout = inflater.inflate(R.layout.alertdialog_result,
                    findViewById(R.id.layout_root));
            TextView title = layout.findViewById(R.id.activityTitle);
            TextView message = layout.findViewById(R.id.message);

            String status = resultadoEnvio;
            String msg;

            if (status.equalsIgnoreCase(this.getString(R.string.post_ok))) {
                Logger.printLog("\n[MiActividad] La nota se envio correctamente");
                title.setText(status);
                msg = "\"" + textoNota + "\"";
                if (numero_fichajes > 1) {
                    msg = msg + "\n" + this.getString(R.string.pending_fetches) + " " + numero_fichajes;
                } else if (numero_fichajes == 1) {
                    msg = msg + "\n" + this.getString(R.string.pending_fetch) + " " + numero_fichajes;
                }
                message.setText(msg);
            } else {
                title.setText(this.getString(R.string.post_error));
                message.setText(status);
            }

            Button okButton = layout.findViewById(R.id.button_close);
            okButton.setOnClickListener(this::onCloseClicked);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);

            // The dialog was cancelled above only if showing; this catches one that was not,
            // before the reference changes.
            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = builder.create();
            dialog.show();
        } else {
            Logger.printLog("\n[MiActividad] Layout null");
        }
    }

    /**
     * Dialog used as a large toast that closes itself after 5000 ms unless closed earlier. new
     * Handler() binds to the calling thread's Looper, so this must be called on a thread that has
     * one, such as the main thread.
     */
    public void showLargeToast(String text, String activity, int icon) {
        Logger.printLog("\n[MiActividad] mostrar_toast_grande(texto:" + text + ", actividad:" + activity + ")");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(text)
                .setTitle(this.getString(R.string.app_name))
                .setIcon(icon);
        dialog = builder.create();
        dialog.show();
        final Handler handler = new Handler();
        // The runnable captures this local, so it closes this toast even if a later call has
        // replaced the shared field.
        final AlertDialog toast = dialog;
        final Runnable runnable = () -> dismissIfShowing(toast);
        // Closing early cancels the delayed close, so the runnable never runs for a dialog that is
        // already gone.
        dialog.setOnDismissListener(d -> removeDismissCallback(handler, runnable, d));
        handler.postDelayed(runnable, 5000);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the is_tablet resource is false, the screen is locked to portrait; tablets keep
        // free rotation.
        if (!this.getResources().getBoolean(R.bool.is_tablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Decremented after super.onPause, mirroring the increment in onResume, so the count
        // covers only activities of this base between the two calls.
        CommonUtils.openActivities--;
    }

    @Override
    protected void onResume() {
        CommonUtils.openActivities++;
        super.onResume();
    }

    /**
     * Section names are matched ignoring case: notificaciones_android, comentarios, acercade, wiki
     * and soporte. Any other name leaves intent null and nothing is opened.
     */
    public void openSection(String section){
        Intent intent = null;

        Logger.printLog(TAG+"Abrir actividad para "+section);

        if(section.equalsIgnoreCase("notificaciones_android")){

            // From Android O on, notifications are set per channel. If the app's notifications are
            // off, the app-level settings page opens; if they are on, the page for the given
            // channel id opens.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){

                final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Log.v(TAG, "El token es:" + CommonUtils.tokenApp);

                if (!notificationManager.areNotificationsEnabled()) {

                    Logger.printLog(TAG + "No tiene las notificaciones permitidas");

                    // FLAG_ACTIVITY_NEW_TASK starts the settings screen as a task of its own.
                    intent = new Intent()
                            .setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                }
                else{

                    Logger.printLog(TAG + "Si TIENE LAS NOTIFICACIONES PERMITIDAS");

                    intent = new Intent()
                            .setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                            .putExtra(Settings.EXTRA_CHANNEL_ID, "es.dorsatia.reloj-laboral.notificaciones.horario");

                }

                startActivity(intent);

            }
            else {

                // Obtener el tono actual guardado en SharedPreferences
                SharedPreferences preferences = getSharedPreferences("login", Context.MODE_PRIVATE);
                // The stored URI is preselected in the picker; the empty default is used when no
                // tone has been saved yet.
                String currentRingtoneUri = preferences.getString("tono_notificacion", "");

                // Intent para el selector de tonos
                Intent ringtonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.seccion_elegir_tono));
                ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentRingtoneUri));

                // The chosen tone returns through onActivityResult with RINGTONE_REQUEST_CODE.
                startActivityForResult(ringtonePickerIntent, RINGTONE_REQUEST_CODE);
            }
            // Returns early so the shared startActivity at the end is not reached, since this
            // branch has already started its screen.
            return;
        }
        else if(section.equalsIgnoreCase("comentarios")){
            intent = new Intent(this, Comentarios.class);
            intent.putExtra("usuario", CommonUtils.getUsername(this));
            intent.putExtra("app", getResources().getString(R.string.app_nombre));
        }
        else if(section.equalsIgnoreCase("acercade")){
            intent = new Intent(this, AcercadeActivity.class);
            intent.putExtra("usuario", CommonUtils.getUsername(this));
            intent.putExtra("app", getResources().getString(R.string.app_nombre));
        }
        else if(section.equalsIgnoreCase("wiki")){

            String app;

            // The wiki host depends on the data CommonUtils returns: getBd equal to 10 picks the
            // first host; otherwise getCanal equal to 0 picks the second, and any other value
            // picks the third.
            if(CommonUtils.getBd(this) == 10){
                app = "shiftapp.example";
            }
            else {
                if (CommonUtils.getCanal(this) == 0) {
                    app = "callhub.example";
                } else {
                    app = "deskportal.example";
                }
            }

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www." + app + "/wiki/index.php/FendeVia_para_Android"));
        }
        else if(section.equalsIgnoreCase("soporte")){
            intent = new Intent(this, SoporteTecnico.class);
            intent.putExtra("app", getResources().getString(R.string.app_nombre));
        }

        // Null only when the section name matched none of the branches.
        if(intent!=null)
        {

            startActivity(intent);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled result is only logged, whatever the request. A non-cancelled ringtone result
        // is saved. Other request codes just reach super.
        if (resultCode == Activity.RESULT_CANCELED)
        {

            Logger.printLog(TAG+"onActivityResult result_canceled");

        }
        else if (requestCode == RINGTONE_REQUEST_CODE) {
            Logger.printLog(TAG + "onActivityResult result ok");

            saveRingtone(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** The tone the picker returned is stored under "tono_notificacion"; none picked leaves the stored one. */
    void saveRingtone(Intent data) {
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (uri != null) {
            Logger.printLog(TAG + "Si cambia el tono nueva uri: <" + uri + ">");
            // Guardar el nuevo tono en SharedPreferences
            SharedPreferences preferences = getSharedPreferences("login", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("tono_notificacion", uri.toString());
            editor.apply();
        } else {
            Logger.printLog(TAG + "No cambia el tono" );
        }
    }
}
