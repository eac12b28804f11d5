/*
 * Hosts the web app in a WebView. onCreate configures the WebView, builds a start URL from stored
 * credentials unless an intent URL was passed and the activity is not being restored, and loads
 * it. Requests for new windows, file pickers and downloads come back through the chrome client and
 * the download listener. New windows become a popup WebView stacked in the same layout while the
 * main one is hidden. File picks go through an activity-result launcher whose answer is sent to
 * the pending page callback, and downloads go to the system DownloadManager or a base64 saver.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;

import app.lorledor.Logger;

import java.net.URLEncoder;

/**
 * Activity that owns the main WebView and, while a page has a window open, a second popup WebView;
 * its fields are shared by onCreate, the WebView callbacks and the activity-result handler.
 */
public class Administrador extends BaseActivity {
    WebView webView;
    LinearLayout containerLayout;
    WebView popupWebView;
    /**
     * Pending answer for the page's file input. It is set when the chooser opens and reset to null
     * once answered, and every path through onFileChooserResult ends with it null, so each request
     * gets exactly one value.
     */
    ValueCallback<Uri[]> fileCallback = null;
    int requestCode = 23;
    ActivityResultLauncher<Intent> fileChooserLauncher;

    static {
        // Loads the native library named soporte once, when the class is first initialized and
        // before any instance exists.
        System.loadLibrary("soporte");
    }

