/*
 * Support screen that shows a nonce, takes a typed code and acts on it. The nonce comes from
 * Logger on first creation and is kept across recreation through the saved-instance bundle. The
 * send handler first matches three fixed codes: one toggles an advanced-options flag, one calls a
 * hidden-options hook and one dumps the configuration. Any other code goes to Logger.checkResponse
 * against the nonce, and an accepted code enables debugging. The advanced-options flag in the
 * "login" preferences decides whether the first menu item is visible, and subclasses supply the
 * configuration text through getAppConfig.
 */
package es.dorsatia.android_ayuda;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.lorledor.ViewIds;
import app.lorledor.LayoutIds;
import app.lorledor.MenuRes;
import app.lorledor.StringIds;
import app.lorledor.ThemeRes;
import app.lorledor.Logger;

import java.util.Map;
import java.util.Set;

/**
 * Subclasses must implement getAppConfig; the fields below are shared between onCreate, the click
 * handlers and the menu callbacks.
 */
public abstract class SoporteActivity extends AppCompatActivity
{

    /**
     * Reassigned to the private "login" store each time it is used, so it is set only after the
     * send button or onPrepareOptionsMenu has run.
     */
    SharedPreferences prefs;
    /**
     * Empty until onCreate assigns it; the value shown to the user and the one passed to
     * Logger.checkResponse must be the same, which is why it is saved in onSaveInstanceState.
     */
    String nonce = "";
    /**
     * Refreshed from the code field on every send click; it stays empty when that field is
     * missing, which leads to the invalid-code toast.
     */
    String enteredCode = "";
    EditText nonceView = null;
    EditText codeInput = null;
    /**
     * Taken from the launching intent's "app" extra, where Bundle.getString yields null if the key
     * is absent; it is forwarded to the debug screen and written into logs.
     */
    String appName = "";


    /**
     * Writes every key and value of two stores, the private "login" file and the default
     * preferences, as one log line per entry; used by the configuration-dump code and the
     * sendConfig menu item.
     */
    public void logCurrentConfig()
    {
        Logger.printLog("[CONFIGURACION_ACTUAL] mandar_configuracion_actual()");
        SharedPreferences shared = getSharedPreferences("login", Context.MODE_PRIVATE);
        Set<? extends Map.Entry<String, ?>> entries = shared.getAll().entrySet();  // Array con los pares clave-valor

        for (Map.Entry<String, ?> entry : entries)
            Logger.printLog("[CONFIGURACION_ACTUAL]" + entry.getKey() + ": " + entry.getValue().toString());

        // The second pass covers the default preferences, which hold app-wide settings such as the
        // "modo_oscuro" flag read in onCreate.
        shared = PreferenceManager.getDefaultSharedPreferences(this);

        entries = shared.getAll().entrySet();  // Array con los pares clave-valor

        for (Map.Entry<String, ?> entry : entries)
            Logger.printLog("[CONFIGURACION_ACTUAL]" + entry.getKey() + ": " + entry.getValue().toString());

    }

    @Override
    public void onBackPressed()
    {
        // Back closes this screen directly instead of going through the default back handling.
        finish();

        return;
    }

    @Override
    public void onCreate(Bundle savInstState)
    {
        super.onCreate(savInstState);

        boolean es_oscuro = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("modo_oscuro", false);

        Logger.printLog("\n[SoporteActivity] modo_oscuro " + es_oscuro);
        // The theme must be set before setContentView so the inflated layout uses it; a flag that
        // was never stored defaults to the light theme.
        if (es_oscuro)
        {
            setTheme(ThemeRes.themeDark);
        } else
        {
            setTheme(ThemeRes.themeLight);
        }

        // A new nonce is generated only on first creation; after recreation the saved one is
        // restored so a code computed for the displayed nonce still validates.
        if (savInstState == null)
        {
            this.nonce = Logger.getNonce();
            Logger.printLog("\n[SoporteActivity] No hay nonce guardado");
        } else
        {
            Logger.printLog("\n[SoporteActivity] recuperamos el nonce anterior ");
            this.nonce = savInstState.getString("nonce");
        }

        setContentView(LayoutIds.activitySupport);
        setTitle(StringIds.supportTitle);

        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            // Shows the up arrow; pressing it goes through getSupportParentActivityIntent, which
            // closes the screen.
            bar.setDisplayHomeAsUpEnabled(true);
        }


