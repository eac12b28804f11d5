package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs ApiRequestTask against a tiny HTTPS server of its own, reached through CommonUtils.dominioApp,
 * the domain every request is built from.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpsServer server;
    private SSLSocketFactory defaultFactory;
    private String defaultDomain;

    @Before
    public void startServer() throws Exception {
        File store = new File(folder.getRoot(), "servidor.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "servidor", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secreto")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secreto".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secreto".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/cgi-bin/reloj-laboral/login", exchange -> {
            String reply = exchange.getRequestURI().getQuery().contains("usuario=ana&")
                    ? "<error>0</error><rol>empleado</rol>"
                    : "<error>1</error><msgerr>Usuario y/o contrase\u00f1a incorrectos</msgerr>";
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        defaultDomain = CommonUtils.dominioApp;
        CommonUtils.dominioApp = "localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        CommonUtils.dominioApp = defaultDomain;
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.stop(0);
    }

    private List<Object> login(String user) throws InterruptedException {
        List<Object> reply = new ArrayList<>();
        ApiRequestTask task = new ApiRequestTask(RuntimeEnvironment.getApplication());
        task.callback = (result, error, msgerr, tag) -> {
            reply.add(error);
            reply.add(msgerr);
            reply.add(tag);
        };
        task.execute(user, "clave", "login");
        for (int i = 0; i < 500 && reply.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    @Test
    public void deliversTheServersVerdictAndMessage() throws Exception {
        List<Object> refused = login("pepe");
        assertEquals(true, refused.get(0));
        assertEquals("Usuario y/o contrase\u00f1a incorrectos", refused.get(1));
        assertEquals("GET_login", refused.get(2));

        List<Object> accepted = login("ana");
        assertEquals(false, accepted.get(0));
        assertEquals("GET_login", accepted.get(2));
    }
}
