package fendevia.dorsatia.es.relojlaboral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import es.dorsatia.android_ayuda.barcode.BarcodeCaptureActivity;

/**
 * The main screen's clock in/out control: one button whose label, like the status line, follows
 * CommonUtils.trabajando. A click sends
 * registro with the location when the company asks for it (GeoLocator), the project when it uses projects, or
 * the code read by BarcodeCaptureActivity when it punches by QR; without a connection the punch waits in
 * PendingPunchQueue and goes out with its delay when the screen comes back.
 */
class PunchControl implements ServerCallback {
    private final BaseActivity activity;
    private final Button button;
    private final TextView status;
    final GeoLocator geo;
    private final ActivityResultLauncher<Intent> qrReader;
    /** The QR text of the punch on its way, "" for a punch without QR. */
    private String qr = "";

    /** Made in the screen's onCreate, as it registers for the QR reader's result. */
    PunchControl(BaseActivity activity, Button button, TextView status) {
        this.activity = activity;
        this.button = button;
        this.status = status;
        button.setOnClickListener(v -> onClick());
        qrReader = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onQrRead);
        if (CommonUtils.offlineClockings == null) {
            CommonUtils.offlineClockings = new PendingPunchQueue(activity.getApplicationContext());
            CommonUtils.offlineClockings.loadPendingClockings();
        }
        geo = new GeoLocator(activity);
        refresh();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /** The label and the status line follow whether the worker is working. */
    void refresh() {
        button.setText(CommonUtils.trabajando ? R.string.fichar_salida : R.string.fichar_entrada);
        status.setText(CommonUtils.trabajando ? R.string.trabajando_si : R.string.trabajando_no);
    }

    /**
     * When the screen comes back: where the company asks for the location, its permission and settings are checked
     * (the permission is asked once) and the location service started; the oldest punch kept offline goes out.
     */
    void resume() {
        refresh();
        if (usesLocation() && !geo.checkLocationSettings(activity))
            geo.requestFineLocation(activity);
        if (CommonUtils.offlineClockings.pendingCount() > 0)
            CommonUtils.offlineClockings.sendFirstPending();
    }

    /** Whether the company asks for the location (used or required). */
    boolean usesLocation() {
        return prefs().getBoolean("usar_geoloc", false) || PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("fuerza_geo", false);
    }

    private void onClick() {
        // With the location required and none to be had, the location warning instead of the punch.
        if (!geo.checkForcedState())
            return;
        if (prefs().getBoolean("fichar_solo_con_qr", false) || prefs().getBoolean("usar_geoqr", false))
            qrReader.launch(new Intent(activity, BarcodeCaptureActivity.class));
        else
            withProject();
    }

    /** A QR punch sends its code as the punch's; with geo QR the code goes as an extra report before the punch. */
    private void onQrRead(ActivityResult result) {
        String code = result.getData() == null ? "" : result.getData().getStringExtra("resultado_qr");
        if (result.getResultCode() != Activity.RESULT_OK || code == null || code.isEmpty())
            return;
        if (prefs().getBoolean("fichar_solo_con_qr", false)) {
            qr = code;
            send("registro", code, (CommonUtils.trabajando ? "f" : "t") + "&qr=1", "POST");
        } else {
            send("registro_adicional", "", code, "POST");
            withProject();
        }
    }

    /** Clocking in with projects asks for the list first; otherwise the punch goes now. */
    private void withProject() {
        qr = "";
        if (!CommonUtils.trabajando && prefs().getBoolean("usar_proyectos", false))
            send("listar_proyectos", "", "", "GET");
        else
            punch("");
    }

    private void punch(String project) {
        send("registro", project, CommonUtils.trabajando ? "f" : "t", "POST");
    }

    private void send(String op, String data, String extra, String method) {
        ApiRequestTask task = new ApiRequestTask(activity);
        task.callback = this;
        task.execute(CommonUtils.getUsername(activity), data, op, CommonUtils.getCookie(activity), extra, method);
    }

    private void chooseProject(String reply) {
        CommonUtils.parsearProyectos(reply, activity);
        String none = activity.getString(R.string.sin_proyecto), add = activity.getString(R.string.nuevo_proyecto);
        List<String> items = new ArrayList<>();
        if (prefs().getBoolean("fichar_sin_proyecto", false))
            items.add(none);
        items.addAll(CommonUtils.proyectos);
        if (prefs().getBoolean("anadir_nuevos_proyectos", false))
            items.add(add);
        new AlertDialog.Builder(activity).setTitle(R.string.elegir_proyecto)
                .setItems(items.toArray(new String[0]), (d, i) -> {
                    if (items.get(i).equals(add))
                        newProject();
                    else
                        punch(items.get(i).equals(none) ? "" : items.get(i));
                }).show();
    }

    /** A new project is added on the server, and the punch then goes with it. */
    private void newProject() {
        EditText name = new EditText(activity);
        name.setHint(R.string.nombre_proyecto);
        new AlertDialog.Builder(activity).setTitle(R.string.nuevo_proyecto).setView(name)
                .setPositiveButton(R.string.ok, (d, i) -> send("nuevo_proyecto", "", name.getText().toString().trim(), "POST"))
                .show();
    }

    @Override
    public void onProcessFinish(String result, boolean error, String msgerr, String tag) {
        // Without a connection ApiRequestTask stops before it reads the method: the tag then says GET. A clock-in
        // with projects fails already at the project list, and is kept without one.
        if ((tag.endsWith("_registro") || tag.endsWith("_listar_proyectos")) && error && result.equals("sin_conexion")) {
            // No connection: the punch is kept with the trusted time and sent later with its delay.
            CommonUtils.offlineClockings.savePendingClocking(qr, false);
            CommonUtils.offlineClockings.writePendingFile();
            CommonUtils.trabajando = !CommonUtils.trabajando;
            refresh();
            activity.showErrorDialog(activity.getString(R.string.fichaje_guardado), "MainActivity");
        } else if (error) {
            activity.showErrorDialog(msgerr, "MainActivity");
        } else if (tag.equals("GET_listar_proyectos")) {
            chooseProject(result);
        } else if (tag.equals("POST_nuevo_proyecto")) {
            punch(msgerr);
        } else if (tag.equals("POST_registro")) {
            CommonUtils.trabajando = CommonUtils.extractValue("trabajando", result).equals("t");
            refresh();
            activity.showLargeToast(activity.getString(CommonUtils.trabajando ? R.string.fichaje_entrada_hecho
                    : R.string.fichaje_salida_hecho), "MainActivity", R.drawable.ic_time_circle);
        }
    }
}
