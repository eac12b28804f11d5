package es.dorsatia.android_ayuda;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.lorledor.ViewIds;
import app.lorledor.LayoutIds;
import app.lorledor.DrawableIds;
import app.lorledor.StringIds;
import app.lorledor.ThemeRes;
import app.lorledor.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AcercadeActivity extends AppCompatActivity  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // recuperamos las preferencias
        Logger.printLog("\n[AcercadeActivity] onCreate()");

        // setTheme has to run before super.onCreate and setContentView; once views are inflated, a
        // theme change would not reach them.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean bModoOscuro = settings.getBoolean("modo_oscuro", false);
        Logger.printLog("\n[AcercadeActivity] modo_oscuro " + bModoOscuro);
        if (bModoOscuro)
            this.setTheme(ThemeRes.themeDark);
        else
            this.setTheme(ThemeRes.themeLight);

        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.acercadeLayout);

        ImageView imageApp = findViewById(ViewIds.appIcon);
        LinearLayout headerActivity = findViewById(ViewIds.headerLayout);

        setTitle(getResources().getString(StringIds.acercadeTitle));

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            Logger.printLog("\n[AcercadeActivity] SIIIII HAY DATOS EXTRA " + extras.getString("app"));
            String app = extras.getString("app");

            // Matching is case-insensitive. A missing or unrecognised value, or a missing icon or
            // header view, leaves the layout's own icon and background.
            if (app != null && imageApp!=null && headerActivity!=null) {

                if (app.equalsIgnoreCase("callback")) {
                    imageApp.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.callbackIcon));
                    headerActivity.setBackgroundColor(Color.parseColor("#ce5c00"));
                }
                else if (app.equalsIgnoreCase("voip")) {
                    imageApp.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.voipIcon));
                    headerActivity.setBackgroundColor(Color.parseColor("#0099cc"));
                } else if (app.equalsIgnoreCase("mensaje")) {
                    imageApp.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.mensajeIcon));
                    headerActivity.setBackgroundColor(Color.parseColor("#3b0153"));
                } else if (app.equalsIgnoreCase("llamada")) {
                    imageApp.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.llamadaIcon));
                    headerActivity.setBackgroundColor(Color.parseColor("#007800"));
                } else if (app.equalsIgnoreCase("fax")) {
                    imageApp.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.faxIcon));
                    headerActivity.setBackgroundColor(Color.parseColor("#940000"));
                } else if (app.equalsIgnoreCase("Reloj Laboral")) {
                    imageApp.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.relojIcon));
                    headerActivity.setBackgroundColor(Color.parseColor("#3c444e"));
                }
            }

        }
        else
            Logger.printLog("\n[AcercadeActivity] NO HAY DATOS EXTRA");

        // Masking screenLayout keeps only the size class; anything below xlarge (small, normal,
        // large) is allowed portrait only.
        if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        TextView versionText = findViewById(ViewIds.versionText);
        String version = ""; // Version name
        int code = 0; // Version code
        // If the package lookup fails, the version stays empty and the code stays 0, so the line
        // reads the prefix followed by " .0".
        try {
            version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            code = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // on below line we are getting the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(true);

        // para saber donde se bajo la aplicación
        String text="";
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        // Built as prefix, space, versionName, dot, versionCode; with name 2.1 and code 15 it
        // reads "<prefix> 2.1.15".
        text = getString(StringIds.versionPrefix)+" " + version + "." +code;
        // getInstallerPackageName returns null when the system recorded no installing package, and
        // that case is marked with the " (C)" suffix.
        if (installer == null)
            text += " (C)";
        if (versionText!=null) versionText.setText(text);

        TextView textCopyRight = findViewById(ViewIds.copyrightText);

        // java.sql.Date is used here only as a Date holding the current instant for formatting.
        long millis=System.currentTimeMillis();
        java.sql.Date date=new java.sql.Date(millis);

        // The pattern puts the year first, so the text before the first slash is the year whatever
        // the day and month are.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy/dd/MM", Locale.getDefault());
        String ss = sd.format(date);

        Logger.printLog("\n[AcercadeActivity]  el tiempo es =  " + ss);
        String ano = ss.substring(0, ss.indexOf("/"));
        Logger.printLog("\n[AcercadeActivity] el ano  =  " + ano);

        if (textCopyRight !=null) textCopyRight.setText("Copyright 2006 - "+ano+" Example Company");
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Finishing and returning null makes the Up button close this screen instead of starting a
        // parent activity.
        finish();
        return null;
    }
}
