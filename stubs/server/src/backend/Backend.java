package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (reloj.servidor.example and the other hosts in stubs/server/hosts): an HTTPS
 * server on port 443 of this machine, on the JDK's com.sun.net.httpserver, with the key that stubs/server/cert.sh
 * makes. It routes by path, keeps sessions by cookie and holds its data in a {@link Store} that starts from
 * stubs/server/seed.xml. Each request is one small {@link Op}, added with {@link #op}; {@link SessionOps} has the
 * session requests.
 */
public final class Backend {
    static final String BASE = "/cgi-bin/reloj-laboral/";
    static final String COOKIE = "rlsesion";

    /** One request: reads the call's values and writes its reply. */
    interface Op {
        void handle(Call c) throws IOException;
    }

    private record Route(boolean open, Op op) {
    }

    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    static Store store;
    private static boolean started;

    private Backend() {
    }

    /**
     * Starts the server once per JVM, from the project directory, on the address that the hosts file gives the
     * backend's name. When port 443 is taken there, a running instance serves the requests and this one stays down.
     */
    public static synchronized void start() throws Exception {
        if (started)
            return;
        started = true;
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("reloj.servidor.example"), 443), 0);
        } catch (BindException e) {
            return;
        }
        store = new Store(Path.of("stubs/server/seed.xml"), Path.of("target/server-data"));
        SessionOps.register();
        CalendarOps.register();
        AnotacionesOps.register();
        NotificationOps.register();
        FilesOps.register();
        SignOps.register();
        FichajeOps.register();
        InformeOps.register();
        ColegasOps.register();
        OlvidoOps.register();
        AyudaOps.register();
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(Path.of("target/server/server.p12"))));
        server.createContext("/", Backend::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Adds a request at a path, or under {@link #BASE} for a bare op name; unless open, it needs a session. A name
     * that starts with a method and a space ("GET registro") serves that method only, before the plain name.
     */
    static void op(String path, boolean open, Op op) {
        int sp = path.indexOf(' ');
        String method = sp < 0 ? "" : path.substring(0, sp + 1);
        path = path.substring(sp + 1);
        ROUTES.put(method + (path.startsWith("/") ? path : BASE + path), new Route(open, op));
    }

    static String newId() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Opens a session for the user and returns the Set-Cookie value. */
    static String openSession(Store.User u) {
        String id = newId();
        SESSIONS.put(id, u.login);
        return COOKIE + "=" + id + "; Path=/; Secure; HttpOnly";
    }

    static void closeSession(Call c) {
        if (c.session != null)
            SESSIONS.remove(c.session);
    }

    private static void dispatch(HttpExchange x) throws IOException {
        try (x) {
            Call c = new Call(x);
            String path = x.getRequestURI().getPath();
            Route r = ROUTES.getOrDefault(x.getRequestMethod() + " " + path, ROUTES.get(path));
            if (r == null) {
                c.send(404, "text/plain", "No such request".getBytes());
                return;
            }
            c.user = c.session == null ? null : store.user(SESSIONS.get(c.session));
            if (c.user == null && !r.open)
                c.fail("Sesi\u00f3n no iniciada");
            else
                r.op.handle(c);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private static SSLContext sslContext(Path keys) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS reads its table of curves once, through the first provider of EC parameters. Robolectric
        // puts Conscrypt first, which cannot read every curve of that table: have it read without Conscrypt.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        ctx.createSSLEngine();
        if (conscrypt != null)
            Security.insertProviderAt(conscrypt, 1);
        return ctx;
    }
}
