package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/** Test helper: a user logged in on the stand-in server as the login screen does it, and waiting for replies. */
final class Sesion {
    static final String ANA = "ana@oficina.example";
    static final String LUIS = "luis@oficina.example";

    private Sesion() {
    }

    /** Starts the stand-in server and logs the user in, keeping the login as the login screen keeps it. */
    static void logIn(Application app, String user, String password) throws Exception {
        System.loadLibrary("soporte");
        Backend.start();
        CommonUtils.usuarioIndex = 1;
        // FileProvider keeps an authority's folders once per class loader, and each test has its own data folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        String[] reply = new String[1];
        ApiRequestTask task = new ApiRequestTask(app);
        task.callback = (result, error, msgerr, tag) -> reply[0] = result;
        task.execute(user, password, "login");
        waitFor(() -> reply[0] != null);
        CommonUtils.leerLogin(reply[0], app);
        app.getSharedPreferences("login", 0).edit()
                .putString("usuario", new CipherHelper().encrypt(CommonUtils.getAppId(), user))
                .putString("contrasena", new CipherHelper().encrypt(CommonUtils.getAppId(), password))
                .putString("cookie", CommonUtils.extractValue("cookie", reply[0]))
                .putString("fecha", CommonUtils.extractValue("alta", reply[0]))
                .putLong("cookie_guardada", System.currentTimeMillis() / 1000).apply();
    }

    /** The notification sound a device has and Robolectric's lacks: the default one, which a channel plays, opens. */
    static void notificationSound(Context c) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The user's records of a list, as the stand-in server wrote them. */
    static List<Map<String, String>> stored(String user, String list) throws Exception {
        Path file = Path.of("target/server-data", user, list + ".txt");
        return Files.exists(file) ? Files.readAllLines(file).stream().map(line -> {
            Map<String, String> record = new HashMap<>();
            for (String pair : line.split("&"))
                record.put(pair.substring(0, pair.indexOf('=')),
                        URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
            return record;
        }).toList() : List.of();
    }
}
