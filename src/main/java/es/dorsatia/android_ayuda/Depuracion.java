/*
 * Debug and support screen. It shows option blocks according to the "app" extra and lists locally
 * stored favourites. It stores two logging switches in the "login" preferences and passes an
 * external-storage path to Logger.setDebugLogFile when file logging is on. It can mail a device
 * summary and run a five-packet ping to one of five selectable servers. The selected server is
 * persisted as an index and mirrored in the ping button's label, and the click handler reads the
 * host back from that label. Ping output is read on a worker thread and posted to the UI thread.
 */
package es.dorsatia.android_ayuda;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.lorledor.ViewIds;
import app.lorledor.LayoutIds;
import app.lorledor.StringIds;
import app.lorledor.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Depuracion extends AppCompatActivity {

    // Store instance variables
    public String appName="";
    /**
     * Shared "login" preferences; the checkbox listeners read and write them after onCreate
     * returns.
     */
    SharedPreferences loginPrefs;
    final String logPrefix = "\n[Depuracion] ";
    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage permission
     * answer.
     */
    static int permissionRequestCode = 25; // opcional para identificar la petición
    /**
     * Editor used by the server radio listener; it is reassigned in onCreate, and the listener
     * uses whichever editor is current when it fires.
     */
    SharedPreferences.Editor prefsEditor;

    /**
     * Set only from the stored server index in onCreate.
     */
    int serverIndex;

    Button emailButton;
    Button pingButton;
    /**
     * Device summary of app name, model and Android release; used as the mail body and as
     * placeholder text while a ping runs.
     */
    String debugInfo;
    LinearLayout resultLayout;
    TextView resultText;
    /**
     * Written on the UI thread by the ping click and read by the reader thread that the same click
     * starts.
     */
    Process pingProcess;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.printLog(logPrefix + "onCreate()");

        // No setTheme call precedes this, so the layout inflates with the activity's default
        // theme.
        setContentView(LayoutIds.depuracionLayout);

        super.onCreate(savedInstanceState);
        //Y NO al contrario
        setTitle(getString(StringIds.depuracionTitle));

        Bundle extras = getIntent().getExtras();

        // Without extras appName stays empty, so both app-specific option blocks below are hidden.
        if (extras != null) {
            appName =extras.getString("app");

        }

        Logger.printLog(logPrefix + "app : "+ appName);
        debugInfo = "app " + appName + " modelo " + Build.MODEL + " version android " + Build.VERSION.RELEASE;

        // Voip options stay visible only for "voip" and call options only for "llamada", compared
        // case-insensitively.
        if (!(appName).equalsIgnoreCase("voip")) {

            LinearLayout voipOptionsLayout = findViewById(ViewIds.voipOptions);
            if (voipOptionsLayout!=null) voipOptionsLayout.setVisibility(View.GONE);
        }

        if (!(appName).equalsIgnoreCase("llamada")) {

            LinearLayout callOptionsLayout = findViewById(ViewIds.callOptions);
            if (callOptionsLayout!=null) callOptionsLayout.setVisibility(View.GONE);
        }

        Button showFavorites = findViewById(ViewIds.showFavoritesButton);
        TextView favoritos = findViewById(ViewIds.favoritesText);
        if (showFavorites !=null) {

            // Favourites are stored in "accesoLocal" under "total_favoritos" as newline-separated
            // records of tab-separated fields, destination first and access second; blank records
            // are skipped. For "A\t1\nB\t2" the text becomes two lines, "Destino: A  Acceso:  1"
            // and "Destino: B  Acceso:  2".
            showFavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SharedPreferences accesoLocalPrefs = getSharedPreferences("accesoLocal", MODE_PRIVATE);

                    // Recuperar la información de los favoritos
                    String totalFavoritos = accesoLocalPrefs.getString("total_favoritos", "").trim();

                    // comprobamos si hay favoritos anteriores
                    if (totalFavoritos.length() == 0) {

                        Logger.printLog(logPrefix + "No habia favoritos antiguos");
                        favoritos.setText(getString(StringIds.noFavorites));
                        return;
                    }

                    // Reached only with non-blank text, since trim() at the read turns
                    // whitespace-only storage into the empty case above.
                    String[] datosUsuario = totalFavoritos.split("\n");

                    String sFavoritos = "";
                    for (int i = 0; i < datosUsuario.length; i++) {

                        Logger.printLog(logPrefix + "favorito " + i + " <" + datosUsuario[i] + ">");
                        if (datosUsuario[i].length() == 0)
                            continue;

                        String[] datos = datosUsuario[i].split("\t");
                        sFavoritos += "Destino: " + datos[0] + "  Acceso:  " + datos[1] + "\n";
                    }

                    favoritos.setText(sFavoritos);
                }
            });
        }

        Button deleteFavorites = findViewById(ViewIds.clearFavoritesButton);
        if (deleteFavorites!=null) {

            deleteFavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Logger.printLog(logPrefix + "Borramos los favoritos");
                }
            });
        }

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(true);

        CheckBox sendFile = findViewById(ViewIds.sendFileCheckBox);

        // opciones de usuario
        loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        prefsEditor = loginPrefs.edit();
        prefsEditor.putBoolean("opciones_avanzadas", true);

        if (sendFile!=null) {

            // Restored from "manda_fichero" (false when never stored) before the listener is
            // attached, so restoring the state doesn't fire it.
            sendFile.setChecked(loginPrefs.getBoolean("manda_fichero", false));
            sendFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    Logger.printLog(logPrefix + "cambia el valor a "+isChecked);

                    if (isChecked) {

                        // Only checking the box asks for storage access; unchecking it never does.
                        if (ContextCompat.checkSelfPermission(Depuracion.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            if (ActivityCompat.shouldShowRequestPermissionRationale(Depuracion.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Logger.printLog(logPrefix + "should showrequestpermissionrationale");
                            }
                            // Asked again after an earlier refusal too. The answer arrives in
                            // onRequestPermissionsResult, matched by permissionRequestCode.
                            ActivityCompat.requestPermissions(Depuracion.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }

                    // The choice is saved whether or not the permission is granted, since the
                    // answer to the request arrives later in onRequestPermissionsResult.
                    SharedPreferences.Editor editor = loginPrefs.edit();
                    editor.putBoolean("manda_fichero", isChecked);
                    editor.apply();

                    // When on, the path is the external storage root plus "/" plus appName; when
                    // off, an empty path is passed.
                    if (isChecked)
                        Logger.setDebugLogFile(Environment.getExternalStorageDirectory()+"/"+ appName);
                    else
                        Logger.setDebugLogFile("");
                }
            });
        }

        CheckBox printfDesdeInicio = findViewById(ViewIds.printfCheckBox);

        if (printfDesdeInicio!=null) {

            // Restored before the listener is attached; this screen only persists the flag and
            // does nothing else with it.
            printfDesdeInicio.setChecked(loginPrefs.getBoolean("manda_printf_desde_inicio", false));

            printfDesdeInicio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    SharedPreferences.Editor editor = loginPrefs.edit();
                    editor.putBoolean("manda_printf_desde_inicio", isChecked);
                    editor.apply();
                }
            });
        }

        pingButton = findViewById(ViewIds.pingButton);

        progressBar = findViewById(ViewIds.progressBar);
        // INVISIBLE keeps the bar's space in the layout, unlike GONE.
        if (progressBar!=null) progressBar.setVisibility(View.INVISIBLE);

        // Fetches a fresh editor; this is the one the radio listener below puts values into.
        loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        prefsEditor = loginPrefs.edit();

        emailButton = findViewById(ViewIds.emailButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail
                // addresses; the subject comes from resources and the body is debugInfo.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri .fromParts (
                        "mailto","apps@company.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringIds.emailSubject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, debugInfo);
                startActivity(Intent .createChooser (emailIntent,getResources().getString(StringIds.chooserTitle)));
            }
        });

        RadioGroup rg = this.findViewById(ViewIds.serverGroup);
        int servidor = loginPrefs.getInt("servidor", 0);
        serverIndex = servidor;
        // The stored index 0 to 4 is taken as the child position in the group, so the order of the
        // radio buttons must match the server order used below; larger values check nothing.
        if (rg!=null && servidor <= 4)
        {
            Logger.printLog(logPrefix + "Tiene seleccionado el servidor " + servidor);
            ((RadioButton) rg.getChildAt(servidor)).setChecked(true);
        }

        if (rg!=null && pingButton!=null)
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    // Each known button sets the ping label and stores its index 0 to 4; an
                    // unknown id changes neither, but apply still runs.
                    int rid=group.getCheckedRadioButtonId();
                    Logger.printLog(logPrefix + "Item seleccionado "+rid);
                    if (rid == ViewIds.server0) {

                        pingButton.setText("ping msip.example");
                        prefsEditor.putInt("servidor", 0);
                    }
                    else if (rid == ViewIds.server1) {

                        pingButton.setText("ping m2sip.example");
                        prefsEditor.putInt("servidor", 1);
                    }
                    else if (rid == ViewIds.server2) {

                        pingButton.setText("ping 203.0.113.38");
                        prefsEditor.putInt("servidor", 2);
                    }
                    else if (rid == ViewIds.server3) {

                        pingButton.setText("ping 203.0.113.73");
                        prefsEditor.putInt("servidor", 3);
                    }
                    else if (rid == ViewIds.server4) {

                        pingButton.setText("ping esip.example");
                        prefsEditor.putInt("servidor", 4);
                    }
                    prefsEditor.apply();
                }
            });

        resultLayout = findViewById(ViewIds.resultLayout);
        resultText = findViewById(ViewIds.resultText);
        resultLayout.setVisibility(View.GONE);

        // Sets the initial label from the stored index; an out-of-range index shows the server 0
        // label without rewriting the stored value.
        switch (servidor)
        {
            case 0: pingButton.setText("ping msip.example"); break;
            case 1: pingButton.setText("ping m2sip.example"); break;
            case 2: pingButton.setText("ping 203.0.113.38"); break;
            case 3: pingButton.setText("ping 203.0.113.73"); break;
            case 4: pingButton.setText("ping esip.example"); break;
            default: pingButton.setText("ping msip.example"); break;
        }

        pingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Making the result INVISIBLE keeps its space, so the layout doesn't jump when the
                // output returns.
                progressBar.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.INVISIBLE);

                Runtime runtime = Runtime.getRuntime();

                pingProcess = null;
                try {
                    String text = pingButton.getText().toString();
                    // The host is everything after the first space of the label, e.g. "ping host"
                    // gives "host"; the label is the only place the selected server is read from.
                    String server = text.substring(text.indexOf(' ') + 1);
                    Logger.printLog(logPrefix + "lanza ping -c 5 " + server);
                    // -c 5 makes ping stop after five echo requests, so its output stream ends and
                    // the reader loop below terminates.
                    pingProcess = runtime.exec("ping -c 5 " + server);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Reading blocks until ping exits, so it runs off the UI thread; the finished text
                // is handed to runOnUiThread because views may only be touched on the UI thread.
                Thread pingReader = new Thread() {
                    public void run() {

                        InputStream is=pingProcess.getInputStream();

                        try {
                            ByteArrayOutputStream result = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            // Copies 1024-byte chunks until read returns -1 at the end of the
                            // stream.
                            for (int length; (length = is.read(buffer)) != -1; ) result.write(buffer, 0, length);

                            Runnable showResult = new Runnable() {
                                public void run() {

                                    resultText.setText(result.toString());
                                    resultLayout.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            };
                            runOnUiThread(showResult);
                        } catch (IOException e) {
                            e.printStackTrace();
                            }
                    }
                };
                pingReader.start();

                // Runs right after the thread starts, so debugInfo shows until the ping output
                // replaces it; the result area itself stays invisible until then.
                resultText.setText(debugInfo);
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Logger.printLog(logPrefix + "onRequestPermissionResult() permissions:" + permissions.length + "  grantResults:" + grantResults.length);
        // Only the storage request is handled, and only to log the outcome; an empty grantResults,
        // as when the request is cancelled, counts as refused.
        if (requestCode == permissionRequestCode) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.printLog(logPrefix + "SIII PERMITE EL ALMACENAMIENTO");
            }
            else {
                Logger.printLog(logPrefix + "NOOO PERMITE EL ALMACENAMIENTO");
            }
        }
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Finishing and returning null makes Up close this screen instead of opening a parent
        // activity.
        finish();
        return null;
    }
}