    /**
     * The launcher is registered in the constructor because activity-result launchers must be
     * registered before the activity is started; launching it later sends the outcome to
     * onFileChooserResult.
     */
    public Administrador() {
        fileChooserLauncher = registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          result -> onFileChooserResult(result));
    }

    /**
     * Turns the chooser outcome into the page's answer: a successful pick with a data string
     * yields a one-element Uri array built from that string, and every other outcome reaches the
     * null answer below.
     */
    private void onFileChooserResult(ActivityResult result) {
        if (result.getResultCode()== RESULT_OK) {
            Intent data=result.getData();
            // When nothing is waiting, because the page never asked or was already answered, the
            // result is dropped.
            if (fileCallback==null) {
                return;
            }
            if (data != null) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    Uri[] results = new Uri[]{Uri.parse(dataString)};
                    fileCallback.onReceiveValue(results);
                    fileCallback = null;
                }
            }
        }
        // A cancelled chooser, or one that returns no file, still answers the page, or its file input stays blocked
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set first because every findViewById below depends on it.
        setContentView(R.layout.activity_administrador);
        Logger.printLog("\n[Administrador] onCreate()");
        setTitle(R.string.nombre_de_pantalla);
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        containerLayout = findViewById(R.id.layout_padre);
        LinearLayout statusBar = findViewById(R.id.statusBar);
        // The status-bar view is shown only on API level 35 (VANILLA_ICE_CREAM) and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            statusBar.setVisibility(View.VISIBLE);
        }
        webView = findViewById(R.id.elWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Exposes JavaScriptBridge to page scripts as the global object Android; only its methods
        // marked @JavascriptInterface can be called from JavaScript.
        webView.addJavascriptInterface(new JavaScriptBridge(this), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.printLog("\n[Administrador] PASA POR AQUIIIII");
                return true;
            }
        });
        webView.getSettings().setSupportMultipleWindows(true);
        // Remote debugging of page content is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to logcat under the PruebasAdmin tag, with its source
                // file and line.
                Log.d("PruebasAdmin", consoleMessage.message() + "-- From line "
                  + consoleMessage.lineNumber() + " of "
                  + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
            @Override
            public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
                // The hit-test result of the tapped link supplies the new window's URL; a null
                // target becomes an empty string, so indexOf below cannot throw.
                final String urldefuera = view.getHitTestResult().getExtra();
                final Context context = view.getContext();
                String URL = urldefuera == null ? "" : (Uri.parse(urldefuera)).toString();
                Logger.printLog("\n[Administrador] URL:" + URL);
                // URLs that contain accounts.google after their first character go to an external
                // viewer, and every other window request becomes an in-app popup; returning true
                // reports the request as handled.
                if (URL.indexOf("accounts.google")>0) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urldefuera)));
                } else {
                    openPopupWindow(resultMsg);
                }
                return true;
            }
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // The callback is kept until onFileChooserResult answers it; returning true tells
                // the WebView that a chooser is in progress and that the answer will come through
                // that callback.
                fileCallback = filePathCallback;
                Logger.printLog("\n[Administrador] mostramos el selector de ficheros");
                Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                fileChooserLauncher.launch(intent);
                return true;
            }
        });

        // Every download the page starts is passed to startDownload.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> startDownload(url, userAgent, contentDisposition, mimetype, contentLength));
        // A URL passed in the launching intent under the extra url replaces the default start
        // page.
        String urldefuera = getIntent().getStringExtra("url");
        Logger.printLog("\n[Administrador] (antes) urldefuera = " + urldefuera);
        // After recreation, the saved reiniciada flag discards the intent URL, so a restored
        // activity loads the start page built from credentials instead.
        if (savedInstanceState != null) {
            boolean reiniciada = savedInstanceState.getBoolean("reiniciada");
            Logger.printLog("\n[Administrador] REINICIADA == " + reiniciada);
            if (reiniciada == true) {
                urldefuera = null;
            }

        }
        Logger.printLog("\n[Administrador] (despues)urldefuera = " + urldefuera);
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new PageLoadClient());
            WebSettings webSettings = webView.getSettings();
            webSettings.setSupportMultipleWindows(true);
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setDatabaseEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // The stored credentials and channel build the default start URL: channel 0 selects
            // the telefacil2 path, and any other value selects mioficinaweb.
            String principal = CommonUtils.getContrasena(this);
            String user = CommonUtils.getUsername(this);
            int codigoOficina = CommonUtils.getCanal(this);
            CommonUtils.getBd(this);
            String appname = "";
            if (codigoOficina == 0) {
                appname = "telefacil2";
            } else {
                appname = "mioficinaweb";
            }
            if (urldefuera == null) {
                urldefuera = "https://portal.example/cgi-bin/" + appname + "/fendevia?principal=" + user + "&password=" + URLEncoder.encode(principal) + "&via=app&source=android";
            }
            // The query may carry the password, so it is left out of the log
            Logger.printLog("\n[Administrador] URL : " + Uri.parse(urldefuera).buildUpon().clearQuery().build());
            webView.loadUrl(urldefuera);

        }
        // Shows the up arrow; tapping it reaches getSupportParentActivityIntent, which closes this
        // screen.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        super.onCreate(savedInstanceState);
    }


    private static class PageLoadClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Saves a file that the page offered. data: URLs carry their content inline and go to
     * CommonUtils.guardarBase64Archivo. Other URLs are queued with the system DownloadManager into
     * the public Downloads folder and show a notification when complete.
     */
    private void startDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Logger.printLog("\n[Administrador]  mimetype " + mimetype + " contenDisposition " + contentDisposition + " contentLenght " + contentLength);
        Logger.printLog("\n[Administrador] URL " + url);
        // SI EL FORMATO del link empieza por "data:",  sabemos el tipo de datos y podemos saber el tipo de datos
        if (url.startsWith("data:")) {
            CommonUtils.guardarBase64Archivo(url, this, this);
        } else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The name comes from the URL, the Content-Disposition header and the MIME type; for
            // example, attachment; filename=report.pdf gives report.pdf.
            String nombreArchivo = URLUtil.guessFileName(url, contentDisposition, mimetype);
            Logger.printLog("\n[Administrador] Filename " + nombreArchivo);
            request.allowScanningByMediaScanner();
            request.setTitle(nombreArchivo);
            request.setDescription(getString(R.string.downloading));
            // DownloadManager fetches the file outside the WebView, so the WebView's cookies and
            // user agent are copied onto the request to present the same session as the page.
            String cookies = CookieManager.getInstance().getCookie(url);
            request.addRequestHeader("cookie", cookies);
            request.addRequestHeader("User-Agent", userAgent);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombreArchivo);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(getApplicationContext(), R.string.downloading, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;

    }

    /**
     * Object that page JavaScript reaches as Android; the WebView calls its methods on its own
     * bridge thread, not on the activity's main thread.
     */
    public class JavaScriptBridge {
        Context context;

        JavaScriptBridge(Context c) {
            this.context = c;
        }

        /**
         * Opens ImportarContactos when a page calls Android.mostrar_contactos().
         */
        @JavascriptInterface
        public void mostrar_contactos() {
            Intent intent;
            intent = new Intent(Administrador.this, ImportarContactos.class);
            startActivity(intent);
        }


    }

    /**
     * Undoes openPopupWindow: it removes the popup and shows the main WebView again, and it does
     * nothing when no popup is open, so repeated close requests have no effect.
     */
    void closePopupWindow() {
        if (popupWebView == null) {
            Logger.printLog("\n[Administrador] No estaba abierta");
            return;
        }

        containerLayout.removeView(popupWebView);		// popup window rendering 지우고
        webView.setVisibility(View.VISIBLE);							// 기존 webview 다시 보여주기
        popupWebView = null;
    }
    /**
     * Completes a window request from the main page; a null message leaves nothing to answer, so
     * no popup is created.
     */
    @SuppressLint("SuspiciousIndentation")
    void openPopupWindow(Message resultMsg) {
        Logger.printLog("\n[Administrador] ENTRA AQUI");
        if (resultMsg == null)
            return;

        popupWebView = new WebView(this);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams( ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, 1 );
        popupWebView.setLayoutParams(layoutParams);

        // Javascript 사용을 위한 설정
        popupWebView.getSettings().setJavaScriptEnabled(true);
        popupWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true );
        popupWebView.getSettings().setSupportMultipleWindows( true );

        popupWebView.setWebViewClient(new WebViewClient());
        // The popup's own chrome client notices when the page calls window.close() and removes the
        // popup.
        popupWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                closePopupWindow();	// popup window를 닫는다.
            }
        });

        containerLayout.addView(popupWebView);														// popup window rendering 추가하고


        // The WebView puts a WebViewTransport in resultMsg.obj; the popup must be set on it before
        // sendToTarget, or the new window has no view to load into.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        webView.setVisibility(View.GONE);															// webView는 그냥 가린다.
        transport.setWebView(popupWebView);															// popup window를 webview transport로 한다.
        resultMsg.sendToTarget();																		// resultMsg 객체에 응답한다.
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes one step back in the main WebView's history when it can, and otherwise closes
        // the activity; either way, the key is consumed.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView != null && webView.canGoBack()) {
                Logger.printLog("\n[Administrador] Vamos hacia atras");
                webView.goBack();
            } else {
                if (webView == null) {
                    Logger.printLog("\n[Administrador] eS NULO");
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 68 is handled: a denied request, or a cancelled one where grantResults
        // is empty, shows a short denial message.
        switch (requestCode) {
            case 68: {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    Toast.makeText(this,getString(R.string.permiso_denegado),Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the saved state so that onCreate can tell a recreation from a fresh launch.
        outState.putBoolean("reiniciada", true);

    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Up navigation finishes this activity; returning null means no parent activity is
        // started.
        finish();
        return null;
    }
}
