/*
 * Screen that lets the user switch fingerprint use on or off, kept as the "usar_huella" flag in
 * the default shared preferences. onCreate reads that flag and "fuerza_huella", sets up the
 * checkbox, and attaches a listener that stores true at once when the box is checked. Unchecking
 * only opens a FingerprintDialog, or calls disableFingerprint directly when no fingerprints are
 * enrolled. disableFingerprint writes false, shows a toast and closes the activity.
 */
package fendevia.dorsatia.es.relojlaboral;

import fingerprint.FingerprintDialog;
import fingerprint.ResultListener;
import app.lorledor.Logger;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

public class HuellaDigital extends BaseActivity implements ResultListener, ServerCallback {
    /**
     * Mirrors "usar_huella"; it stays disabled when there is no sensor or "fuerza_huella" is set.
     */
    CheckBox fingerprintCheckBox;
    /**
     * Null when the platform has no fingerprint service; every use checks for that first.
     */
    FingerprintManager fingerprintManager;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.printLog("oncreate()");
        setContentView(R.layout.fingerprint);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        fingerprintCheckBox = findViewById(R.id.fingerprint_status);
        fingerprintManager = getSystemService(FingerprintManager.class); //esto ya es--> (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        Logger.printLog("\n[HuellaDigital] EL VALOR DE FORZAR ES <" + prefs.getBoolean("fuerza_huella", false) + ">");
        if (fingerprintManager != null) {
            // Locks the box when there is no sensor or use is forced. With a sensor and
            // "fuerza_huella" true, the toast shows the mandatory message; with no sensor, it
            // shows the no-hardware message.
            if(!fingerprintManager.isHardwareDetected() || prefs.getBoolean("fuerza_huella", false)) { //si no dispone de hardware o el setting mandatory es true --> Bloqueado!
                fingerprintCheckBox.setEnabled(false);
                Toast.makeText(this, fingerprintManager.isHardwareDetected() ? this.getString(R.string.mandatory_finger_message) : this.getString(R.string.no_hardware_message), Toast.LENGTH_SHORT).show();
            }
        } else {
            Logger.printLog("\n[HuellaDigital] fingerprintmanager es NULL");
        }
        Logger.printLog("\n[HuellaDigital] CAMBIA SELECCIONADO A " + prefs.getBoolean("usar_huella", false));
        // Set before the listener is attached, so restoring the saved state writes nothing back to
        // preferences.
        fingerprintCheckBox.setChecked(prefs.getBoolean("usar_huella", false));
        fingerprintCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Logger.printLog("ESTA CHECK " + isChecked);
                final SharedPreferences.Editor editor = prefs.edit();
                if (!isChecked) {
                    // Without USE_FINGERPRINT permission or a detected sensor, no prompt is shown
                    // and the code goes straight to re-checking the box.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                            Logger.printLog("\n[HuellaDigital] solicita la huella");
                            // With no enrolled fingerprints there is nothing to verify, so the
                            // flag is turned off and the screen closes without a dialog.
                            if (fingerprintManager.hasEnrolledFingerprints()) {
                                FingerprintDialog fingerprintDialog = new FingerprintDialog();
                                fingerprintDialog.show(getFragmentManager(), "mi fragment");
                                Logger.printLog("\n[HuellaDigital] pasaaa 1");
                            } else {
                                Logger.printLog("\n[HuellaDigital] No quiere la huella");
                                disableFingerprint(0);
                                Logger.printLog("\n[HuellaDigital] pasaaa 2");
                                return;
                            }
                        }
                    }
                    Logger.printLog("\n[HuellaDigital] CAMBIA SELECCIONADO A TRUE");
                    // The box stays checked until the dialog's authentication turns the flag off.
                    fingerprintCheckBox.setChecked(true);
                } else {
                    //quiere habilitar la huella, no hay que pedirle nada --> visto bueno
                    editor.putBoolean("usar_huella", true);
                    // Checking needs no verification: the flag is stored as true straight away.
                    Toast.makeText(HuellaDigital.this, getString(R.string.fingerprint_enabled), Toast.LENGTH_SHORT).show();
                    editor.apply();
                }
            }
        });

        // Show reverse button
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public void onProcessFinish(String result, boolean error, String msgerr, String tag) {
    }

    @Override
    public void disableFingerprint(int nothing) {
        // Ignores its argument; it always clears the flag, whatever value is passed in.
        Logger.printLog("\n[HuellaDigital] RESULTADO DE LA FIRMA CORRECTAAAAAAAAAAAAAAAAAA");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("usar_huella", false);
        editor.apply();
        Toast.makeText(this, this.getString(R.string.fingerprint_disabled), Toast.LENGTH_SHORT).show();
        // Closes the screen right after saving, so the toast is the only feedback the user gets.
        finish();
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Always returns null after finishing; callers get no Intent back.
        finish();
        return null;
    }
}
