/*
 * Feedback screen that loads a remote comment form in a WebView. onCreate applies the stored
 * theme, checks connectivity and stops with a toast when offline. Otherwise it builds the form URL
 * from the intent extras (app, user, operator index) plus the device model, Android release,
 * device identifier and language. It then loads that URL with JavaScript enabled. The inner client
 * shows the progress bar while a page loads and hides it when loading ends.
 */
package es.dorsatia.android_ayuda;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.lorledor.ViewIds;
import app.lorledor.LayoutIds;
import app.lorledor.StringIds;
import app.lorledor.ThemeRes;
import app.lorledor.Logger;

import java.util.Locale;

public class Comentarios extends AppCompatActivity {

    /**
     * Shared with PageProgressClient, which changes it on each page start and finish; it starts
     * hidden in onCreate.
     */
    private ProgressBar progressBar;

    /**
     * Only the active network is checked; having no active network, or one that is not connected,
     * counts as offline.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The Wi-Fi MAC is read only for logging. The value returned is the Settings.Secure
     * ANDROID_ID, or a fixed explanatory sentence when that is null.
     */
    String getDeviceIdentifier()
    {
        String LOGID = "\n[Comentarios] ";
        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddress = wifiInf.getMacAddress();

        Logger.printLog(LOGID+"mac address antes "+macAddress + " android.os.Build.VERSION.SDK_INT "+ Build.VERSION.SDK_INT);

        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Logger.printLog(LOGID+ "mac address despues " + android_id);
        String deviceId="";
        if (android_id==null)
        {
            deviceId= "Device don't have mac address or wi-fi is disabled";
        }
        else {
            Logger.printLog(LOGID + " mac = " + android_id);
            deviceId=android_id;
        }
        return deviceId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // recuperamos las preferencias
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean bModoOscuro = settings.getBoolean("modo_oscuro", false);

        // The theme must be chosen before super.onCreate so the inflated layout uses it.
        if (bModoOscuro)
            this.setTheme(ThemeRes.themeDark);
        else
            this.setTheme(ThemeRes.themeLight);

        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.comentariosLayout);
        setTitle(StringIds.comentariosTitle);

        progressBar = findViewById(ViewIds.progressBar);
        if (progressBar!=null) progressBar.setVisibility(View.GONE);

        // Returning here leaves the screen with its layout but with no Up arrow, orientation lock
        // or page load.
        if (!isNetworkAvailable()) { // Si no hay
            Toast.makeText(this, this.getResources().getString(StringIds.networkUnavailable), Toast.LENGTH_LONG).show();
            return;
        }

        // on below line we are getting the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(true);

        Logger.printLog("\n[Comentarios] onCreate()");

        if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        String usuario = "";
        String app="";
        // cual defaults to 2 only when there are no extras at all. With extras but no "operador"
        // key, getInt yields 0. A missing "app" or "usuario" string becomes the text null in the
        // URL.
        int cual=2;


        if (extras != null) {
            app=extras.getString("app");
            usuario=extras.getString("usuario");
            cual=extras.getInt("operador");
        }

        String hardware = Build.MODEL;
        String android_ver = Build.VERSION.RELEASE;
        String mac = getDeviceIdentifier();
        Locale loc = java.util.Locale.getDefault();
        // Takes the first two letters of the language's name as written in the default locale, so
        // Spanish shown as "español" gives "es" and English gives "en".
        String idioma = loc.getDisplayLanguage().substring(0, 2).toLowerCase();

        Logger.printLog("\n[Comentarios] usuario = "+usuario+", hardware = "+hardware+", software = android"
                +android_ver+", mac = "+mac +", idioma = "+idioma+", cual = "+cual);


        WebView webView = findViewById(ViewIds.webView);

        if (webView!=null) {

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            // Create the webViewClient subclass
            final PageProgressClient webViewClient = new PageProgressClient();
            webView.setWebViewClient(webViewClient);

            String url = "https://scgi.example/";

            // Index 0 selects the first service path; every other value, including the default 2,
            // selects the second.
            if (cual==0)
                url += "telefacil2" + "/mobile/comentarios/?usuario=" + usuario;
            else
                url += "mioficinaweb" + "/mobile/comentarios/?usuario=" + usuario;

            // Values are concatenated as they are, in the order hardware, software, mac, app,
            // idioma, cual.
            url += "&hardware=" + hardware + "&software=android" + android_ver + "&mac=" + mac +
                    "&app=" + app +"&idioma=" + idioma + "&cual="+cual;

            webView.loadUrl(url);
        }
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Finishing and returning null makes Up close this screen instead of opening a parent
        // activity.
        finish();
        return null;
    }

    /**
     * Custom {@link android.webkit.WebViewClient} that adds some simple UI when the page starts loading and the
     * page finishes loading.
     */
    private class PageProgressClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(100);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Each page start shows the bar reset to 0; onPageFinished hides it again and sets it
            // to 100.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            super.onPageStarted(view, url, favicon);
        }
    }
}