        this.nonceView = findViewById(ViewIds.nonceText);
        if (this.nonceView != null)
        {
            // TYPE_NULL keeps the soft keyboard from opening, so the nonce can be read and copied
            // but not typed over.
            this.nonceView.setInputType(InputType.TYPE_NULL);
            this.nonceView.setText(nonce);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            this.appName = extras.getString("app");
        }


        Button sendButton = findViewById(ViewIds.sendButton);
        if (sendButton != null)
        {


            sendButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {


                    // Handler flow: read the code, match the fixed codes, then fall back to nonce
                    // validation; only accepted codes close the screen, so a wrong code leaves it
                    // open for another try.
                    prefs = getSharedPreferences("login", Context.MODE_PRIVATE);
                    codeInput = findViewById(ViewIds.codeText);
                    if (codeInput != null)
                    {
                        enteredCode = codeInput.getText().toString();
                    }

                    String macpass = "";
                    // An empty code is rejected before any matching, so none of the branches below
                    // run on empty input.
                    if (enteredCode.length() > 0)
                    {

                        // --------- 1. Estamos con un codigo de los ocultos ----------
                        if (enteredCode.equalsIgnoreCase("*7790001*"))
                        {



                            SharedPreferences.Editor editor = prefs.edit();

                            Logger.printLog("\n[SoporteActivity] era la clave especial");

                            // --------- Activa o desactiva las opciones ocultas ---------
                            boolean opciones_avanzadas = prefs.getBoolean("opciones_avanzadas", false);
                            // Each entry flips the flag: the first entry enables advanced options
                            // and the next disables them. onPrepareOptionsMenu reads the same key
                            // to decide whether the first menu item is visible.
                            if (opciones_avanzadas)
                            {
                                Logger.printLog("\n[SoporteActivity] DESACTIVA OPCIONES AVANZADAS");
                                Toast.makeText(SoporteActivity.this, getResources().getString(StringIds.advancedOptions) + " " + getResources().getString(StringIds.disabled), Toast.LENGTH_SHORT).show();
                                editor.putBoolean("opciones_avanzadas", false);
                            } else
                            {
                                Logger.printLog("\n[SoporteActivity] ACTIVA OPCIONES AVANZADAS");
                                Toast.makeText(SoporteActivity.this, getResources().getString(StringIds.advancedOptions) + " " + getResources().getString(StringIds.enabled), Toast.LENGTH_SHORT).show();
                                editor.putBoolean("opciones_avanzadas", true);
                            }

                            // apply writes to disk asynchronously but updates the in-memory value
                            // at once, so the menu sees the new value even though the screen
                            // finishes right after.
                            editor.apply();

                            closeScreen();


                        } else if (enteredCode.equalsIgnoreCase("*7790002*"))
                        {

                            // A hook that only logs here; a subclass can override it to act on its
                            // own hidden options before the toast and the close.
                            showNoHiddenOptions();

                            Toast.makeText(SoporteActivity.this, getResources().getString(StringIds.hiddenOptionsMessage), Toast.LENGTH_SHORT).show();
                            closeScreen();
                        } else if (enteredCode.equalsIgnoreCase("*7790003*"))
                        {

                            Logger.printLog("\n[SoporteActivity] Mandamos toda la configuracion de la app");
                            // The subclass configuration text goes to Logger.registerMac, then the
                            // device model and Android release are logged and both preference
                            // stores are dumped.
                            macpass = getAppConfig();

                            String modelo = android.os.Build.MODEL;
                            String version_android = android.os.Build.VERSION.RELEASE;

                            Logger.registerMac(macpass);

                            Logger.printLog("Version android " + version_android + "  modelo " + modelo);

                            logCurrentConfig();
                            Toast.makeText(SoporteActivity.this, getResources().getString(StringIds.configSent), Toast.LENGTH_SHORT).show();
                            closeScreen();
                        } else
                        {

                            // Any code that matched none of the fixed ones is checked against the
                            // displayed nonce, and only a result of 1 counts as accepted.
                            int error = Logger.checkResponse(nonce, enteredCode);

                            if (error == 1)
                            {
                                macpass = getAppConfig();

                                String modelo = android.os.Build.MODEL;
                                String version_android = android.os.Build.VERSION.RELEASE;

                                Logger.registerMac(macpass);
                                // The value from Logger.getDebugLimit is stored under
                                // "debuggeando" in the "login" store, so it outlives this screen.
                                int serial = Logger.getDebugLimit();
                                Logger.printLog("\n[SoporteActivity] DEBUGGEANDO " + serial);

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("debuggeando", serial);
                                editor.apply();
                                Logger.printLog("\n[SoporteActivity] Inicia la depuracion " + appName + " Dorsatia modelo " + modelo + " version " + version_android);
                                Toast.makeText(SoporteActivity.this, getResources().getString(StringIds.debugMode) + " " + getResources().getString(StringIds.started), Toast.LENGTH_SHORT).show();

                                closeScreen();
                            } else
                            {
                                // ---------- ERROR CODIGO INCORRECTO ----------
                                Toast.makeText(SoporteActivity.this, getString(StringIds.invalidCode), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else
                    {
                        // ---------- ERROR CODIGO INCORRECTO ----------
                        Toast.makeText(SoporteActivity.this, getString(StringIds.invalidCode), Toast.LENGTH_SHORT).show();
                    }

                }

            });
        }

        ImageButton copyButton = findViewById(ViewIds.copyButton);
        if (copyButton != null)
        {
            copyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {


                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Copies whatever the nonce field currently shows to the system clipboard,
                    // with the label "id".
                    ClipData clip = ClipData.newPlainText("id", nonceView.getText());
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(SoporteActivity.this, getString(StringIds.copied), Toast.LENGTH_SHORT).show();
                }

            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        Logger.printLog("\n[SoporteActivity] LA APP ES " + appName);
        MenuInflater inflater = getMenuInflater();
        // Inflates the extra menu; whether its first item is visible is decided later, in
        // onPrepareOptionsMenu.
        inflater.inflate(MenuRes.menuExtra, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Each branch handles one item; every path, whether handled or not, still returns the
        // result of super.onOptionsItemSelected.
        if (item.getItemId() == ViewIds.showConfig)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            // Shows the subclass configuration text in a plain dialog with an empty title.
            dialogBuilder.setMessage(getAppConfig()).setTitle("");

            AlertDialog alert = dialogBuilder.create();
            alert.show();


        } else if (item.getItemId() == ViewIds.openDebug)
        {
            Intent intent = new Intent(this, Depuracion.class);
            // Forwards the app name this screen received, so the debug screen gets the same extra.
            intent.putExtra("app", appName);
            startActivity(intent);
        } else if (item.getItemId() == ViewIds.sendConfig)
        {

            logCurrentConfig();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override // Antes de desplegar el menu
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // This runs before each display of the menu, so toggling the advanced flag with the fixed
        // code takes effect the next time the menu opens.
        prefs = getSharedPreferences("login", Context.MODE_PRIVATE);


        boolean opciones_avanzadas = prefs.getBoolean("opciones_avanzadas", false);


        // -------------------- Si NO EL MENU DE OPCIONES AVANZADAS ES DESACTIVADO -----------
        if (!opciones_avanzadas)
        {
            // The item is hidden by position, so the menu must have at least one item and the
            // advanced entry must be first; when the flag is true nothing changes.
            menu.getItem(0).setVisible(false);
        }
        return true;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the nonce so onCreate restores it instead of generating a new one after
        // recreation.
        savedInstanceState.putString("nonce", this.nonce);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Intent getSupportParentActivityIntent()
    {
        finish();
        // Finishing and returning null makes up navigation close this screen instead of starting a
        // parent activity.
        return null;
    }

    public void showNoHiddenOptions()
    {
        Logger.printLog("\n[SoporteActivity] Esta app no ha definido opciones ocultas");
    }

    /**
     * Every accepted code path ends here; it only finishes the activity, and because it is public
     * and non-final a subclass can override it.
     */
    public void closeScreen()
    {
        finish();
    }

    // ------------ Obtiene la configuracion de la app que se muestra y se registra -----------
    protected abstract String getAppConfig();


}
