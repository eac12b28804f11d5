package fendevia.dorsatia.es.relojlaboral;

import android.app.Application;
import android.content.Context;

/**
 * Clase Application de la app. Sus consultas leen los valores que guarda {@link CommonUtils}.
 */
public class RelojLaboral extends Application {

    static {
        // Logger escribe a traves de la libreria nativa en toda la app.
        System.loadLibrary("soporte");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every request sends versionApp; a multipart one cannot send it while it is null.
        CommonUtils.getVersion(this);
        // The app's hash, which the signing SMS carries so that the SMS Retriever hands it to the app.
        new SignatureHasher(this).getSignatureHashes();
    }

    /** Rol del usuario, que decide a donde lleva una notificacion. */
    static String getRol(Context context) {
        return CommonUtils.getRol(context);
    }

    /** Base de datos (servidor) del usuario. */
    static int getServerType(Context context) {
        return CommonUtils.getBd(context);
    }

    static String getPrincipal(Context context) {
        return CommonUtils.getPrincipal(context);
    }

    static String getPassword(Context context) {
        return CommonUtils.getContrasena(context);
    }
}
